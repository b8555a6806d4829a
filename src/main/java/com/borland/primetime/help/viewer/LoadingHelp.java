package com.borland.primetime.help.viewer;

import java.awt.Frame;

/**
 * A "please wait" indicator that a host may supply while the help system loads. HelpSystem
 * shows it around opening a page and uses its frame as the viewer's parent.
 */
public interface LoadingHelp {

    void displayLoadingHelp();

    Frame getFrame();

    /**
     * Ends what displayLoadingHelp began.
     */
    void clearLoadingHelp();
}
