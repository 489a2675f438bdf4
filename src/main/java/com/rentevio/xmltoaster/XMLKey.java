/*
 * Identifies one XML element occurrence by its name plus an integer ID, which XMLColumnMap fills
 * with the element's hashCode, so repeated elements of the same name can be told apart. equals
 * compares both parts, while isSameKey grades the comparison into three outcomes for row matching.
 */
package com.rentevio.xmltoaster;

class XMLKey {
   private String elementName;
   private int elementID;

   public XMLKey(String elementName, int elementID) {
      this.elementName = elementName;
      this.elementID = elementID;
   }

   public String toString() {
      // Renders as <name - id>, for example <ORDER - 17>.
      return(new StringBuffer("<").append(elementName).
             append(" - ").append(elementID).append(">").toString());
   }

   public String getElementName() {
      return(elementName);
   }

   public int getElementID() {
      return(elementID);
   }

   public boolean equals(XMLKey o) {
      if (elementName.equals(o.getElementName()) == true
          && elementID == o.getElementID())
         return(true);

      return(false);
   }

   /**
    * -1 ==> Not same element name.
    * 0 ==> Same element name and element hashcode.
    * 1 ==> Same element name, different element
    *        hashCode
    */
   public int isSameKey(XMLKey o) {
      // A different name gives -1 whatever the IDs are.
      if (elementName.equals(o.getElementName()) == false)
         return(-1);

      if (elementID == o.getElementID())
         return(0);

      return(1);
   }
}
