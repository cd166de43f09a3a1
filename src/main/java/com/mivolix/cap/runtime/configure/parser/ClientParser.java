/*
 * Turns a client configuration element into a ClientEntry by reading the first bootstrap element
 * for a main class name and a set of library locations. Archive libs are expanded by FileMatcher
 * into the .jar and .zip files under a path, while directory libs become one directory URL each.
 * Collecting into a HashSet drops duplicate URLs, so the entry's array has no defined order.
 */
package com.mivolix.cap.runtime.configure.parser;

import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.configure.entry.ClientEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.dreamwork.config.ConfigParseException;
import org.dreamwork.config.IXMLConfigParser;
import org.dreamwork.util.FileMatcher;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientParser implements IXMLConfigParser {
    /**
     * Accepts files whose trimmed, lower-cased name ends in .jar or .zip, so LIB.JAR matches too.
     */
    private static final FileFilter FILTER = new FileFilter () {
        @Override
        public boolean accept (File pathname) {
            String name = pathname.getName ().toLowerCase ().trim ();
            return name.endsWith (".jar") || name.endsWith (".zip");
        }
    };

    @Override
    public Object parse (Element element) throws ConfigParseException {
        // getElementsByTagName searches all descendants, so a nested bootstrap counts and only the
        // first in document order is read; with none the method returns null instead of an entry.
        NodeList nodes = element.getElementsByTagName ("bootstrap");
        if (nodes == null || nodes.getLength () == 0) {
            return null;
        }

        String mainClass = null;
        nodes = ((Element) nodes.item (0)).getChildNodes ();
        Set<URL> files = new HashSet<URL> ();
        for (int i = 0, len = nodes.getLength (); i < len; i ++) {
            Node node = nodes.item (i);
            if (node.getNodeType () == Node.ELEMENT_NODE) {
                String name = node.getNodeName ();
                // A later main-class child replaces an earlier one; with none, the entry's main
                // class stays null.
                if ("main-class".equals (name)) {
                    mainClass = node.getTextContent ().trim ();
                }

                if ("libs".equals (name)) {
                    try {
                        // Each libs child replaces the set built from a previous one instead of
                        // adding to it.
                        files = parseLibs ((Element) node);
                    } catch (IOException e) {
                        e.printStackTrace ();
                        throw new ConfigParseException (e);
                    }
                }
            }
        }

        URL[] libs = new URL[files.size ()];
        libs = files.toArray (libs);
        return new ClientEntry (mainClass, libs);
    }

    /**
     * Reads lib elements at any depth below libs; the type must be exactly archive or directory,
     * and anything else is ignored.
     */
    private Set<URL> parseLibs (Element element) throws IOException {
        Set<URL> result = new HashSet<URL> ();
        NodeList children = element.getElementsByTagName ("lib");
        for (int i = 0, len = children.getLength (); i < len; i ++) {
            Element child = (Element) children.item (i);
            String type = child.getAttribute ("type");
            if ("archive".equals (type)) {
                result.addAll (parseArchiveLib (child));
            } else if ("directory".equals (type)) {
                // The path is tried as given, then relative to CapConfig's base directory, and is
                // skipped silently when neither exists; the canonical form becomes the URL.
                String path = child.getAttribute ("path").trim ();
                File f = new File (path);
                if (f.exists ()) {
                    result.add (f.getCanonicalFile ().toURI ().toURL ());
                } else {
                    f = new File (CapConfig.getInstance ().getBasedir (), path);
                    if (f.exists ()) {
                        result.add (f.getCanonicalFile ().toURI ().toURL ());
                    }
                }
            }
        }

        return result;
    }

    /**
     * A missing path yields an empty set, and unlike directory libs there is no base-directory
     * fallback; absent include or exclude attributes reach FileMatcher as empty strings.
     */
    private Collection<URL> parseArchiveLib (Element element) throws IOException {
        String path = element.getAttribute ("path").trim ();
        File f = new File (path);
        if (! f.exists ()) {
            return new HashSet<URL> ();
        }

        String include = element.getAttribute ("include");
        String exclude = element.getAttribute ("exclude");

        FileMatcher matcher = new FileMatcher (f, URL.class);
        matcher.setExcludes (exclude);
        matcher.setIncludes (include);
        matcher.setFilter (FILTER);

        return matcher.getMatcheFiles ();
    }
}
