/*
 * Sends the "local" route frame to the data server over this connector's socket, reads one status
 * reply, and disposes the connection in every case. With no "services" entry in the config it
 * writes only an int 0 and reads a status int, logging a short-length-prefixed error text when the
 * status is not SC_OK. Otherwise writeFrame writes a count of 1, the namespace as a short-length
 * UTF-8 block, an OP_ADD byte and the frame's JSON as an int-length block. readResponse then turns
 * the returned code into a log line.
 */
package com.mivolix.cap.runtime.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.util.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 将本地服务注册至数据服务端
 */
public class RemoteServicePublisher extends Connector {

	private static final Logger logger = Logger.getLogger(RemoteServicePublisher.class);

	private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Override
	public void run() {
		logger.debug("Starting service publisher");
		ServiceRouteFrame frame = ServiceRouterFrameRepository.INSTANCE.getRouteFrame("local");
		logger.info("Preparing to publish service(s)!");

		CapConfig config = CapConfig.getInstance();
		String namespace = config.getString("id");
		// A blank or missing "id" is registered under the literal namespace "NULL".
		if (!StringUtils.hasText(namespace)) {
			namespace = "NULL";
		}
		logger.debug("Register client info: {namespace:" + namespace + "}");
		try {
			if (config.getValue("services") == null) {
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				// The leading int is the number of frames that follow, so 0 sends none, where
				// writeFrame sends 1.
				dos.writeInt(0);
				dos.flush();
				DataInputStream din = new DataInputStream(socket.getInputStream());
				int code = din.readInt();
				if (code == HeartbeatCommand.SC_OK) {
					// do nothing
				} else {
					// The error text has a signed short length, so a value read as negative is
					// rejected before any text is read.
					short length = din.readShort();
					if (length < 0) {
						throw new IOException("Invalid message length: " + length);
					}
					String info = Utilities.readUTF(din, length);
					logger.error(info);
				}
				// Returning still runs the finally block, so the socket is disposed on this path
				// too.
				return;
			} else {
				writeFrame(frame, namespace);
				readResponse(namespace);
			}
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
		} finally {
			dispose();
		}
	}

	/**
	 * 按帧传输服务元数据
	 * <p>
	 * <ul>
	 * <li>'namespace' is 64KB at most</li>
	 * </ul>
	 * 
	 * @param frame
	 * @param namespace
	 *            命名空间(SRF ID)
	 * @throws IOException
	 */
	private void writeFrame(ServiceRouteFrame frame, String namespace) throws IOException {
		// The timestamp is set before toJson, so it is the time of this send.
		frame.setTimestamp(System.currentTimeMillis());
		String json = gson.toJson(frame);

		DataOutputStream dos = new DataOutputStream(out);

		byte[] namespaceBytes = namespace.getBytes("UTF-8");

		dos.writeInt(1);

		// writeShort keeps only the low 16 bits, so the namespace must stay under 64KB of UTF-8
		// bytes to be read back correctly as an unsigned short.
		dos.writeShort(namespaceBytes.length);
		dos.write(namespaceBytes);

		dos.writeByte(HeartbeatCommand.OP_ADD);

		byte[] bytes = json.getBytes("UTF-8");
		// Example: 10 bytes of JSON are sent as the int 10 followed by those 10 bytes.
		dos.writeInt(bytes.length);
		dos.write(bytes);
		dos.flush();

		out.flush();
	}

	private void readResponse(String namespace) throws IOException {
		DataInputStream din = new DataInputStream(in);
		int code = din.readInt();
		switch (code) {
		case HeartbeatCommand.SC_INTERNAL_ERROR:
			// This text uses readUTF's own 2-byte length format, not the short plus
			// Utilities.readUTF form used in run.
			logger.error(din.readUTF());
			break;
		case HeartbeatCommand.SC_NOT_FOUND:
			logger.error("");
			break;
		case HeartbeatCommand.SC_NS_DUPLICATED:
			logger.error("The namespace [" + namespace + "] already exists");
			break;
		// Any code other than the three above, SC_OK included, is taken as success.
		default:
			// ok
			logger.info("The namespace [" + namespace + "] register successful");
			break;
		}
	}
}
