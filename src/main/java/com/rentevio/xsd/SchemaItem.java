/*
 * Holds an arbitrary object together with an int indent, set and read through plain accessors.
 */
package com.rentevio.xsd;

public class SchemaItem {
  private Object item;
  private int indent;

  public void setItem(Object o) {
    item = o;
  }

  public void setIndent(int indent) {
    this.indent = indent;
  }

  public Object getItem() {
    return item;
  }

  public int getIndent() {
    return indent;
  }
}
