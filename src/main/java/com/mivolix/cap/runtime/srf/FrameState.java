/*
 * States of a route frame: still appending routes, or flushed.
 */
package com.mivolix.cap.runtime.srf;

// Immutable
public enum FrameState
{
    APPENDING, FLUSHED;
}
