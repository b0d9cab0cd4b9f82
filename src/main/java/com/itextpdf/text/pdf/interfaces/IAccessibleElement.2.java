package com.itextpdf.text.pdf.interfaces;

import com.itextpdf.text.AccessibleElementId;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;

import java.util.HashMap;

/**
 * Interface implemented by all that can be tagged as accessible elements
 */
public interface IAccessibleElement {
    /**
     * Gets an accessibility attribute
     * @param key the attribute name
     * @return the attribute value
     */
    PdfObject getAccessibleAttribute(PdfName key);

    /**
     * Sets an accessibility attribute
     * @param key the attribute name
     * @param value the attribute value
     */
    void setAccessibleAttribute(PdfName key, PdfObject value);

    /**
     * Get all the accessibility attributes
     * @return The accessibility attributes map
     */
    HashMap<PdfName, PdfObject> getAccessibleAttributes();

    /**
     * Gets the role
     * @return The role
     */
    PdfName getRole();

    /**
     * Sets the role
     * @param role the new role
     */
    void setRole(PdfName role);

    /**
     * Gets the element ID
     * @return The element ID
     */
    AccessibleElementId getId();

    /**
     * Sets the ID
     */
    void setId(AccessibleElementId id);
}
