package com.mivolix.cap.runtime.srf;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reference implements Serializable
{
    /*------[ Fields ]----------------------------------------------------------------------------------------------------*/

    private String protocol;

    private String host;

    private int port = -1;

    private String type;

    private String serviceName;

    private String methodName;

    private static final transient Pattern pattern =
        Pattern.compile("^(http|raw)://(.*?)(:([\\d]+))?/(.*?)/(.*?)/(.*)$");

    /*------[ Constructors ]----------------------------------------------------------------------------------------------*/

    private Reference() {
    }

    public static Reference fromString(String ref) {
        Matcher matcher = pattern.matcher(ref);

        if (!matcher.matches()) {
            // Any other text, such as an https address or one with fewer than three path segments,
            // gives null rather than an exception.
            return null;
        }
        Reference reference = new Reference();
        reference.protocol = matcher.group(1);
        reference.host = matcher.group(2);
        String aPort = matcher.group(4);
        try {
            reference.port = Integer.parseInt(aPort);
        } catch (Exception ignored) {
        }
        reference.type = matcher.group(5);
        reference.serviceName = matcher.group(6);
        reference.methodName = matcher.group(7);
        return reference;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getType() {
        return type;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        String server = protocol + "://" + host;
        if (port > -1) {
            server += ":" + port;
        }
        return server + '/' + type + '/' + serviceName + '/' + methodName;
    }
}
