/*
 * Builds an attribute group from a JDOM element. A named definition is registered in the shared
 * XSDCache, and a ref is resolved against that cache. Otherwise the attribute and nested attribute
 * group children are built, in document order, into one list. Nested groups stay as list entries,
 * and getAllAttributes flattens them recursively into plain attributes. A ref can only resolve to
 * a group already built with the same cache, so definitions must be built before their uses.
 */
package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class XSDAttributeGroup {
  private Logger log = Logger.getLogger(XSDAttributeGroup.class.getName());
  private String id;
  private String name;
  private String ref;

  /**
   * Mixes XSDAttribute and XSDAttributeGroup objects, kept in document order.
   */
  private ArrayList attributeList;

  /******************************************************************************
   * XSDAttributeGroup
   *****************************************************************************/
  public XSDAttributeGroup() {
    attributeList = new ArrayList();
  }

  /******************************************************************************
   * build
   *
   * @param root Element
   * @param cache XSDCache
   * @return boolean
   *****************************************************************************/
  public boolean build(Element root, XSDCache cache, String parentName) {
    log.debug("Build representation of an AttributeGroup");

    id = root.getAttributeValue(XSDSchema.ID_ATT);
    name = root.getAttributeValue(XSDSchema.NAME_ATT);
    ref = root.getAttributeValue(XSDSchema.REF_ATT);

    // Cache attribute group for later reference
    if(name != null && !name.equals("")) {
      // Registered before the ref check, so an element carrying both name and ref is cached under
      // its name.
      cache.putAttributeGroup(name, this);
    }

    // attribute group reference
    if(ref != null && !ref.equals("")) {
      XSDAttributeGroup refAttGroup = (XSDAttributeGroup)cache.getAttributeGroup(ref);
      if(refAttGroup == null) {
        log.debug("Referenced attribute group not found [" + ref + "]");
        // A missing target still counts as success, and the group keeps the empty list from the
        // constructor.
        return true;
      }
      // take the attributes of the cached group
      attributeList = refAttGroup.getAttributeList();
      // The list is now the referenced group's own object, not a copy, so changes made through
      // either group show in both.
      return true;
    }

    // Build attribute group
    log.debug("AttributeGroup <"+name+">");
    attributeList = new ArrayList();

    for (Iterator i = root.getChildren().iterator(); i.hasNext(); ) {
      Element element = (Element)i.next();
      String elementName = element.getName();
      log.debug("Child element <" + elementName + "> found");

      // Annotations are skipped without storing their text.
      if(elementName.equals(XSDSchema.ANNOTATION)) {
      } else
      if(elementName.equals(XSDSchema.ATTRIBUTE)) {
        XSDAttribute attribute = new XSDAttribute();
        if(!attribute.build(element, cache, parentName)) {
          log.error("Error building an attribute object");
          return false;
        }
        attributeList.add(attribute);
      } else
      if(elementName.equals(XSDSchema.ATTRIBUTEGROUP)) {
        XSDAttributeGroup group = new XSDAttributeGroup();
        if(!group.build(element, cache, parentName)) {
          log.error("Error building a sub-attribute-group object");
          return false;
        }
        // The nested group is kept whole rather than merged, so getAttributeList returns it as a
        // single entry.
        attributeList.add(group);
      } else {
        log.warn("Unexpected element <" + elementName + "> found and ignored");
      }
    }

    log.debug("Attribute built");
    return true;
  }

  /******************************************************************************
   * Returns a list of all attributes contained in the group
   *
   * @return List
   *****************************************************************************/
  public List getAllAttributes() {
    // Depth-first flattening. Example: a list holding attribute a, a group with b and c, then
    // attribute d gives a, b, c, d.
    ArrayList list = new ArrayList();
    for(Iterator i = attributeList.iterator(); i.hasNext(); ) {
      Object o = i.next();
      if(o instanceof XSDAttribute) list.add(o);
      if(o instanceof XSDAttributeGroup) list.addAll(((XSDAttributeGroup)o).getAllAttributes());
    }
    return list;
  }
  public ArrayList getAttributeList() {
    return attributeList;
  }
}
