/*
 * Converts the raw results produced by AbstractCapProxy into the caller's type by reading them as
 * JSON text with the shared Gson from InvokeUtil. Both cast overloads sort the result by its
 * runtime class. They send raw network responses and HttpResponses to helpers that read the whole
 * body before parsing.
 */
package com.mivolix.cap.runtime.stub;

import com.google.gson.Gson;
import com.mivolix.cap.runtime.invoker.InvokeException;
import com.mivolix.cap.runtime.invoker.InvokeUtil;
import com.mivolix.cap.runtime.io.warp.IRawNetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class JsonProxy extends AbstractCapProxy{
	
	private static final Gson gson = InvokeUtil.getGson();
	private static final Logger logger = Logger.getLogger(JsonProxy.class);
	
	/**
	 * Checks run in order: a result already of the target class is returned as is, text is parsed,
	 * and raw and HTTP responses are read then parsed. Anything else fails with code 500.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> T cast(Class<T> clazz, Object raw) {
		if (raw == null)
			return null;
		
		Class<?> rawClass = raw.getClass();
		if (clazz.isAssignableFrom(rawClass))
			return (T) raw;
		
		if (CharSequence.class.isAssignableFrom(rawClass))
			return gson.fromJson(raw.toString(), clazz);
		
		if (IRawNetworkResponse.class.isAssignableFrom(rawClass))
			return castNetworkResponse(clazz, (IRawNetworkResponse) raw);
		
		if (HttpResponse.class.isAssignableFrom(rawClass))
			return castHttpResponse(clazz, (HttpResponse) raw);
		
		throw new InvokeException(
				String.format("Can't cast %s to %s", rawClass.getCanonicalName(), clazz.getCanonicalName()), 500);
	}
	
	/**
	 * Has no assignability shortcut, so even a String target is produced by parsing the text as
	 * JSON.
	 */
	@Override
	protected Object cast(Type type, Object result) {
		if (result == null)
			return null;
		
		Class<?> rawClass = result.getClass();
		if (CharSequence.class.isAssignableFrom(rawClass))
			return gson.fromJson(result.toString(), type);
		
		if (IRawNetworkResponse.class.isAssignableFrom(rawClass))
			return castNetworkResponse(type, (IRawNetworkResponse) result);
		
		if (HttpResponse.class.isAssignableFrom(rawClass))
			return castHttpResponse(type, (HttpResponse) result);
		
		throw new InvokeException(String.format("Can't cast %s to %s", rawClass.getCanonicalName(), type.toString()), 500);
	}

	/**
	 * The finally block disposes the response even when reading or parsing fails.
	 */
	private <T> T castNetworkResponse(Class<T> clazz, IRawNetworkResponse response) {
		try {
			Charset charset = response.getCharset();
			String content = getString(response.getContent(), charset);
			return gson.fromJson(content, clazz);
		} catch (IOException e) {
			throw new InvokeException(e, 500);
		} finally{
			response.dispose();
		}
	}
	
	private Object castNetworkResponse(Type type, IRawNetworkResponse response) {
		try {
			Charset charset = response.getCharset();
			String content = getString(response.getContent(), charset);
			return gson.fromJson(content, type);
		} catch (IOException e) {
			throw new InvokeException(e, 500);
		}  finally{
			response.dispose();
		}
	}
	
	/**
	 * Reading the entity to its end lets the connection go back to the shared pool.
	 */
	private <T> T castHttpResponse(Class<T> clazz, HttpResponse response) {
		try {
			String json = EntityUtils.toString(response.getEntity());
			return gson.fromJson(json, clazz);
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
			throw new InvokeException(e, 500);
		}
	}
	
	private Object castHttpResponse(Type type, HttpResponse response){
		// Starts empty so the catch below can print whatever text was read before Gson failed.
		String json = "";
		try {
			json = EntityUtils.toString(response.getEntity());
			return gson.fromJson(json, type);
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
			throw new InvokeException(e, 500);
		}catch (Exception e) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + json);
			throw new InvokeException(e, 500);
		}
	}
	
	/**
	 * Copies the stream in reads of up to 512 bytes until -1, for example 512, 512 and 276 for a
	 * 1300-byte body. It then decodes all bytes in one step, so a multi-byte character split
	 * across reads stays whole. The stream is left open.
	 */
	private String getString(InputStream is, Charset charset) throws IOException{
		byte[] data = new byte[512];
		int length = 0;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		while((length = is.read(data)) != -1){
			os.write(data, 0, length);
		}
		return os.toString(charset.toString());
	}
}
