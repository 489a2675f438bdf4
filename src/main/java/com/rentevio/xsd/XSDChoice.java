/*
 * Builds a choice node from a JDOM element into the inherited group list. Each element, group,
 * choice and sequence child becomes its own builder object, and its build is called with the same
 * cache and parent name. Nested choices recurse through this class, so deep choice trees are built
 * depth first. The first child whose build fails stops the whole build with false. show then walks
 * the built list and delegates to each member's show.
 */
package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class XSDChoice extends XSDElementGroup {
  private static Logger log = Logger.getLogger(XSDChoice.class.getName());
  private int indent;
  private String id, maxOccurs, minOccurs, annotation;

  /******************************************************************************
   * XSDChoice
   *
   * @param indent int
   *****************************************************************************/
  public XSDChoice(int indent) {
    this.indent = indent;
    // This label is logged by show at the start and end of its walk.
    groupType = "XSDChoice";
  }

  /******************************************************************************
   * build
   *
   * @param root Element
   * @param cache XSDCache
   * @return boolean
   *****************************************************************************/
  public boolean build(Element root, XSDCache cache, String parentName) {
    Element element;
    String elementName;
    XSDElement e;
    XSDGroup g;
    XSDChoice c;
    XSDSequence s;

    log.debug(indent + ": " + "Build representation of a choice");

    id = root.getAttributeValue(XSDSchema.ID_ATT);
    maxOccurs = root.getAttributeValue(XSDSchema.MAXOCCURS_ATT);
    minOccurs = root.getAttributeValue(XSDSchema.MINOCCURS_ATT);

    // Replaced on every build; after a failed build it holds only the members built before the
    // failing one.
    group = new LinkedList<Object>();

    for (Iterator i = root.getChildren().iterator(); i.hasNext(); ) {
      element = (Element) i.next();
      elementName = element.getName();
      log.debug(indent + ": " + "Child element <" + elementName + "> found");

      if (elementName.equals(XSDSchema.ANNOTATION)) {
        annotation = element.getTextTrim();
      } else if (elementName.equals(XSDSchema.ELEMENT)) {
        log.debug(indent + ": " + "Adding element to the list of child elements");
        // Elements go one indent level deeper, while groups, choices and sequences below keep this
        // choice's level.
        e = new XSDElement(indent + 1);

        if(!e.build(element, cache, parentName)) {
          log.error("Error building the element");
          return false;
        } else {
          group.add(e);
        }
      } else if (elementName.equals(XSDSchema.GROUP)) {
        log.debug(indent + ": " + "Adding group to the list of child elements");
        g = new XSDGroup(indent);

        if(!g.build(element, cache, parentName)) {
          log.error("Error building a group");
          return false;
        } else {
          group.add(g);
        }
      } else if (elementName.equals(XSDSchema.CHOICE)) {
        log.debug(indent + ": " + "Adding choice to the list of child elements");
        c = new XSDChoice(indent);
        if(!c.build(element, cache, parentName)) {
          log.error("Error building a choice");
          return false;
        } else {
          group.add(c);
        }
      } else if (elementName.equals(XSDSchema.SEQUENCE)) {
        log.debug(indent + ": " + "Adding sequence to the list of child elements");
        s = new XSDSequence(indent);

        if(!s.build(element, cache, parentName)) {
          log.debug("Error building a sequence");
          return false;
        } else {
          group.add(s);
        }
      } else {
        // Any other child name is logged and skipped without failing the build.
        log.warn(indent + ": " + "Unexpected element <" + elementName + "> found and ignored");
      }
    }

    log.debug(indent + ": " + "Choice built");
    return true;
  }

  /******************************************************************************
   * Show
   *
   * @param preIndent int
   * @return boolean
   *****************************************************************************/
  public boolean show(int preIndent, boolean subCachedType, boolean htmlForm) {
    boolean elementGroup = false;

    // A choice that was never built has no list, so it shows nothing and reports false.
    if (group == null) {
      return false;
    }

    int num = 1;
    log.debug("+++ Start GROUP: " + groupType);

    // num only numbers the members for the log lines and starts at 1.
    for (Iterator i = group.iterator(); i.hasNext(); num++) {
      log.debug("*** START CHOICE: " + num);
      XSDElementGroup e = (XSDElementGroup) i.next();

      // The member's return value is ignored; only whether the loop ran decides the result.
      e.show(preIndent, subCachedType, htmlForm);
      elementGroup = true;

      log.debug("*** END   CHOICE: " + num);
    }
    log.debug("+++ End   GROUP: " + groupType);
    // True once at least one member's show was called, so an empty choice also returns false.
    return elementGroup;
  }
}
