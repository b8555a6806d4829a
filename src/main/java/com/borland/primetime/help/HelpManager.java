/*
 * Provides context-sensitive help. A static map ties classes to help topics, and a default topic
 * and a listener list sit beside it; topics open through HelpSystem. For pick-a-control mode,
 * track finds the outermost component of the invoking control and sets a help cursor across that
 * tree. trackCSEvents then pumps the AWT queue itself until a second click picks a target or a
 * cancel key aborts. After that the cursors are restored and help is shown for the pick. The
 * showHelp overloads all reduce to a topic plus an optional dialog, and only ZipHelpTopic
 * instances are displayed, from a Runnable queued on the Swing thread.
 */
package com.borland.primetime.help;

import com.borland.primetime.help.viewer.HelpSystem;
import com.brabetix.runtimehelp.ClassLoadFallback;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

public class HelpManager
{
    /**
     * Cached result of classForName for HelpManager, resolved on first use by each resource lookup
     * in loadCursor.
     */
    static Class helpManagerClass; 
  /**
   * Keyed by exact Class object, so a lookup for a subclass does not find a topic registered for
   * its superclass.
   */
  private static HashMap helpContexts = new HashMap();
  /**
   * Marks the recursion depth in applyCursorTree; it is non-null only while a cursor tree is being
   * applied or restored.
   */
  private static Stack cursorStack;
  /**
   * Maps each component whose cursor was replaced to its previous cursor, so restoreCursorTree can
   * undo exactly those changes.
   */
  private static HashMap savedCursors;
  /**
   * Loaded once by track and reused; while it stays null every tracking request reloads it.
   */
  private static Cursor helpCursor;
  /**
   * Set to null whenever it empties, so the fire methods can return at once when no one listens.
   */
  protected static ArrayList helpListeners;
  private static HelpTopic defaultHelpTopic;
  static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
  }

  /**
   * Restores every saved cursor straight from the map, without walking any component tree; the
   * parent argument is not consulted.
   */
  private static void restoreAllCursors(Component parent)
  {
    Iterator i = savedCursors.keySet().iterator();
    while (i.hasNext())
    {
      Component key = (Component)i.next();
      if (key != null) {
        key.setCursor((Cursor)savedCursors.get(key));
      }
    }
  }

  /**
   * Walks the tree depth-first and puts back only cursors recorded in savedCursors; components
   * added after tracking began keep whatever cursor they have.
   */
  private static void restoreCursorTree(Component c)
  {
    Cursor cursor = (Cursor)savedCursors.get(c);
    if (cursor != null) {
      c.setCursor(cursor);
    }

    if ((c instanceof Container)) {
      Container container = (Container)c;
      int count = container.getComponentCount();
      Component[] children = container.getComponents();
      for (int i = 0; i < count; i++) {
        Component child = children[i];
        if (child != null) {
          restoreCursorTree(child);
        }
      }
    }
  }

  /**
   * The tree walk needs savedCursors to be filled, so this must follow beginCursorTracking; both
   * shared fields are then cleared for the next tracking run.
   */
  private static void endCursorTracking(Component c)
  {
    cursorStack = new Stack();
    HashMap scursors = savedCursors;
    restoreCursorTree(c);
    savedCursors = null;
    cursorStack = null;
  }

  /**
   * Records the old cursor before switching to the help cursor. The root (empty stack) is always
   * recorded; a descendant is recorded only when its cursor is not already the help cursor object,
   * so a child that merely inherited the parent's help cursor is not saved as if it were its own.
   */
  private static void applyCursorTree(Component c, Cursor helpCursor)
  {
    boolean pushed = false;
    Cursor cursor = c.getCursor();
    if (cursorStack.empty())
    {
      cursorStack.push(cursor);
      savedCursors.put(c, cursor);
      pushed = true;
      c.setCursor(helpCursor);
    }
    else if (cursor != helpCursor)
    {
      cursorStack.push(cursor);
      savedCursors.put(c, cursor);
      pushed = true;
      c.setCursor(helpCursor);
    }

    // Children are visited with the same help cursor, and the push made above stays on the stack
    // while they are processed.
    if ((c instanceof Container)) {
      Container container = (Container)c;
      int count = container.getComponentCount();
      Component[] children = container.getComponents();
      for (int i = 0; i < count; i++) {
        Component child = children[i];
        if (c != null) {
          applyCursorTree(child, helpCursor);
        }
      }
    }
    // Popping on the way out leaves the stack empty after the root call returns, so the next
    // tracking run starts with the root rule again.
    if (pushed) {
      cursorStack.pop();
    }
  }

  /**
   * Fresh map and stack per run; callers must pair this with endCursorTracking, which relies on
   * the map built here.
   */
  private static void beginCursorTracking(Component c, Cursor helpCursor)
  {
    savedCursors = new HashMap();
    cursorStack = new Stack();
    applyCursorTree(c, helpCursor);
  }

  /**
   * Climbs the AWT menu chain (item, menu, menu bar) until it reaches a Component such as the
   * frame holding the bar, then returns that component's top ancestor; null if the chain never
   * reaches a Component.
   */
  private static Component findMenuItemComponent(MenuItem mi)
  {
    MenuContainer mc = mi.getParent();
    while ((mc != null) && (!(mc instanceof Component))) {
      mc = ((MenuComponent)mc).getParent();
    }
    if (mc == null) {
      return null;
    }
    return findTopComponent((Component)mc);
  }

  /**
   * Climbs parents to the outermost component and treats a Swing popup as a child of the component
   * that invoked it. For a JMenuItem in a menu under a frame's JMenuBar, the walk goes item,
   * popup, invoking JMenu, bar, and up to the frame, which is returned.
   */
  private static Component findTopComponent(Component c)
  {
    Component topc = c;
    if ((topc instanceof MenuElement)) {
      if ((topc instanceof JPopupMenu)) {
        topc = ((JPopupMenu)topc).getInvoker();
      }
      else {
        topc = ((MenuElement)topc).getComponent();
      }
    }
    Component cparent = topc.getParent();
    if ((cparent instanceof MenuElement)) {
      if ((cparent instanceof JPopupMenu)) {
        cparent = ((JPopupMenu)cparent).getInvoker();
      }
      else {
        cparent = ((MenuElement)cparent).getComponent();
      }
    }
    // Each step repeats the menu-element substitution so that nested popups are crossed as well.
    while (cparent != null) {
      topc = cparent;
      cparent = topc.getParent();
      if ((cparent instanceof MenuElement)) {
        if ((cparent instanceof JPopupMenu)) {
          cparent = ((JPopupMenu)cparent).getInvoker();
        }
        else {
          cparent = ((MenuElement)cparent).getComponent();
        }
      }

    }

    return topc;
  }

  /**
   * If the help cursor cannot be loaded, the mode is abandoned entirely and no help is shown.
   */
  protected static void track(Object o)
  {
    Object result = null;

    if (helpCursor == null) {
      helpCursor = loadCursor("helpCursor");
      if (helpCursor == null) {
        return;
      }
    }
    Component startc = null;

    if ((o instanceof Component))
    {
      startc = findTopComponent((Component)o);
    }
    else
    {
      if ((o instanceof MenuItem)) {
        startc = findMenuItemComponent((MenuItem)o);
      }
      else
        return;
    }

    // startc is null when a MenuItem is not attached to any component; the events are then still
    // pumped, but no cursor changes.
    if ((helpCursor != null) && (startc != null)) {
      beginCursorTracking(startc, helpCursor);
    }
    result = trackCSEvents();
    if ((helpCursor != null) && (startc != null)) {
      endCursorTracking(startc);
    }
    // Also clears the map on the path where tracking never started.
    savedCursors = null;
    // A null result, from cancel, an interrupt or a call off the dispatch thread, ends up showing
    // the default topic.
    showHelpFor(result);
  }

  /**
   * Reads image/<name>.properties next to HelpManager and expects the keys Cursor.File, naming the
   * image resource, and Cursor.HotSpot. Every failure prints to standard error and returns null.
   */
  private static Cursor loadCursor(String name)
  {
    Cursor result = null;
    Class helpClass = null;
    Class contextClass = null;

    StringBuffer filenameBuf = new StringBuffer("image/");
    filenameBuf.append(name).append(".properties");

    String filename = filenameBuf.toString();

    InputStream is = ClassLoadFallback.findResourceStream(helpManagerClass == null ? (helpManagerClass = classForName("com.borland.primetime.help.HelpManager")) : helpManagerClass, filename);
    if (is == null)
    {
      System.err.println((helpManagerClass == null ? (helpManagerClass = classForName("com.borland.primetime.help.HelpManager")) : helpManagerClass).getName() + "/" + filename + " not found.");

      return null;
    }

    String cursorFilename = null;
    String hotSpotStr = null;
    try
    {
      // getString throws MissingResourceException when either key is absent, and that is reported
      // here as an invalid file.
      ResourceBundle bundle = new PropertyResourceBundle(is);

      cursorFilename = bundle.getString("Cursor.File");
      hotSpotStr = bundle.getString("Cursor.HotSpot");
      bundle = null;
    }
    catch (MissingResourceException me)
    {
      System.err.println((helpManagerClass == null ? (helpManagerClass = classForName("com.borland.primetime.help.HelpManager")) : helpManagerClass).getName() + "/" + filename + " invalid.");

      return null;
    }
    catch (IOException ie)
    {
      System.err.println((helpManagerClass == null ? (helpManagerClass = classForName("com.borland.primetime.help.HelpManager")) : helpManagerClass).getName() + "/" + filename + " invalid.");

      return null;
    }

    byte[] cursorData = null;
    try
    {
      InputStream bis = ClassLoadFallback.findResourceStream(helpManagerClass == null ? (helpManagerClass = classForName("com.borland.primetime.help.HelpManager")) : helpManagerClass, cursorFilename);

      if (bis == null)
      {
        System.err.println((helpManagerClass == null ? (helpManagerClass = classForName("com.borland.primetime.help.HelpManager")) : helpManagerClass).getName() + "/" + cursorFilename + " not found.");

        return null;
      }

      BufferedInputStream bif = new BufferedInputStream(bis);

      ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

      int buf_size = 1024;
      byte[] buffer = new byte[buf_size];

      int len = 0;
      // Copies the image resource into memory in 1024-byte chunks until read returns end of
      // stream.
      while ((len = bif.read(buffer)) > 0) {
        bos.write(buffer, 0, len);
      }
      bif.close();
      bif = null;
      bos.flush();
      cursorData = bos.toByteArray();
      bos = null;

      // An empty resource would give ImageIcon nothing to decode, so it is refused with a warning.
      if (cursorData.length == 0) {
        System.err.println("warning: " + cursorFilename + " is zero-length");
        return null;
      }
    }
    catch (IOException ie)
    {
      System.err.println(ie.toString());
      return null;
    }

    Image im = new ImageIcon(cursorData).getImage();

    // hot spot is given as "x,y"
    int comma = hotSpotStr.indexOf(44);

    // A hot spot of "3,4" becomes Point(3,4); a value with no comma makes substring throw.
    Point hotspot = new Point(Integer.parseInt(hotSpotStr.substring(0, comma)), Integer.parseInt(hotSpotStr.substring(comma + 1)));

    Cursor cursor = null;
    // On a runtime that lacks createCustomCursor, the NoSuchMethodError is turned into a null
    // cursor, which makes track give up.
    try
    {
      cursor = Toolkit.getDefaultToolkit().createCustomCursor(im, hotspot, name);
    }
    catch (NoSuchMethodError nse)
    {
      return null;
    }

    return cursor;
  }

  /**
   * A component pick resolves its topic through HelpManagerActions; anything else falls back to
   * the default topic.
   */
  private static void showHelpFor(Object target)
  {
    if ((target instanceof Component))
      showHelp((Component)target);
    else
      showHelp();
  }

  /**
   * Returns null when the point (in c's coordinates) lies outside c. Otherwise it checks children
   * in index order, translating the point by each child's location, and returns the first visible
   * hit. If no child claims the point, c itself is returned.
   */
  private static Component findComponentAt(Container c, int x, int y)
  {
    if (!c.contains(x, y)) {
      return null;
    }
    int count = c.getComponentCount();
    Component[] children = c.getComponents();

    for (int i = 0; i < count; i++) {
      Component child = children[i];
      if (child != null) {
        Point location = child.getLocation();
        Component target = null;
        if ((child instanceof Container)) {
          target = findComponentAt((Container)child, x - location.x, y - location.y);
        }
        else {
          target = child.getComponentAt(x - location.x, y - location.y);
        }
        if ((target != null) && (target.isVisible())) {
          return target;
        }
      }
    }
    return c;
  }

  /**
   * Non-container sources, such as a MenuItem, are returned unchanged as the target.
   */
  private static Object findTargetAt(Object dispatcher, int x, int y)
  {
    if ((dispatcher == null) || (!(dispatcher instanceof Container))) {
      return dispatcher;
    }
    Component comp = findComponentAt((Container)dispatcher, x, y);
    Object result = dispatcher;
    if ((comp != null) && (comp != dispatcher)) {
      // A hit on a root pane is searched again inside its layered pane, where the content pane,
      // menu bar and popups live, using coordinates shifted by the layered pane's bounds.
      if ((comp instanceof JRootPane)) {
        JRootPane rootp = (JRootPane)comp;
        Component layp = rootp.getLayeredPane();
        Rectangle layerbounds = layp.getBounds();
        result = (Component)findTargetAt(layp, x - layerbounds.x, y - layerbounds.y);

        if (result == null)
          result = dispatcher;
      }
      else {
        result = comp;
      }
    }
    return result;
  }

  /**
   * Sources that are neither Component nor MenuComponent are silently ignored.
   */
  private static void dispatchTo(Object dispatcher, AWTEvent event)
  {
    if ((dispatcher instanceof Component))
                                   ((Component)dispatcher).dispatchEvent(event);
    else if ((dispatcher instanceof MenuComponent)) {
      ((MenuComponent)dispatcher).dispatchEvent(event);
    }
  }

  // Pumps the event queue until the second mouse press picks a target or cancel is pressed.
  protected static Object trackCSEvents()
  {
    EventQueue eventQueue = null;
    boolean firstPress = true;

    // Pumping the queue with getNextEvent stands in for normal dispatch only when done on the
    // dispatch thread, so any other thread gets null at once.
    if (!Thread.currentThread().getClass().getName().endsWith("EventDispatchThread")) {
      return null;
    }
    Object result = null;
    try
    {
      try
      {
        eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
      }
      catch (Exception e)
      {
        return null;
      }
      if (eventQueue == null) {
        return null;
      }
      // The do-while re-tests result after every continue, so skipped events just move on to the
      // next one.
      do
      {
        AWTEvent event = eventQueue.getNextEvent();
        Object source = event.getSource();
        try {
          // ActiveEvent instances such as invokeLater runnables are run through reflected
          // dispatch() so that queued work keeps running during tracking; if the reflection fails,
          // the event falls through to the source-based handling below.
          Class activeEventClass = Class.forName("java.awt.ActiveEvent");
          if ((activeEventClass != null) && ((activeEventClass.isInstance(event)))) {
            Method m = null;
            Class[] signature = new Class[0];
            Object[] args = new Object[0];
            m = ClassLoadFallback.findMethod(activeEventClass, "dispatch", signature);
            if (m != null) {
              m.invoke(event, args);
              continue;
            }
          }
        }
        catch (NoSuchMethodError nse)
        {
        }
        catch (ClassNotFoundException cnfe)
        {
        }
        catch (IllegalAccessException iae)
        {
        } catch (InvocationTargetException ie) {
        }
        catch (NoSuchMethodException nme) {
        }
        if ((source instanceof Component))
        {
          if ((event instanceof InputEvent))
          {
            if ((event instanceof KeyEvent)) {
              KeyEvent ke = (KeyEvent)event;
              int keyCode = ke.getKeyCode();
              // 3 is VK_CANCEL
              if (keyCode == KeyEvent.VK_CANCEL)
              {
                ke.consume();
                return null;
              }
              dispatchTo(source, event);
            }
            else if ((event instanceof MouseEvent))
            {
              MouseEvent me = (MouseEvent)event;

              int id = me.getID();

              // The first click is dispatched normally; the second is consumed and its target
              // located, then it falls through into the shared break. Presses and releases are
              // consumed without dispatch, and every other mouse event (moves, drags, enters) is
              // consumed and skipped.
              switch (id) {
              case MouseEvent.MOUSE_CLICKED:
                if (firstPress) {
                  firstPress = false;
                  dispatchTo(source, event);
                  continue;
                }
                else
                {
                  me.consume();
                  // The event's coordinates are relative to its source, which is why the search
                  // starts from the source.
                  result = findTargetAt(source, me.getX(), me.getY());
                }

              case MouseEvent.MOUSE_PRESSED:
              case MouseEvent.MOUSE_RELEASED:
                break;
              default:
                me.consume();
                continue;
              }
              me.consume();
            }
            else
            {
              dispatchTo(source, event);
            }
          }
          else
          {
            dispatchTo(source, event);
          }
        }
        else if ((source instanceof MenuComponent))
        {
          if ((source instanceof MenuItem))
          {
            if ((event instanceof InputEvent))
            {
              if ((event instanceof KeyEvent)) {
                KeyEvent ke = (KeyEvent)event;
                int keyCode = ke.getKeyCode();
                if (keyCode == KeyEvent.VK_CANCEL)
                {
                  ke.consume();
                  return null;
                }
                dispatchTo(source, event);
              }
              else if ((event instanceof MouseEvent))
              {
                MouseEvent me = (MouseEvent)event;

                int id = me.getID();

                switch (id) {
                case MouseEvent.MOUSE_CLICKED:
                  if (firstPress) {
                    firstPress = false;
                    dispatchTo(source, event);
                    continue;
                  }
                  else
                  {
                    me.consume();
                    result = findTargetAt(source, me.getX(), me.getY());
                  }

                case MouseEvent.MOUSE_PRESSED:
                case MouseEvent.MOUSE_RELEASED:
                  break;
                default:
                  me.consume();
                  continue;
                }
                me.consume();
              }
              else
              {
                dispatchTo(source, event);
              }

            }

          }
          else dispatchTo(source, event); 
        }
        else
        { 
          // Events from sources that are neither kind are reported and dropped.
          System.err.println("unable to dispatch event: " + event);
        }
      }
      while (result == null);
    }
    catch (InterruptedException ie) {
    }
    // An interrupt while waiting on the queue leaves result null, which callers treat as
    // cancelled.
    return result;
  }

  protected static void showHelp(OutputStream out)
  {
  }

  public static synchronized void fireHelpNavigate(HelpTopic topic)
  {
    if (helpListeners == null) {
      return;
    }
    ArrayList list;
    
    // Iterating a copy lets a listener add or remove listeners during its callback without
    // disturbing this loop.
    list = (ArrayList)helpListeners.clone();
    
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      HelpListener l = (HelpListener)iter.next();
      l.helpNavigate(topic);
    }
  }

  public static synchronized void fireHelpFinish()
  {
    if (helpListeners == null) {
      return;
    }
    ArrayList list;
    
    list = (ArrayList)helpListeners.clone();

    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      HelpListener l = (HelpListener)iter.next();
      l.helpFinish();
    }
  }

  public static synchronized void fireHelpStart()
  {
    if (helpListeners == null) {
      return;
    }
    ArrayList list;
    
    list = (ArrayList)helpListeners.clone();

    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      HelpListener l = (HelpListener)iter.next();
      l.helpStart();
    }
  }

  public static synchronized void removeHelpListener(HelpListener listener)
  {
    if (helpListeners == null) {
      return;
    }
    helpListeners.remove(listener);

    // Resetting to null keeps the fire methods on their early-return path when nobody is
    // listening.
    if (helpListeners.isEmpty())
      helpListeners = null;
  }

  public static synchronized void addHelpListener(HelpListener listener)
  {
    if (helpListeners == null) {
      helpListeners = new ArrayList(2);
    }
    helpListeners.add(listener);
  }

  /**
   * A later call for the same class replaces the earlier topic.
   */
  public static void registerHelpContext(Class type, HelpTopic topic)
  {
    helpContexts.put(type, topic);
  }

  /**
   * Returns null both for classes never registered and for classes mapped to a null topic.
   */
  public static HelpTopic findHelpTopic(Class type)
  {
    return (HelpTopic)helpContexts.get(type);
  }

  public static void showHelpAfterTracking(Object source)
  {
    track(source);
  }

  public static void setDefaultHelpTopic(HelpTopic topic)
  {
    defaultHelpTopic = topic;
  }

  public static HelpTopic getDefaultHelpTopic() {
    return defaultHelpTopic;
  }

  public static void showURL(String url, JDialog parent, String target)
  {
    HelpSystem.showHelp(url, parent, target);
  }

  public static void showURL(String url, JDialog parent)
  {
    HelpSystem.showHelp(url, parent);
  }

  public static void showURL(String url)
  {
    HelpSystem.showHelp(url);
  }

  public static void showHelp(Component comp)
  {
    HelpTopic topic = HelpManagerActions.findHelpTopic(comp);
    showHelp(topic);
  }

  public static void showHelp(Class contextClass)
  {
    HelpTopic topic = findHelpTopic(contextClass);
    showHelp(topic);
  }

  public static void showHelp(Class contextClass, Component parent)
  {
    HelpTopic topic = findHelpTopic(contextClass);
    showHelp(topic, findContainingDialog(parent));
  }

  public static void showHelp(String urlString)
  {
    showURL(urlString);
  }

  /**
   * Searching starts at parent's parent, so a parent that is itself a JDialog is not returned; the
   * result is the nearest enclosing JDialog or null, and parent must be non-null.
   */
  private static JDialog findContainingDialog(Component parent) {
    JDialog ret = null;
    Component p = parent.getParent();

    while (p != null) {
      if ((p instanceof JDialog)) {
        ret = (JDialog)p;
        break;
      }
      p = p.getParent();
    }

    return ret;
  }

  public static void showHelp(HelpTopic topic, Component parent)
  {
    showHelp(topic, findContainingDialog(parent));
  }

  /**
   * Without a dialog this takes the dialog-less path. A ZipHelpTopic is queued for display;
   * anything else, including null, is replaced by the default topic, which is cast to
   * ZipHelpTopic.
   */
  public static void showHelp(HelpTopic topic, JDialog parent, String target)
  {
    if (parent == null)
      showHelp(topic);
    else if (topic != null) {
      if ((topic instanceof ZipHelpTopic)) {
        SwingUtilities.invokeLater(new ShowHelpThread(topic, parent, target));
      }
      else if (getDefaultHelpTopic() != null) {
        showHelp((ZipHelpTopic)getDefaultHelpTopic(), parent, target);
      }
    }
    else if (getDefaultHelpTopic() != null)
      showHelp((ZipHelpTopic)getDefaultHelpTopic(), parent, target);
  }

  public static void showHelp(HelpTopic topic, JDialog parent)
  {
    if (parent == null)
      showHelp(topic);
    else if (topic != null) {
      if ((topic instanceof ZipHelpTopic)) {
        SwingUtilities.invokeLater(new ShowHelpThread(topic, parent));
      }
      else if (getDefaultHelpTopic() != null) {
        showHelp((ZipHelpTopic)getDefaultHelpTopic(), parent);
      }
    }
    else if (getDefaultHelpTopic() != null)
      showHelp((ZipHelpTopic)getDefaultHelpTopic(), parent);
  }

  /**
   * The identity check against defaultHelpTopic stops a non-Zip default topic from bouncing
   * between this method and showHelp() forever; such a topic is simply not shown.
   */
  public static void showHelp(HelpTopic topic)
  {
    if (topic != null) {
      if ((topic instanceof ZipHelpTopic)) {
        SwingUtilities.invokeLater(new ShowHelpThread(topic));
      }
      else if (topic != defaultHelpTopic)
        showHelp();
    }
    else
      showHelp();
  }

  /**
   * With no default topic registered, this does nothing.
   */
  public static void showHelp()
  {
    if (defaultHelpTopic != null) {
      showHelp(defaultHelpTopic);
    }

  }

  /**
   * Runs on the Swing event thread via invokeLater; it tells listeners of the navigation first and
   * then opens the topic's URL, choosing the HelpSystem overload by whether a dialog and a target
   * were supplied. The topic must be a ZipHelpTopic.
   */
  private static class ShowHelpThread
    implements Runnable
  {
    private String target;
    private JDialog dialog;
    private HelpTopic topic;

    public void run()
    {
      HelpManager.fireHelpNavigate(this.topic);

      if (this.dialog == null) {
        HelpSystem.showHelp(((ZipHelpTopic)this.topic).getUrlString());
      } else {
        if (this.target == null)
          HelpSystem.showHelp(((ZipHelpTopic)this.topic).getUrlString(), this.dialog);
        else
          HelpSystem.showHelp(((ZipHelpTopic)this.topic).getUrlString(), this.dialog, this.target);
      }
    }

    /**
     * Delegates to the two-argument constructor first, so target is set last and is not reset to
     * null.
     */
    public ShowHelpThread(HelpTopic topic, JDialog dialog, String target) {
      this(topic, dialog);
      this.target = target;
    }

    public ShowHelpThread(HelpTopic topic, JDialog dialog)
    {
      this.dialog = null;

      this.target = null;
      this.topic = topic;
      this.dialog = dialog;
    }

    public ShowHelpThread(HelpTopic topic)
    {
      this.dialog = null;

      this.target = null;
      this.topic = topic;
    }
  }
}
