/*
 * Realization of the echo test service, where each result is derived from the arguments so callers
 * can check them.
 */
package com.mivolix.cap.runtime.testsvc;

import java.util.List;

public class Echo implements IEcho {
    public String say(String a, int b) {
        // For example, say("a", 1) gives "a:2".
        return a + ":" + (b + 1);
    }

    public int count(List<String> words) {
        return words.size();
    }

    public String bare(String x) {
        return x;
    }

    public String fail() {
        throw new IllegalStateException("failed on purpose");
    }

    public String pad(int n) {
        return "x".repeat(n);
    }
}
