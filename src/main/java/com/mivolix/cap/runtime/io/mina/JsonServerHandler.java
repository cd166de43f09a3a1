/*
 * Handles each text line received over MINA as one request and answer, then closes the session.
 * The line is parsed as a query string whose service and method must be routed in the "local"
 * frame. The call runs through RawNetworkJsonInvoker, and the answer is written as HTTP-like
 * header lines followed by a body. The Content-Type comes from the route's service type. JSON
 * results are serialized with Gson and WebService results with toString, while Hessian results get
 * no body. An InvokeException is answered with only its error code, and any other exception with
 * 500 after a warning is logged.
 */
package com.mivolix.cap.runtime.io.mina;

import com.google.gson.Gson;
import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.invoker.InvokeException;
import com.mivolix.cap.runtime.invoker.InvokeUtil;
import com.mivolix.cap.runtime.invoker.QueryString;
import com.mivolix.cap.runtime.invoker.RawNetworkJsonInvoker;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class JsonServerHandler extends IoHandlerAdapter {
	private static final Gson gson = InvokeUtil.getGson();
	private static final Logger logger = Logger.getLogger(JsonServerHandler.class);
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		super.sessionIdle(session, status);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		super.messageReceived(session, message);
		if(logger.isDebugEnabled()){
			logger.debug("receive query string : " + message);
		}
		// After the text-line codec, message is one decoded line without its delimiter.
		QueryString queryString = new QueryString(null, message.toString());
		try {
			String serviceName = queryString.getServiceName();
			String methodName = queryString.getMethodName();
			// If no "local" frame exists, the call below throws NullPointerException, which the
			// generic handler answers with 500.
			ServiceRouteFrame frame = ServiceRouterFrameRepository.INSTANCE.getRouteFrame("local");
			ServiceRouteItem item = frame.getItems().get(serviceName + "/" + methodName);
			if(item == null){
				//服务不存在
				throw new InvokeException(String.format("Can't found service [%s/%s]", serviceName, methodName), 404);
			}

			String contentType;
			if (item.getType() == ServiceType.JSON) {
				contentType = "text/plain;charset=UTF-8";
			}
			else if(item.getType() == ServiceType.Hessian){
				contentType = "application/hessian";
			}
			else if(item.getType() == ServiceType.WebService){
				contentType = "text/xml;charset=UTF-8";
			}
			else {
				contentType = "text/plain;charset=UTF-8";
			}
			Object result = RawNetworkJsonInvoker.execute(queryString);
			// A non-null result of Hessian or an unknown type keeps -1 and no content, so the
			// header reads Content-Length: -1 with an empty body.
			int length = -1;
			String content = null;
			
			if(result == null) {
				length = 0;
			}

			else if(item.getType() == ServiceType.JSON){
				if(logger.isDebugEnabled()){
					logger.debug(String.format("Trying to convert %s to json expression", result));
				}
				//Json服务要转成json字符串
				content = gson.toJson(result);
				length = content.getBytes("utf-8").length;
			}
			else if(item.getType() == ServiceType.WebService){
				//WebService服务直接转为字符串
				length = result.toString().getBytes("utf-8").length;
				content = result.toString();
			}
			else if(item.getType() == ServiceType.Hessian){
				//Hessian暂时不支持
			}
			
			// %n is the platform line separator. A JSON result 42 gives "Response-Code: 200",
			// "Content-Type: text/plain;charset=UTF-8" and "Content-Length: 2", then a blank line
			// and the body "42".
			String header = String.format("Response-Code: %d%nContent-Type: %s%nContent-Length: %d%n%n%s", HttpServletResponse.SC_OK, contentType, length, content == null ? "" : content );
			// The line codec's encoder appends its delimiter after the whole formatted string.
			session.write(header);
			if(logger.isDebugEnabled()){
				logger.debug("response done.");
			}
		} catch(InvokeException e){
			// Error answers carry only the status line, with no Content-Type, length or body.
			String header = String.format("Response-Code: %d%n", e.getErrorCode());
			session.write(header);
		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			String header = String.format("Response-Code: %d%n", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			session.write(header);
		} finally {
			// closes once the answer is written out
			session.close(false);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
	}

	
}
