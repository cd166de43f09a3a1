/*
 * Integer codes of the heartbeat protocol. CMD_ values are commands written to the server, SC_
 * values are statuses read back, and OP_ values flag a publish or recovery entry as added or
 * deleted.
 */
package com.mivolix.cap.runtime.io;

public class HeartbeatCommand {
    public static final int CMD_HEARTBEAT   = 0;
    public static final int CMD_RECOVERY    = 1;
    public static final int CMD_PUBLISH     = 2;
    public static final int CMD_REGISTER    = 3;

    /**
     * CMD_SHUTDOWN is CMD_START plus one, so 257.
     */
    public static final int CMD_START = 256;
    public static final int CMD_SHUTDOWN = CMD_START + 1;

    public static final int SC_OK                   = 200;
    public static final int SC_CONNECT_LIMIT        = 401;
    public static final int SC_LICENSE_EXPIRED      = 402;
    public static final int SC_NOT_FOUND            = 404;
    public static final int SC_NS_DUPLICATED        = 405;
    public static final int SC_INTERNAL_ERROR       = 500;

    public static final int OP_DELETE   = 0;
    public static final int OP_ADD      = 1;
}
