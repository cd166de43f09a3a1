/*
 * Receives an asynchronous call's converted result, or the exception that ended it.
 */
package com.mivolix.cap.runtime.stub;

public interface IProxyCallback<T> {
	public abstract void callback(T message);
	public abstract void handleException(Exception e);
}
