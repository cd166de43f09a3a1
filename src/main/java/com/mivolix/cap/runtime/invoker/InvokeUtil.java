/*
 * Invocation machinery for services: it binds named parameters onto reflective method calls and
 * routes a call by namespace, service and method either to an object in this process or to a
 * remote host. The routed invoke looks up a ServiceRouteItem, sends RMI-typed items to
 * invokeLocal, and sends the rest as HTTP form posts or over a raw socket line protocol.
 * Converters for arguments are cached in a shared concurrent map keyed by class name. Every Gson
 * built here carries the same date and data-collection adapters and handles only @Expose fields.
 */
package com.mivolix.cap.runtime.invoker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.CapServices;
import com.mivolix.cap.runtime.annotation.IParameter;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.converter.DefaultTypeConverter;
import com.mivolix.cap.runtime.converter.ITypeConverter;
import com.mivolix.cap.runtime.io.warp.IRawNetworkResponse;
import com.mivolix.cap.runtime.io.warp.RawNetworkResponse;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.translator.DataCollectionTranslator;
import com.mivolix.cap.runtime.translator.DateTranslator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.dreamwork.util.IDataCollection;
import org.springframework.remoting.rmi.RmiServiceExporter;

public class InvokeUtil {
    private static final Logger logger = Logger.getLogger (InvokeUtil.class);
    /**
     * Built once when the class loads and used by toString for values that are not plain text;
     * buildQueryString builds its own instance instead.
     */
    private static Gson gson = getGson ();
    /**
     * Converter instances keyed by class name, filled lazily by getConverter; the concurrent map
     * lets request threads read and insert without extra locking.
     */
    private static Map<String, ITypeConverter> converters = new ConcurrentHashMap<String, ITypeConverter> ();

    static {
        // Pre-registers DefaultTypeConverter under the empty name, so a lookup with that name
        // never loads a class.
        converters.put ("", new DefaultTypeConverter ());
    }

    public static Object invoke (Object o, Method method, Map<String, Object> params) throws Exception {
        try {
            if (logger.isDebugEnabled ()) {
                logger.debug (String.format ("Trying to invoke %s with %s", method.getName (), o));
            }

            Object result;
            Class<?>[] types = method.getParameterTypes ();
            if (types != null && types.length != 0) {
                Object[] args = new Object[types.length];
                Annotation[][] annotations = method.getParameterAnnotations ();

                for (int i = 0; i < types.length; i ++) {
                    Annotation[] as = annotations[i];
                    IParameter annotation = null;
                    // Only the first IParameter annotation on a parameter is used.
                    for (Annotation a : as) {
                        if (a instanceof IParameter) {
                            annotation = (IParameter) a;
                            break;
                        }
                    }

                    if (annotation != null) {
                        Object value = params.get (annotation.name ());
                        if (value != null) {
                            if (types[i].isAssignableFrom (value.getClass ())) {
                                args[i] = value;
                            } else {
                                args[i] = getConverter (annotation.converter ()).cast (types[i], value.toString ());
                            }
                        } else {
                            // A null for a primitive parameter makes method.invoke throw, which
                            // the catch below turns into code 500.
                            args[i] = null;
                        }
                    } else {
                        // fix-me log error
                        throw new InvokeException ("Can't find parameter info, index: " + i, 500);
                    }
                }

                result = method.invoke (o, args);
            } else {
                result = method.invoke (o);
            }

            if (logger.isDebugEnabled ()) {
                logger.debug (String.format ("result = %s", result));
            }
            return result;
        } catch (Exception ex) {
            // Every exception is rewrapped here, including an InvokeException raised above and
            // exceptions from the target method, so callers see code 500 with the original as the
            // cause.
            logger.warn (ex.getMessage (), ex);
            throw new InvokeException (ex, 500);
        }
    }

    /**
     * Looks up the item under the key serviceName/methodName in the namespace's route frame, and
     * an unknown key gives InvokeException 404. RMI-typed items run in this process. Other items
     * go to the frame's host on the item's port with a path such as json/user/find for a JSON
     * item, service user and method find. They are sent over HTTP when the protocol is Http and
     * over a raw socket otherwise.
     */
    public static Object invoke (String namespace, String serviceName, String methodName, Map<String, Object> params) throws IOException {
        ServiceRouteFrame frame = ServiceRouterFrameRepository.INSTANCE.getRouteFrame (namespace);
        ServiceRouteItem item = frame.getItems ().get (serviceName + '/' + methodName);
        if (item == null) {
            throw new InvokeException (404);
        }

        if (item.getType () == ServiceType.RMI) {
            return invokeLocal (item, namespace, serviceName, methodName, params);
        } else {
            ServiceProtocol p = item.getProtocol ();
            String queryString = item.getType ().toString ().toLowerCase () + '/' + serviceName + '/' + methodName;
            String host = frame.getHost ();
            int port = item.getPort ();
            if (p == ServiceProtocol.Http) {
                return invokeHttp (host, port, queryString, params);
            } else {
                return invokeNetwork (host, port, queryString, params);
            }
        }
    }

    public static HttpResponse invokeHttp (String host, int port, String query, Map<String, Object> params) throws IOException {
        String url = "http://" + host + ":" + port + "/" + query;
        HttpPost post = new HttpPost (url);
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair> ();
        for (String key : params.keySet ()) {
            Object o = params.get (key);
            if (o == null) {
                continue;
            }

            pairs.add (new BasicNameValuePair (key, toString (o)));
        }

        post.setEntity (new UrlEncodedFormEntity (pairs, "UTF-8"));
        HttpClient client = new DefaultHttpClient ();
        return client.execute (post);
    }

