package com.itextpdf.text.pdf.interfaces;

import com.itextpdf.text.AccessibleElementId;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;

import java.util.HashMap;

/**
 * <CODE>IAccessible</CODE> is the interface that has to be implemented
 * by the class that wants to allow the access to the logical structure of
 * objects defined in PDF or of the document itself.
 */
public interface IAccessibleElement {

    /** Sets the accessibility attributes.
     * @param key
     * @param value
     */
    public void setAccessibleAttribute(PdfName key, PdfObject value);

    /** Gets an accessibility attribute.
     * @param key The attribute to be retrieved.
     * @return The accessibility attribute associated with the parameter key
     */
    public PdfObject getAccessibleAttribute(PdfName key);

    /**
     * Gets a map with all of the accessibility attributes
     * contained in the object.
     *
     * @return A map with all of the accessibility attributes
     * contained in the object
     */
    public HashMap<PdfName, PdfObject> getAccessibleAttributes();

    /** Gets the role of the object. All the standard
     * roles are in {@link PdfName}
     * @return The role of the tag that is going to be associated with the object
     */
    public PdfName getRole();

    /** Sets the role of the object. The roles are in
     * {@link com.itextpdf.text.pdf.PdfName}.
     * @param role
     */
    public void setRole(PdfName role);

    /** Gets the ID of the object.
     * @return the <CODE>AccessibleElementId</CODE> of the object
     */
    public AccessibleElementId getId();

    /** Sets the ID of the object. This function should never be called
     * by the user
     * @param id
     */
    public void setId(AccessibleElementId id);

}
