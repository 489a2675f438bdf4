package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * XSDElementTypeComplex.java
 * This is a representation of a complex Element type.
 *
 * @see XSDElementTypeSimple
 */

public class XSDElementTypeComplex extends XSDElementType
{
    /**
     * One logger is shared by all instances.
     */
    private static Logger log = Logger.getLogger(XSDElementTypeComplex.class.getName());

    /**
     * elementGroup is the type's own content model. baseType is the complexContent base, when
     * already cached. baseTypeGroup is the content model declared inside the derivation.
     */
    private XSDElementGroup elementGroup;
    private XSDElementTypeComplex baseType;
    private XSDElementGroup baseTypeGroup;
    private List attributeList;

    private int indent;
    
    private String id;
    private String name;
    private String abstractAtt;
    private String mixed;
    private String block;
    private String finalAtt;
    private String annotation;

    /**
     * Construct a complex element type object
     * @param indent Formatting indentation for output display
     */

    public XSDElementTypeComplex(int indent)
    {
        this.indent = indent;
    }

    /**
     * Build the representation of the complex element type
     * from the schema
     * @param root The root JDOM Element to the schema tree
     * @param cache The definitions (types, elements, etc.) parsed so far
     * @param parentName The full parent element name
     * @return true if the representation has been built, false otherwise
     */

    public boolean build(Element root, XSDCache cache, String parentName)
    {
        // The list is created here, so attributesToString and attributesToList require build to
        // have run first.
        attributeList = new LinkedList();

        log.debug(indent + ": " +
                  "Build representation of a ComplexType");

        // Initialize

        id          = root.getAttributeValue(XSDSchema.ID_ATT);
        name        = root.getAttributeValue(XSDSchema.NAME_ATT);
        abstractAtt = root.getAttributeValue(XSDSchema.ABSTRACT_ATT);
        mixed       = root.getAttributeValue(XSDSchema.MIXED_ATT);
        block       = root.getAttributeValue(XSDSchema.BLOCK_ATT);
        finalAtt    = root.getAttributeValue(XSDSchema.FINAL_ATT);

        log.debug(indent + ": ComplexType <" + name + ">");

        // Iterate over the element list under the root

        Iterator i = root.getChildren().iterator();

        while (i.hasNext())
        {
            Element element = (Element) i.next();

            String elementName = element.getName();

            log.debug(indent + ": " +
                      "Child element <" + elementName +
                      "> found");

            // Define the annotations

            if (elementName.equals(XSDSchema.ANNOTATION))
            {
                this.annotation = element.getTextTrim();
            }

            // Simple content is ignored

            else if (elementName.equals(XSDSchema.SIMPLECONTENT))
            {
                // simpleContent is skipped entirely; its base and attributes are not recorded.
                ;
            }

            // Resolve the base type and build any group of the derivation

            else if (elementName.equals(XSDSchema.COMPLEXCONTENT))
            {
                Element model = null;
                String modelName = null;
                Element derivation = null;
                String derivationName = null;

                String baseTypeName = null;
                Attribute baseTypeAtt = null;

                Iterator it = element.getChildren().iterator();

                while (it.hasNext())
                {
                    // Every child of complexContent but an annotation must carry a base attribute,
                    // or the build fails. With several children, the last one sets baseType and
                    // baseTypeGroup.
                    derivation         = (Element) it.next();
                    derivationName     = derivation.getName();
                    if (derivationName.equals(XSDSchema.ANNOTATION))
                        continue;
                    baseTypeAtt        = derivation.getAttribute(XSDSchema.BASE_ATT);
                    
                    if (baseTypeAtt == null)
                    {
                        log.error("No base attribute for element [" + 
                                  elementName + "]");
                        
                        return false;
                    }

                    baseTypeName       = baseTypeAtt.getValue();

                    // See if the base type has already been defined in the
                    // cache. If it has, use it.

                    Object baseTypeObj = cache.getType(baseTypeName);

                    // A base not yet cached leaves baseType null, so the base's children and
                    // attributes are left out of this type.
                    if (baseTypeObj == null)
                    {
                        log.debug("Base type [" +
                                  baseTypeName + "] not yet defined.");
                    }
                    else
                    {
                        // The cached base must be a complex type, or this cast throws.
                        baseType = (XSDElementTypeComplex) baseTypeObj;
                    }

                    Iterator itx = derivation.getChildren().iterator();

                    while (itx.hasNext())
                    {
                        model = (Element) itx.next();
                        modelName = model.getName();

                        // Only group, all, choice and sequence are read inside the derivation; its
                        // attributes are not collected. A later model replaces an earlier one
                        // without the once-only check.
                        if (modelName.equals(XSDSchema.GROUP))
                        {
                            baseTypeGroup = new XSDGroup(indent);
                            
                            // The enclosing element's full name passes through unchanged.
                            if (!baseTypeGroup.build(model, cache, parentName))
                            {
                                log.error("Error building a group object");
                                
                                return false;
                            }
                        }
                        else if (modelName.equals(XSDSchema.ALL))
                        {
                            baseTypeGroup = new XSDAll(indent);
                            
                            if (!baseTypeGroup.build(model, cache, parentName))
                            {
                                log.error("Error building a ALL object");
                                
                                return false;
                            }
                        }
                        else if (modelName.equals(XSDSchema.CHOICE))
                        {
                            baseTypeGroup = new XSDChoice(indent);
                            
                            if (!baseTypeGroup.build(model, cache, parentName))
                            {
                                log.error("Error building a sequence object");
                                
                                return false;
                            }
                        }
                        else if (modelName.equals(XSDSchema.SEQUENCE))
                        {
                            baseTypeGroup = new XSDSequence(indent);
                            
                            if (!baseTypeGroup.build(model, cache, parentName))
                            {
                                log.error("Error building a sequence object");
                                
                                return false;
                            }
                        }
                    }
                }
            }

            else if (elementName.equals(XSDSchema.GROUP))
            {
                // Only one direct content model is allowed; a second one fails the build.
                if (elementGroup != null)
                {
                    log.error("Cannot define a grouping element more than once");
                    return false;
                }
                
                elementGroup = new XSDGroup(indent);

                if (!elementGroup.build(element, cache, parentName))
                {
                    log.error("Error building a group object");
                    return false;
                }
            }
            
            else if (elementName.equals(XSDSchema.ALL))
            {
                if (elementGroup != null)
                {
                    log.error("Cannot define a grouping element more than once");
                    return false;
                }
                
                elementGroup = new XSDAll(indent);

                if (!elementGroup.build(element, cache, parentName))
                {
                    log.error("Error building a ALL object");
                    return false;
                }
            }
            
            else if (elementName.equals(XSDSchema.CHOICE))
            {
                if (elementGroup != null)
                {
                    log.error("Cannot define a grouping element more than once");
                    return false;
                }
                
                elementGroup = new XSDChoice(indent);

                if (!elementGroup.build(element, cache, parentName))
                {
                    log.error("Error building a choice object");
                    return false;
                }
            }

            else if (elementName.equals(XSDSchema.SEQUENCE))
            {
                if (elementGroup != null)
                {
                    log.error("Cannot define a grouping element more than once");
                    return false;
                }
                
                elementGroup = new XSDSequence(indent);

                if (!elementGroup.build(element, cache, parentName))
                {
                    log.error("Error building a sequence object");
                    return false;
                }
            }

            // Add attribute to list
            
            else if (elementName.equals(XSDSchema.ATTRIBUTE))
            {
                XSDAttribute attribute = new XSDAttribute();
                
                if (!attribute.build(element, cache, parentName))
                {
                    log.error("Error building an attribute object");
                    return false;
                }

                // Attributes are kept in document order.
                attributeList.add(attribute);
            }

            // Add attribute group to list
            
            else if (elementName.equals(XSDSchema.ATTRIBUTEGROUP))
            {
                XSDAttributeGroup group = new XSDAttributeGroup();
                
                if (!group.build(element, cache, parentName))
                {
                    log.error("Error building an attribute group object");
                    return false;
                }

                // Members of the attribute group are flattened into the same list as direct
                // attributes.
                attributeList.addAll(group.getAllAttributes());
            }

            // Anything else is ignored

            else
            {
                log.warn(indent + ": " + "Unexpected element <" +
                         elementName + "> found and ignored");
            }
        }

        log.debug(indent + ": " + "ComplexType built");

        return true;
    }

