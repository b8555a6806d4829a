/*
 * Turns the parent process's line commands into calls on the viewer, each made on the event
 * thread. setIn and setViewer must both be called before start; run then reads until the input
 * ends or an IOException stops it. Look-and-feel changes and TERMINATE are queued without waiting,
 * while a page waits until the viewer has shown it, so READY follows a finished show call.
 */
package com.borland.primetime.help.viewer;

import com.brabetix.runtimehelp.ClassLoadFallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Reads the commands a parent process writes to the viewer's standard input, one a line:
 * ViewerFrame.LAF_CHANGE followed by a look-and-feel class name, ViewerFrame.TERMINATE, or a page
 * to show. After each page the viewer prints ViewerFrame.READY, which the parent waits for. The
 * thread ends quietly at the end of the input.
 */
public class CommandThread2 extends Thread {

    private InputStream in;
    private ViewerFrame viewer;

    public CommandThread2() {
        super("CommandThread2");
        // A daemon, so a reader blocked on input never keeps the JVM alive.
        setDaemon(true);
    }

    public void setIn(InputStream in) {
        this.in = in;
    }

    public void setViewer(ViewerFrame viewer) {
        this.viewer = viewer;
    }

    public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and blank ones skipped, so stray whitespace or empty lines are
                // never taken as pages.
                line = line.trim();
                if (line.length() == 0)
                    continue;
                if (line.startsWith(ViewerFrame.LAF_CHANGE)) {
                    // The rest of the line after the prefix is the class name, passed on as it is.
                    final String laf = line.substring(ViewerFrame.LAF_CHANGE.length());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                ClassLoadFallback.setLookAndFeel(laf);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                else if (line.equals(ViewerFrame.TERMINATE)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The loop keeps reading after this; it ends only at the end of the
                            // input.
                            viewer.close();
                        }
                    });
                }
                else {
                    final String url = line;
                    try {
                        // invokeAndWait blocks this thread until the page is shown and brought
                        // forward, so later commands wait behind it.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                viewer.show(url);
                                viewer.toFront();
                            }
                        });
                    }
                    catch (InvocationTargetException ex) {
                        ex.printStackTrace();
                    }
                    // Printed even when show threw, since that exception is only traced, so the
                    // parent is not left waiting.
                    System.out.println(ViewerFrame.READY);
                    System.out.flush();
                }
            }
        }
        catch (IOException ex) {
        }
        catch (InterruptedException ex) {
        }
    }
}
