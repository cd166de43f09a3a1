/*
 * Deprecated wire format for RemoteBeanInfo records. write sends one record, finish sends an end
 * marker, and read returns a record or null at the marker, so a reader loops until it gets null.
 */
package com.mivolix.cap.runtime.io;

import com.mivolix.cap.runtime.structure.RemoteBeanInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class RemoteBeanInfoSerializer {
    public static final int COMMAND_HAS_REMOTE_BEAN_INFO    = 1;
    public static final int COMMAND_FINISHED                = -999;

    /**
     * Layout: int 1, int port, the name and the interface in writeUTF form, then a long timestamp.
     * Flushing the raw stream is enough because DataOutputStream keeps no buffer of its own.
     */
    public static void write (RemoteBeanInfo info, OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream (out);
        dos.writeInt (COMMAND_HAS_REMOTE_BEAN_INFO);

        dos.writeInt    (info.getPort           ());
        dos.writeUTF    (info.getName           ());
        dos.writeUTF    (info.getProxyInterface ());
        dos.writeLong   (info.getTimestamp      ());

        out.flush ();
    }

    public static void finish (OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream (out);
        dos.writeInt (COMMAND_FINISHED);
        out.flush ();
    }

    public static RemoteBeanInfo read (InputStream in) throws IOException {
        DataInputStream din = new DataInputStream (in);
        int command = din.readInt ();
        switch (command) {
            case COMMAND_HAS_REMOTE_BEAN_INFO:
                RemoteBeanInfo info = new RemoteBeanInfo ();
                info.setPort            (din.readInt    ());
                info.setName            (din.readUTF    ());
                info.setProxyInterface  (din.readUTF    ());
                info.setTimestamp       (din.readLong   ());
                return info;
            case COMMAND_FINISHED:
                return null;
            // Any other leading int raises IllegalArgumentException; the four bytes already read
            // are not put back.
            default:
                throw new IllegalArgumentException ("Unknown command: " + command);
        }
    }
}