    /**
     * Get the element type name
     * @return The element type name
     */

    public String getName()
    {
        return name;
    }

    /**
     * Yields description
     * @return Textual description
     */

    public String toString()
    {
        return name;
    }

    /**
     * Output the representation
     * @param preIndent The cached type indentation
     * @param subCachedType Whether this is a cached subtype
     * @param display Whether to produce HTML form output
     */

    public boolean show(int preIndent, boolean subCachedType, boolean display)
    {
        // Output order is base type, then derivation group, then own group. Only the own group's
        // result is returned.
        if (baseType != null)
        {
            baseType.show(preIndent, subCachedType, display);
        }

        if (baseTypeGroup != null)
        {
            baseTypeGroup.show(preIndent, subCachedType, display);
        }

        if (elementGroup != null)
        {
            return elementGroup.show(preIndent, subCachedType, display);
        }
        
        return false;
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
        // Only the own content model is listed; base type and derivation group members are not
        // added.
        if (elementGroup != null)
        {
            elementGroup.getListOfSchemaItems(preIndent, subCachedType, list);
        }
        
        return false;
    }

    /**
     * Output the attributes of the representation as a string
     * @return List of attributes joined together as a simple string
     */

    public String attributesToString()
    {
        StringBuffer str = new StringBuffer();
        boolean att = false;

        Iterator i = attributeList.iterator();

        while (i.hasNext())
        {
            // Each attribute appears as name="" with no value. For example, attributes id and lang
            // give ` id="" lang=""`, followed by any base type attributes.
            str.append(" ");
            str.append(((XSDAttribute) i.next()).getName());
            str.append("=\"\"");
        }

        // Add the attributes of the base type if we have one

        if (baseType != null)
        {
            // Only the direct base's own attributes are added, not those further up its chain.
            List baseTypeAttributes = baseType.getAttributeList();

            Iterator it = baseTypeAttributes.iterator();

            while (it.hasNext())
            {
                str.append(" ");
                str.append(((XSDAttribute) it.next()).getName());
                str.append("=\"\"");
            }
        }

        return str.toString();
    }

