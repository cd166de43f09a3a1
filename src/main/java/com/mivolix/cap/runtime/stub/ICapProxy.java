/*
 * Contract for calling a named service in a namespace with a parameter map. Synchronous calls
 * return the result converted to a Class or Gson TypeToken target; asynchronous ones deliver it
 * through an IProxyCallback instead of returning it.
 */
package com.mivolix.cap.runtime.stub;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public interface ICapProxy {
	public abstract <T> T execute(Class<T> clazz, String namespace, String serviceName, Map<String, Object> parameters);
	public abstract <T> T execute(TypeToken<T> typeToken, String namespace, String serviceName, Map<String, Object> parameters);
	public abstract <T> void asyncExecute(final Class<T> clazz, final String namespace, final String serviceName, final Map<String, Object> parameters, final IProxyCallback<T> callback);
	public abstract <T> void asyncExecute(final TypeToken<T> typeToken, final String namespace, final String serviceName, final Map<String, Object> parameters, final IProxyCallback<T> callback);
}
