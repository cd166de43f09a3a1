/*
 * Returns a Point from the name's length and a fixed 7.
 */
package com.mivolix.cap.runtime.testsvc;

public class Greeter {
    public Point greet(String name) {
        return new Point(name.length(), 7);
    }
}
