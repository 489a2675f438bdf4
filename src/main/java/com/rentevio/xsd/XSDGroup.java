package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class XSDGroup extends XSDElementGroup {
  //
  // Member variables
  //

  // Logging
  private static Logger log = Logger.getLogger(XSDGroup.class.getName());

  // Instance handling
  private int indent;
  
  // Attributes
  private String id;
  private String maxOccurs;
  private String minOccurs;
  private String name;
  private String ref;
  
  // Subelements
  private String annotation;
  
  //
  // Methods
  //

  /**
   * Constructor
   */
  public XSDGroup(int indent) {
    this.indent = indent;
    groupType = "XSDGroup";
  }
  
  /**
   * Builds a group element
   * @param element A DOM representation of the group
   * @param cache A cache of XSD objects
   * @param parentName The name of the parent element
   * @return A boolean, <I>true</I> if the element was successfully built 
   * and <I>false</I> if not.
   */
  public boolean build(Element element, XSDCache cache, String parentName) {
    log.debug(indent+": "+"Build representation of a group");

    // Start reading the attributes
    id = element.getAttributeValue(XSDSchema.ID_ATT);
    maxOccurs =  element.getAttributeValue(XSDSchema.MAXOCCURS_ATT);
    minOccurs =  element.getAttributeValue(XSDSchema.MINOCCURS_ATT);
    name = element.getAttributeValue(XSDSchema.NAME_ATT);
    ref = element.getAttributeValue(XSDSchema.REF_ATT);

    // If the group has a name then cache it
    if ( (name != null) && !(name.equals("")) )
      cache.putGroup(name, this);

    // If a reference was given then reuse that element group
    if ( (ref != null) && !(ref.equals("")) ) {
      // The cast assumes the cache entry for ref is an XSDGroup. A ref with no cached group yet
      // falls through and builds from this element's own children.
      XSDGroup copyGroup = (XSDGroup)cache.getGroup(ref);
      if (copyGroup != null) {
        group = copyGroup.getGroup();
        // A resolved ref returns before the children are read, so any children of a referring
        // group are ignored.
        return true;
      }
    }

    // Otherwise build a group of elements
    group = new LinkedList();
    
    // Run through the children
    Iterator iterator = element.getChildren().iterator();
    while (iterator.hasNext()) {
      // Fire up the element
      Element el = (Element)iterator.next();
      String elementName = el.getName();
      log.debug(indent+": "+"Child element <"+elementName+"> found");
      
      // Build the child element and add it to the group list
      if (elementName.equals(XSDSchema.ANNOTATION))
        annotation = el.getTextTrim();
        
      else {
        if (elementName.equals(XSDSchema.ALL)) {
          log.debug(indent+": "+"Adding ALL to the list of child elements");
          XSDAll allGroup = new XSDAll(indent);
          // Any child that fails to build aborts the whole group with false, and children added
          // before it stay in the list. Child groups keep the same indent and parentName.
          if (!allGroup.build(el, cache, parentName)) {
            log.error("Error building a ALL element");
            return false;
          }
          else
            group.add(allGroup);
        }
        
        else if (elementName.equals(XSDSchema.CHOICE)) {
          log.debug(indent+": "+"Adding choice to the list of child elements");
          XSDChoice choice = new XSDChoice(indent);
          if (!choice.build(el, cache, parentName)) {
            log.error("Error building a choice");
            return false;
          }
          else
            group.add(choice);
        }
        
        else if (elementName.equals(XSDSchema.SEQUENCE)) {
          log.debug(indent+": "+"Adding sequence to the list of child elements");
          XSDSequence sequence = new XSDSequence(indent);
          if (!sequence.build(el, cache, parentName)) {
            log.error("Error building a sequence");
            return false;
          }
          else
            group.add(sequence);
        }
        
        else
          log.warn(indent+": "+"Unexpected element <"+elementName+"> found and ignored");
      }
    }
    
    log.debug(indent+": "+"Group built");

    // Successfully built the element
    return true;
  }
}
