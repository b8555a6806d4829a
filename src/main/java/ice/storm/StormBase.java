package ice.storm;

import com.brabetix.runtimehelp.ClassLoadFallback;
import ice.pilots.html4.ThePilot;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** This class manages the specific states of the components
* (scripters, pilots, viewports) and performs the interactions between 
* them.
*/

public class StormBase  {

    private   Hashtable disabledMimeTypes;

    private   final PropertyListenerSet globalListeners;

    private Viewport activeViewport;
    private Vector viewports;
    private Hashtable scripters;

    private StormCallback callback;
    private Container     container;

    private String _componentToolkitName = "awt";
    private URLClassLoaderFactory _urlClassLoaderFactory;

    private ScripterFactory _scripterFactory;
    private PilotFactory    _pilotFactory;

    private HistoryManager historyManager;

    final static Object contextLock;

    private static Hashtable methodsToInvokeAtEndOfRun; // = methods to be invoked at end of run
    private static int instanceCount = 0;

    public static final String DATE = "29th November 2000";
    public static final String VERSION = "5.05";


    static {
      methodsToInvokeAtEndOfRun = new Hashtable();

      // "The HTTP agent description to use for all HTTP requests."
      try{
        // This block prints the banner unless ice.browser.verbose is exactly "false", and sets the
        // http.agent system property for every instance in the JVM; an exception here is ignored.
        Properties props = System.getProperties();
        String verbose = props.getProperty("ice.browser.verbose");
        if(verbose==null || !verbose.equals("false") ) {
          System.out.println("ICE Browser 5.05 (29th November 2000)");
          System.out.println("(c) ICEsoft");
        }

        String agent = props.getProperty("ice.browser.http.agent");
        // A caller's ice.browser.http.agent overrides the built agent string.
        if(agent==null) {
          agent = String.valueOf(new StringBuffer("ICE Browser/5.05 (Java ")
            .append(props.getProperty("java.version")).append("; ")
            .append(props.getProperty("os.name")).append(" ")
            .append(props.getProperty("os.version")).append(" ")
            .append(props.getProperty("os.arch")).append(")"));
        }

        props.put("http.agent", agent);
      } catch (Exception ex){ }
      contextLock = new Object();
    }

    /**
    * 
    * URLClassLoaders created for instances of this class will search for
    * code and resources here.
    *
    * @param projectURL the project's URL
    */
    public void setProjectURL(URL projectURL) {
      URLClassLoaderFactory clf = getURLClassLoaderFactory();
      if(clf instanceof DefaultURLClassLoaderFactory) {
        ((DefaultURLClassLoaderFactory)clf).setProjectURL(projectURL);
      }
    }

    private void clearViewport2(Viewport viewport)
    {
      Enumeration e = scripters.elements();
      while (e.hasMoreElements()) {
        Scripter scripter = (Scripter) e.nextElement();

        scripter.clearViewport(viewport);
      }
    }

    void removeViewport2(Viewport viewport)
    {
      getHistoryManager().onHistoryEvent(viewport.getId());
      viewport.removeAllPropertyChangeListeners();
      Enumeration e = scripters.elements();
      while (e.hasMoreElements()) {
        Scripter scripter = (Scripter) e.nextElement();

        scripter.removeViewport(viewport);
      }
    }

    void addViewport2(Viewport viewport)
    {
      Enumeration e = scripters.elements();
      while (e.hasMoreElements()) {
        Scripter scripter = (Scripter) e.nextElement();

        scripter.addViewport(viewport);
      }
    }

    void removeScriptDriver2(Pilot pilot)
    {
      Enumeration e = scripters.elements();
      while (e.hasMoreElements()) {
        Scripter scripter = (Scripter) e.nextElement();

        scripter.removeScriptDriver(pilot);
      }
    }

    private void addScriptDriver2(Pilot pilot)
    {
      Enumeration e = scripters.elements();
      while (e.hasMoreElements()) {
        Scripter scripter = (Scripter) e.nextElement();

        scripter.addScriptDriver(pilot);
      }
    }

    private void attachListeners(Viewport viewport) {
      // Adds the property change listener to each viewport
      viewport.setPilotContext(new ViewportContext(this, viewport));
      for(Enumeration e = viewport.getChildren();
          (e!=null && e.hasMoreElements());) {
        Viewport child = (Viewport)e.nextElement();
        attachListeners(child);
      }
    }


