package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class XSDSequence extends XSDElementGroup {
  //
  // Member variables
  //

  // Logging
  private static Logger log = Logger.getLogger(XSDSequence.class.getName());

  // Instance handling
  private int indent;
  
  // Attributes
  private String id;
  private String maxOccurs;
  private String minOccurs;
  
  // Subelements
  private String annotation;
  
  //
  // Methods
  //

  /**
   * Constructor
   */
  public XSDSequence(int indent) {
    this.indent = indent;
    groupType = "XSDSequence";
  }
  
  /**
   * Builds a sequence
   * @param element A DOM representation of the sequence
   * @param cache A cache of XSD objects
   * @param parentName The name of the parent element
   * @return A boolean, <I>true</I> if the element was successfully built 
   * and <I>false</I> if not.
   */
  public boolean build(Element element, XSDCache cache, String parentName) {
    log.debug(indent+": "+"Build representation of a sequence");

    // Start reading the attributes
    id = element.getAttributeValue(XSDSchema.ID_ATT);
    // Occurrence bounds are kept as the raw attribute strings, null when absent, and are not
    // parsed here.
    maxOccurs =  element.getAttributeValue(XSDSchema.MAXOCCURS_ATT);
    minOccurs =  element.getAttributeValue(XSDSchema.MINOCCURS_ATT);

    // Start building the list
    group = new LinkedList();

    // Run through the children  
    Iterator iterator = element.getChildren().iterator();
    // Children are added in document order. Only the last annotation's trimmed text is kept.
    while (iterator.hasNext()) {
      // Fire up the element
      Element el = (Element)iterator.next();
      String elementName = el.getName();
      log.debug(indent+": "+"Child element <"+elementName+"> found");
      
      // Build the child element and add it to the group list
      if (elementName.equals(XSDSchema.ANNOTATION))
        annotation = el.getTextTrim();
        
      else {
        if (elementName.equals(XSDSchema.ELEMENT)) {
          log.debug(indent+": "+"Adding element to the list of child elements");
          // Only element children are indented one level deeper. Nested groups, choices and
          // sequences keep this sequence's indent.
          XSDElement childElement = new XSDElement(indent+1);
          if (!childElement.build(el, cache, parentName)) {
            log.debug("Error building the element");
            // The first child that fails ends the build with false, leaving the children built so
            // far in group.
            return false;
          }
          else
            group.add(childElement);
        }
        
        else if (elementName.equals(XSDSchema.GROUP)) {
          log.debug(indent+": "+"Adding group to the list of child elements");
          XSDGroup childGroup = new XSDGroup(indent);
          if (!childGroup.build(el, cache, parentName)) {
            log.error("Error building a group");
            return false;
          }
          else
            group.add(childGroup);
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
          // Nested sequences recurse through a new XSDSequence, so depth follows the schema's
          // nesting.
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
    
    log.debug(indent+": "+"Sequence built");

    // Successfully built the element
    return true;
  }
}
