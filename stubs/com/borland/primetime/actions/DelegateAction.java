/*
 * Stand-in for the host IDE's com.borland.primetime.actions.DelegateAction: an action that hands
 * each use on to the action the event's source provides. A component provides one by putting it
 * in its ActionMap under the delegate itself as key; the nearest such component, from the source
 * up through its parents, wins.
 */
package com.borland.primetime.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;

public class DelegateAction extends UpdateAction {

  protected Action action;

  public DelegateAction() {
  }

  /**
   * Sets action to the one found for source, or null.
   */
  protected void findAction(Object source) {
    action = null;
    Component c = (source instanceof Component) ? (Component) source : null;
    while (c != null && action == null) {
      if (c instanceof JComponent) {
        action = ((JComponent) c).getActionMap().get(this);
      }
      c = c.getParent();
    }
  }

  public void actionPerformed(ActionEvent e) {
    findAction(e.getSource());
    if (action != null) {
      action.actionPerformed(e);
    }
  }

  public boolean isEnabled() {
    return action != null && action.isEnabled();
  }
}