    private void addScriptDriverTree(Scripter scripter, Viewport view) {
      Pilot pilot = view.getPilot();
      if(pilot!=null) {
        scripter.addScriptDriver(pilot);
      }

      for(Enumeration e = view.getChildren();
          (e!=null && e.hasMoreElements());) {
        Viewport child = (Viewport)e.nextElement();
        addScriptDriverTree(scripter, child);
      }
    }


    /**
    * This function will return specific instance of the requested type of
    * the <i>Scripter</i> componenet.
    *
    * @return  The scripter for the language, or null if none is available.
    */
    public synchronized Scripter getScripter(String language)
    {
      // Scripters are cached by their ScripterInfo, not by the language string, so two language
      // names that map to the same info share one scripter.
      ScripterInfo sinfo = getScripterFactory().getScripterInfo(language);
      if(sinfo==null) {
        // Factory does not support the language
        return null;
      }

      Scripter scripter = (Scripter) scripters.get(sinfo);

      if (scripter != null) {
        // already loaded and added to the tables
        return scripter;
      }

      scripter = getScripterFactory().createScripter(language);

      if(scripter==null) {
        return null;
      }

      // Registered before init so the class's static unload runs at the end of the last instance
      // even if init fails.
      registerUnloadMethod(scripter.getClass());

      // The scripter is stored before init, so a call back into getScripter during init returns
      // this same instance and does not create a second one.
      scripters.put(sinfo, scripter);

      scripter.init(this);

      // Add already created viewports to the scripter, and assure any
      // pilot->scripter assocations get added.
      for (Enumeration e = viewports.elements() ; e.hasMoreElements() ; ) {
        final Viewport v = (Viewport) e.nextElement();

        scripter.addViewport(v);
        addScriptDriverTree(scripter, v);
      }

      return scripter;
    }

    public synchronized void resume() {
      //resumes each pilot and scripter
      // first update the scripters
      for (Enumeration e = scripters.elements() ; e.hasMoreElements() ; ) {
        Scripter scripter = (Scripter) e.nextElement();

        scripter.resume();
      }
      // then update the pilots
      for (Enumeration e = viewports.elements() ; e.hasMoreElements() ; ) {
        final Viewport v = (Viewport) e.nextElement();
        final Pilot pilot = v.getPilot();

        if (pilot != null) {
          pilot.resume();
        }
      }
    }

    public synchronized void suspend() {
      //suspends each pilot and scripter
      // first update the scripters
      for (Enumeration e = scripters.elements() ; e.hasMoreElements() ; ) {
        Scripter scripter = (Scripter) e.nextElement();

        scripter.suspend();
      }
      // then update the pilots
      for (Enumeration e = viewports.elements() ; e.hasMoreElements() ; ) {
        Viewport v = (Viewport) e.nextElement();
        Pilot pilot = v.getPilot();

        if (pilot != null) {
          pilot.suspend();
        }
      }
    }

    // Register a method if it exists to unload a class.
    static private void registerUnloadMethod(Class c) {
      // unload sets the table to null, so it is recreated when a class is registered after an
      // unload.
      if(methodsToInvokeAtEndOfRun==null) {
        methodsToInvokeAtEndOfRun = new Hashtable();
      }

      // lookup method by signature and register

      String key = c.getName();
      // Only the first class of each name is looked up; a class with no unload method gets no
      // entry, so the lookup is repeated for it on every call.
      if(!methodsToInvokeAtEndOfRun.containsKey(key)) {
        Method m;
        try{
          m = ClassLoadFallback.findMethod(c, "unload", null);
          methodsToInvokeAtEndOfRun.put(key, m);
        }catch(NoSuchMethodException ex){
        }
      }
    }

    /**
    * Invokes the static unload method of each class registered
    * using registerUnloadMethod.
    */
    static public void unload() {
      if(methodsToInvokeAtEndOfRun != null) {
        Enumeration e = methodsToInvokeAtEndOfRun.elements();

        Method m = null;
        while(e.hasMoreElements()) {
          m = (Method)e.nextElement();
          try{
            // Each unload is static, so it is called with no target; an exception from one does
            // not stop the others.
            m.invoke(null, null);
          }catch(Exception ex){
          }
        }
        methodsToInvokeAtEndOfRun.clear();
        methodsToInvokeAtEndOfRun = null;
      }
    }


