/*
 * Deprecated callback interface notified with a RemoteBeanInfo through its single process method.
 */
package com.mivolix.cap.runtime.spring;

import com.mivolix.cap.runtime.structure.RemoteBeanInfo;

@Deprecated
public interface IRemoteServiceReceiverListener {

	/**
	 * process notify
	 * @param info
	 */
	public void process ( RemoteBeanInfo info );
}