    /**
     * Opens a socket with a 30-second read timeout and writes one request line, the query plus
     * ?parameters when there are any, ended by the platform line separator. For example, query
     * json/user/find with {id=5} sends json/user/find?id=5. RawNetworkResponse takes over the open
     * socket, so reading and closing it is the caller's job.
     */
    public static IRawNetworkResponse invokeNetwork (String host, int port, String query, Map<String, Object> params) throws IOException {
        Socket s = new Socket (host, port);
        s.setSoTimeout (30 * 1000);
        String queryString = buildQueryString (params);
        OutputStream out = null;
        try {
            out = s.getOutputStream ();

            PrintWriter writer = new PrintWriter (out, true);
            if (queryString.length () > 0) {
                writer.format ("%s?%s%n", query, queryString);
            } else {
                writer.format ("%s%n", query);
            }
            writer.flush ();
            out.flush ();

            return new RawNetworkResponse (s);
        } finally {
            if (out != null ) {
                out.flush ();
            }
        }

        // do not close socket!!
    }

    /**
     * Expects the item's service name in the form service/method, such as user/find, and splits it
     * for invokeLocal; a name without a slash gives InvokeException 404, and only the first two
     * segments are used.
     */
    public static Object invokeRmi (ServiceRouteItem item, Map<String, Object> args) {
        ServiceRouteFrame frame = item.getFrame ();
        String namespace = frame.getNamespace ();
        String service = item.getServiceName ();
        if (service.indexOf ('/') < 0) {
            throw new InvokeException (String.format ("Service %s not found!", service), 404);
        }

        String[] arr = service.split ("\\/");
        return invokeLocal (item, namespace, arr[0], arr[1], args);
    }

    public static Object invokeLocal (ServiceRouteItem item,
                               String namespace,
                               String serviceName,
                               String methodName,
                               Map<String, Object> params) {
        // When the lookup returns a RmiServiceExporter in place of the service object, the real
        // target is looked up again under namespace/serviceName.
        Object target = CapServices.lookupService (namespace, serviceName);
        if (target instanceof RmiServiceExporter) {
            target = CapServices.lookupService (namespace, namespace + '/' + serviceName);
        }

        String clazzName = item.getInterfaceName ();
        try {
            // The interface is loaded through the CapRuntime class loader, and the first declared
            // method with a matching name is invoked; with overloads the choice follows
            // getDeclaredMethods order.
            Class<?> clazz = Class.forName (clazzName, true, CapRuntime.getInstance ().getClassLoader ());
            Method[] methods = clazz.getDeclaredMethods ();
            for (Method method : methods) {
                if (method.getName ().equals (methodName)) {
                    return InvokeUtil.invoke (target, method, params);
                }
            }

            throw new InvokeException (404);
        } catch (Exception ex) {
            throw new InvokeException (ex, 500);
        }
    }

    /**
     * Joins the non-null entries as key=value pairs with &, in the map's iteration order. Strings
     * and numbers are sent by toString and any other value as JSON, each URL-encoded as UTF-8. For
     * example {name="a b", ids=[1,2]} gives name=a+b&ids=%5B1%2C2%5D. A null or empty map yields
     * an empty string, which invokeNetwork treats as having no parameters.
     */
    private static String buildQueryString (Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder b = new StringBuilder ();
        Gson gson = getGson ();
        if (params != null) {
            for (String key : params.keySet ()) {
                Object o = params.get (key);
                if (o == null) {
                    continue;
                }

                if (b.length () > 0) {
                    b.append ('&');
                }

                String value;
                if (DefaultTypeConverter.isSimpleType (o)) {
                    value = o.toString ();
                } else {
                    value = gson.toJson (o);
                }
                b.append (key).append ('=').append (URLEncoder.encode (value, "UTF-8"));
            }
        }

        return b.toString ();
    }

    /**
     * Renders a form value: enums, character sequences, numbers and booleans use toString, and
     * anything else becomes JSON from the shared Gson, so a Date goes through its registered date
     * adapter.
     */
    private static String toString (Object o) {
        Class<?> type = o.getClass ();
        if (type.isEnum ()) {
            return o.toString ();
        }

        if (type.isPrimitive ()) {
            return o.toString ();
        }

        if (CharSequence.class.isAssignableFrom (type)) {
            return o.toString ();
        }

        if (Number.class.isAssignableFrom (type)) {
            return o.toString ();
        }

        if (o instanceof Boolean) {
            return o.toString ();
        }

        return gson.toJson (o);
    }

    /**
     * Creates a converter on first use by loading the class through the CapRuntime class loader
     * and calling its public no-argument constructor; a missing class or one that is not an
     * ITypeConverter surfaces as a RuntimeException. Two threads asking for a new name at once may
     * each build an instance, and the map keeps whichever is stored last.
     */
    public static ITypeConverter getConverter (String clazz) {
        ITypeConverter iTypeConverter = converters.get (clazz);
        if (iTypeConverter == null) {
            try {
                Class<?> type = Class.forName (clazz, true, CapRuntime.getInstance ().getClassLoader ());
                iTypeConverter = (ITypeConverter) type.newInstance ();
                converters.put (clazz, iTypeConverter);
            } catch (Exception ex) {
                throw new RuntimeException (ex);
            }
        }
        return iTypeConverter;
    }

    public static Gson getGson () {
        return new GsonBuilder ()
                .registerTypeAdapter (java.util.Date.class, new DateTranslator.UtilDateTranslator ())
                .registerTypeAdapter (Date.class, new DateTranslator.SqlDateTranslator ())
                .registerTypeAdapter (Timestamp.class, new DateTranslator.TimestampTranslator ())
                .registerTypeAdapter (IDataCollection.class, new DataCollectionTranslator ())
                .excludeFieldsWithoutExposeAnnotation ()
                .create ();
    }
}
