/*
 * Empty interface with no methods, so implementing it requires nothing.
 */
package com.mivolix.cap.runtime.io.warp;

public interface IRawNetworkRequest {
}