    /**
     * Output the attributes of the representation as a list
     * @param preIndent The cached type indentation
     * @param subCachedType Whether this is a cached subtype
     * @param list List to receive item list work
     */
    
    public void attributesToList(int preIndent, boolean subCachedType,
                                 LinkedList list)
    {
        Iterator i = attributeList.iterator();

        // For each attribute in the list...
        
        while (i.hasNext())
        {
            XSDAttribute att = (XSDAttribute) i.next();
            
            // Set the schema item

            SchemaItem item = new SchemaItem();

            item.setItem(att);
            // Attributes sit one level deeper than the indent passed in.
            item.setIndent(preIndent + 1);
            
            // And add it to the list

            list.add(item);
        }
    }

    /**
     * Get the named child
     * @param name Name of child to retrieve
     * @return The named child
     */
    
    public XSDElement getChild(String name)
    {
        // Scan baseType, if we have one

        if (baseType != null)
        {
            // Lookup order is base type, then derivation group, then own group, and the first name
            // match wins. Only direct XSDElement members are checked, not nested groups.
            XSDElement child = baseType.getChild(name);

            if (child != null)
            {
                return child;
            }
        }

        // Scan baseTypeGroup, if we have one

        if (baseTypeGroup != null)
        {
            List group = baseTypeGroup.getGroup();
            
            Iterator i = group.iterator();

            while (i.hasNext())
            {
                Object obj = i.next();
                
                if (obj instanceof XSDElement)
                {
                    if (name.equals(((XSDElement) obj).getName()))
                    {
                        return (XSDElement) obj;
                    }
                }
            }
        }

        // If we have an elementGroup, search it

        if (elementGroup == null)
        {
            return null;
        }

        List group = elementGroup.getGroup();
        
        Iterator i = group.iterator();

        while (i.hasNext())
        {
            Object obj = i.next();

            if (obj instanceof XSDElement)
            {
                if (name.equals(((XSDElement) obj).getName()))
                {
                    return (XSDElement) obj;
                }
            }
        }

        return null;
    }

    /**
     * Get the children
     * @return Array of at least 100 children, ended by a null
     */
    
    public XSDElement [] getChildren()
    {
        // Create an array large enough for every child and the null after them

        XSDElement [] baseTypeChildren = (baseType == null ? null : baseType.getChildren());
        int size = 1 + (baseType == null ? 0 : baseTypeChildren.length)
                     + (baseTypeGroup == null ? 0 : baseTypeGroup.getGroup().size())
                     + (elementGroup == null ? 0 : elementGroup.getGroup().size());
        XSDElement [] children = new XSDElement[Math.max(100, size)];

        int idx = 0;

        // Scan baseType, if we have one
        
        if (baseType != null)
        {
            // After this loop, idx equals the number of base children copied, so later entries
            // follow them without a gap.
            for (idx = 0; idx < baseTypeChildren.length; idx++)
            {
                if (baseTypeChildren[idx] == null)
                {
                    break;
                }
                
                children[idx] = baseTypeChildren[idx];
            }
        }

        // Scan baseTypeGroup, if we have one

        if (baseTypeGroup != null)
        {
            List group = baseTypeGroup.getGroup();
            
            Iterator i = group.iterator();

            while (i.hasNext())
            {
                Object obj = i.next();
                
                if (obj instanceof XSDElement)
                {
                    children[idx] = (XSDElement) obj;
                    
                    idx++;
                }
            }
        }

        // If we have an elementGroup, collect its elements

        if (elementGroup == null)
        {
            return children;
        }

        List group = elementGroup.getGroup();
        
        Iterator i = group.iterator();

        while (i.hasNext())
        {
            Object obj = i.next();

            if (obj instanceof XSDElement)
            {
                children[idx] = (XSDElement) obj;

                idx++;
            }
        }

        return children;
    }

    /**
     * Get the attribute list
     * @return The attribute list
     */
    
    public List getAttributeList()
    {
        return attributeList;
    }

    /**
     * Get the element group
     * @return The element group
     */
    
    public XSDElementGroup getElementGroup()
    {
        return elementGroup;
    }
    
}
