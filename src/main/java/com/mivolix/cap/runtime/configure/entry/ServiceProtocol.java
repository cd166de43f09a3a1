/*
 * Wire protocols a service can use, together with a lenient name parser.
 */
package com.mivolix.cap.runtime.configure.entry;

import org.dreamwork.util.StringUtil;

public enum ServiceProtocol {
    RAW,
    RMI,
    Http,
    DotNetRemoting;

    /**
     * Matches the trimmed name case-insensitively; an empty or unknown name falls back by service
     * type, so ("xyz", WebService) gives Http, ("", RMI) gives RMI, and any other or null type
     * gives RAW.
     */
    public static ServiceProtocol parse (String s, ServiceType type) {
        if (StringUtil.isEmpty (s)) {
            return getDefaultProtocol (type);
        }

        ServiceProtocol[] arr = values ();
        for (ServiceProtocol p : arr) {
            if (s.trim ().equalsIgnoreCase (p.toString ())) {
                return p;
            }
        }

        return getDefaultProtocol (type);
    }

    private static ServiceProtocol getDefaultProtocol (ServiceType type) {
        return type == ServiceType.RMI
                ? RMI
                : type == ServiceType.WebService ? Http : RAW;
    }
}
