/*
 * Parses a short response header block from a socket and exposes the rest of the stream as the
 * body. The constructor reads, in fixed order, a status line, a Content-Type line and a
 * Content-Length line, each of the form 'name: value', then skips one separator line. This leaves
 * the socket stream positioned at the body that getContent returns. A status other than 200 closes
 * the socket and raises InvokeException. Otherwise the caller owns the stream and should call
 * dispose once done, since it closes both stream and socket.
 */
package com.mivolix.cap.runtime.io.warp;

import com.mivolix.cap.runtime.invoker.InvokeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class RawNetworkResponse implements IRawNetworkResponse {
	private int responseCode;
	private Charset charset;
	private String contentType;
	private long contentLength;
	private Map<String, String> headers = new HashMap<String, String>(); // [{name,value}]
	private InputStream in;
	private Socket socket;

	public RawNetworkResponse(Socket socket) throws IOException {
		this.socket = socket;
		in = socket.getInputStream();
		// read code
		String status = readLine();
		if (status == null) {
			return;
		}
		status = status.trim();
		// The code is whatever follows the first colon, trimmed; 'Status: 200' gives 200, and a
		// line without a colon is parsed whole.
		responseCode = Integer.parseInt(status.substring(status.indexOf(':') + 1).trim());

		// return exception directly
		if (responseCode != 200) {
			// The socket is closed before throwing because the caller gets no object through which
			// it could dispose it.
			dispose();
			throw new InvokeException(responseCode);
		}

		// read content type
		String contentType = readLine();
		this.contentType = contentType.substring(contentType.indexOf(':') + 1).trim();
		String[] type = contentType.split(";");
		if (type.length > 1) {
			// The charset is taken after the first ';' and then after '='; for 'Content-Type:
			// text/html; charset=UTF-8' that yields UTF-8, and with no ';' it stays null.
			charset = Charset.forName(type[1].split("=")[1]);
		}

		// read content length
		String contentLength = readLine();
		this.contentLength = Long.parseLong(contentLength.substring(contentLength.indexOf(':') + 1).trim());

		// read a space line
		readLine();
		// Only these two entries are stored, so getHeader returns null for every other field name.
		headers.put("Content-Type", this.contentType);
		headers.put("Content-Length", String.valueOf(this.contentLength));
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public Charset getCharset() {
		return charset;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public long getContentLength() {
		return contentLength;
	}

	@Override
	public String getHeader(String field) {
		return headers.get(field);
	}

	@Override
	public InputStream getContent() {
		return in;
	}

	@Override
	public void dispose() {
		// Close failures are swallowed so dispose can be called on error paths without raising
		// anything.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e1) {
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private String readLine() throws IOException {
		// Bytes are read one at a time so nothing past the newline is taken from the body; a line
		// over 100 bytes fails, end of stream ends the line, and trim drops a trailing carriage
		// return.
		byte[] readBuf = new byte[100];
		int b;
		int loc = 0;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				break;
			}
			if (loc >= readBuf.length) {
				throw new IOException("Response line exceeds " + readBuf.length + " bytes");
			}
			readBuf[loc++] = (byte) b;
		}
		return (new String(readBuf, 0, loc)).trim();
	}
}
