/*
 * Wraps a request's query text and referer. The constructor has Utilities.parse fill the parameter
 * map and return the namespace, service, method and URL, which are then kept as read-only fields.
 * The two parameter readers accept either a single String or a List of Strings per name, so
 * callers need not know how a repeated name was stored.
 */
package com.mivolix.cap.runtime.invoker;

import com.mivolix.cap.runtime.util.ServiceURLHolder;
import com.mivolix.cap.runtime.util.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryString {
    private String text;
    private String namespace;
    private String serviceName;
    private String methodName;
    private String url;
    /**
     * Filled once by the constructor. getParameterMap returns this same map, so changes a caller
     * makes are seen by both parameter readers.
     */
    private Map<String, Object> map = new HashMap<String, Object> ();

    public QueryString (String referer, String query) {
        this.text = query;
        ServiceURLHolder holder = Utilities.parse (referer, query, this.map);
        this.namespace   = holder.getNamespace ();
        this.serviceName = holder.getServiceName ();
        this.methodName  = holder.getMethodName ();
        this.url         = holder.getUrl ();
    }

    public Map<String, Object> getParameterMap () {
        return map;
    }

    @SuppressWarnings("unchecked")
    public String getParameter (String name) {
        Object o = map.get (name);
        // A List stands for a repeated name: the first value wins, and an empty list gives null.
        // An absent name reaches the cast as null and also gives null.
        if (o instanceof List) {
            List <String> list = (List<String>) o;
            if (list.size () > 0)
                return list.get (0);
            else
                return null;
        } else {
            return (String) o;
        }
    }

    @SuppressWarnings("unchecked")
    public String[] getParameterValues (String name) {
        Object o = map.get (name);
        if (o instanceof String) {
            return new String[] { (String) o };
        } else if (o instanceof List) {
            List <String> list = (List<String>) o;
            return list.toArray (new String[list.size ()]);
        } else
            return null;
    }

    public String getQueryString () {
        return this.text;
    }

    public String getServiceName () {
        return serviceName;
    }

    public String getMethodName () {
        return methodName;
    }

    public String getUrl () {
        return url;
    }

    public String getNamespace () {
        return namespace;
    }
}
