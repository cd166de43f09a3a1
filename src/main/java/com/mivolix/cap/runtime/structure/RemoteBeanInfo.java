/*
 * Carries one remote bean description (port, name, proxy interface and timestamp) as a plain
 * serializable value with a getter and a setter for each field. OlderLinksTest writes one through
 * RemoteBeanInfoSerializer and compares the receiver's copy by toString.
 */
package com.mivolix.cap.runtime.structure;

import java.io.Serializable;

/**
 * A remote bean as the older receiver reads it: its port, name, proxy interface and timestamp.
 */
@Deprecated
public class RemoteBeanInfo implements Serializable {
	private int port;
	private String name;
	private String proxyInterface;
	private long timestamp;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProxyInterface() {
		return proxyInterface;
	}

	public void setProxyInterface(String proxyInterface) {
		this.proxyInterface = proxyInterface;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Prints all four fields, which is what makes the string comparison in OlderLinksTest a
	 * field-by-field check.
	 */
	@Override
	public String toString() {
		return "RemoteBeanInfo{port=" + port + ", name='" + name + "', proxyInterface='" + proxyInterface
				+ "', timestamp=" + timestamp + '}';
	}
}
