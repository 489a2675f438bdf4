package com.rentevio.xsd;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * XSDElementGroup.java
 * This is a representation of a grouping of sub-elements.
 *
 * @see XSDGroup
 * @see XSDChoice
 * @see XSDSequence
 * @see XSDElement
 */

abstract public class XSDElementGroup
{
    /**
     * Members are elements and nested groups. The list is null until a subclass fills it, and show
     * and getListOfSchemaItems treat null as empty.
     */
    List group;
    String groupType;

    /**
     * Sets values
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
    
    public boolean show(int preIndent, boolean subCachedType, boolean display)
    {
        boolean elementGroup = false;
        
        if (group == null)
        {
            return false;
        }

        Iterator i = group.iterator();
        
        while (i.hasNext())
        {
            // Every member must be an XSDElementGroup, or the cast fails.
            XSDElementGroup e = (XSDElementGroup) i.next();
            e.show(preIndent, subCachedType, display);
            elementGroup = true;
        }

        // This is true whenever the group has at least one member, whatever the members' own calls
        // return.
        return elementGroup;
    }

    /**
     * Get a simple (non-recursive) list of items
     * @param preIndent The cached type indentation
     * @param subCachedType Whether this is a cached subtype
     * @param list List to add the items to
     */
    
    public boolean getListOfSchemaItems(int preIndent, boolean subCachedType,
                                        LinkedList list)
    {
        boolean elementGroup = false;
        
        if (group == null)
        {
            return false;
        }

        Iterator i = group.iterator();
        
        while (i.hasNext())
        {
            XSDElementGroup e = (XSDElementGroup) i.next();
            
            e.getListOfSchemaItems(preIndent, subCachedType, list);
            
            elementGroup = true;
        }

        return elementGroup;
    }

    /**
     * Get the group
     *
     * @return The underlying List
     */
    
    public List getGroup()
    {
        return group;
    }
    
    /**
     * Get the group type
     *
     * @return The group type (eg. "XSDElement")
     */
    
    public String getGroupType()
    {
        return groupType;
    }
    
    /**
     * Yields group type
     * @return Group type
     */
    
    public String toString()
    {
        return groupType;
    }
}