    /**
    * Disposes all the related components. The static unload methods are
    * invoked when the last instance is disposed.
    */
    public synchronized void dispose()
    {
      for (Enumeration e = scripters.elements() ; e.hasMoreElements() ; ) {
        Scripter s = (Scripter) e.nextElement();

        s.dispose();
      }
      scripters.clear();

      // The active viewport is cleared before the viewports are disposed so that it never points
      // at a disposed viewport.
      this.activeViewport = null;
      for (Enumeration e = viewports.elements() ; e.hasMoreElements() ; ) {
        Viewport v = (Viewport) e.nextElement();

        v.dispose();
      }
      viewports.removeAllElements();

      // The static unload runs only when the count returns to zero, that is, when every instance
      // built has been disposed; disposing the same instance twice lowers the count twice.
      instanceCount--;
      // invoke static method cleanup
      if(instanceCount==0) {
         unload();
      }
    }

    private void stopLoadingTree(Viewport viewport) 
    {
      // A viewport with no pilot context was never configured through attachListeners, so neither
      // it nor its children are stopped.
      ViewportContext ctx = (ViewportContext) viewport.getPilotContext();
      if(ctx==null) {
        return;
      }

      ctx.stopLoading();

      for(Enumeration e = viewport.getChildren();
          (e!=null && e.hasMoreElements());) {
        Viewport child = (Viewport)e.nextElement();
        stopLoadingTree(child);
      }
    }

    public synchronized void stopLoading(String viewportId) {
      Viewport viewport = findViewportByName(viewportId);

      if (viewport != null) {
        // Listeners are told about the stop before the contexts in the tree are stopped.
        firePropertyChange(new PropertyChangeEvent( viewport,
                                                   "contentLoading", null, "stop"));
        // stop the loading of the viewport and its inner viewports
        stopLoadingTree(viewport);
      }
    }

    public synchronized String getViewportState(String id_Viewport) {
      Viewport viewport = findViewportByName(id_Viewport);

      if (viewport == null) {
        return null;
      }

      PilotContext context = viewport.getPilotContext();

      if (context == null) {
        return null;
      }

      // Null when the viewport is not found or has no pilot context yet.
      return ((ViewportContext) context).state;
    }

    /**
     * Closes the top level viewport with the given id or name and disposes
     * its top level container. If the specified viewport is not found,
     * nothing happens.
     */
    public synchronized void closeViewport(String viewportIdOrName) {
      // The active viewport is cleared even when no viewport matches the given id or name.
      activeViewport = null;
      Viewport viewport = null;
	// Only top-level viewports are searched, and the first match by id or by name wins.
	for (int i = 0; i < viewports.size(); i++) {
	  Viewport candidate = (Viewport) viewports.elementAt(i);
	  if (candidate.getId().equals(viewportIdOrName) 
	      || candidate.getName().equals(viewportIdOrName)) {
	    viewport = candidate;
	    break;
	  }
	}

      if (viewport == null) return;
      viewports.removeElement(viewport);
      // The viewport is disposed before the callback is asked to dispose its container.
      viewport.dispose();
      if (callback != null) {
        callback.disposeTopLevelContainer(viewport);
      }
    }

    /**
    * Gets all the currently loaded viewports.
    */
    public synchronized void getAllVieports(Vector all_vps) {
      Viewport top_vp = null;
      int n = viewports.size();

      // Each top-level viewport adds itself and all its children to the caller's vector, which is
      // not cleared first.
      for(int i = 0; i != n; i++) {
        top_vp = (Viewport) viewports.elementAt(i);
        top_vp.getViewAndAllChildren(all_vps);
        top_vp.getDocumentObject();
      }
    }

    /**
    * Finds the viewport with the specified name. Looks through the viewport
    * tree until it finds the specified name.
    *
    * @param  name
    *                 Name of the viewport.
    * @return  Viewport having the specified name.
    */
    public synchronized Viewport findViewportByName(String name)
    {
      Viewport outer = null;
      int i = 0; 
      // Top-level viewports are searched in order and the first tree holding the name wins; null
      // when none does.
      while (i < viewports.size() && outer == null) {
        outer = ((Viewport) viewports.elementAt(i)).findViewportByName(name);
        i++;
      }
      return outer;
    }

