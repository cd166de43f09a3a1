/*
 * Reads RemoteBeanInfo records from the connector's input stream in a loop and hands each one to
 * every listener in the order they were added. The loop stops on a null record, on an IOException,
 * or after shutdown clears the flag and closes the connection. The listener list can be changed
 * only while the running flag is false, so it is not changed while run iterates it.
 */
package com.mivolix.cap.runtime.io;

import com.mivolix.cap.runtime.spring.IRemoteServiceReceiverListener;
import com.mivolix.cap.runtime.structure.RemoteBeanInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 远程服务接收者
 * 
 */
@Deprecated
public class RemoteServiceReceiver extends Connector {

	private final List<IRemoteServiceReceiverListener> listeners = new ArrayList<IRemoteServiceReceiverListener>();

	/**
	 * Volatile so that a shutdown call from another thread is seen by the read loop.
	 */
	private volatile boolean running = false;
	private final static Logger logger = Logger.getLogger(RemoteServiceReceiver.class);

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				// Each record goes to all listeners before the next record is read.
				RemoteBeanInfo beanInfo = RemoteBeanInfoSerializer.read(in);
				if (beanInfo == null) {
					break; // the finish mark
				}
				logger.debug("Receive a remote service: " + beanInfo);
				for (IRemoteServiceReceiverListener l : listeners) {
					l.process(beanInfo);
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	public void addListener(IRemoteServiceReceiverListener l) {
		if (!running) {
			listeners.add(l);
		} else {
			throw new IllegalStateException("Can't add listener when thread has started!");
		}
	}

	public void removeListener(IRemoteServiceReceiverListener l) {
		if (!running) {
			listeners.remove(l);
		} else {
			throw new IllegalStateException("Can't remove listener when thread has started!");
		}
	}

	public void shutdown() {
		running = false;
		// Clearing the flag alone would leave the loop blocked in read until data arrives.
		dispose(); // ends a read that waits
	}
}
