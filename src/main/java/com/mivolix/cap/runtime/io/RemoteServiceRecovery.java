/*
 * Receives a batch of namespace route frames from the server and applies them one by one to the
 * shared frame repository, then replies with a single status int. Each entry is an
 * unsigned-short-length namespace, then a state byte, then, unless the state is OP_DELETE, an
 * int-length JSON frame. A delete destroys the namespace's Spring context and removes its frame.
 * Any other state builds a new GenericApplicationContext, registers an RMI proxy bean for each RMI
 * item, refreshes the context and registers the frame. An IOException stops the rest of the batch
 * and is answered with SC_INTERNAL_ERROR instead of SC_OK.
 */
package com.mivolix.cap.runtime.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.srf.FrameState;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.util.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.StringUtils;

public class RemoteServiceRecovery extends Connector {

	private static final Logger logger = Logger.getLogger(RemoteServiceRecovery.class);

	private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	/**
	 * Supplies the RMI server host and port for the service URLs.
	 */
	private CapConfig configure;

	public RemoteServiceRecovery() {
		this.configure = CapConfig.getInstance();
	}

	@Override
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			DataInputStream din = new DataInputStream(in);
			// Number of namespace entries; zero or a negative count goes straight to the OK reply.
			int size = din.readInt();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					String namespace = Utilities.readUTF(din, din.readUnsignedShort());

					// Any state byte other than OP_DELETE is treated as an add or update and must
					// be followed by a frame.
					byte state = din.readByte();
					if (state == HeartbeatCommand.OP_DELETE) {
						removeSRF(namespace);
					} else {
						int length = din.readInt();
						// readInt is signed, so a length with its top bit set arrives negative;
						// the throw aborts the batch through the catch below.
						if (length < 0) {
							throw new IOException("Invalid frame length: " + length);
						}
						String json = Utilities.readUTF(din, length);

						ServiceRouteFrame frame;
						try {
							frame = gson.fromJson(json, ServiceRouteFrame.class);
						} catch (JsonParseException e) {
							// The frame bytes are already consumed, so dropping a malformed frame
							// keeps the stream aligned on the next entry.
							frame = null; // skipped as an empty frame is
						}
						if (frame == null) {
							continue;
						}
						// An entry with a blank namespace is dropped only after its frame has been
						// read.
						if (!StringUtils.hasText(namespace)) {
							continue;
						}
						frame.setNamespace(namespace);
						buildSRF(frame);
						// Marked flushed only after buildSRF has registered the frame.
						frame.setState(FrameState.FLUSHED);
					}
					logger.info("Receives " + size + " namespaces!");
				}
			}
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			// The reply is written only after every entry in the batch has been applied.
			dos.writeInt(HeartbeatCommand.SC_OK);
			dos.flush();
		} catch (IOException e) {
			try {
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				// The error reply is best effort; if writing it fails, that failure is ignored and
				// the first exception is still logged.
				dos.writeInt(HeartbeatCommand.SC_INTERNAL_ERROR);
				dos.flush();
			} catch (IOException e1) {
			}
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * 用于更新,将原来服务移除掉
	 * 
	 * @param namespace
	 *            命名空间
	 */
	private void removeSRF(final String namespace) {

		new Runnable() {
			public void run() {
				ServiceRouterFrameRepository repo = ServiceRouterFrameRepository.INSTANCE;
				if (repo.containsFrame(namespace)) {
					// 释放掉
					repo.getRouteFrame(namespace).getContext().destroy();
					repo.removeFrame(namespace);
					logger.info("Namespace [" + namespace + "] removed");
				}
			}
		}.run(); // on this task's thread, so the batch is applied in its order
	}

	private void buildSRF(final ServiceRouteFrame frame) {
		new Runnable() {
			@Override
			public void run() {
				String namespace = frame.getNamespace();

				ServiceRouterFrameRepository repo = ServiceRouterFrameRepository.INSTANCE;
				// The old frame's context is destroyed, but its repository entry is not removed
				// here.
				if (repo.containsFrame(namespace)) {
					logger.debug("The namespace [" + namespace + "] exist, remove it first");
					repo.getRouteFrame(namespace).getContext().destroy();
					logger.debug("The namespace [" + namespace + "] removed!");
				}

				GenericApplicationContext context = new GenericApplicationContext();
				frame.setContext(context);

				// Each item gets its frame first, because registerRMIService reaches the context
				// and namespace through item.getFrame().
				for (ServiceRouteItem item : frame.getItems().values()) {
					item.setFrame(frame);
					ServiceProtocol protocol = item.getProtocol();
					switch (protocol) {
					case RMI:
						registerRMIService(item);
						break;
					case DotNetRemoting:
						// DotNetRemoting items get no bean definition.
						break;
					default:
						forwardNetworkService(item);
					}
				}

				// All bean definitions must be in place before this call, since a
				// GenericApplicationContext can be refreshed only once.
				context.refresh();
				repo.register(frame);
				logger.info("Namespace [" + frame.getNamespace() + "] received!");
			}
		}.run(); // on this task's thread, so the batch is applied in its order

	}

	/**
	 * Does nothing, so items of any protocol other than RMI and DotNetRemoting register no bean.
	 */
	private void forwardNetworkService(ServiceRouteItem item) {

	}

	private void registerRMIService(ServiceRouteItem item) {
		DefaultListableBeanFactory listableBeanFactory = item.getFrame().getContext().getDefaultListableBeanFactory();
		// rmi://127.0.0.1:8888/11/helloService
		String host = configure.getString("io.server.ip");
		int port = configure.getInt("io.server.protocol.rmi.port");
		String namespace = item.getFrame().getNamespace();

		StringBuilder sb = new StringBuilder();

		sb.append("rmi://").append(host).append(':').append(port).append('/').append(namespace).append('/')
				.append(item.getServiceName());

		// RMI网络模块注册
		GenericBeanDefinition gbeanDefinition = new GenericBeanDefinition();
		gbeanDefinition.setBeanClassName("org.springframework.remoting.rmi.RmiProxyFactoryBean");

		MutablePropertyValues values = gbeanDefinition.getPropertyValues();
		values.addPropertyValue("serviceUrl", sb.toString());

		values.addPropertyValue("serviceInterface", item.getInterfaceName());

		// Registered under the service name, so the frame's context holds an RmiProxyFactoryBean
		// proxy of the item's interface, calling that URL, under that name.
		listableBeanFactory.registerBeanDefinition(item.getServiceName(), gbeanDefinition);
	}
}
