/*
 * Checks that merge writes back what parse reads, and that createSessionId gives a value for the
 * loopback address.
 */
package com.mivolix.cap.runtime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilitiesTest {
    @Test
    public void mergeWritesBackWhatParseReadsIncludingArgumentsWithoutValue () {
        Map<String, Object> params = new HashMap<String, Object> ();
        Utilities.parse (null, "svc/m?a&b=1&b=x%20y", params);
        // Here "a" gets an empty value, both b values keep their order, and the decoded space is
        // written back as "+".
        assertEquals ("a=&b=1&b=x+y", Utilities.merge (params));
    }

    @Test
    public void sessionIdOnAnAddressWithoutHardwareAddress () throws Exception {
        assertNotNull (Utilities.createSessionId (InetAddress.getLoopbackAddress ()));
    }
}
