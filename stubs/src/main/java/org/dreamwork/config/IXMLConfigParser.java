// Stand-in for the dreamwork library's IXMLConfigParser (no registry serves that library): turns
// one configuration element into the value kept under its key.
package org.dreamwork.config;

import org.w3c.dom.Element;

public interface IXMLConfigParser {
    Object parse (Element element) throws ConfigParseException;
}
