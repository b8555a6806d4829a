/*
 * Stand-in for the host IDE's com.borland.primetime.actions.ActionWidget: a button or menu item
 * bound to an action.
 */
package com.borland.primetime.actions;

import javax.swing.Action;

public interface ActionWidget {

  Action getAction();
}
