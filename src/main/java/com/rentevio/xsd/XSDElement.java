package com.rentevio.xsd;

import com.rentevio.util.Logger;
import com.rentevio.util.Stack;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * XSDElement.java
 * This is a representation of an XML Schema "Element" element.
 * This may contain child elements.
 * @see XSDElementTypeSimple
 * @see XSDElementTypeComplex
 */

public class XSDElement extends XSDElementGroup
{
    /**
     * Each instance holds the attribute values read by build and, once typed, the XSDElementType
     * describing its content. Attributes absent from the schema element stay null; later checks
     * rely on null meaning "not given".
     */
    private Logger        log;
    private XSDElementType  elementType;
    private boolean         cachedType;
    private int             indent;

    private String          id;
    private String          name;
    private String          ref;
    private String          type;
    private String          block;
    private String          finalAtt;
    private String          maxOccurs;
    private String          minOccurs;
    private String          annotation;
    private String          parentName;
   
    /**
     * This stack is static and shared by every element. show pushes this element's id before its
     * children print and pops it after, so join(".") gives the dotted path from the outermost
     * displayed element. Only one display walk at a time keeps the paths correct.
     */
    private static Stack          nameStack = new Stack();
    

    /**
     * Construct an element representation
     * @param indent Formatting indentation for output display
     */
    
    public XSDElement(int indent)
    {
        log = Logger.getLogger(XSDElement.class.getName());

        this.indent = indent;
        // This stays false unless build finds the type in the cache. show and getListOfSchemaItems
        // then hand the accumulated indent on to the shared type.
        cachedType = false;
        groupType = "XSDElement";
    }

    /**
     * Build an element representation from the schema
     * @param root The root JDOM Element to the schema tree
     * @param cache The definitions (types, elements, etc.) parsed so far
     * @param parentName The full parent element name
     * @return true if the representation has been built, false otherwise
     */
    
