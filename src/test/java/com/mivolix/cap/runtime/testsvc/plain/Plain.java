/*
 * A concrete class carries the service annotation itself, naming no interface or realization, and
 * twice doubles its long argument.
 */
package com.mivolix.cap.runtime.testsvc.plain;

import com.mivolix.cap.runtime.annotation.ICapRemoteService;
import com.mivolix.cap.runtime.annotation.IParameter;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;

/** An annotated concrete class, listed by a class entry. */
@ICapRemoteService(name = "plain", type = ServiceType.JSON, protocol = ServiceProtocol.RAW)
public class Plain {
    public long twice(@IParameter(name = "n") long n) {
        // Results wrap to negative once n exceeds Long.MAX_VALUE / 2.
        return 2 * n;
    }
}
