/*
 * Properties table that also records keys in a LinkedHashSet, so keys() enumerates them in the
 * order each was first put. Putting an existing key again keeps its original position.
 */
package it.ralvanex.ca.update;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;

final class OrderedProperties extends Properties {

    private final LinkedHashSet orderedKeys = new LinkedHashSet();

    @Override
    @SuppressWarnings("rawtypes")
    public final Enumeration keys() {
        return Collections.enumeration(orderedKeys);
    }

    @Override
    public final Object put(Object key, Object value) {
        orderedKeys.add(key);
        return super.put(key, value);
    }
}