    /**
    * Adds a viewport in the viewport tree. If a parent viewport is found,
    * its children are replaced by the children of the given viewport.
    *
    * @param     viewport
    *                 Viewport to be added.
    * @param     parentId
    *                 Parent ID for the new viewport.
    * @return    false if the viewport could not be added.
    */
    public synchronized boolean configureViewport(Viewport viewport,String parentId)
    {
      activeViewport = null;
      Viewport parent = null;

      if (parentId != null) {
        parent = findViewportByName(parentId);
      }

      // With a parent found, the given viewport replaces all the parent's children, and only its
      // children get contexts and reach the scripters; the viewport itself gets neither. If it has
      // no children, the parent is simply emptied.
      if (parent != null) {
        parent.removeChildren();

        Enumeration e = viewport.getChildren();

        if (e != null) {
          parent.addChild(viewport);

          while (e.hasMoreElements()) {
            Viewport vp = (Viewport) e.nextElement();

            attachListeners(vp);
            addViewport2(vp);
          }
        }
      }
      else if (callback != null) {
        // The viewport is added before the container is requested and taken out again if the
        // callback refuses it, which makes the method return false.
        viewports.addElement(viewport);

        Container c = callback.createTopLevelContainer(viewport);

        if (c == null) {
          viewports.removeElement(viewport);
          return false;
        }

        viewport.setContainer(c);

        attachListeners(viewport);

        // To handle the size of the components and layout
        c.setLayout(new ViewportLayoutManager(viewport));

        addViewport2(viewport);
      }
      else if (container != null) {
        if (viewports.size() > 0) {
          return false;
        }

        viewports.addElement(viewport);
        attachListeners(viewport);
        viewport.setContainer(container);

        // To handle the size of the components and layout
        container.setLayout(new ViewportLayoutManager(viewport));

        addViewport2(viewport);
      }

      return true;
    }

    public boolean canGoForward(String viewportId)
    {
      return getHistoryManager().canGoForward(viewportId);
    }

    public void goForward(String viewportId)
    {
      getHistoryManager().goForward(viewportId);
    }

    public boolean canGoBack(String viewportId)
    {
      return getHistoryManager().canGoBack(viewportId);
    }

    public void goBack(String viewportId)
    {
      getHistoryManager().goBack(viewportId);
    }

    public void reload(String viewportId)
    {
      getHistoryManager().reload(viewportId);
    }


    private final boolean isAlreadyLoadedByParent(Viewport vp, ContentLoader cl) {
      String loc = cl.getLocation();

      if(loc==null) {
        return false;
      }

      Viewport parent = vp.getParent();

      while(parent!=null) {
        Pilot p = parent.getPilot();
        if(p!=null) {
          String pcurrentLocation = p.getCurrentLocation();

          if(pcurrentLocation!=null && loc.equals(pcurrentLocation)) {
            return true;
          }
        }
        parent = parent.getParent();
      }

      return false;
    }

    /*
    * Loads the content into the viewport, using the protocol and mime-type
    * from the ContentLoader, and fires the "contentLoading" events.
    */
    protected void loadContent(ContentLoader cl, Viewport vp) {
// A false result from the "request" event cancels the load before the history or the pilot is
// touched.
if(!firePropertyChange(
           new PropertyChangeEvent(vp,"contentLoading", cl, "request")))
      {
        // load has been cancelled
        return;
      }
firePropertyChange(new PropertyChangeEvent(vp,"contentLoading", null, "connect"));

      // Content handled outside the browser stops after "connect"; no pilot is prepared and no
      // "begin", "end" or "error" event follows.
      if(cl.getContentType().equals("application/external")) {
        return;
      }

      // An exception already stored on the loader skips parsing and goes straight to the "error"
      // event.
      boolean error = cl.getException() != null;
      if (!error) {
        // The stop flag is checked between each step because stopLoading can be called from
        // another thread while this one runs outside the lock.
        if (vp.isStopRequested()) {
          return;
        }
        getHistoryManager().goingSomewhere(cl.getLocation(), vp.getId(),
                                           cl.getContentType());
        preparePilot(cl, cl.getContentType(), vp);
        if (vp.isStopRequested()) {
          return;
        }

        Pilot p = vp.getPilot();
        if (vp.isStopRequested()) {
          return;
        }

        error = cl.getException() != null;
        if (!error) {
          try {

firePropertyChange(new PropertyChangeEvent(vp,"contentLoading", null, "begin"));
            // When the same location is already shown by an ancestor viewport, parsing is skipped,
            // so a page cannot nest itself into endless frames; "begin" and "end" are still fired.
            if(!isAlreadyLoadedByParent(vp, cl))
            {
              // parse only if no parent viewport already shows this location
              p.parse(cl);
            }
firePropertyChange(new PropertyChangeEvent(vp,"contentLoading", null, "end"));
          } catch (Exception e) {
            error = true;
            // An exception set earlier on the loader is kept in preference to the one thrown by
            // parse.
            if (cl.getException() == null) {
              cl.setException(e);
            }
          }
        }
      }

if(error) {
      firePropertyChange(
        new PropertyChangeEvent(vp, "contentLoading",
                                cl, "error")
      );
}
    }

