/*
 * Converts each element child of a services element into a string map and adds it to a
 * ServicesEntry in document order, skipping text and comment nodes. Every map carries the tag name
 * and the name attribute, and class elements also carry interface, service-name, type and protocol
 * when those attributes are present. The KEY_ constants are the map keys that readers of the entry
 * use.
 */
package com.mivolix.cap.runtime.configure.parser;

import com.mivolix.cap.runtime.configure.entry.ServicesEntry;

import java.util.HashMap;
import java.util.Map;

import org.dreamwork.config.ConfigParseException;
import org.dreamwork.config.IXMLConfigParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServicesParser implements IXMLConfigParser {
    public static final String KEY_NODE_TYPE = "node.type";
    public static final String KEY_NAME = "name";
    public static final String KEY_INTERFACE = "interface";
    public static final String KEY_SERVICE_NAME = "service.name";
    public static final String KEY_SERVICE_TYPE = "service.type";
    public static final String KEY_SERVICE_PROTOCOL = "service.protocol";

    @Override
    public ServicesEntry parse (Element element) throws ConfigParseException {
        ServicesEntry entry = new ServicesEntry ();

        NodeList children = element.getChildNodes ();
        for (int i = 0, len = children.getLength (); i < len; i ++) {
            Node node = children.item (i);
            if (node.getNodeType () == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                String nodeName = child.getNodeName ();

                Map<String, String> data = new HashMap<String, String> ();
                data.put (KEY_NODE_TYPE, nodeName);
                // getAttribute returns an empty string when name is absent, so this key is present
                // in every map.
                data.put (KEY_NAME, child.getAttribute ("name"));
                // For example <class name="u" interface="a.UserService" type="json"/> gives
                // {node.type=class, name=u, interface=a.UserService, service.type=json}; these
                // optional values are trimmed, name is not.
                if ("class".equals (nodeName)) {
                    if (child.hasAttribute ("interface")) {
                        data.put (KEY_INTERFACE, child.getAttribute ("interface").trim ());
                    }

                    if (child.hasAttribute ("service-name")) {
                        data.put (KEY_SERVICE_NAME, child.getAttribute ("service-name").trim ());
                    }

                    if (child.hasAttribute ("type")) {
                        data.put (KEY_SERVICE_TYPE, child.getAttribute ("type").trim ());
                    }

                    if (child.hasAttribute ("protocol")) {
                        data.put (KEY_SERVICE_PROTOCOL, child.getAttribute ("protocol").trim ());
                    }
                }


                entry.putData (data);
            }
        }

        return entry;
    }
}
