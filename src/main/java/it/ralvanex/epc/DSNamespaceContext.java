/*
 * Maps XML namespace prefixes to URIs in one mutable map, preloaded with the "ds" prefix for the
 * XML signature namespace.
 */
package it.ralvanex.epc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class DSNamespaceContext implements NamespaceContext {
    private Map<String, String> namespaces = new HashMap<String, String>();
    
    public DSNamespaceContext() {
        namespaces.put("ds", "http://www.w3.org/2000/09/xmldsig#");
    }
    
    public DSNamespaceContext(Map<String, String> map) {
        // Running the default constructor first lets a "ds" key in the given map replace the
        // built-in URI.
        this();
        namespaces.putAll(map);
    }
    
    @Override
    public String getNamespaceURI(String prefix) {
        // An unregistered prefix yields null.
        return namespaces.get(prefix);
    }
    
    public void putPrefix(String prefix, String namespaceUri) {
        namespaces.put(prefix, namespaceUri);
    }

    @Override
    public String getPrefix(String namespaceUri) {
        // HashMap order is unspecified, so if two prefixes share a URI, either may be returned.
        for (String prefix : namespaces.keySet()) {
            String uri;
            if ((uri = namespaces.get(prefix)).equals(namespaceUri)) {
                return prefix;
            }
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceUri) {
        return namespaces.keySet().iterator();
    }
}
