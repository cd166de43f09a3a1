/*
 * Base servlet whose parseURL splits the request URI after the context and servlet paths into
 * category, service and method. The tokens of the path info are also printed to standard output.
 */
package com.mivolix.cap.runtime.io.http.servlet;

import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class BaseServlet extends HttpServlet {
	
	protected InfoWrapper parseURL(HttpServletRequest request){
		
		final String[] tokens = request.getPathInfo().split("\\/");
		System.out.println(Arrays.toString(tokens));
		
		final String servletPath = request.getServletPath();
		final String contextPath = request.getContextPath();
		// With contextPath "" and servletPath "/json", the prefix "//json" collapses to "/json" (5
		// chars). URI "/json/local/user/get" leaves "/local/user/get", which becomes category
		// "local", service "user" and method "get".
		String info = request.getRequestURI().substring((contextPath + '/' + servletPath).replace("//", "/").length());
		
		if(info.charAt(0) == '/'){
			info = info.substring(1);
		}
		// At least two '/' separators must remain, or the substring calls below throw.
		final int cIdx = info.indexOf('/');
		final int sIdx = info.indexOf('/', cIdx + 1);
		final String category = info.substring(0, cIdx);
		final String service = info.substring(cIdx + 1, sIdx);
		final String method = info.substring(sIdx + 1);
		return new InfoWrapper(category, service, method);
	}

	protected static class InfoWrapper {
		public final String category, service, method;

		public InfoWrapper(String category, String service, String method) {
			this.category = category;
			this.service = service;
			this.method = method;
		}
	}
}
