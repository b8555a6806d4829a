/*
 * Stand-in for the data set library's com.borland.dx.dataset.NavigationEvent: tells that a data set
 * moved to another row.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

public class NavigationEvent extends EventObject {

  public NavigationEvent(Object source) {
    super(source);
  }
}