    /**
    * Reuses the viewport's pilot if it supports the content type, otherwise
    * creates a new one.
    */
    void preparePilot(ContentLoader cl, String contentType, Viewport vp) {
      // The disabled check uses the type passed in, before any replacement by the loader's own
      // content type further down.
      boolean ignore = disabledMimeTypes.containsKey(contentType);

      Pilot reused;
      // Only the tree changes are made under the lock; the pilot work in between runs unlocked, so
      // a long clear or create does not block the other synchronized methods.
      synchronized(this) {
        vp.removeChildren();
      }
        
      reused = vp.getPilot();
      if (reused != null) {
        // A pilot that cannot show the new type is removed, unless a stop was requested, in which
        // case the old pilot is left in place and nothing more is done.
        if (!getPilotFactory().isContentTypeSupported(reused, cl, contentType)) {

          if (vp.isStopRequested()) {
            return;
          }
          vp.removePilot();
          reused = null;
        } else {
          if (cl != null) {
            contentType = cl.getContentType();
          }

          reused.clear(contentType);
        }
      }

      // The scripters drop their state for this viewport whether or not the pilot is reused.
      synchronized(this) {
        clearViewport2(vp);
      }


      Pilot pilot = reused;
      if (pilot == null) {
firePropertyChange(new PropertyChangeEvent(vp,"pilotLoading", null, "begin"));
        // A disabled type still gets a pilot, the one created for "application/disabled", so the
        // viewport always shows something.
        if (ignore) {
          pilot = getPilotFactory().createPilot("application/disabled");
        }
        else if (cl != null) {
          pilot = getPilotFactory().createPilot(cl);
          contentType = cl.getContentType();
        }
        else {
          pilot = getPilotFactory().createPilot(contentType);
        }

        // When no pilot can be created, a "pilotLoading" "error" is fired with no "end", and the
        // viewport keeps no pilot.
        if (pilot ==null) {
firePropertyChange(new PropertyChangeEvent(vp,"pilotLoading", null, "error"));
          return;
        }

        // Registered before init so that the class's static unload method runs when the last
        // StormBase is disposed, even if the stop check below returns early.
        registerUnloadMethod(pilot.getClass());
        if (vp.isStopRequested()) {
          return;
        }

        // The viewport must have a pilot context here, which attachListeners sets when the
        // viewport is configured.
        pilot.init(vp.getPilotContext(), this._componentToolkitName);
        vp.setPilot(pilot);

          // add also the new script driver
          // to the scripters already registered
        addScriptDriver2(pilot);

pilot.clear(contentType);
firePropertyChange(new PropertyChangeEvent(vp,"pilotLoading", null, "end"));
      }
    }


    private Viewport findOrCreateViewport(String id_Viewport) {
      Viewport vp = null;

      if (id_Viewport != null) {
        vp = findViewportByName(id_Viewport);
      }
      else if (container != null && viewports.size()==1) {
        vp = (Viewport) viewports.elementAt(0);
      }

      if (vp == null) {

        // An id that is not found falls back to the first top-level viewport; a new viewport is
        // created only when there are none yet.
        if (viewports.size() != 0) {
          vp = (Viewport) viewports.elementAt(0);
          return vp;
        }

        vp = new Viewport(id_Viewport);
        // The new viewport's own id is passed as the parent id; it is not found yet, so the
        // viewport is added at top level.
        if(!configureViewport(vp, vp.getId())) {
          // the configure-viewport has been cancelled
          return null;
        }
      }
      return vp;
    }

