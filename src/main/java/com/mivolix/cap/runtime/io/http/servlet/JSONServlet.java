/*
 * Gateway that maps an HTTP path to a routed service method and returns its result as JSON text.
 * The path info gives category, service and method, and request parameters become a name-to-value
 * map. The category's route frame must hold an item keyed "service/method". The service is then
 * looked up, and its interface is loaded through the runtime class loader. Each declared method
 * with that name is invoked in turn until one returns non-null, and that result is written.
 * Anything unresolved gets 404, and an exception during lookup or invocation gets 500 with its
 * message.
 */
package com.mivolix.cap.runtime.io.http.servlet;

import com.google.gson.Gson;
import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.CapServices;
import com.mivolix.cap.runtime.invoker.InvokeUtil;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

/**
 * JSON请求处理网关类。
 */
public class JSONServlet extends BaseServlet{
	private static final String contentType = "text/plain;charset=utf-8";
	private static final Gson gson = InvokeUtil.getGson();
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("utf-8");
		response.setContentType(contentType);
		response.setHeader("X-Powered-By", "CAP.JSON.Engine");
		String pathInfo = request.getPathInfo();
		if(StringUtils.hasText(pathInfo) == false) { // 参数错误
			response.sendError(404);
			return;
		}
		if(pathInfo.charAt(0) == '/') {
			pathInfo = pathInfo.substring(1);
		}
		// "app/user/get" gives three segments, while "user/get" gives two and falls back to
		// category "local". A trailing slash, as in "user/get/", still yields two, because split
		// drops trailing empty strings.
		String[] segments = pathInfo.split("\\/");
		String category, serviceName, methodName;
		if(segments.length == 3){ // 类别/名称/方法
			category = segments[0];
			serviceName = segments[1];
			methodName = segments[2];
		} else if(segments.length == 2) {
			category = "local";
			serviceName = segments[0];
			methodName = segments[1];
		} else {
			response.sendError(404);
			return;
		}
		
		// 构建参数列表
		Map<String,Object> parameters = new HashMap<String,Object>();
		for(Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();){
			String name = names.nextElement();
			String[] values = request.getParameterValues(name);
			// A single-valued parameter is stored as a String, and a repeated one as the whole
			// String[].
			if(values.length == 1) {
				parameters.put(name, values[0]);
			} else {
				parameters.put(name, values);
			}
		}
		
		ServiceRouteFrame frame = ServiceRouterFrameRepository.INSTANCE.getRouteFrame(category);
		if(frame == null) {
			response.sendError(404,String.format("namespace [%s] not found", category));
			return;
		}
		ServiceRouteItem route = frame.getItems().get(serviceName + '/' + methodName);
		if(route == null) {
			response.sendError(404, String.format("service [%s/%s] not found", serviceName, methodName));
			return;
		}
		
		String interfaceName = route.getInterfaceName();
		try {
			Object service = CapServices.lookupService(category, serviceName);
			if(service == null) {
				response.sendError(404);
				return;
			}
			// Overloads are all tried in declaration order; a null result moves on to the next,
			// and if none returns non-null, nothing is written.
			for(Method openMethod : Class.forName(interfaceName, true, CapRuntime.getInstance().getClassLoader()).getDeclaredMethods()){
				if(openMethod.getName().equals(methodName)){
					Object result = InvokeUtil.invoke(service, openMethod, parameters);
					if(result != null) {
						Writer writer = response.getWriter();
						String content = gson.toJson(result);
						// The length is counted in UTF-8 bytes, matching the declared charset, not
						// in characters.
						response.setContentLength(content.getBytes("UTF-8").length);
						writer.write(content);
						writer.flush();
						break;
					}
				}
			}
		} catch (Exception e) {
			response.sendError(500, e.getMessage());
		}
		response.flushBuffer();
	}
}
