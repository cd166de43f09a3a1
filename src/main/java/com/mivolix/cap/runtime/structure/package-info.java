/**
 * Marks the whole structure package, route table container included, as deprecated.
 */
@Deprecated
package com.mivolix.cap.runtime.structure;
