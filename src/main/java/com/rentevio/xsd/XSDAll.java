/*
 * Builds an in-memory list of the element children of an all node from a JDOM element, each built
 * recursively as an XSDElement one indent level deeper. The list goes into the inherited group
 * field, and the build stops with false at the first child that fails.
 */
package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class XSDAll extends XSDElementGroup {
  private static Logger log = Logger.getLogger(XSDAll.class.getName());
  private int indent;
  private String id, maxOccurs, minOccurs, annotation;

  /******************************************************************************
   * XSDAll
   *
   * @param indent int
   *****************************************************************************/
  public XSDAll(int indent) {
    this.indent = indent;
    // The inherited groupType label marks this instance as an all group.
    groupType = "XSDAll";
  }

  /******************************************************************************
   * build
   *
   * @param root Element
   * @return boolean
   *****************************************************************************/
  public boolean build(Element root, XSDCache cache, String parentName) {
    log.debug(indent + ": " + "Build representation of a ALL");

    // Each value is null when the attribute is absent, and none of them is checked against the
    // children that follow.
    id = root.getAttributeValue(XSDSchema.ID_ATT);
    maxOccurs = root.getAttributeValue(XSDSchema.MAXOCCURS_ATT);
    minOccurs = root.getAttributeValue(XSDSchema.MINOCCURS_ATT);

    // A fresh list on every call, so rebuilding replaces rather than appends; after a failed build
    // it still holds the children built before the failure.
    group = new LinkedList<Object>();
    for (Iterator i = root.getChildren().iterator(); i.hasNext(); ) {
      Element element = (Element) i.next();
      String elementName = element.getName();
      log.debug(indent + ": " + "Child element <" + elementName + "> found");

      if (elementName.equals(XSDSchema.ANNOTATION)) {
        // A later annotation overwrites an earlier one.
        annotation = element.getTextTrim();
      } else if (elementName.equals(XSDSchema.ELEMENT)) {
        log.debug(indent + ": " + "Adding element to the list of child elements");
        XSDElement e = new XSDElement(indent + 1);
        if (!e.build(element, cache, parentName)) {
          log.error("Error building an element - " + element);
          return false;
        } else {
          group.add(e);
        }
      } else {
        // Any other child, such as a group, choice or sequence, is only logged and skipped without
        // failing the build.
        log.warn(indent + ": " + "Unexpected element <" + elementName + "> found and ignored");
      }
    }

    log.debug(indent + ": " + "ALL built");
    return true;
  }
}
