/*
 * Service kinds, parsed by matching the trimmed name case-insensitively and falling back to RMI
 * for an empty or unknown name, so " json " gives JSON.
 */
package com.mivolix.cap.runtime.configure.entry;

import org.dreamwork.util.StringUtil;

public enum ServiceType {
    RMI,
    JSON,
    Hessian,
    WebService,
    DotNetRemotings;

    public static ServiceType parse (String type) {
        if (StringUtil.isEmpty (type)) {
            return RMI;
        }

        ServiceType[] arr = values ();
        for (ServiceType t : arr) {
            if (t.toString ().equalsIgnoreCase (type.trim ())) {
                return t;
            }
        }

        return RMI;
    }
}
