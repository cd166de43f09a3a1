/*
 * Declares a public class with no fields or methods.
 */
package com.mivolix.cap.runtime.io.mina;

public class JsonMinaClient {
}
