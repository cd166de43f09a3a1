/*
 * Runtime-retained annotation placed on a type to describe a remote service. It has a required
 * name plus optional strings and enum choices, which default to empty strings, RMI type and
 * protocol, and the Create fetch type.
 */
package com.mivolix.cap.runtime.annotation;

import com.mivolix.cap.runtime.configure.entry.FetchType;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ICapRemoteService {
    String name();

    String realization() default "";

    String interfaceClass() default "";

    ServiceType type() default ServiceType.RMI;

    ServiceProtocol protocol() default ServiceProtocol.RMI;

    FetchType fetchType() default FetchType.Create;

    String refName() default "";

    String factory() default "";
}
