/*
 * Declares a JSON service over RAW whose object comes from a factory: Factory.create returns a
 * Maker, which has an upper method with the interface's signature but does not implement IMade.
 * Maker's upper converts its argument to upper case using the default locale.
 */
package com.mivolix.cap.runtime.testsvc;

import com.mivolix.cap.runtime.annotation.ICapRemoteService;
import com.mivolix.cap.runtime.annotation.IParameter;
import com.mivolix.cap.runtime.configure.entry.FetchType;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.stub.IDelegateFactory;

/** Made by a factory whose object does not implement the interface. */
@ICapRemoteService(name = "made", fetchType = FetchType.Factory, factory = "com.mivolix.cap.runtime.testsvc.IMade$Factory",
        type = ServiceType.JSON, protocol = ServiceProtocol.RAW)
public interface IMade {
    String upper(@IParameter(name = "s") String s);

    /**
     * The annotation names this nested class by its binary name, IMade$Factory.
     */
    class Factory implements IDelegateFactory {
        public Object create() {
            return new Maker();
        }
    }

    class Maker {
        public String upper(String s) {
            return s.toUpperCase();
        }
    }
}
