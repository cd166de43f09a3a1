/*
 * Declares a single no-argument, no-result dispose method for implementers to provide.
 */
package com.mivolix.cap.runtime.util;

/**
 * #! type: ignore<br/>
 */
public interface IDisposable {
	void dispose();
}
