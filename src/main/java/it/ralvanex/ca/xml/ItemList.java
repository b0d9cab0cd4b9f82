/*
 * Exposes a Vector of DOM nodes through the NodeList interface, with an extra add method for
 * appending.
 */
package it.ralvanex.ca.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementing NodeList
 */
public class ItemList implements NodeList
{
    private Vector items = null;

    ItemList(Vector v)
    {
        // The vector is kept by reference, so later add calls and outside changes to it are
        // shared.
        items = v;
    }

    public Node item(int index)
    {
        // An index outside 0..size-1 makes elementAt throw ArrayIndexOutOfBoundsException.
        return (Node) items.elementAt(index);
    }

    public int  getLength()
    {
        return items.size();
    }

    public void add(Node n)
    {
        items.add(n);
    }
}
