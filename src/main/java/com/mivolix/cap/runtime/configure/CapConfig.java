/*
 * Reads an XML configuration from a URL into a flat map of dotted keys and answers typed lookups
 * on it. The constructor records the URL, derives the base directory for file URLs, registers the
 * parsers for the services and client elements and publishes itself as the shared instance. parse
 * then fills the map by walking the element tree, and it must run before any lookup finds a value.
 * getValue backs every typed getter: getString and hasEntry build on it, getLong builds on
 * getString, and getInt narrows getLong.
 */
package com.mivolix.cap.runtime.configure;

import com.mivolix.cap.runtime.configure.parser.ClientParser;
import com.mivolix.cap.runtime.configure.parser.ServicesParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dreamwork.config.ConfigEntry;
import org.dreamwork.config.ConfigParseException;
import org.dreamwork.config.IXMLConfigParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The CAP XML configuration. Keys are the dotted paths of element names below the root, and a
 * leaf's text is its value: <io><local><ip>127.0.0.1</ip></local></io> gives io.local.ip. The
 * services and client elements are handed to their parsers, and a key that runs past such an
 * entry asks the entry for the rest: client.libs gives the client entry's "libs".
 */
public class CapConfig {
    /**
     * Set by every constructor call, so the most recently built configuration wins, even before
     * its parse has run.
     */
    private static CapConfig INSTANCE;

    private final URL url;
    private final File basedir;
    /**
     * Maps dotted keys either to trimmed leaf text or to whatever a registered parser returned for
     * that element.
     */
    private final Map<String, Object> values = new HashMap<String, Object> ();
    /**
     * Keyed by the full dotted path, not the bare element name, so only top-level services and
     * client elements reach these parsers.
     */
    private final Map<String, IXMLConfigParser> parsers = new HashMap<String, IXMLConfigParser> ();

    public CapConfig (File file) throws IOException {
        // Canonicalising first resolves relative paths, so basedir becomes an absolute folder.
        this (file.getCanonicalFile ().toURI ().toURL ());
    }

    public CapConfig (URL url) {
        this.url = url;
        File dir = null;
        // Only file URLs have a folder; any other protocol leaves basedir null.
        if ("file".equalsIgnoreCase (url.getProtocol ())) {
            try {
                dir = new File (url.toURI ()).getParentFile ();
            } catch (URISyntaxException ex) {
                // A URL that is not a valid URI, for example one with a raw space, falls back to
                // its undecoded path string.
                dir = new File (url.getFile ()).getParentFile ();
            }
        }
        this.basedir = dir;
        parsers.put ("services", new ServicesParser ());
        parsers.put ("client", new ClientParser ());
        INSTANCE = this;
    }

    /**
     * The configuration most recently built.
     */
    public static CapConfig getInstance () {
        return INSTANCE;
    }

    /**
     * The folder of the configuration file, or null when it is not a file.
     */
    public File getBasedir () {
        return basedir;
    }

    public void parse () throws IOException, SAXException {
        InputStream in = url.openStream ();
        try {
            Element root = DocumentBuilderFactory.newInstance ().newDocumentBuilder ().parse (in).getDocumentElement ();
            // Cleared only after the document has parsed, so a malformed file throws and leaves
            // the previous values in place.
            values.clear ();
            parse (root, "");
        } catch (ParserConfigurationException ex) {
            throw new ConfigParseException (ex);
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            in.close ();
        }
    }

    /**
     * Recurses depth first; prefix is the parent's dotted path plus a dot, and empty at the root.
     * For example, <io><server><heartbeat><interval>5000 ends as io.server.heartbeat.interval =
     * "5000".
     */
    private void parse (Element element, String prefix) {
        NodeList children = element.getChildNodes ();
        for (int i = 0, len = children.getLength (); i < len; i ++) {
            Node node = children.item (i);
            // Text, comment and whitespace nodes between elements are skipped.
            if (node.getNodeType () != Node.ELEMENT_NODE) continue;
            Element child = (Element) node;
            String key = prefix + child.getNodeName ();
            // A registered parser takes the whole subtree, so no dotted keys are created below
            // that element.
            IXMLConfigParser parser = parsers.get (key);
            if (parser != null) {
                values.put (key, parser.parse (child));
            } else if (hasChildElement (child)) {
                parse (child, key + '.');
            } else {
                // An empty leaf yields "", which hasEntry treats as absent although getValue
                // returns it. Repeated sibling names overwrite each other, so the last one in
                // document order wins.
                values.put (key, child.getTextContent ().trim ());
            }
        }
    }

    /**
     * Checks direct children only, and returns true at the first element found.
     */
    private static boolean hasChildElement (Element element) {
        NodeList children = element.getChildNodes ();
        for (int i = 0, len = children.getLength (); i < len; i ++) {
            if (children.item (i).getNodeType () == Node.ELEMENT_NODE) return true;
        }
        return false;
    }

    /**
     * Null for a missing key.
     */
    public Object getValue (String key) {
        // An exact key wins over a lookup through a parser entry.
        if (values.containsKey (key)) {
            return values.get (key);
        }
        // Otherwise each dot is tried from left to right as a split point, and the first prefix
        // holding a ConfigEntry answers the rest. For client.libs the dot at index 6 gives
        // "client", and that entry is asked for "libs". A prefix holding plain text does not stop
        // the search.
        for (int dot = key.indexOf ('.'); dot > 0; dot = key.indexOf ('.', dot + 1)) {
            Object entry = values.get (key.substring (0, dot));
            if (entry instanceof ConfigEntry) {
                return ((ConfigEntry) entry).getValue (key.substring (dot + 1));
            }
        }
        return null;
    }

    public String getString (String key) {
        Object value = getValue (key);
        // Parsed objects come back through their toString.
        return value == null ? null : value.toString ();
    }

    public boolean hasEntry (String key) {
        Object value = getValue (key);
        // A missing key and an empty leaf both count as absent; text made only of whitespace was
        // already trimmed to "" during parse.
        return value != null && !"".equals (value);
    }

    /**
     * Throws ConfigParseException for a missing or non-numeric value.
     */
    public int getInt (String key) {
        long value = getLong (key);
        // The cast round trip rejects values outside int range: 3000000000 casts to a different
        // int, so it throws instead of wrapping.
        if (value != (int) value) {
            throw new ConfigParseException ("Invalid number for " + key + ": " + value);
        }
        return (int) value;
    }

    public long getLong (String key) {
        String value = getString (key);
        if (value == null) {
            throw new ConfigParseException ("Missing configuration key: " + key);
        }
        try {
            // Trimmed here because values obtained through a ConfigEntry did not pass through the
            // trim in parse.
            return Long.parseLong (value.trim ());
        } catch (NumberFormatException ex) {
            // Text such as "5s", or "" from an empty leaf, throws with the key and the text in the
            // message.
            throw new ConfigParseException ("Invalid number for " + key + ": " + value);
        }
    }
}
