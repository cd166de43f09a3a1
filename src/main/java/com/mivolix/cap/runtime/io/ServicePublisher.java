/*
 * A connector whose run returns at once without doing any I/O.
 */
package com.mivolix.cap.runtime.io;

@Deprecated
public class ServicePublisher extends Connector {

	public ServicePublisher() {
		super();
	}

	@Override
	public void run() {
	}
}
