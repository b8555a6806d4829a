/*
 * Sandboxes code from foreign class loaders, and code running under the Rhino ScriptRuntime, by
 * overriding SecurityManager checks. Most checks call isTrusted, which passes when
 * classLoaderDepth finds no foreign frame on the stack or when StormBase.isContextSet() is true;
 * otherwise they throw SecurityException. Network checks then fall back to getSecurityContext:
 * when the nearest foreign loader is a SecurityContextLoader returning a URL, a connection is
 * allowed only to a host that matches or resolves to the same address as that URL's host. A few
 * checks key on exact classLoaderDepth values instead of trust.
 */
package ice.storm;

import java.io.FileDescriptor;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class SecurityManager_jdk11 extends SecurityManager
{

  /**
   * Compared by class, not instance, so every loader of the same class counts as home; when this
   * class came from the bootstrap loader it stays null and every non-null loader counts as foreign
   * in classLoaderDepth.
   */
  private Class loaderClass = null;

  public SecurityManager_jdk11()
  {
    // The class loader that loaded this class is treated as trusted:
    // classLoaderDepth() does not count frames of classes loaded by it.

    ClassLoader   cl = this.getClass().getClassLoader();
    if (cl != null)
    {
      loaderClass = cl.getClass();
    }
 
  }

  // Set while checkHostConnect runs.
  private boolean inCheck;

  // Whether a method of the named class is on the stack.
  private boolean inClass(String name) {
    // Index 0 is the class of the currently executing method, then its callers outward.
    Class[] classContext = getClassContext();
    for (int i = 0; i < classContext.length; i++) {
      if (classContext[i].getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  // The loader of the most recent class on the stack that came from a foreign class loader: not
  // the system or platform loader, nor a loader of the class that loaded this class; or null.
  private ClassLoader currentClassLoader() {
    Class[] classContext = getClassContext();
    for (int i = 0; i < classContext.length; i++) {
      ClassLoader loader = classContext[i].getClassLoader();
      // A null loader is the bootstrap loader, so bootstrap classes never count as foreign here.
      if (loader != null && loader != ClassLoader.getSystemClassLoader()
          && loader != ClassLoader.getPlatformClassLoader() && loader.getClass() != loaderClass) {
        return loader;
      }
    }
    return null;
  }

  private boolean inClassLoader() {
    return currentClassLoader() != null;
  }

  private boolean inScriptRuntime() {
    return inClass("org.mozilla.javascript.ScriptRuntime");
  }

  // Depth of the first frame whose class comes from a foreign class loader,
  // or -1 if there is none.
  public int classLoaderDepth()
  {
    Class[] classContext = getClassContext();

    // a frame of the Rhino ScriptRuntime counts like a frame of a
    // foreign class loader.
    for (int i = 0; i < classContext.length; i++)
    {
        ClassLoader loader = classContext[i].getClassLoader();
        // The ScriptRuntime name is tested before the loader, so it counts even when loaded by a
        // home loader. Example: with this class at indexes 0 to 2 and a foreign class at 3, the
        // result is 2.
        if (classContext[i].getName().equals("org.mozilla.javascript.ScriptRuntime")) {
          return i-1;
        } else if (loader != null && loader.getClass() != loaderClass) {
            return i - 1;
        }
    }

    // no foreign class loader on the stack
    return -1;
  }


  public void checkSecurityAccess(String str)
    {
        if (!isTrusted()) {
          throw new SecurityException("checksecurityaccess "+str);
        }
    }

  public void checkMemberAccess(Class clazz, int type) {
    // Public-member reflection always passes; other kinds are denied only when the nearest foreign
    // loader differs from the target class's own loader.
    if (type != Member.PUBLIC) {
      ClassLoader cl = currentClassLoader();
      if ((cl != null) && (cl != clazz.getClassLoader())) {
        throw new SecurityException("checkmemberaccess");
      }
    }
  }

  public void checkAwtEventQueueAccess() {

    if (!isTrusted()) {
        throw new SecurityException("checkawteventqueueaccess");
    }

  }

  public void checkSystemClipboardAccess() {

    if (!isTrusted()) {
        throw new SecurityException("checksystemclipboardaccess");
    }

  }

  public void checkPrintJobAccess() {
    if (!isTrusted()) {
       throw new SecurityException("getPrintJob");
    }

  }
  public synchronized void checkSetFactory()
    {
        // Only depth exactly 2 is checked; any other depth, including -1, returns at once.
        if (classLoaderDepth() != 2)
            return;

	if (!isTrusted()) {
          throw new SecurityException("cannotsetfactory");
        }
    }

    public synchronized void checkPackageDefinition(String str)
    {
      if (isTrusted()) return;

      int i, j=0;
      // Tests each dot-ended prefix: for "a.b.C" it reads "package.restrict.definition.a", then
      // "...a.b". The last segment is never tested, a name with no dot tests nothing, and a
      // leading dot stops the loop since indexOf then returns 0.
      while ( ( i = str.indexOf('.',j) ) > 0 )
      {
          // Boolean.getBoolean reads a system property, which re-enters checkPropertyAccess; such
          // names are not in its deny list, so they pass.
          if ( Boolean.getBoolean("package.restrict.definition."+str.substring(0,i) ) )
            throw new SecurityException("checkpackagedefinition "+str);

          j=i+1;

      }
        
    }

    public synchronized void checkPackageAccess(String str)
    {
      if (isTrusted()) return;

      int i, j=0;
      // Same prefix walk as checkPackageDefinition, against the "package.restrict.access."
      // properties.
      while ( ( i = str.indexOf('.',j) ) > 0 )
      {
          if ( Boolean.getBoolean("package.restrict.access."+str.substring(0,i) ) )
             throw  new SecurityException("checkpackageaccess "+str);

          j=i+1;
      }
    }

    public synchronized boolean checkTopLevelWindow(Object obj)
    {
	// Reports rather than throws; frames of the script runtime also get a top-level window.
	if (isTrusted() || inScriptRuntime()) {
		return true;
	} else {
        	return false;
        }
    }

    public void checkConnect(String s, int i, Object obj)
    {

      // A denial here throws before the URL context is examined.
      checkConnect(s,i);

      if (obj != null) {
                // Any non-null context that is not a URL is refused outright.
                if (!(obj instanceof URL))
                    throw new SecurityException("checkConnect (unknown context). To " + s);
                URL url = (URL)obj;
                checkHostConnect(url.getHost(),s);
      }

    }

    private synchronized void checkHostConnect(String s, String s1)
      {
        // InetAddress.getByName may itself call checkConnect on this thread, which leads back
        // here; the flag makes that nested call return, and the finally block clears it on every
        // exit.
        if (inCheck) return;
        inCheck = true;

        try
        {
        // connections to other names are allowed when they resolve to the same address
          if ( !(s.equals(s1)) && !(s1.length() <= 0) )
          {
            try 
            {
              InetAddress ia  = InetAddress.getByName(s1);
              InetAddress ia1 = InetAddress.getByName(s );
              if (!(ia1.equals(ia)) )
              {
                throw new SecurityException("checkConnect To " + s1 + " From " + s + "\nURL = " + getSecurityContext());
              }
              return;
            }  catch (UnknownHostException uhexc)
            {
                // A name that cannot be resolved on either side is denied.
                throw new SecurityException("checkConnect To " + s1 + " From " + s);
            }
          } else {
             return;
          }
        } finally {
          inCheck = false;
        }

      }


    public synchronized void checkConnect(String s, int i) {
        // Untrusted code needs a URL context; without one it is denied, with the host and port in
        // the message.
        if (isTrusted()) {
            return;
        }
        Object obj = getSecurityContext();
        if (obj != null && obj instanceof URL) {
            URL url = (URL)obj;
            checkHostConnect(url.getHost(),s);
            return;
        }
        throw new SecurityException("checkConnect To " + s + ":" + i);
    }

    public void checkMulticast(java.net.InetAddress addr, byte ttl) {
       if (!isTrusted()) {
         throw new SecurityException("checkmulticast");
       } 
    }

    public void checkMulticast(java.net.InetAddress addr) {
       if (!isTrusted()) {
         throw new SecurityException("checkmulticast");
       } 
    }



     public synchronized void checkAccept(String s, int i) {
        if (!isTrusted()) {
           throw new SecurityException("socket.accept " + s + ":" + String.valueOf(i));
        }
     }


     public synchronized void checkListen(int i) {
        if (!isTrusted()) {
           throw new SecurityException("socket.listen " + String.valueOf(i));
        }
     }



    public synchronized void checkWrite(FileDescriptor filedescriptor) {
        // Untrusted code may still write when a socket stream class is on the stack; an invalid
        // descriptor is denied even for trusted code.
        if ((!isTrusted() && !inClass("java.net.SocketOutputStream"))
            || (!filedescriptor.valid())) {
            throw new SecurityException("fd.write");
        }
    }

    public synchronized void checkRead(FileDescriptor filedescriptor) {
        // Same rule as the descriptor write check, with the socket input stream class.
        if ((!isTrusted() && !inClass("java.net.SocketInputStream"))
            || (!filedescriptor.valid())) {
            throw new SecurityException("fd.read");
        }
    }

    public void checkDelete(String cat) {
        if (!isTrusted()) {
            throw new SecurityException("file.delete " + cat);
        }
    }

    public synchronized void checkWrite(String cat) {
        if (!isTrusted()) {
            throw new SecurityException("file.write " + cat);
        }
    }

    public synchronized void checkRead(String cat,Object securitycontext) {
      // Frames of the script runtime may also read files.
      if (!isTrusted() && !inScriptRuntime()) {
            throw new SecurityException("file.read " + cat);
      }
    }

    public synchronized void checkRead(String cat) {
      if (!isTrusted() && !inScriptRuntime()) {
            throw new SecurityException("file.read " + cat);
      }
    }


    public synchronized void checkPropertyAccess(String s) {
	if(isTrusted()) return;
        // Untrusted code may read any single property except these five.
        if (!s.equals("java.home") &&
            !s.equals("java.class.path") &&
            !s.equals("user.name") &&
            !s.equals("user.home") &&
            !s.equals("user.dir")) {
            return;
        }
        throw new SecurityException("properties attempt to access "
                                        + s);
    }

    public synchronized void checkPropertiesAccess() {
        // Only depth exactly 2 is denied the whole property table; every other depth passes.
        if (classLoaderDepth() == 2) {
            throw new SecurityException("properties");
        }
    }

    public synchronized void checkLink(String str) {
        // Denies loading a native library when the first foreign frame is at index 3 or 4.
        switch (classLoaderDepth()) {
        case 2:
        case 3:
            throw new SecurityException("link " + str);
        default:
            return;
        }
    }

    public synchronized void checkExec(String s) {
        // Prints every command before the check, whether or not it is allowed.
        System.out.println("Checking "+s);
        if (!isTrusted()) {
            throw new SecurityException("exec " + s);
        }
    }


    public synchronized void checkExit(int i) {
        if (!isTrusted()) {
            throw new SecurityException("exit " + String.valueOf(i));
        }
    }


    public synchronized void checkAccess(ThreadGroup threadgroup) {
        if (!isTrusted()) {
            // Untrusted callers fall back to the base SecurityManager rule for threads and groups.
            super.checkAccess(threadgroup);
        }
    }

    public synchronized void checkAccess(Thread thread) {
        if (!isTrusted()) {
            super.checkAccess(thread);
        }
    }



    public synchronized void checkCreateClassLoader() {
        // Same depth rule as checkSetFactory: only depth 2 is checked.
        if (classLoaderDepth() != 2)
            return;

        if (!isTrusted()) {
            throw new SecurityException("classloader");
        }
    }

    private boolean isTrusted() {
	// Depth -1 means no foreign or script frame is on the stack.
	if(classLoaderDepth() == -1) return true;

 	if(StormBase.isContextSet()) return true;

	Object context = getSecurityContext();
 
	return false;
    }
 
  // Returns the security context of the current class loader, if it provides one.
  public Object getSecurityContext()
  {
    ClassLoader loader;
    Object obj = null;

    // A null loader, or any loader that is not a SecurityContextLoader, yields null.
    loader=currentClassLoader();

    if (loader instanceof SecurityContextLoader) {
          obj = ((SecurityContextLoader)loader).getSecurityContext();
    }

    return obj;
  }
}