    public void clearContent(String contentType, String id_Viewport) {
      Viewport vp = null;
      PilotContext pvc = null;

      synchronized (this) {
        stopLoading(id_Viewport); // prevent other stuff in the pipe to mangle this

        vp = findOrCreateViewport(id_Viewport);

        if(vp==null) {
          // configure-viewport has been cancelled
          return;
        }

        preparePilot(null, contentType, vp);

        pvc = vp.getPilotContext();
      }

      pvc.firePropertyChange("viewport",null,"ready");
    }


    public void renderContentFully(ContentLoader contentLoader, String id_Viewport) {

      // The context is marked for the current thread for the whole synchronous render and restored
      // on every exit, the early return included.
      Object context = beginContext();
      try {

      Viewport vp;
      ViewportContext pvc;

      synchronized(this) {
        stopLoading(id_Viewport); // prevent other stuff in the pipe to mangle this

        vp = findOrCreateViewport(id_Viewport);
        if (vp == null) {
          return; // cancelled
        }
        // Unlike renderContent, the content is loaded on this thread while the lock is held, so
        // the call returns only once the document has been parsed.
        loadContent(contentLoader, vp);
        pvc = (ViewportContext) vp.getPilotContext();
      }

        // Make sure the components in the document are added to the UI
        pvc.firePropertyChange("viewport",null,"ready");

      } finally {
        restoreContext(context);
      }
    }

    public void renderContent(ContentLoader contentLoader, String id_Viewport) {
      Viewport vp = null;
      ViewportContext pvc = null;

      synchronized (this) {
        stopLoading(id_Viewport); // prevent other stuff in the pipe to mangle this

        vp = findOrCreateViewport(id_Viewport);

        if (vp == null) {
          return; //cancelled
        }

        if (gotoRefIfSameDocument(contentLoader, vp)) {
          return;
        }

        pvc = (ViewportContext)vp.getPilotContext();
        // The load is handed to the viewport context here, and the "ready" event is fired after
        // the lock is released.
        pvc.load(contentLoader);
      }
      pvc.firePropertyChange("viewport", null, "ready");
    }

    private boolean isSameDocument(URL a, URL b) {
        
      // The ref is not compared, so two URLs that differ only after '#' count as the same
      // document. A null host or file matches only another null.
      if (!a.getProtocol().equals(b.getProtocol())) return false;

      String ah = a.getHost();
      String bh = b.getHost();
      if (ah != null && bh != null) {
        if (!ah.equals(bh))
          return false;
      } else {
        if (ah != bh)
          return false;
      }

      if (a.getPort() != b.getPort()) return false;

      String af = a.getFile();
      String bf = b.getFile();

      if (af != null && bf != null) {
        if (!af.equals(bf))
          return false;
      } else {
        if (af!=bf) return false;
      }
      return true;
    }

    private boolean gotoRefIfSameDocument(ContentLoader contentLoader,
                                                 Viewport vp) {

      boolean result = false;
      // Any exception, such as a null URL or base location, means the full load goes on.
      try {
        URL url = contentLoader.getURL();
        String ref = url.getRef();
        Pilot pilot = vp.getPilot();
        if (pilot==null) {
          return false;
        }

        if (isSameDocument(url, pilot.getBaseLocation())) {
          // Navigation replayed from history is not recorded again.
          if (!contentLoader.isFromHistory()) {
            // add to History
            getHistoryManager().goingSomewhere(contentLoader.getLocation(), vp.getId(), null);
          }
          pilot.gotoRef(ref);
          result = true;
        }
      } catch (Exception e) {

      }
      return result;
    }


    public void renderContent(String contentType, String uri, String id_Viewport)
    {
      Viewport vp = null;
      ViewportContext pvc = null;

      synchronized (this) {
        stopLoading(id_Viewport); // prevent other stuff in the pipe to mangle this

        vp = findOrCreateViewport(id_Viewport);

        if (vp == null) {
          return;
        }

        ContentLoader contentLoader = null;
        // A loader that cannot be built ends the call silently, with no event fired.
        try {

          URL baseURL = null;
          Pilot pilot = vp.getPilot();
          if (pilot != null) {
            baseURL = pilot.getBaseLocation();
          }
          contentLoader = new ContentLoader(baseURL,
                                            contentType, uri);
          if (pilot != null) {
            contentLoader.setReferer(pilot.getCurrentLocation());
          }
        }
        catch (Exception e) {
          return;
        }

        if (gotoRefIfSameDocument(contentLoader, vp)) {
          return;
        }

        pvc = (ViewportContext)vp.getPilotContext();
        pvc.load(contentLoader);
      }
      pvc.firePropertyChange("viewport",null,"ready");
    }

