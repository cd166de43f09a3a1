/*
 * Runs a MINA TCP server on one port, where each UTF-8 text line received is handled by a new
 * JsonServerHandler. start builds a fresh NIO acceptor on every call, installs its filters and
 * binds the port. shutdown disposes whichever acceptor start created last, so start must run
 * before shutdown or dispose.
 */
package com.mivolix.cap.runtime.io.mina;

import com.mivolix.cap.runtime.util.IDisposable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * JSON Mina 服务器，为各类服务提供接入
 */
public class JsonMinaServer implements IDisposable {
	private int port;
	private IoAcceptor acceptor;

	private static Logger logger = Logger.getLogger(JsonMinaServer.class);

	
	public JsonMinaServer(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		acceptor = new NioSocketAcceptor();
		// the port is bound again at once after a restart, though closed sessions still wait on it
		((NioSocketAcceptor) acceptor).setReuseAddress(true);
		// When the acceptor is unbound, the sessions it accepted are closed too.
		acceptor.setCloseOnDeactivation(true);
		acceptor.getFilterChain().addLast("logger",
				new LoggingFilter());
		// Added after the logger, so incoming data is logged as raw bytes before this codec splits
		// it into String lines for the handler.
		acceptor.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new TextLineCodecFactory(Charset.forName("UTF-8"))));
		acceptor.setHandler(new JsonServerHandler());
		acceptor.bind(new InetSocketAddress(port));
		logger.info("JSON Mina Server listen on port " + port);
	}

	public void shutdown() {
		acceptor.dispose();
		logger.info("JSON Mina Server shutdown");
	}

	public void dispose() {
		shutdown();
	}
}
