/*
 * Declares the JSON echo service over RAW, realized by Echo, whose methods take annotated,
 * converted, unannotated or no parameters.
 */
package com.mivolix.cap.runtime.testsvc;

import com.mivolix.cap.runtime.annotation.ICapRemoteService;
import com.mivolix.cap.runtime.annotation.IParameter;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;

import java.util.List;

@ICapRemoteService(name = "echo", realization = "com.mivolix.cap.runtime.testsvc.Echo",
        type = ServiceType.JSON, protocol = ServiceProtocol.RAW)
public interface IEcho {
    String say(@IParameter(name = "a") String a, @IParameter(name = "b") int b);

    /**
     * CsvConverter's cast splits text on commas, so "a,b,c" becomes a list of three.
     */
    int count(@IParameter(name = "words", converter = "com.mivolix.cap.runtime.testsvc.CsvConverter") List<String> words);

    /**
     * Unlike the other methods that take arguments, this parameter has no IParameter annotation.
     */
    String bare(String x);

    String fail();

    String pad(@IParameter(name = "n") int n);
}
