/*
 * MINA I/O handler for a client, built with the class of its type T. A received message is passed
 * straight to the default IoHandlerAdapter handling.
 */
package com.mivolix.cap.runtime.io.mina;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class JsonClientHandler<T> extends IoHandlerAdapter {
	@SuppressWarnings("unused")
	private Class<T> type;
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	@SuppressWarnings("unused")
	private final Object locker = new Object();
	
	public JsonClientHandler(Class<T> type){
		this.type = type;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		super.messageReceived(session, message);
	}
}
