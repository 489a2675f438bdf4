package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.util.Iterator;

import org.jdom.Element;

public class XSDAttribute {
  private Logger log = Logger.getLogger(XSDAttribute.class.getName());
  private XSDElementType elementType;
  private String id;
  private String name;
  private String ref;
  private String type;
  private String defaultAtt;
  private String form;
  private String use;
  private String fixed;
  private String annotation;
  private String parentName;

  /******************************************************************************
   * XSDAttribute
   *****************************************************************************/
  public XSDAttribute() {
  }

  /******************************************************************************
   * build
   *
   * @param root Element
   * @param cache XSDCache
   * @return boolean
   *****************************************************************************/
  public boolean build(Element root, XSDCache cache, String parentName) {
    log.debug("Build representation of an Attribute");

    id = root.getAttributeValue(XSDSchema.ID_ATT);
    name = root.getAttributeValue(XSDSchema.NAME_ATT);
    ref = root.getAttributeValue(XSDSchema.REF_ATT);
    type = root.getAttributeValue(XSDSchema.TYPE_ATT);
    defaultAtt = root.getAttributeValue(XSDSchema.DEFAULT_ATT);
    form = root.getAttributeValue(XSDSchema.FORM_ATT);
    use = root.getAttributeValue(XSDSchema.USE_ATT);
    fixed = root.getAttributeValue(XSDSchema.FIXED_ATT);

    // A missing use becomes optional, so isMandatory has a value to compare. A missing default
    // becomes an empty string.
    if(use == null)
      use = "optional";
    if(defaultAtt == null)
      defaultAtt = "";

    this.parentName = parentName;

    //check if this element be cached
    if (name != null && !name.equals("")) {
      // Registered under its own name before any ref is handled, so later refs to this name can
      // find it.
      cache.putAttribute(name, this);
    }

    // This is a ref to someone else
    if (ref != null && !ref.equals("")) {
      // An unresolved ref is only warned about and still counts as success. name stays as read, so
      // getName and getFullName fall back to ref.
      XSDAttribute refAtt = (XSDAttribute)cache.getAttribute(ref);
      if(refAtt == null) {
        log.warn("Referenced attribute not found [" + ref + "]");
        return true;
      }

      // Change pointer data to the data in the named ref
      name = refAtt.getName();
      // Values are copied from the referenced attribute. The children of a ref element are never
      // read.
      use = refAtt.getUse();
      defaultAtt = refAtt.getDefault();
      type = refAtt.getType();

      return true;
    }

    log.debug("Attribute <" + name + ">");

    for (Iterator i = root.getChildren().iterator(); i.hasNext(); ) {
      Element element = (Element) i.next();
      String elementName = element.getName();
      log.debug("Child element <" + elementName + "> found");

      if (elementName.equals(XSDSchema.ANNOTATION)) {
        annotation = element.getTextTrim();
      } else if (elementName.equals(XSDSchema.SIMPLETYPE)) {
        // At most one simpleType per attribute. A second one fails the build.
        if(elementType != null) {
          log.error("Cannot define the type of an attribute more than once");
          return false;
        }

        elementType = new XSDElementTypeSimple(0);

        if (!elementType.build(element, cache, parentName)) {
          log.error("Error building a simpleType object");
          return false;
        }
      } else
        log.warn("Unexpected element <" + elementName + "> found and ignored");
    }

    log.debug("Attribute built");
    return true;
  }

  /******************************************************************************
   * getName
   *
   * @return String
   *****************************************************************************/
  public String getName() {
    // Falls back to ref when name is null or empty.
    if (name != null && !name.equals(""))
      return name;
    else
      return ref;
  }
  public String getFullName() {
    // Example: parent "order" and name "id" give "order.@id". An empty parent gives just "id".
    return (parentName.equals("")?"":parentName+".@")+getName();
  }

  /******************************************************************************
   * isMandatory
   *
   * @return boolean
   *****************************************************************************/
  public boolean isMandatory() {
    // Only the exact value "required" counts as mandatory.
    return use.equals("required");
  }

  /******************************************************************************
   * getDefault
   *
   * @return String
   *****************************************************************************/
  public String getDefault() {
    return defaultAtt;
  }

  /******************************************************************************
   * getUse
   *
   * @return String
   *****************************************************************************/
  public String getUse() {
    return use;
  }

  /******************************************************************************
   * getType
   *
   * @return String
   *****************************************************************************/
  public String getType() {
    return type;
  }

  /******************************************************************************
   * toString
   *
   * @return String
   *****************************************************************************/
  public String toString() {
    return "XSDAttribute: "+(type==null?"":"["+type+"] ")+name;
  }
}
