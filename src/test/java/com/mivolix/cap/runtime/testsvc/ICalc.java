package com.mivolix.cap.runtime.testsvc;

import com.mivolix.cap.runtime.annotation.ICapRemoteService;
import com.mivolix.cap.runtime.annotation.IParameter;
import com.mivolix.cap.runtime.configure.entry.FetchType;

/** An RMI service whose object is the root factory's bean calcBean. */
@ICapRemoteService(name = "calc", fetchType = FetchType.Fetch_From_Spring, refName = "calcBean")
public interface ICalc {
    int add(@IParameter(name = "a") int a, @IParameter(name = "b") int b);
}
