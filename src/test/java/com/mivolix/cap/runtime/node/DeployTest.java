/*
 * Writes a small annotated service as Java source, compiles it at test time, and packs the classes
 * into a jar in a deploy folder under target/deploy-node. It then spawns a node process with
 * deploy.xml and checks that a raw call returns the jar implementation's result. The classes exist
 * only in the generated jar, so the answer can only come from classes the node loaded from that
 * folder.
 */
package com.mivolix.cap.runtime.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivolix.cap.runtime.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/** A service deployed as a jar in ../deploy, and nowhere on the node's classpath, answers over the raw port. */
public class DeployTest {
    @Test
    public void serviceInDeployJarAnswersThroughTheRuntimeLoader () throws Exception {
        File base = new File ("target/deploy-node"), src = new File (base, "src/depsvc"), run = new File (base, "run");
        File classes = new File (base, "classes"), deploy = new File (base, "deploy");
        src.mkdirs (); run.mkdirs (); deploy.mkdirs ();
        File iship = new File (src, "IShip.java"), ship = new File (src, "Ship.java");
        Files.writeString (iship.toPath (), "package depsvc;\n"
                + "import com.mivolix.cap.runtime.annotation.*;\nimport com.mivolix.cap.runtime.configure.entry.*;\n"
                + "@ICapRemoteService(name = \"ship\", realization = \"depsvc.Ship\", type = ServiceType.JSON, protocol = ServiceProtocol.RAW)\n"
                + "public interface IShip { int cost(@IParameter(name = \"kg\") int kg); }\n");
        Files.writeString (ship.toPath (), "package depsvc;\npublic class Ship implements IShip { public int cost(int kg) { return kg * 3 + 1; } }\n");
        // The compiler gets the test's own classpath, so the runtime annotation and enum types
        // named in the generated source resolve; a return of 0 means compilation succeeded.
        assertEquals (0, ToolProvider.getSystemJavaCompiler ().run (null, null, null, "-cp", System.getProperty ("java.class.path"),
                "-d", classes.getPath (), iship.getPath (), ship.getPath ()));
        try (JarOutputStream jar = new JarOutputStream (new FileOutputStream (new File (deploy, "ship.jar")))) {
            jar.putNextEntry (new JarEntry ("depsvc/"));
            for (String name : new String[] {"depsvc/IShip.class", "depsvc/Ship.class"}) {
                jar.putNextEntry (new JarEntry (name));
                jar.write (Files.readAllBytes (new File (classes, name).toPath ()));
            }
        }

        String config = new File (getClass ().getResource ("/deploy.xml").toURI ()).getPath ();
        // The node runs as a separate process working in run; the finally block kills it even when
        // the assertion fails, so it does not outlive the test.
        Process node = Node.spawn (config, run);
        try {
            // With kg = 4 the implementation returns 4 * 3 + 1 = 13, which is the body expected
            // after the blank line that ends the headers.
            String answer = ServingTest.raw (29303, "ship/cost?kg=4");
            assertTrue (answer, answer.startsWith ("Response-Code: 200\n") && answer.endsWith ("\n\n13\n"));
        } finally {
            node.destroyForcibly ();
        }
    }
}
