/*
 * Three fetch-mode constants that carry no fields or behavior.
 */
package com.mivolix.cap.runtime.configure.entry;

public enum FetchType {
    Create,
    Fetch_From_Spring,
    Factory;
}
