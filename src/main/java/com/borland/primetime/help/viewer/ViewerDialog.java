package com.borland.primetime.help.viewer;

import com.brabetix.runtimehelp.ClassLoadFallback;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Help shown for a modal dialog. A help window that belongs to no dialog would be blocked by the
 * modal one, so this one is a non-modal dialog owned by it: a browser with a Home, Back, Forward,
 * Print and Find toolbar and a status line, without the contents, index and search panels. Only
 * one exists at a time; HelpSystem disposes the old one before it makes the next. Its bounds are
 * the viewer's saved dialog_x/y/w/h and are saved again when it closes.
 */
public class ViewerDialog extends JDialog implements BrowserController {

    private HtmlBrowser browser;
    private JLabel statusLabel;
    private ToolButton backButton;
    private ToolButton forwardButton;

    private ViewerDialog(JDialog parent, String target) {
        // Non-modal and owned by the modal parent, so it stays usable and is not blocked by that
        // dialog.
        super(parent, false);
        setTitle(target != null ? target : MessageStrings.getString(ResIndex.JBuilderHelp));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel browserPanel = new JPanel(new BorderLayout());
        browserPanel.setDoubleBuffered(false);
        statusLabel = new JLabel(" ");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());

        // Called before the HtmlBrowser is made, because the engine reads these properties when it
        // starts.
        BrowserConfig.setBrowserProperties();
        browser = new HtmlBrowser(browserPanel, this);

        getContentPane().add(createToolBar(), BorderLayout.NORTH);
        getContentPane().add(browserPanel, BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);

        ViewerProperties props = ViewerProperties.getProperties();
        // These are the bounds saved when the last dialog was disposed.
        setBounds(props.getDialogX(), props.getDialogY(), props.getDialogWidth(), props.getDialogHeight());
    }

    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorderPainted(false);
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT));

        toolBar.add(createButton("image/home.gif", ResIndex.Home, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Location 0 with no anchor, the same page the dialog opens on when given no url.
                browser.gotoLocation(0, "");
            }
        }));
        backButton = createButton("image/back.gif", ResIndex.Back, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                browser.goBack();
            }
        });
        toolBar.add(backButton);
        forwardButton = createButton("image/forward.gif", ResIndex.Forward, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                browser.goForward();
            }
        });
        toolBar.add(forwardButton);
        toolBar.add(createButton("image/print.gif", ResIndex.Print, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                browser.printDoc();
            }
        }));
        toolBar.add(createButton("image/find.gif", ResIndex.Find, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                new FindDialog(ViewerDialog.this, browser);
            }
        }));

        // Both buttons stay disabled until the browser reports its history through
        // updateControlStates.
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
        return toolBar;
    }

    private ToolButton createButton(String icon, int tip, AbstractAction action) {
        // ToolButton does not use its owner argument.
        ToolButton button = new ToolButton(this, action);
        button.setIcon(new ImageIcon(ClassLoadFallback.findResource(getClass(), icon)));
        button.setToolTipText(MessageStrings.getString(tip));
        return button;
    }

    public static ViewerDialog createViewerDialog(JDialog parent, String helpBase,
            String productName, String url) {
        return createViewerDialog(parent, helpBase, productName, url, null);
    }

    /**
     * Shows url, a page relative to the help base or an absolute URL, in a new dialog owned by
     * parent. helpBase and productName name the help set HelpSystem has already opened; jroot is
     * the target the page was asked for with, shown as the title.
     */
    public static ViewerDialog createViewerDialog(JDialog parent, String helpBase,
            String productName, String url, String jroot) {
        ViewerDialog dialog = new ViewerDialog(parent, jroot);
        dialog.setVisible(true);
        // A null or empty url opens location 0, the same page as Home.
        if (url == null || url.equals(""))
            dialog.browser.gotoLocation(0, "");
        else
            dialog.browser.gotoLocation(url);
        return dialog;
    }

    /**
     * Saves the bounds, tells HelpSystem the dialog is gone and closes the browser; later calls do
     * nothing more than JDialog's.
     */
    public void dispose() {
        // browser is set to null below, so a second dispose skips saving, the HelpSystem call and
        // closing the browser.
        if (browser != null) {
            ViewerProperties props = ViewerProperties.getProperties();
            props.setDialogX(getX());
            props.setDialogY(getY());
            props.setDialogWidth(getWidth());
            props.setDialogHeight(getHeight());
            // Saved on every close, so the next dialog opens where this one was.
            ViewerProperties.save();
            // Runs on every dispose, including one from the close box under DISPOSE_ON_CLOSE.
            HelpSystem.getHelp().clearViewerD();
            browser.close();
            browser = null;
        }
        super.dispose();
    }

    public void updateStatus(String status) {
        statusLabel.setText(status);
    }

    /**
     * The dialog has no Copy item; the page's own popup menu copies.
     */
    public void updateCopyMenuState(boolean isEnable) {
    }

    public void updateControlStates(boolean enableBack, boolean enableForward) {
        backButton.setEnabled(enableBack);
        forwardButton.setEnabled(enableForward);
    }
}