    public boolean build(Element root, XSDCache cache, String parentName)
    {
        log.debug(indent + ": " + "Build representation of an Element");

        // Initialize
        
        id          = root.getAttributeValue(XSDSchema.ID_ATT);
        name        = root.getAttributeValue(XSDSchema.NAME_ATT);
        ref         = root.getAttributeValue(XSDSchema.REF_ATT);
        type        = root.getAttributeValue(XSDSchema.TYPE_ATT);
        block       = root.getAttributeValue(XSDSchema.BLOCK_ATT);
        finalAtt    = root.getAttributeValue(XSDSchema.FINAL_ATT);
        maxOccurs   = root.getAttributeValue(XSDSchema.MAXOCCURS_ATT);
        minOccurs   = root.getAttributeValue(XSDSchema.MINOCCURS_ATT);
        this.parentName = parentName;
        
        log.debug(indent + ": Element <" + name + ">");
        
        // If the element has a name, put it in the cache for lookup when
        // parsing other elements that reference it.

        if (name != null && !name.equals(""))
        {
            log.debug("Adding element [" + name + "] to the cache");
            
            // The element is registered before ref and type are resolved, so it is in the cache
            // even if build returns early or fails later.
            cache.putElement(name, this);
        }

        // If this element is a reference to an element we have previously
        // defined, then we already have the definition cached. Retrieve it.

        if (ref != null && !ref.equals(""))
        {
            // If this element is a reference to another element previously
            // defined, get the element and use it.

            name = ref;
            
            // From here on, the element goes by the ref text, prefix included, in getName,
            // getFullName and the displayed output.
            XSDElement refElement = (XSDElement) cache.getElement(ref);

            // An unresolved reference still returns true. elementType stays null and the
            // occurrence values are not defaulted, so getMinOccurs and getMaxOccurs may return
            // null for this element.
            if (refElement == null)
            {
                // The referenced element has not been parsed yet.
                
                log.debug("The reference element [" + 
                          ref + "] not in the cache...");
                
                return true;
            }
            else
            {
                log.debug("The reference element [" + 
                          ref + "] retrieved from the cache...");
                
                // The referencing element uses the same type object as the referenced one.
                elementType = refElement.getElementType();

                // Occurrence values given on the referencing element win. Only missing ones are
                // taken from the referenced element.
                if (maxOccurs == null)
                {
                    maxOccurs = refElement.getMaxOccurs();
                }
                
                if (minOccurs == null)
                {
                    minOccurs = refElement.getMinOccurs();
                }

                if (name == null)
                {
                    name = refElement.getName();
                }

                // Defaulting runs after inheriting, so only a value missing on both sides becomes
                // "1". For example, a ref with minOccurs="0" to an element with neither value
                // gives min "0" and max "1".
                defaultOccurs();
                
                // This returns before the type attribute and children are read, so a ref element's
                // own type and inline content are never used.
                return true;
            }
        }
        else
        {
            // Non-ref elements get their defaults before the type lookup, so every later return
            // leaves both occurrence values set.
            defaultOccurs();
        }
        
        // If this element is of a type we have previously defined,
        // then we already have the definition cached. Retrieve it.
        
        if (type != null)
        {
            log.debug(indent + ": This element is of type <" +
                      type + ">");

            // See if this type (eg. "xsd:string") was previously defined.
            // If it was, use the cached definition.

            elementType = (XSDElementType) cache.getType(type);

            if (elementType != null)
            {
                // A cached type means the children are not parsed at all.
                cachedType = true;
                
                return true;
            }

            log.debug("No definition of type <" +
                      type + "> found in type cache");
        }

        // If we reach here then we are not referencing another element
        // and we don't have a cached type. If this element has children
        // then we need to parse them and create the element type.

        Iterator i = root.getChildren().iterator();

        while (i.hasNext())
        {
            Element child = (Element) i.next();

            String elementName = child.getName();

            log.debug(indent + ": " +
                      "Child element <" + elementName +
                      "> found");
            
            // Defines the annotation for this element
            
            if (elementName.equals(XSDSchema.ANNOTATION))
            {
                // Only the trimmed text directly inside the annotation element is kept. A later
                // annotation replaces an earlier one.
                this.annotation = child.getTextTrim();
            }
            
            // Define this element as a simple type
            
            else if (elementName.equals(XSDSchema.SIMPLETYPE))
            {
                // This is null here when the type attribute was absent or not in the cache. A
                // second inline simpleType or complexType fails the build.
                if (elementType != null)
                {
                    log.error("Cannot define the type of an element more than once");
                    return false;
                }
                
                elementType = new XSDElementTypeSimple(indent);
                
                // The child type receives this element's dotted name as its parent. For example,
                // parent "order" and name "item" give "order.item".
                if (!elementType.build(child, cache, getFullName()))
                {
                    log.error("Error building a simpleType object");
                    return false;
                }
            }
            
            // Define this element as a complex type
            
            else if (elementName.equals(XSDSchema.COMPLEXTYPE))
            {
                if (elementType != null)
                {
                    log.error("Cannot define the type of an element more than once");
                    return false;
                }
                
                elementType = new XSDElementTypeComplex(indent);

                if (!elementType.build(child, cache, getFullName()))
                {
                    log.error("Error building a complexType object");
                    return false;
                }
            }

            // Anything else is ignored
            
            else
            {
                log.warn(indent + ": " + "Unexpected element <" +
                         elementName + "> found and ignored");
            }
        }

        log.debug(indent + ": " + "Element built");

        return true;
    }

    /**
     * Get the internal representation of the type
     *
     * @return The internal definitional representation of the type
     */
    
    public XSDElementType getElementType()
    {
        return elementType;
    }

    /**
     * Set the internal representation of the type
     *
     * @param type The internal definitional representation of the type
     */
    
    public void setElementType(XSDElementType type)
    {
        this.elementType = type;
    }

    /**
     * Get the maximum occurrence for this element
     *
     * @return The maximum occurrence for this element
     */
    
    public String getMaxOccurs()
    {
        return maxOccurs;
    }

