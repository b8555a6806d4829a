/*
 * Builds the shared help actions once, in the static initializer, and resolves a component's help
 * topic. ACTION_Help opens help for the focused component of the window that holds the event
 * source. DELEGATE_Help falls back to it when its own lookup finds nothing, ACTION_HelpTopics
 * opens the default topic, and ACTION_HelpContext starts HelpManager's pick-a-control tracking.
 */
package com.borland.primetime.help;

import com.borland.primetime.actions.ActionWidget;
import com.borland.primetime.actions.DelegateAction;
import com.borland.primetime.actions.UpdateAction;
import com.borland.primetime.util.Icons;
import com.borland.primetime.util.Images;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class HelpManagerActions
{
    static Class helpManagerClass; 
  public static UpdateAction ACTION_HelpContext;
  public static UpdateAction ACTION_HelpTopics;
  public static DelegateAction DELEGATE_Help;
  public static AbstractAction ACTION_Help;
  /**
   * Static fields initialize in textual order, so the image, factory and icons exist before the
   * static block below passes the icons to the actions.
   */
  public static final Image IMAGE_ACTIONS = Images.getImage(helpManagerClass == null ? (helpManagerClass = classForName("com.borland.primetime.help.HelpManager")) : helpManagerClass, "image/actions16.gif");
  private static final Icons.IconFactory iconFactory = Icons.getIconFactory(IMAGE_ACTIONS, 16);

  public static final Icon ICON_HELPTOPICS = iconFactory.getIcon(0);
  public static final Icon ICON_HELPCONTEXT = iconFactory.getIcon(1);
  
  static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
  }
  static {

    ACTION_Help = new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        // Walks up from the source to its Window and asks that window for its focus owner; with no
        // window, or no focused component, help falls back to the default topic.
        Component owner = findFocusOwner(event.getSource());
        if (owner != null)
          HelpManager.showHelp(owner);
        else
          HelpManager.showHelp();
      }

      private Component findFocusOwner(Object o)
      {
        if ((o instanceof Component)) {
          Component comp = (Component)o;
          while (comp != null) {
            if ((comp instanceof Window))
              return ((Window)comp).getFocusOwner();
            comp = comp.getParent();
          }
        }
        return null;
      }
    };
    DELEGATE_Help = new DelegateAction() {
      public boolean isEnabled() {
        return true;
      }

      // When the inherited lookup leaves no action, plain help is used so this delegate always has
      // something to run.
      protected void findAction(Object source) {
        super.findAction(source);
        if (this.action == null)
          this.action = HelpManagerActions.ACTION_Help;
      }
    };
    ACTION_HelpTopics = new UpdateAction(HelpResources.getString(4), HelpResources.getString(5).charAt(0), HelpResources.getString(3), ICON_HELPTOPICS)
    {
      public void actionPerformed(ActionEvent e) {
        HelpManager.showHelp();
      }
    };
    ACTION_HelpContext = new UpdateAction(HelpResources.getString(0), HelpResources.getString(1).charAt(0), HelpResources.getString(2), ICON_HELPCONTEXT)
    {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        HelpManager.showHelpAfterTracking(src);
      }
    };
  }

  /**
   * At each ancestor level the class registration is checked first, then a HelpTopic stored on an
   * ActionWidget's action. Walking off the top, or a null argument, gives null.
   */
  public static HelpTopic findHelpTopic(Component comp) {
    HelpTopic ht = null;
    Component comp2 = comp;

    while (comp2 != null) {
      ht = HelpManager.findHelpTopic(comp2.getClass());
      if (ht != null) {
        return ht;
      }

      if ((comp2 instanceof ActionWidget)) {
        ActionWidget widget = (ActionWidget)comp2;
        Object helpObj = widget.getAction().getValue("HelpTopic");

        if ((helpObj instanceof HelpTopic)) {
          return (HelpTopic)helpObj;
        }
      }
      comp2 = comp2.getParent();
    }
    return ht;
  }
}
