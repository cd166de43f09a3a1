/*
 * Declares the JSON greeter service over the Http protocol, realized by Greeter, and returns a
 * structured Point instead of text.
 */
package com.mivolix.cap.runtime.testsvc;

import com.mivolix.cap.runtime.annotation.ICapRemoteService;
import com.mivolix.cap.runtime.annotation.IParameter;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;

/** Over Http; its realization only has the interface's methods. */
@ICapRemoteService(name = "greeter", realization = "com.mivolix.cap.runtime.testsvc.Greeter",
        type = ServiceType.JSON, protocol = ServiceProtocol.Http)
public interface IGreeter {
    /**
     * Both fields of Point are marked Expose, so a Gson that skips unmarked fields still writes x
     * and y.
     */
    Point greet(@IParameter(name = "name") String name);
}
