package com.borland.primetime.help.viewer;

import com.borland.primetime.properties.PropertyManager;
import com.brabetix.runtimehelp.ClassLoadFallback;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class HelpSystem {

  /**
   * Copies the viewer process's standard output to System.out.
   */
  class InputStreamThread extends InStreamThread {
    public InputStreamThread() {
      super();
      setIn(viewerProcess.getInputStream());
      setPrint(System.out);
    }
  }

  /**
   * Copies the viewer process's error output to System.err.
   */
  class ErrorStreamThread extends InStreamThread {
    public ErrorStreamThread() {
      super();
      setIn(viewerProcess.getErrorStream());
      setPrint(System.err);
    }
  }

  /**
   * Polls a process stream once a second, echoes each line, and sets ready when the line equals
   * ViewerFrame.READY.
   */
  class InStreamThread extends Thread {

    private PrintStream printStream;
    private BufferedReader reader;
    private InputStreamReader streamReader;
    private InputStream inputStream;

    // cleared to stop the read loop
    protected boolean fresh = true;

    public InStreamThread() {
      super();
      fresh = true;
      setPriority(Thread.MIN_PRIORITY);
    }

    public void setPrint(PrintStream ps) {
      printStream = ps;
    }
    public void setIn(InputStream in) {
      inputStream = in;
    }
    /**
     * Closes the reader and stops the loop; run() and start() must both have happened, as reader
     * is created in start().
     */
    public void expire() {
      try {
        reader.close();
        streamReader.close();
      } catch (IOException ex) {
        reader = null;
        streamReader = null;
      }
      fresh = false;
      setPriority(Thread.MIN_PRIORITY);
      interrupt();
    }
    public void run() {
      String line = new String();
      fresh = true;

      while (fresh) {
        try {
          if (reader.ready()) {
            line = reader.readLine();
            // readLine returns null at end of stream: the viewer is gone, so reading stops.
            if (line == null) {
              expire();
            } else if (line.equals(ViewerFrame.READY)) {
              ready = true;
            } else {
              if (printStream != null)
                printStream.println(line);
            }
          } else
            sleep(1000);
        } catch (InterruptedException e) {
          expire();
        } catch (IOException ex) {
          expire();
        }
      }
    }
    /**
     * The reader is built here so setIn must be called before start.
     */
    public void start() {
      streamReader = new InputStreamReader(inputStream);
      reader = new BufferedReader(streamReader);
      super.start();
    }
  }

  /**
   * Passes look-and-feel changes to the in-process frame, or writes them as a command line to the
   * external viewer process.
   */
  class LafChangeListener implements PropertyChangeListener{
    public void propertyChange(PropertyChangeEvent evt){
      if (!useExternalProcess) {
        if(viewerFrame != null) {
          try {
            SwingUtilities.updateComponentTreeUI(viewerFrame);
          } catch (Exception ex) {
          }
        }
      } else if (isViewerProcessRunning()) {

        // The viewing is in another process, send it the L&F change string

        try {
          // write L&F change string, flush it
          commandWriter.write(ViewerFrame.LAF_CHANGE +
                                   UIManager.getLookAndFeel().getClass().getName());
          commandWriter.flush();

          // write new line, flush it to command process
          commandWriter.newLine();
          commandWriter.flush();
        } catch (IOException ex) {
          // ignore
        }
      }
    }
  }

  private String productName = new String("jbuilder");
  private static String helpBase;
  private boolean ready;
  private BufferedWriter commandWriter;
  private InputStreamThread inputThread;
  private ErrorStreamThread errorThread;

  private LafChangeListener lafListener = null;
  static Class viewerFrameClass, helperClass;
  private static String defaultHelpBase = null;

  private HelpViewer helpViewer;
  private ViewerFrame viewerFrame;
  private ViewerDialog viewerDialog;
  private static Process viewerProcess;
  private static HelpSystem instance;
  final static boolean disabledFlag = false;
  /**
   * The viewer runs in a separate JVM inside older JBuilder code bases, or whenever the system
   * property com.borland.jbuilder.help.vm is "true".
   */
  static boolean useExternalProcess =
      isRunningJBuilder() && !isJBuilderFoundationOrNewerCodeBase() ||
      "true".equals(System.getProperty("com.borland.jbuilder.help.vm"));
  public static final String defaultEncoding = System.getProperty("file.encoding");

  /**
   * Creates the shared instance on first use; returns true when HelpViewer.validateJar gives a
   * non-null status for the file's archive directory.
   */
  public static boolean doesHelpFileExist(String archiveName) {
    if (instance == null){
      instance = new HelpSystem();
      instance.init(getDefaultHelpBase(),"jbuilder");
    }
    String helpJar = HelpViewer.getArchiveDirectoryFromFile(archiveName);

    String status = null;
    status = HelpViewer.validateJar(helpBase,null,null,helpJar);
    if (status == null)
      return false;
    else
      return true;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private void createCommandWriter() {

    OutputStreamWriter ow = new OutputStreamWriter(viewerProcess.getOutputStream());

    commandWriter = new BufferedWriter(ow);
  }

  private void startInputThread() {
    if (inputThread != null)
      inputThread.expire();

    inputThread = new InputStreamThread();
    inputThread.start();
  }

  private void startErrorThread() {
    if (errorThread != null)
      errorThread.expire();

    errorThread = new ErrorStreamThread();
    errorThread.start();
  }

  /**
   * Blocks the calling thread, sleeping a second at a time, until the input thread reads READY or
   * the viewer process ends; an interrupt counts as ready.
   */
  private void waitForReady() {
    while (!ready && isViewerProcessRunning()) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        ready = true;
      }
    }
  }

  /**
   * Starts the viewer with the java executable and class path of this JVM, then ViewerFrame, the
   * look-and-feel class, help base, product name and start URL. Each is its own argument, so paths
   * with spaces stay whole. Without a URL the viewer opens its default start page.
   */
  private void launchViewerProcess(String arg) {
    if (!isViewerProcessRunning()) {
      File javaHome = new File(System.getProperties().getProperty("java.home"));
      String cp = System.getProperties().getProperty("java.class.path");

      String jboptions = System.getProperties().getProperty("java.compiler");
      jboptions = null;

      Vector program = new Vector();
      program.addElement(new File(javaHome, "bin" + File.separatorChar +
                              getJavaExecutable()).getAbsolutePath());

      if (cp != null) {
        program.addElement("-classpath");
        program.addElement(cp);
      }

      if (jboptions != null) {
        program.addElement(jboptions);
      }

      program.addElement((viewerFrameClass == null ? viewerFrameClass = loadClass("com.borland.primetime.help.viewer.ViewerFrame") :  viewerFrameClass).getName());
      program.addElement(UIManager.getLookAndFeel().getClass().getName());
      program.addElement(getHelpBase());
      program.addElement(productName);

      // Add the start URL
      if (arg != null) {
        program.addElement(arg);
      }

      try {
        viewerProcess = Runtime.getRuntime().exec((String[]) program.toArray(new String[0]));
        // Cleared before the reader threads start so a READY line cannot be lost to a later reset.
        ready = false;
        createCommandWriter();
        startErrorThread();
        startInputThread();
        waitForReady();
      } catch (IOException ex) {
        System.err.println(MessageStrings.getString(ResIndex.CannotStartHelpViewerRuntimer) + ex.getLocalizedMessage());
      }
    }
  }

  private String getJavaExecutable() {

    String os = System.getProperty("os.name");
    boolean isWin = os.indexOf("Windows") != -1;

    String exe;

    // Java executable will be based on O/S
    if (isWin) {
      exe = "javaw";
    } else {
      exe = "java";
    }

    return exe;
  }

  /**
   * A process that has exited is forgotten here as a side effect, so the next request launches a
   * new one.
   */
  private boolean isViewerProcessRunning() {
    boolean running = false;

    if (viewerProcess != null) {
      // check process for exit value
      try {
        viewerProcess.exitValue();

        // the process has exited
        viewerProcess = null;
      } catch (IllegalThreadStateException ex) {
        running = true;
      }
    }
    return running;
  }

  /**
   * Stops the reader threads before closing the writer and destroying the process, then clears
   * every handle.
   */
  private void stopProcesses() {
    if (errorThread != null)
      errorThread.expire();
    if (inputThread != null)
      inputThread.expire();
    if (commandWriter != null) {
      try {
        commandWriter.close();
      } catch (IOException ex) {
      }
    }
    if (viewerProcess != null)
      viewerProcess.destroy();

    errorThread = null;
    inputThread = null;
    commandWriter = null;
    viewerProcess = null;
  }

  public void terminate() {

    if (!useExternalProcess) {
      if (viewerFrame != null) {
        viewerFrame.close();
        viewerFrame = null;
      }
    } else {
      if (isViewerProcessRunning()) {
        try {
          // Asks the external viewer to exit; the process handle is kept until stopProcesses.
          commandWriter.write(ViewerFrame.TERMINATE);
          commandWriter.flush();
          commandWriter.newLine();
          commandWriter.flush();
        } catch (IOException ex) {
        }
      }
    }
    ViewerProperties.save();
  }

  //command line execution passes in path to help dir and product name.
  public static void main(String[] arg) {
    // arg[0] is required; it gives the help base directory.
    instance = new HelpSystem();
    instance.init(arg[0],"jbuilder");
    instance.goUrl(null);

    try {
      // Waits in five-second steps until the viewer frame is closed and the field cleared, or in
      // external mode until the viewer process has ended.
      do { Thread.sleep(5000);
      } while ( instance.viewerFrame != null || instance.isViewerProcessRunning() );
      } catch (InterruptedException e) {}
      instance.stopProcesses();
    System.out.println("done");
    System.exit(0);
  }

  public String getArchiveDirectoryFromFile(String file){
      return HelpViewer.getArchiveDirectoryFromFile(file);
  }

  /**
   * Opens the URL in a new viewer dialog, disposing any earlier one; jroot is passed on only when
   * non-null.
   */
  public void goUrl(String url, JDialog jdialog, String jroot) {
    LoadingHelp lh = null;
      try {
       Class dlhClass = Class.forName("com.borland.primetime.ui.WaitLoadingHelp");
       lh = (LoadingHelp) dlhClass.newInstance();
     } catch (Exception e) {
       // no loading indicator when the class is unavailable
     }
     if (lh != null) {
         lh.displayLoadingHelp();
         Frame mainFrame = lh.getFrame();
     }
     try {
      // only one viewer dialog can exist
      if(viewerDialog != null) {
        viewerDialog.dispose();
      }
      if(jroot == null )
        viewerDialog = ViewerDialog.createViewerDialog(jdialog, getHelpBase(), productName, url);
      else
         viewerDialog = ViewerDialog.createViewerDialog(jdialog, getHelpBase(), productName, url, jroot);
       } finally {
             if (lh != null)
               lh.clearLoadingHelp();
        }
  }

  public void goUrl(String url, JDialog jdialog) {
    goUrl(url,jdialog,null);
  }

  public String getArchive(String file) {
    return HelpViewer.getArchive(file);
  }

  /**
   * Opens or reuses the in-process frame, or sends the URL as one line to the running viewer
   * process and waits for READY. Without a URL a running viewer is sent the default start page,
   * which a new one opens by itself.
   */
  public void goUrl(String url){
     String page = url != null ? url : ViewerFrame.DefaultStartPage;
     LoadingHelp lh = null;
      Frame mainFrame = null;
      try {
       Class dlhClass = Class.forName("com.borland.primetime.ui.WaitLoadingHelp");
       lh = (LoadingHelp) dlhClass.newInstance();
     } catch (Exception e) {
       // no loading indicator when the class is unavailable
     }

     if (lh != null) {
         lh.displayLoadingHelp();
         mainFrame = lh.getFrame();
     }

    try {

      if (!useExternalProcess) {

        if (viewerFrame == null) {
          viewerFrame = ViewerFrame.createViewerFrame(mainFrame, getHelpBase(), productName, url);

          // Clearing the field on close makes the next call create a new frame.
          viewerFrame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
              viewerFrame = null;
            }
          });
        } else {
          viewerFrame.show(page);
        }
      } else {
        try {
          if (isViewerProcessRunning()) {
            // Cleared before writing so the READY answer for this URL is not missed.
            ready = false;
            commandWriter.write(page);
            commandWriter.flush();
            commandWriter.newLine();
            commandWriter.flush();
            waitForReady();
          } else {
            launchViewerProcess(url);
          }
        } catch (IOException ex) {
        }
      }
    }

    finally {
      if (lh != null)
        lh.clearLoadingHelp();
      }
  }

  /**
   * Creates the shared instance if it does not exist yet.
   */
  private static void ensureInstance(){
    if (instance == null){
      instance = new HelpSystem();
      instance.init( null, "jbuilder" );
    }
  }

  public static void showHelp(String url, JDialog jdialog,String jroot){
    ensureInstance();
    instance.goUrl(url,jdialog,jroot);
  }

  public static void showHelp(String url, JDialog jdialog){
    ensureInstance();
    instance.goUrl(url,jdialog);
  }

  public static void showHelp(String url){
    ensureInstance();
    instance.goUrl(url);
  }

  public static HelpSystem getHelp(){
    return instance;
  }

  public void clearViewerD(){
      viewerDialog = null;
  }

  public void close() {
    viewerFrame = null;
    stopProcesses();
    UIManager.removePropertyChangeListener(lafListener);
  }

  /**
   * helpBase is static, so this changes the base for every instance.
   */
  public void setHelpBase( String helpBase ){
      this.helpBase = helpBase;
  }

  public String getHelpBase(){
     if(helpBase == null){
        helpBase = getDefaultHelpBase();
       }
    return helpBase;
 }

  public static HelpViewer getHelpViewer(){
    ensureInstance();
    return instance.helpViewer;
  }

 /**
  *
  * @param baseDir
  * passed in help base directory = ...IDE_HOME/doc
  * @param pName
  */
  public void init(String baseDir, String pName){
    setHelpBase(baseDir);
    if (pName != null){
       productName = pName;
    }
    try{
       if (helpViewer == null) {
        //open the help store
         helpViewer = new HelpViewer(getHelpBase(), productName);
         helpViewer.openStore();
      }
    } catch (Exception fe){}

    if (useExternalProcess) {
      try {
        // The listener is registered only when the IDE Browser class can be loaded.
        Class browserClass = Class.forName("com.borland.primetime.ide.Browser");

        // Define listener and register
        lafListener = new LafChangeListener();
        UIManager.addPropertyChangeListener(lafListener);
        BrowserRegistrar.registerToBrowser();
      } catch (ClassNotFoundException ex) {
        // not running inside the IDE
      }
     }
    }

  /**
   * Checks whether JBuilderInfo has isComponentEnabled(String). This method is only available in newer code bases.
   * @return true if the method exists
   */
  public static boolean isJBuilderFoundationOrNewerCodeBase(){
        Class JBI;
        boolean res = false;
        Class[] params1 = new Class[1];

        try {
          params1[0] = Class.forName("java.lang.String");
          JBI = Class.forName("com.borland.jbuilder.info.JBuilderInfo");
        } catch (ClassNotFoundException cnf) {
          return false;
        }

        try {
          ClassLoadFallback.findDeclaredMethod(JBI, "isComponentEnabled", params1);
          res = true;
        } catch (NoSuchMethodException ee) {}

        return res;
    }

    /**
     * Determine if we are running within the JBuilder IDE.
     * @return true if we are.
     */
    public static boolean isRunningJBuilder(){
        Class jboClass;
        boolean res = false;
        try {
            jboClass = Class.forName("com.borland.jbuilder.JBuilder");
            res = true;
        } catch (ClassNotFoundException cnf) {}

        return res;
    }

  public HelpSystem(){super();}

  public static void setDefaultHelpBase(String dir) {
    defaultHelpBase = dir;
  }

  /**
   * Tries the install root, then user.dir, then the settings root, and appends "doc"; when all are
   * empty it returns "" without caching it.
   */
  public static String getDefaultHelpBase() {
    if(defaultHelpBase == null){
      String path =
          PropertyManager.getInstallRootUrl().getFile();
      if (path == null || path.equals("")) {
        path = System.getProperties().getProperty("user.dir");
        if (path == null || path.equals("")) {
          path = PropertyManager.getSettingsRootUrl().getFile();
          if (path == null || path.equals("")) {
            path = "";
            return path;
          }
        }
      }

      defaultHelpBase = path + File.separator + "doc";
    }

    return defaultHelpBase;
  }

}
