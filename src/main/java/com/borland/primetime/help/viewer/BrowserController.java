package com.borland.primetime.help.viewer;

/**
 * The window that hosts an HtmlBrowser: the browser reports its status text, whether a selection
 * can be copied, and whether its history can go back or forward.
 */
public interface BrowserController {

    void updateStatus(String status);

    void updateCopyMenuState(boolean isEnable);

    /**
     * Each flag enables the matching history control of the host.
     */
    void updateControlStates(boolean enableBack, boolean enableForward);
}
