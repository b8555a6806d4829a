/*
 * Stand-in for the host IDE's com.borland.primetime.actions.UpdateAction: an action made from its
 * name, mnemonic, description and icon.
 */
package com.borland.primetime.actions;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public abstract class UpdateAction extends AbstractAction {

  public UpdateAction() {
  }

  public UpdateAction(String name, char mnemonic, String description, Icon smallIcon) {
    super(name, smallIcon);
    putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic)));
    putValue(Action.SHORT_DESCRIPTION, description);
    putValue(Action.LONG_DESCRIPTION, description);
  }
}
