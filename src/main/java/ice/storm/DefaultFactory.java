/*
 * Creates pilots and scripters by class name from the registrations held in the shared InfoCache,
 * which also answers content-type support and the listing, adding and removing of registrations.
 * Both creation paths build a class loader from an info's classPath on first use and store it on
 * the info. When there is no loader they use ClassLoadFallback, and they mark the info loaded once
 * an instance exists.
 */
package ice.storm;

import com.brabetix.runtimehelp.ClassLoadFallback;
import java.util.Enumeration;

public class DefaultFactory implements ScripterFactory, PilotFactory {

  public boolean isContentTypeSupported(Pilot pilot, ContentLoader content, String viewportId) {
    return cache.isContentTypeSupported(pilot, content, viewportId);
  }

  protected InfoCache cache = new InfoCache();

  /**
   * Tries candidates in array order and stops at the first that instantiates. One that throws
   * anything, a failed cast to Pilot included, is removed from the cache so later lookups skip it.
   * Null comes back when none succeeds.
   */
  private Pilot instantiatePilot(PilotInfo[] infos) {
    PilotInfo pi;
    Pilot res = null;
    for (int i=0; i<infos.length && res == null; i++) {
      pi = infos[i];
      try {
        // The loader is kept on the info, so later instantiations of the same info reuse it rather
        // than building another.
        if (pi.classLoader == null && pi.classPath != null && pi.classPath.length > 0)
          pi.classLoader = DefaultURLClassLoaderFactory.createClassLoader(pi.classPath);
        if (pi.classLoader != null)
          res = (Pilot) pi.classLoader.loadClass(pi.className).newInstance();
        else 
          res = (Pilot) ClassLoadFallback.loadClass(pi.className).newInstance();
        pi.loaded = true;
      } catch (Throwable x) {
        // Forget about non loadable infos
        cache.removePilotInfo(pi);
      } 
    }
    return res;
  }

  public Pilot createPilot(ContentLoader c) {
    PilotInfo[] infos = cache.getPilotInfos(c);
    if (infos.length == 0) return null;
    return instantiatePilot(infos);
  }

  public Pilot createPilot(String gp) {
    PilotInfo[] infos = cache.getPilotInfos(gp);
    if (infos.length == 0) return null;
    return instantiatePilot(infos);
  }

  public ScripterInfo getScripterInfo(String vcn) {
    return cache.getScripterInfo(vcn);
  }


  public Scripter createScripter(String viewportId) {
    ScripterInfo scripterInfo = cache.getScripterInfo(viewportId);

    if (scripterInfo == null) return null;

    Scripter se = null;
    try {
      if (scripterInfo.classLoader == null && scripterInfo.classPath != null && scripterInfo.classPath.length > 0)
        scripterInfo.classLoader = DefaultURLClassLoaderFactory.createClassLoader(scripterInfo.classPath);
      if (scripterInfo.classLoader != null)
        se = (Scripter) scripterInfo.classLoader.loadClass(scripterInfo.className).newInstance();
      else
        se = (Scripter) ClassLoadFallback.loadClass(scripterInfo.className).newInstance();
      scripterInfo.loaded = true;
    } catch (Throwable x) {
      // a scripter that cannot be loaded yields null
    } 

    return se;
  }


  public Enumeration getAllScripterInfos() {
    return cache.allScripterInfos();
  }

  public Enumeration getAllPilotInfos() {
    return cache.allPilotInfos();
  }

  public void removeScripterInfo(ScripterInfo si) {
    cache.removeScripterInfo(si);
  }

  public void addScripterInfo(ScripterInfo si) {
    cache.addScripterInfo(si);
  }

  public void removePilotInfo(PilotInfo pi) {
    cache.removePilotInfo(pi);
  }

  public void addPilotInfo(PilotInfo pi) {
    cache.addPilotInfo(pi);
  }

}
