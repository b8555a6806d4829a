/*
 * Stand-in for the data set library's com.borland.dx.dataset.Variant: a holder for one column
 * value. Only the String type (16) is used here.
 */
package com.borland.dx.dataset;

public class Variant {

  /**
   * This stub drops the constructor's type; the real Variant keeps it as the value's type.
   */
  private String value;

  /**
   * type is the value's type code; the callers pass 16, the String type.
   */
  public Variant(int type) {
  }

  public String getString() {
    return value;
  }

  public void setString(String value) {
    this.value = value;
  }
}
