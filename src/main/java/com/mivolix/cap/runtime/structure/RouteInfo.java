package com.mivolix.cap.runtime.structure;

import java.io.Serializable;

/**
 * One route of a {@link com.mivolix.cap.runtime.srf.RouteTable}.
 */
@Deprecated
public class RouteInfo implements Serializable {
}
