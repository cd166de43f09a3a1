/*
 * Builds three unusable license files in a temporary folder and requires LicenseChecker.check to
 * throw LicenseException for each: one that does not exist, one that is truncated, and one whose
 * digest does not match its data. The altered file shows the layout being read: a length-prefixed
 * data block, then a length-prefixed MD5 digest of that block.
 */
package com.mivolix.cap.runtime.license;

import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseCheckerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    @Test
    public void refusesMissingMalformedAndAlteredFiles () throws Exception {
        File missing = new File (folder.getRoot (), "none.license");
        // The four-byte header announces nine data bytes, but only two follow, so the read runs
        // short.
        File malformed = write ("malformed.license", new byte[] {0, 0, 0, 9, 1, 2});
        byte[] data = {0, 0, 0, 1, 7, 0, 0, 0, 1, 8};
        byte[] digest = MessageDigest.getInstance ("MD5").digest (data);
        // Flipping the low bit of the first digest byte keeps the file well formed but makes the
        // stored digest differ from the MD5 of the data.
        digest[0] ^= 1;
        File altered = folder.newFile ("altered.license");
        DataOutputStream out = new DataOutputStream (new FileOutputStream (altered));
        out.writeInt (data.length);
        out.write (data);
        out.writeInt (digest.length);
        out.write (digest);
        out.close ();

        for (File file : new File[] {missing, malformed, altered}) {
            try {
                new LicenseChecker (file.getPath ()).check ();
                fail (file.getName () + " accepted");
            } catch (LicenseException expected) {
            }
        }
    }

    private File write (String name, byte[] content) throws Exception {
        File file = folder.newFile (name);
        FileOutputStream out = new FileOutputStream (file);
        out.write (content);
        out.close ();
        return file;
    }
}
