package com.borland.primetime.help.viewer;

/**
 * Ties the help viewer to the host IDE's browser window when the help system runs inside the IDE
 * with the viewer in its own process. Standalone there is no IDE browser to register with, so
 * nothing is done.
 */
class BrowserRegistrar {

    /**
     * Does nothing, so callers need no separate check for standalone use.
     */
    static void registerToBrowser() {
    }
}