    /**
     * Get the minimum occurrence for this element
     *
     * @return The minimum occurrence for this element
     */
    
    public String getMinOccurs()
    {
        return minOccurs;
    }

    /**
     * Missing occurrence values become "1", the XML Schema default. Values already set are left
     * untouched.
     */
    private void defaultOccurs()
    {
        if (maxOccurs == null)
        {
            maxOccurs = "1";
        }

        if (minOccurs == null)
        {
            minOccurs = "1";
        }
    }

    /**
     * Get the full element name
     *
     * @return The full element name
     */
    
    public String getFullName()
    {
        // This requires build to have set parentName. An empty parent yields the bare name; parent
        // "a.b" with name "c" yields "a.b.c".
        return
            (parentName.equals("") ? "" : parentName + ".") +
            name;
    }

    /**
     * Output the representation
     * @param preIndent The cached type indentation
     * @param subCachedType Whether this is a cached subtype
     * @param display Whether to produce HTML form output
     */
    
    public boolean show(int preIndent, boolean subCachedType, boolean display)
    {
        String indentString = "";

        boolean elementGroup = false;
        
        // Once any ancestor's type came from the cache, every nested level is treated as cached.
        boolean currentCachedType = subCachedType | cachedType;

        // Each level adds four spaces. For example, indent 2 with preIndent 3 gives 5 levels, or
        // 20 spaces.
        int currentIndent = indent + preIndent;
        
        // Prepare indentation for formatting
        
        for (int i = 0; i < currentIndent; i++)
        {
            indentString += "    ";
        }
        
        if (display)
        {
            String idName;
            String useSystemDefault;
            String container;
            String required;
            
            // Repeatable elements get "[#]" appended to their id segment. For example, maxOccurs
            // "unbounded" on "item" gives "item[#]".
            if (xToMany())
            {
                idName       = name + "[#]";
                useSystemDefault = "false";
            }
            else
            {
                idName       = name;
                useSystemDefault = "true";
            }

            // "container" reflects whether the type has element children, not the occurrence
            // count.
            if (hasChildren())
            {
                container = "true";
            }
            else
            {
                container = "false";
            }

            if (isMandatory())
            {
                required = "true";
            }
            else
            {
                required = "false";
            }

            // The greedy pattern removes everything up to the last colon, so "xsd:string" becomes
            // "string".
            String elemType = (type == null ? "" : type.replaceAll("^.*:", ""));
            
            // The push comes before the id is printed so that the path includes this element. The
            // matching pop follows the type's output.
            nameStack.push(idName);
            
            System.out.println(indentString + "{");
            System.out.println(indentString + "    id=" + nameStack.join("."));
            System.out.println(indentString + "    type=" + elemType);
            System.out.println(indentString + "    container=" + container);
            System.out.println(indentString + "    tooltiptext=" + 
                               (annotation == null ? "" : annotation));
            System.out.println(indentString + "    name=" + name);
            System.out.println(indentString + "    required=" + required);
            System.out.println(indentString + "    minOccurs=" + minOccurs);
            System.out.println(indentString + "    maxOccurs=" + maxOccurs);
            System.out.println(indentString + "    useSystemDefault=" + useSystemDefault);

            // The opening brace and id also go to standard error, matched by the closing brace
            // printed there below.
            System.err.println(indentString + "{");
            System.err.println(indentString + "    id=" + nameStack.join("."));
        }
        else
        {
            System.err.print(indentString + "<" + name);
            
            if (elementType != null)
            {
                System.err.print(elementType.attributesToString());
            }
            
            System.err.print(">");
            
            if (minOccurs != null)
            {
                System.err.print("[minOccurs=\"" + minOccurs + "\"]");
            }

            if (maxOccurs != null)
            {
                System.err.print("[maxOccurs=\"" + maxOccurs + "\"]");
            }
            
            System.err.print("\n");
        }

        if (elementType != null)
        {
            // The type gets the accumulated indent only when cached. Otherwise it gets 0 and uses
            // only its own indent values.
            elementGroup = 
                elementType.show((currentCachedType ? currentIndent : 0),
                                 currentCachedType, display);
        }

        if (display)
        {
            nameStack.pop();

            System.out.println(indentString + "}");
            System.err.println(indentString + "}");
        }
        else
        {
            System.err.print(indentString + "</" + name + ">\n");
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
        // The list order is the element itself, then its attributes, then its child items.
        boolean currentCachedType = subCachedType | cachedType;

        int currentIndent = indent + preIndent;
        
        // Set the schema item
        
        SchemaItem item = new SchemaItem();

        item.setItem(this);
        item.setIndent(currentIndent);
        
        // Add it to the list
        
        list.add(item);

        // Add any attributes
        
        if (elementType != null)
        {
            elementType.attributesToList((currentCachedType ? currentIndent : 0),
                                         currentCachedType, list);
        }
        
        if (elementType != null)
        {
            // Add any child items
            
            elementType.getListOfSchemaItems((currentCachedType ? currentIndent : 0),
                                             currentCachedType, list);
        }
        
        return false;
    }
    
    /**
     * Get the element name
     * @return The element name
     */
    
    public String getName()
    {
        return name;
    }

    /**
     * Set the element name
     * @param name The element name
     */

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get the named child
     * @param name The element name
     * @return The element object
     */
    
    public XSDElement getChild(String name)
    {
        if (elementType == null)
        {
            return null;
        }

        return elementType.getChild(name);
    }

    /**
     * Get the children
     * @return Array of children
     */
    
    public XSDElement [] getChildren()
    {
        if (elementType == null)
        {
            // With no type, this returns an array of 100 nulls rather than null, so callers can
            // scan it and find no children.
            return new XSDElement[100];
        }
        
        return elementType.getChildren();
    }
    
    /**
     * Yields description
     * @return Textual description
     */
    
    public String toString()
    {
        return
            "XSDElement: " +
            (type == null ? " " : "[" + type + "] ") +
            name;
    }

    /**
     * Does element have children?
     *
     * @return true if children present, false otherwise
     */
    
    public boolean hasChildren()
    {
        if (elementType == null)
        {
            return false;
        }
        
        XSDElement [] children = elementType.getChildren();
        
        // The whole array is scanned; any non-null slot counts as a child.
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Is this element 'x' to many?
     *
     * @return true if 'x' to many, false otherwise
     */
    
    public boolean xToMany()
    {
        // Only null, "1" or "0" count as single. Any other text, such as "2" or "unbounded",
        // counts as many.
        if (maxOccurs == null || maxOccurs.equals("1"))
        {
            return false;
        }

        if (maxOccurs.equals("0"))
        {
            return false;
        }

        return true;
    }
    
    /**
     * Is this element mandatory?
     *
     * @return true if mandatory, false otherwise
     */
    
    public boolean isMandatory()
    {
        // Only null or "0" counts as optional. Any other value, such as "2", counts as mandatory.
        if (minOccurs == null || minOccurs.equals("0"))
        {
            return false;
        }

        return true;
    }
    
    /**
     * Get list of children attributes
     *
     * @return List of XSDAttribute objects
     */
    
    public List getAttributeList()
    {
        // This is null when the element has no type; getDefaultAttValue handles that case.
        if (elementType == null)
        {
            return null;
        }
        
        return elementType.getAttributeList();
    }
    
    /**
     * Get default value for an attribute
     *
     * @param attname The attribute name
     * @return Attribute default value
     */
    
    public String getDefaultAttValue(String attname)
    {
        List attlist = getAttributeList();

        if (attlist != null)
        {
            Iterator i = attlist.iterator();

            while (i.hasNext())
            {
                XSDAttribute att = (XSDAttribute) i.next();

                // The first attribute with a matching name wins.
                if (att.getName().equals(attname))
                {
                    return att.getDefault();
                }                
            }
        }

        // The empty string covers both a missing type and no matching attribute.
        return "";
    }
}
