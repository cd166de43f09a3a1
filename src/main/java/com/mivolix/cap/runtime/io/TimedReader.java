/*
 * Reads an input stream to its end into a byte array, using a watchdog thread that closes the
 * stream when no data arrives within the timeout (30 seconds by default). read starts the watchdog
 * and refreshes the shared timestamp after each chunk. When reading ends, its finally block clears
 * the running flag so the watchdog stops. The watchdog checks about once a second, so a stall is
 * caught somewhere between the timeout and about one second later.
 */
package com.mivolix.cap.runtime.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 带超时的读取字节流
 * 
 */
public class TimedReader implements Runnable {
	private InputStream in;
	private ByteArrayOutputStream baos;
	private long timeout = 30000l;
	/**
	 * Volatile because read writes it and the watchdog thread reads it.
	 */
	private volatile long timestamp;
	private volatile boolean running = true;
	private static final int SIZE = 1024;
	private static final int INTERVAL = 1000;

	public TimedReader(InputStream in) {
		this.in = in;
		baos = new ByteArrayOutputStream();
	}

	public TimedReader(InputStream in, long timeout) {
		this(in);
		this.timeout = timeout;
	}

	public byte[] read() throws IOException {
		int len = 0;
		byte[] buffer = new byte[SIZE];
		Thread thread = new Thread(this);
		// Set before the thread starts so the first check measures from the start of the read.
		timestamp = System.currentTimeMillis();
		thread.start();
		try {
			while ((len = in.read(buffer)) != -1) {
				timestamp = System.currentTimeMillis();
				baos.write(buffer, 0, len);
			}
			return baos.toByteArray();
		} finally {
			running = false;
		}
	}

	@Override
	public void run() {
		while (running) {
			// Example: with a 30000 ms timeout and the last chunk at time t, the stream is closed
			// at the first check after t + 30000.
			if (System.currentTimeMillis() - timestamp > timeout) {
				try {
					in.close();
					running = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
			}
		}
		// Sets the flag back to true as the watchdog thread exits.
		running = true;
	}
}
