/*
 * Read-only view of a network response (status code, charset, content type, length, headers and
 * body stream) plus dispose to release it.
 */
package com.mivolix.cap.runtime.io.warp;

import java.io.InputStream;
import java.nio.charset.Charset;

public interface IRawNetworkResponse {

	int getResponseCode();

	Charset getCharset();

	String getContentType();

	long getContentLength();

	String getHeader(String field);

	InputStream getContent();

	void dispose();
}
