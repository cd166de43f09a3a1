/*
 * Servlet that inherits parseURL and adds no handlers, so HttpServlet's default request handling
 * applies.
 */
package com.mivolix.cap.runtime.io.http.servlet;

public class HessianServlet extends BaseServlet {
}
