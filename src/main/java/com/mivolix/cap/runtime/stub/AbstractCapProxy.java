/*
 * Turns a call by namespace and service name into a route lookup in ServiceRouterFrameRepository.
 * The service then runs locally through InvokeUtil, over raw TCP, by HTTP POST or by RMI, and the
 * raw answer goes to the subclass's cast methods for conversion. Every instance shares one static
 * pooled HttpClient, and each synchronous call ends by trimming that pool through dispose. The
 * asynchronous variants run the synchronous call on a fresh thread and report through
 * IProxyCallback.
 */
package com.mivolix.cap.runtime.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.invoker.InvokeException;
import com.mivolix.cap.runtime.invoker.InvokeUtil;
import com.mivolix.cap.runtime.io.warp.IRawNetworkResponse;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public abstract class AbstractCapProxy implements ICapProxy {
	
	/**匹配raw://或者http://形式的url*/
	private static final Pattern PATTERN = Pattern.compile("^(http|raw)://(.*?)(:([\\d]+))?/(.*)$", Pattern.CASE_INSENSITIVE);
	
	private static final Logger logger = Logger.getLogger(AbstractCapProxy.class);
	
	private static final Gson gson = InvokeUtil.getGson();
	private static HttpClient client;
	private static ClientConnectionManager manager;
	
	static{
		// Only the http scheme is registered, with default port 80. The thread-safe manager lets
		// the one static client serve concurrent calls, including those from asyncExecute threads.
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		BasicHttpParams params = new BasicHttpParams();
		manager = new ThreadSafeClientConnManager(params, supportedSchemes);
		client = new DefaultHttpClient(manager, params);
	}
	
	/**
	 * Any exception from lookup, transport or conversion is rewrapped as an InvokeException with
	 * code 500, keeping the original as its cause. A 404 raised inside internalExecute therefore
	 * reaches the caller under code 500.
	 */
	@Override
	public <T> T execute(Class<T> clazz, String namespace, String serviceName, Map<String, Object> parameters) {
		try {
			Object result = internalExecute(namespace, serviceName, parameters);
			// For Void.class no conversion is attempted; an answer from the network is still released.
			if(result == null || clazz == Void.class) {
				if(result instanceof IRawNetworkResponse) ((IRawNetworkResponse) result).dispose();
				if(result instanceof HttpResponse) EntityUtils.consumeQuietly(((HttpResponse) result).getEntity());
				return null;
			}
			return cast(clazz, result);
		} catch (Exception e) {
			throw new InvokeException(e.getMessage(), e, 500);
		} finally {
			dispose();
		}
	}
	
	/**
	 * Unlike the Class variant there is no Void shortcut: any non-null result goes through
	 * cast(Type), whose Object return is cast unchecked to T.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T execute(TypeToken<T> typeToken, String namespace, String serviceName, Map<String, Object> parameters) {
		try {
			Object result = internalExecute(namespace, serviceName, parameters);
			if(result == null)
				return null;
			return (T) cast(typeToken.getType(), result);
		} catch (Exception e) {
			throw new InvokeException(e.getMessage(), e, 500);
		} finally {
			dispose();
		}
	}
	
	/**
	 * Starts one new thread per call. A Void target never reaches callback, only handleException
	 * on failure, and an exception thrown by callback itself is also logged and passed to
	 * handleException.
	 */
	@Override
	public <T> void asyncExecute(final Class<T> clazz, final String namespace, final String serviceName, final Map<String, Object> parameters, final IProxyCallback<T> callback) {
		new Thread(){
			@Override
			public void run() {
				try {
					T result = execute(clazz, namespace, serviceName, parameters);
					if(callback != null && clazz != Void.class) {
						callback.callback(result);
					}
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
					if(callback != null)
						callback.handleException(e);
				}
			}
		}.start();
	}
	
	/**
	 * Same threading as the Class variant, but callback is invoked for every successful call, null
	 * results included.
	 */
	@Override
	public <T> void asyncExecute(final TypeToken<T> typeToken, final String namespace, final String serviceName, final Map<String, Object> parameters, final IProxyCallback<T> callback) {
		new Thread(){
			@Override
			public void run() {
				try {
					T result = execute(typeToken, namespace, serviceName, parameters);
					if(callback != null)
						callback.callback(result);
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
					if(callback != null)
						callback.handleException(e);
				}
			}
		}.start();
	}

	/**
	 * A null namespace means local. The exact service name is tried first; failing that,
	 * orders/list is split on slashes and item orders is invoked locally with list, and further
	 * segments are ignored. A found item otherwise runs by its local reference name or its
	 * protocol.
	 */
	protected Object internalExecute(String namespace, String serviceName, Map<String, Object> parameters) throws IOException {

		ServiceRouterFrameRepository srfRepository = ServiceRouterFrameRepository.INSTANCE;
		final String ns = namespace != null ? namespace : "local";
		final ServiceRouteFrame frame = srfRepository.getRouteFrame(ns);
		if (frame == null) {
			throw new InvokeException(String.format("Namespace [%s] not found", ns), 404);
		}
		
		//从表内取要调用的服务
		ServiceRouteItem item = frame.getItems().get(serviceName);
		if(item == null){
			//如果服务未找到， 看看能不能找到省略的别名呢
			if(serviceName.indexOf('/') > 0){
				String[] temp = serviceName.split("\\/");
				item = frame.getItems().get(temp[0]);
				if(item != null){
					return InvokeUtil.invokeLocal(item, ns, temp[0], temp[1], parameters);
				}
			}
			throw new InvokeException(String.format("Service [%s] not found", serviceName), 404);
		}
		//如果LRN是本地类型的将直接调用
		String lrn = item.getLocalReferenceName();
		
		//如果lrn不为空并且不匹配raw://或者http://的url schema将直接调用
		if(StringUtils.hasText(lrn) && lrn.indexOf('/') > 0 && !PATTERN.matcher(lrn).matches()){
			String[] temp = lrn.split("\\/");
			return InvokeUtil.invokeLocal(item, ns, temp[0], temp[1], parameters);
		}
		
		switch (item.getProtocol()) {
			case RAW:
				return executeTcp(item, parameters);
			case Http:
				return executeHttp(item, parameters);
			case RMI: return InvokeUtil.invokeRmi(item, parameters);
			default :
				throw new InvokeException(String.format("Cap proxy does not support %s protocol.", item.getProtocol()), 500);
		}
	}
	
	/**
	 * Host, port and path come from the item's URL, and a non-200 response code throws with that
	 * code. An InvokeException is rethrown unchanged so its code survives, while any other failure
	 * becomes code 500.
	 */
	protected IRawNetworkResponse executeTcp(ServiceRouteItem item, Map<String, Object> parameters){
		Matcher m = PATTERN.matcher(item.getUrl());
		if(!m.matches())
			throw new InvokeException("Invalid url: " + item.getUrl(), 500);
		
		String host = m.group(2);
		// a url without a port uses the item's port
		int port = m.group(4) == null ? item.getPort() : Integer.parseInt(m.group(4));
		String path = m.group(5);
		
		try {
			IRawNetworkResponse response = InvokeUtil.invokeNetwork(host, port, path, parameters);
			int code = response.getResponseCode();
			if(code != 200) throw new InvokeException(code);
			return response;
		} catch (InvokeException e) {
			throw e;
		} catch (Exception e) {
			throw new InvokeException(e.getMessage(), e, 500);
		}
	}
	
	/**
	 * The URL uses the frame's host and the item's port, not the item's URL: type JSON, namespace
	 * local and service user give path json/local/user. A 200 response is returned with its entity
	 * unread, so its receiver must consume the entity to free the pooled connection.
	 */
	protected Object executeHttp(ServiceRouteItem item, Map<String, Object> parameters){
		String host = item.getFrame().getHost();
		int port = item.getPort();
		String path = item.getType().toString().toLowerCase()+'/'+item.getFrame().getNamespace()+'/'+item.getServiceName();
		
		try {
			HttpResponse response = invokeHttp(host, port, path, parameters);
			StatusLine line = response.getStatusLine();
			if(line.getStatusCode() != 200) {
				// the connection goes back to the shared pool
				EntityUtils.consumeQuietly(response.getEntity());
				throw new InvokeException(line.getReasonPhrase(), line.getStatusCode());
			}
			return response;
		} catch (InvokeException e) {
			throw e;
		} catch (Exception e) {
			throw new InvokeException(e.getMessage(), e, 500);
		}
	}
	
	/**
	 * When the configured io.server.ip equals the frame's host, ignoring case, the path keeps the
	 * namespace, as in json/local/user; for any other host it drops it, as in json/user.
	 */
	protected String getPath(ServiceRouteItem item){
		String local = CapConfig.getInstance().getString("io.server.ip");
		ServiceRouteFrame frame = item.getFrame();
		return local.equalsIgnoreCase(frame.getHost()) ? item.getType().toString().toLowerCase()+'/'+frame.getNamespace()+'/'+item.getServiceName() : item.getType().toString().toLowerCase()+'/'+item.getServiceName();
	}

	protected abstract <T> T cast(Class<T> clazz, Object raw);
	
	protected abstract Object cast(Type type, Object result);
	
	/**
	 * Builds a UTF-8 form-encoded POST body from the map and skips null values, so a parameter set
	 * to null is absent from the request.
	 */
	protected HttpResponse invokeHttp(String host, int port, String path, Map<String, Object> parameters) throws IOException {
		String url = "http://"+host+":"+port+"/"+path;
		// httpPost请求
		HttpPost req = new HttpPost(url);
		// 绑定参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value == null)
				continue;
			params.add(new BasicNameValuePair(key, toString(value)));
		}
		req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		
		// 提交请求
		return client.execute(req);
	}
	
	/**
	 * Enums, character sequences, numbers and booleans are sent as their toString text, and
	 * anything else is serialized by Gson. So 5 becomes 5 and a list of 1 and 2 becomes [1,2].
	 */
	private static String toString(Object object) {
		Class<?> clazz = object.getClass();
		if (clazz.isEnum())
			return object.toString();
		if (clazz.isPrimitive())
			return object.toString();
		if (CharSequence.class.isAssignableFrom(clazz))
			return object.toString();
		if (Number.class.isAssignableFrom(clazz))
			return object.toString();
		if(object instanceof Boolean)
			return object.toString();
		return gson.toJson(object);
	}
	
	/**
	 * Closes connections that have expired or sat idle for over 10 seconds. The manager is static,
	 * so a call from one proxy trims the pool for all.
	 */
	protected void dispose(){
		manager.closeExpiredConnections();
		manager.closeIdleConnections(10, TimeUnit.SECONDS);
	}
}