    public void setMimeTypeEnabled(String mimeType, boolean enabled) {
      Object old = disabledMimeTypes.get(mimeType);
      // The table holds only disabled types, each mapped to itself; calls that change nothing are
      // ignored.
      if ((old != null) && enabled) {
        disabledMimeTypes.remove(mimeType);
      }
      else if (old == null && !enabled) {
        disabledMimeTypes.put(mimeType, mimeType);
      }
    }

    public boolean isMimeTypeEnabled(String mimeType) {
      boolean value = false;

      // A type counts as enabled only when it is not disabled and some pilot info of the factory
      // supports it.
      if (disabledMimeTypes.containsKey(mimeType)) {
        return value;
      }

      PilotFactory pf = getPilotFactory();
      if (pf == null) {
        return value;
      }

      Enumeration e = pf.getAllPilotInfos();
      if (e==null) {
        return value;
      }
      while (e.hasMoreElements()) {
        PilotInfo pi = (PilotInfo) e.nextElement();

        if (pi.isSupportedContentType(mimeType)) {
          value = true;
          break;
        }
      }
      return value;
    }

    /**
     * Fire a PropertyChangeEvent to all registered listeners.  This will
     * traverse the listeners registered on the source viewport and its
     * parents, and all registered globally
     * 
     * @param propChange The property change event
     * @return True if all changes were successful, false otherwise
     */
    boolean firePropertyChange(PropertyChangeEvent propChange)
    {
      // start from the lowest level and work out
      Viewport v = (Viewport)propChange.getSource();
      boolean allOkSoFar = true;

      while (v != null) {
        // The &= keeps visiting the parent viewports and the global listeners even after one
        // returns false, so every listener always sees the event; the result is false if any of
        // them refused.
        allOkSoFar &= v.propertyListeners.firePropertyChangeEvent(propChange);
        v = v.getParent();
      }
      allOkSoFar &= globalListeners.firePropertyChangeEvent(propChange);

      return allOkSoFar;
    }


    /** Remove the listener on the named viewport, or
     * null denotes remove a listener registered globally
     */
    public void removePropertyChangeListener(PropertyChangeListener l,
                                             String viewport)
    {
      if (viewport == null) {
        globalListeners.removePropertyChangeListener(l);
      }
      else {
        Viewport v = findViewportByName(viewport);
        if (v != null) {
          v.removePropertyChangeListener(l);
        }
      }
    }

    /** Add a listener on the named Viewport, or
     * null to add a listener that is global to all viewports
     */
    public void addPropertyChangeListener(PropertyChangeListener l,
                                          String viewport)
    {
      if (viewport == null) {
        globalListeners.addPropertyChangeListener(l);
      }
      else {
        Viewport v = findViewportByName(viewport);
        if (v != null) {
          v.addPropertyChangeListener(l);
        }
      }
    }

    /**
     * Gets the active viewport. If there is none, returns the first
     * non-frameset child of the first top level viewport.
     *
     * @return The current viewport.
     */
    public Viewport getCurrentViewport()
    {
      if (activeViewport != null) {
        return activeViewport;
      }
      // Throws when there is no top-level viewport and none is active.
      return ((Viewport)viewports.elementAt(0)).getFirstNonFramesetChild();
    }

    public Viewport getActiveViewport() {
      return activeViewport; 
    }

    public void setActiveViewport(Viewport viewport) {
      // Only a different, non-null new viewport clears the old viewport's HTML selection.
      if(activeViewport!=null && viewport!=null && activeViewport!=viewport) {
        Pilot pilot = activeViewport.getPilot();
        if(pilot!=null) {
          if(pilot instanceof ThePilot) {
            ((ThePilot)pilot).clearSelection();
          }
        }
      }
      activeViewport = viewport;
    }

