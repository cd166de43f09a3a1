/*
 * Two scan-mode constants, Package and Class, with no behavior.
 */
package com.mivolix.cap.runtime.configure.entry;

public enum ServiceScanType {
    Package, Class;
}
