/*
 * Stand-in for the data set library's com.borland.dx.dataset.NavigationListener: hears a data set's
 * row moves.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

public interface NavigationListener extends EventListener {

  void navigated(NavigationEvent event);
}
