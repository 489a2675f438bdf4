/*
 * Immutable pairing of an XMLColumnMap with an integer index, set only by the constructor.
 */
package com.rentevio.xmltoaster;

class VolatileColumnInfo {
   private XMLColumnMap column;
   private int index;

   public VolatileColumnInfo(XMLColumnMap column, int index) {
      this.column = column;
      this.index = index;
   }

   public XMLColumnMap getColumn() {
      return column;
   }

   public int getIndex() {
      return index;
   }
}
