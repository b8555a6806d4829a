package com.borland.primetime.help.viewer;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A flat toolbar button that shows only its icon; the action gives its behaviour and enabled
 * state, and a border appears while the mouse is over it. The owner, the panel that holds the
 * button, is not needed for that.
 */
public class ToolButton extends JButton {

    public ToolButton(Component owner, Action a) {
        super(a);
        // super(a) took the action's name as the button text; clearing it leaves only the icon.
        setText(null);
        setMargin(new Insets(1, 1, 1, 1));
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
        getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Rollover changes fire on the model, so the border follows the mouse, but only
                // while the button is enabled.
                setBorderPainted(getModel().isRollover() && isEnabled());
            }
        });
    }
}
