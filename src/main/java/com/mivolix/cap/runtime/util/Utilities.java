/*
 * Static helpers for local network addresses, byte and hex encoding, request identifiers, service
 * URL parsing and length-prefixed UTF-8 stream I/O. createSessionId mixes a hardware address, the
 * current time as eight big-endian bytes from long2bytes and a random nonce, hashes them and
 * renders the digest with byte2hex. parse splits a service URL into namespace, service and method
 * and folds query arguments into a caller-supplied map, which merge turns back into a query
 * string. writeUTF and readUTF pair a four-byte length with the raw bytes, and read enforces the
 * exact byte count.
 */
package com.mivolix.cap.runtime.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dreamwork.misc.AlgorithmUtil;
import org.springframework.util.StringUtils;

/**
 * #! type: ignore<br/>
 */
public class Utilities {
	private static final Logger logger = Logger.getLogger (Utilities.class);

    /**
     * Hex digits indexed by a nibble value from 0 to 15. byte2hex picks the lower-case or
     * upper-case table.
     */
    private static final char[] letter = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] LETTER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Supplies the 16 nonce bytes that make each session id differ even within the same
     * millisecond.
     */
    private static final SecureRandom random = new SecureRandom ();

	public static InetAddress[] getIpAddresses () throws SocketException {
		List<InetAddress> list = new ArrayList<InetAddress> ();
		Enumeration<NetworkInterface> arNetwork = NetworkInterface.getNetworkInterfaces ();
		while (arNetwork.hasMoreElements ()) {
			NetworkInterface item = arNetwork.nextElement ();
			Enumeration<InetAddress> arAddress = item.getInetAddresses ();
			while (arAddress.hasMoreElements ()) {
				InetAddress address = arAddress.nextElement ();
				// Keeps only non-loopback, non-IPv6 addresses, in the order the interfaces and
				// their addresses are enumerated. With none left, the result is an empty array.
				if (address.isLoopbackAddress () || address instanceof Inet6Address) continue;
				list.add (address);
			}
		}

		return list.toArray (new InetAddress[list.size ()]);
	}

	public static byte[] getMacAddress (InetAddress address) throws SocketException {
		NetworkInterface n = NetworkInterface.getByInetAddress (address);
		return n.getHardwareAddress ();
	}

	public static byte[] str2ipv4 (String str) {
		byte[] raw = new byte[4];
		String[] ar = str.split ("\\.");
		// Exactly four dot-separated parts are required, so "10.0.0" fails here. A non-numeric
		// part fails inside parseInt with the same exception type.
		if (ar.length != 4) throw new NumberFormatException ("Invalid IPv4 format: " + str);
		for (int i = 0; i < ar.length; i ++) {
			int n = Integer.parseInt (ar[i]);
			if (n < 0 || n > 255) throw new NumberFormatException ("Invalid IPv4 format: " + str);
			// Values 128 to 255 are stored as negative bytes, for example 200 becomes -56; ip2str
			// undoes this with & 0xff.
			raw[i] = (byte) n;
		}
		return raw;
	}

	public static String ip2str (byte[] ip) {
		if (ip.length != 4) throw new NumberFormatException ("Invalid IPv4!");
		StringBuilder builder = new StringBuilder ();
		for (byte b : ip) {
			if (builder.length () > 0) builder.append ('.');
			builder.append (b & 0xff);
		}
		return builder.toString ();
	}

	public static byte[] long2bytes (long value) {
		byte[] ret = new byte[8];
		for (int i = 0; i < ret.length; i ++) {
			// Big-endian: index 0 gets bits 56 to 63 and index 7 the lowest byte, so 258 gives
			// 0,0,0,0,0,0,1,2.
			long n = value >> ( (7 - i) * 8);
			n &= 0xffL;
			ret[i] = (byte) n;
		}
		return ret;
	}

	public static String byte2hex (byte[] data, boolean letterUpperCase) {
        char[] letter = letterUpperCase ? LETTER : Utilities.letter;
        StringBuilder buf = new StringBuilder ();
        for (byte b : data) {
            // High nibble first, masked after the shift so sign extension does no harm: byte -1
            // gives "ff" and byte 10 gives "0a".
            buf.append (letter[(b >> 4) & 0xf]).append (letter[b & 0xf]);
        }
        return buf.toString ();
	}

	public static String createSessionId (InetAddress address) throws SocketException {
		NetworkInterface ni = NetworkInterface.getByInetAddress (address);
		byte[] mac = ni == null ? null : ni.getHardwareAddress ();
		// With no matching interface or no hardware address, the MAC part is empty and only the 24
		// time and nonce bytes are hashed.
		if (mac == null) mac = new byte[0];
		byte[] time = long2bytes (System.currentTimeMillis ());
		byte[] nonce = new byte[16];
		random.nextBytes (nonce);
		byte[] raw = new byte[mac.length + time.length + nonce.length];
		System.arraycopy (mac, 0, raw, 0, mac.length);
		System.arraycopy (time, 0, raw, mac.length, time.length);
		System.arraycopy (nonce, 0, raw, mac.length + time.length, nonce.length);
		try {
			return byte2hex (AlgorithmUtil.md5 (raw), true);
		} catch (NoSuchAlgorithmException ex) {}
		// Reached only when the hash algorithm is unavailable. The id is then the host address
		// followed by the current milliseconds.
		return address.getHostAddress () + System.currentTimeMillis ();
	}

	@SuppressWarnings ("unchecked")
	public static ServiceURLHolder parse (String servicePath, String url, Map<String, Object> params) {
        ServiceURLHolder holder = new ServiceURLHolder ();
		// A null or blank url yields null before any splitting.
		if (!StringUtils.hasText (url)) return null;
        String[] part = url.split ("\\?");
        /* e.g. /rest/SimpleService/say
		 */
        String s = part[0];
        // The servicePath prefix is stripped only when s starts with it. With servicePath
        // "/rest/", "/rest/SimpleService/say" becomes "SimpleService/say".
        if (servicePath != null && s.startsWith (servicePath)) s = s.substring (servicePath.length ());
        holder.setUrl (s);
		// split drops trailing empty segments, so "SimpleService/say/" still counts as two. Any
		// count other than two or three is rejected.
		String[] segments = s.split ("\\/");
		if (segments.length == 2) {/* SimpleService/say */
			holder.setServiceName (segments[0]);
			holder.setMethodName (segments[1]);
		} else if (segments.length == 3) {/* soa/SimpleService/say */
			holder.setNamespace (segments[0]);
			holder.setServiceName (segments[1]);
			holder.setMethodName (segments[2]);
		} else throw new IllegalArgumentException ("Unknown service " + part[0]);

		// With no '?', or nothing after it, params is left untouched.
		if (url.indexOf ('?') < 0 || part.length < 2) return holder;

		String[] args = part[1].split ("&");
		for (String arg : args) {
			String[] param = arg.split ("=");
			// A pair without '=' gets a null value. In "a=b=c" only "b" is kept, because the text
			// after a second '=' is dropped.
			String name = param[0], value = param.length > 1 ? param[1] : null;
			if (value != null) {
				try {
					value = URLDecoder.decode (value, "UTF-8");
				} catch (IOException ignore) {}
			}
			// Repeated names accumulate: the first stays a String, the second turns it into a list
			// of both values, and later ones append to that list.
			Object origin = params.get (name);
			if (origin instanceof String) {
				List<String> list = new ArrayList<String> ();
				list.add ((String) origin);
				list.add (value);
				params.put (name, list);
			} else if (origin instanceof List<?>) {
				List<String> list = (List<String>) origin;
				list.add (value);
			} else params.put (name, value);
		}
        return holder;
	}
	
	@SuppressWarnings ("unchecked")
	public static String merge (Map<String, Object> params) {
		StringBuilder builder = new StringBuilder ();
		for (String name : params.keySet ()) {
			if (builder.length () > 0) builder.append ('&');
			Object origin = params.get (name);
			// A single value is written as name=value, with null encoded as an empty value. A list
			// expands to one pair per element, joined by '&', and pair order follows the map's key
			// iteration.
			if (origin == null || origin instanceof String) builder.append (name).append ('=').append (urlEncode ( (String) origin));
			else {
				List<String> list = (List<String>) origin;
				StringBuilder pairs = new StringBuilder ();
				for (String value : list) {
					if (pairs.length () > 0) pairs.append ('&');
					pairs.append (name).append ('=').append (urlEncode (value));
				}
				builder.append (pairs);
			}
		}
		return builder.toString ();
	}

	public static String urlEncode (String str) {
		if (str == null) return ""; // a query argument without a value
		try {
			return URLEncoder.encode (str, "UTF-8");
		} catch (IOException ex) {
			return str;
		}
	}

	public static String determineRmiAddress () throws UnknownHostException {
		try {
			// Prefers the first non-loopback IPv4 address. If there is none, or listing interfaces
			// fails, it falls back to the local host lookup.
			InetAddress[] ar = getIpAddresses ();
			if (ar != null && ar.length > 0) {
				if (ar.length > 1) {
					logger.debug ("find more than 1 addresses, use the first address");
				}
				return ar[0].getHostAddress ();
			}
		} catch (SocketException ex) {}

		return InetAddress.getLocalHost ().getHostAddress ();
	}

	public static byte[] read (InputStream in, int length) throws IOException {
		if (length < 0) throw new IllegalArgumentException ("length would not be a negative number");
		if (length == 0) return new byte[0];
		byte[] buf = new byte[length];

		int index = 0, data;
		// Reads one byte at a time until the count is reached or the stream ends. A short stream
		// raises IOException with the expected and actual counts instead of returning partial
		// data.
		while (index < length) {
			data = in.read ();
			if (data == - 1) break;
			buf[index ++] = (byte) data;
		}
		if (index != length) throw new IOException ("Expect " + length + " bytes, but read " + index + " bytes");
		return buf;
	}

	public static String readUTF (DataInputStream in) throws IOException {
		// The prefix is the four-byte big-endian int written by writeUTF, and a negative value is
		// rejected by read.
		int len = in.readInt ();
		return readUTF (in, len);
	}

	public static String readUTF (InputStream in, int length) throws IOException {
		byte[] raw = read (in, length);
		return new String (raw, "UTF-8");
	}

	public static void writeUTF (DataOutputStream out, String str) throws IOException {
		byte[] raw = str.getBytes ("UTF-8");
		// The prefix counts UTF-8 bytes, not characters, so "é" is written with length 2.
		out.writeInt (raw.length);
		out.write (raw, 0, raw.length);
        out.flush ();
	}

    public static final int MAX_SIZE = 1400;
}
