package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Holds the attributes and annotation of a simpleType. Restriction and list content is accepted
 * but not built into any structure.
 */
public class XSDElementTypeSimple extends XSDElementType {
  //
  // Member variables
  //

  // Logging
  private static Logger log = Logger.getLogger(XSDElementTypeSimple.class.getName());

  // Instance handling
  private int indent;
  
  // Attributes
  private String id;
  private String finalAtt;
  private String name;

  // Subelements
  private String annotation;
  
  //
  // Methods
  //

  /**
   * Constructor
   */
  public XSDElementTypeSimple(int indent) {
    this.indent = indent;
  }
  
  /**
   * Builds a representation of a simple type
   * @param element A DOM representation of the simple type
   * @param cache A cache of XSD objects
   * @param parentName The name of the parent element
   * @return A boolean, <I>true</I> if the element was successfully built 
   * and <I>false</I> if not.
   */
  public boolean build(Element element, XSDCache cache, String parentName) {
    log.debug(indent+": "+"Build representation of a SimpleType");

    // Start reading the attributes
    id = element.getAttributeValue(XSDSchema.ID_ATT);
    finalAtt =  element.getAttributeValue(XSDSchema.FINAL_ATT);
    name = element.getAttributeValue(XSDSchema.NAME_ATT);
    
    // Run through the children
    Iterator iterator = element.getChildren().iterator();
    while (iterator.hasNext()) {
      // Fire up the element
      Element el = (Element)iterator.next();
      String elementName = el.getName();
      log.debug(indent+": "+"Child element <"+elementName+"> found");
      
      // Only the annotation text is kept, and a later annotation replaces an earlier one.
      // Restriction and list children are skipped without a warning; any other child is warned
      // about and ignored.
      if (elementName.equals(XSDSchema.ANNOTATION))
        annotation = el.getTextTrim();
      else if (!elementName.equals(XSDSchema.RESTRICTION) &&
               !elementName.equals(XSDSchema.LIST))
        log.warn(indent+": "+"Unexpected element <"+elementName+"> found and ignored");
    }
    
    // Nothing in this method reports failure, so a simple type always builds.
    log.debug(indent+": "+"SimpleType built");

    // Successfully built the element
    return true;
  }
    
  /**
   * Human-readable text of the element
   */
  public boolean show(int indent, boolean read, boolean html) {
    return false;
  }
  	
  /**
   * A human-readable representation of the attributes
   */
  public void attributesToList(int indent, boolean read, LinkedList strings) {}
  
  /**
   * Produces a list of the schema items of the element
   */
  public boolean getListOfSchemaItems(int indent, boolean read, 
    LinkedList list) 
  {
    return false;
  }
  
  
  /**
   * A textual representation of the attributes
   */
  public String attributesToString() { return ""; }
  
  /**
   * Gets a child element by name
   * @param childName The name of the child
   * @return Always null, a simple type has no child elements
   */
  public XSDElement getChild(String childName) { return null; }
  
  /**
   * Gets the child elements
   * @return An array of 100 empty slots
   */
  public XSDElement[] getChildren() { return new XSDElement[100]; }

  /**
   * Gets the attribute list
   * @return Always null
   */
  public List getAttributeList() { return null; }
  
 }
