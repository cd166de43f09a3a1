package com.mivolix.cap.runtime.invoker;

import com.mivolix.cap.runtime.converter.DefaultTypeConverter;
import com.mivolix.cap.runtime.converter.ITypeConverter;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpJsonInvoker extends HttpServlet {
    private static final String PREFIX = "json";
    private static final String CONTENT_TYPE = "text/json;charset=UTF-8";
    private static final ITypeConverter converter = new DefaultTypeConverter ();

    public void service (HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String url = req.getRequestURL ().toString ();
        QueryString request = new QueryString (PREFIX, url);
        String namespace = request.getNamespace ();
        String serviceName = request.getServiceName ();
        String methodName = request.getMethodName ();
        // Route keys have the form namespace/service/method, for example shop/user/find.
        String key = namespace + '/' + serviceName + '/' + methodName;

        ServiceRouteFrame frame = ServiceRouterFrameRepository.INSTANCE.getRouteFrame (request.getNamespace ());
        ServiceRouteItem item = frame.getItems ().get (key);
        if (item == null) {
            resp.sendError (404, "Service Not Found");
            return;
        }

        url = item.getUrl ();
        Object result = null;
        try {
            if (url.startsWith ("rmi://")) {
                result = invokeRMI (item, req, methodName);
            }
        } catch (Exception ex) {
            // An InvokeException keeps its own code, such as 404 from invokeRMI; any other
            // exception becomes 500 with its message as the status text.
            resp.sendError (ex instanceof InvokeException ? ((InvokeException) ex).getErrorCode () : 500, ex.getMessage ());
            return;
        }

        // A null result writes no body and sets no content type. This happens for a void method
        // or an unsupported URL.
        if (result != null) {
            String json = converter.cast (result);
            resp.setContentType (CONTENT_TYPE);
            resp.getWriter ().write (json);
            resp.flushBuffer ();
        }
    }

    /**
     * Invokes the first declared method on the item's interface whose name matches, so with
     * overloads the choice follows getDeclaredMethods order; parameters are translated only after
     * a match, and no match gives InvokeException 404.
     */
    private Object invokeRMI (ServiceRouteItem item, HttpServletRequest req, String methodName) throws Exception {
        Object target = item.getFrame ().getService (item.getServiceName ());
        Class<?> clazz = Class.forName (item.getInterfaceName ());
        Method[] methods = clazz.getDeclaredMethods ();
        for (Method method : methods) {
            if (methodName.equals (method.getName ())) {
                Map<String, Object> params = translateParameter (req);
                return InvokeUtil.invoke (target, method, params);
            }
        }

        throw new InvokeException (404);
    }

    /**
     * A single value stays a String and a repeated one becomes a List of Strings, so
     * ?id=5&tag=a&tag=b gives {id="5", tag=["a","b"]}, the shape InvokeUtil.invoke binds by name.
     */
    private Map<String, Object> translateParameter (HttpServletRequest req) {
        Map<String, Object> params = new HashMap<String, Object> ();

        Enumeration<?> keys = req.getParameterNames ();
        while (keys.hasMoreElements ()) {
            String key = (String) keys.nextElement ();
            String[] value = req.getParameterValues (key);
            if (value.length == 1) {
                params.put (key, value[0]);
            } else {
                params.put (key, Arrays.asList (value));
            }
        }

        return params;
    }
}