	public final StormCallback getCallback() {
		return callback;
	}

	public final void setCallback(StormCallback callback) {
		
        // Container mode and callback mode exclude each other; whichever is set first wins, and
        // later calls to the other setter do nothing.
        if(this.container!=null) {
          // already set to container mode
          return;
        }

		this.callback = callback;
		// A null callback throws here, after it has already been stored.
		this.callback.init(this);
	}

	// for single windows
	public final Container getContainer() {
		return container;
    }

	public final Container getContainer(Container excTO2) {
		return container;
    }


	public final void setContainer(Container container, String rootViewportName) {
		if (callback!=null) {
          return; // already set to callback mode
        }

        if(this.container!=null) {
          return; // already set
        }

		this.container = container;

		// The root viewport is configured at once with no parent, which takes the single-container
		// branch of configureViewport.
		configureViewport(new Viewport(rootViewportName), null);
	}

	public final String getComponentToolkitName() {
		return _componentToolkitName;
	}

	public final void setComponentToolkitName(String componentToolkitName) {
		_componentToolkitName = componentToolkitName;
	}


	public final synchronized URLClassLoaderFactory getURLClassLoaderFactory() {

		if (_urlClassLoaderFactory == null) {
			_urlClassLoaderFactory = new DefaultURLClassLoaderFactory();
		}
 
		return _urlClassLoaderFactory;
    }

	public final synchronized void setURLClassLoaderFactory(URLClassLoaderFactory urlClassLoaderFactory) {
		// Only the first factory is kept; once one is set or a default is created by the getter,
		// later calls are ignored.
		if (_urlClassLoaderFactory == null) {
			_urlClassLoaderFactory = urlClassLoaderFactory;
		}
	}

    public final synchronized ScripterFactory getScripterFactory()
    {
      // One default instance serves as both factories, unless the pilot factory was already set.
      if (_scripterFactory == null) {
        // to make sure both pilotfactory and scripterfactory are initialized
        DefaultComponentFactory factory = new DefaultComponentFactory();
        _scripterFactory = factory;

        if(_pilotFactory==null) {
          _pilotFactory = factory;
        }
      }

      return _scripterFactory;
    }

    public final synchronized void setScripterFactory(ScripterFactory sFactory)
    {
      this._scripterFactory = sFactory;
    }

    public final synchronized PilotFactory getPilotFactory()
    {
      if (_pilotFactory == null) {
        // to make sure both pilotfactory and scripterfactory are initialized
        DefaultComponentFactory factory = new DefaultComponentFactory();
        _pilotFactory = factory;

        if(_scripterFactory==null) {
          _scripterFactory = factory;
        }
      }
      return _pilotFactory;
    }

    public final synchronized void setPilotFactory(PilotFactory pFactory)
    {
      this._pilotFactory = pFactory;
    }

    public final synchronized void setHistoryManager(HistoryManager historyManager) {
      this.historyManager = historyManager;
    }

    public final synchronized HistoryManager getHistoryManager() {
      if (historyManager == null) {
        this.historyManager = new PseudoHistoryManager(this);
      }
      return this.historyManager;
    }

    public StormBase()
    {
      scripters = new Hashtable();
      viewports = new Vector();
      globalListeners = new PropertyListenerSet();
      disabledMimeTypes = new Hashtable();

      instanceCount++;

// Only the value "SimpleHistoryManager", in any case, selects the simple manager; any other value
// or no property leaves the pseudo manager, which getHistoryManager creates lazily below.
String hrd = System.getProperty("ice.browser.historymanager");

if (hrd != null && hrd.equalsIgnoreCase("SimpleHistoryManager")) {
SimpleHistoryManager shm = new SimpleHistoryManager(this);
setHistoryManager(shm);
}

      // The history manager is itself a global listener, so it sees every "contentLoading" and
      // "pilotLoading" event fired for any viewport.
      addPropertyChangeListener(getHistoryManager(), null);
    }


    static boolean isContextSet() {
      return DynEnv.getContextFieldOrNull(contextLock)!=null;
    }
    static void restoreContext(Object ctx) {
      DynEnv.setContextField(contextLock, ctx);
    }

    static Object beginContext() {
      // Returns the previous context value so that restoreContext can put it back.
      return DynEnv.setContextField(contextLock, Boolean.TRUE);
    }

}
