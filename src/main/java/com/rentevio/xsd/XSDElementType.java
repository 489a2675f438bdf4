package com.rentevio.xsd;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * XSDElementType.java
 * This is a representation of an Element type. The representation is
 * of type XSDElementTypeComplex or XSDElementTypeSimple.
 * @see XSDElementTypeComplex
 * @see XSDElementTypeSimple
 */

abstract public class XSDElementType
{
    /**
     * Build the representation of the element type
     * @param root The root JDOM Element to the schema tree
     * @param cache The definitions (types, elements, etc.) parsed so far
     * @param parentName The full parent element name
     * @return true if the representation has been built, false otherwise
     */
    
    abstract public boolean build(Element root, XSDCache cache, String parentName);

    /**
     * Output the representation
     * @param preIndent The cached type indentation
     * @param subCachedType Whether this is a cached subtype
     * @param display Whether to produce HTML form output
     */
    
    abstract public boolean show(int preIndent, boolean subCachedType, boolean display);

    /**
     * Get a simple (non-recursive) list of items
     * @param preIndent The cached type indentation
     * @param subCachedType Whether this is a cached subtype
     * @param list List to add the items to
     */
    
    abstract public boolean getListOfSchemaItems(int preIndent, boolean subCachedType,
                                                 LinkedList list);
    
    /**
     * Output the attributes of the representation as a string
     * @return String
     */
    
    abstract public String attributesToString();

    /**
     * Output the attributes of the representation as a list
     * @param preIndent The cached type indentation
     * @param subCachedType Whether this is a cached subtype
     * @param list List to add attributes to
     */
    
    abstract public void attributesToList(int preIndent, boolean subCachedType, LinkedList list);

    /**
     * Get the named child
     * @param name Name of child to retrieve
     * @return The named child
     */

    abstract public XSDElement getChild(String name);

    /**
     * Get the children
     * @return Array of children
     */
    
    abstract public XSDElement [] getChildren();

    /**
     * Get the attribute list
     * @return The attribute list
     */
    
    abstract public List getAttributeList();
}
