/*
 * Provides lookup helpers for look-and-feels, beans, resources, methods and classes. Each helper
 * first tries the name as given and, only when that fails, retries under a replacement name. Each
 * helper reduces its failing request to a key string, passes it through mapKey, and reads the
 * replacement from the shared fallbackTable that the static initializer fills once. Resource
 * helpers turn a path into a dotted class-style name for the lookup and turn the mapped name back
 * into a slash path. Method helpers key on the class name, method name and parameter type names,
 * and use the mapped value as the method name. The table is never consulted when the first attempt
 * succeeds.
 */
package com.brabetix.runtimehelp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.UnsupportedLookAndFeelException;

/**
 * Every member is static, so the class carries no per-instance state and all callers share one
 * table.
 */
public class ClassLoadFallback {

    // Maps encoded original names to the names they were renamed to.
    private static Hashtable fallbackTable;

    /**
     * Runs once when the class is initialised, before any helper can read the table; each put adds
     * an entry or replaces the value stored under an equal key, so the later put wins.
     */
    static
    {
        // Entries go into a local table and the field is assigned only at the end, so the field
        // never refers to a partly filled table.
        Hashtable temp =        new Hashtable();
        temp.put("","com.borland.primetime.help.viewer.cc");
        temp.put("","ice.scripters.js.c");
        temp.put("","");
        temp.put("","");
        temp.put("","com.borland.primetime.help.dataset.db.h");   
        temp.put("","ice.pilots.html4.p");
        temp.put("","ice.pilots.html4.z");
        temp.put("","ice.pilots.html4.awt.a");
        temp.put("","com.borland.primetime.help.scanner.s");
        temp.put("","com.borland.primetime.help.scanner.t");
        temp.put("","com.borland.primetime.help.scanner.u");
        temp.put("","com.borland.primetime.help.scanner.v");
        temp.put("","org.mozilla.classfile.e");
        temp.put("","com.borland.primetime.help.viewer.i");
        temp.put("","com.borland.primetime.help.dataset.db.a");
        temp.put("","com.borland.primetime.help.viewer.xb");
        temp.put("","com.borland.primetime.help.scanner.x");
        temp.put("","com.borland.primetime.help.scanner.y");
        temp.put("","com.borland.primetime.help.scanner.z");
        temp.put("","com.borland.primetime.help.scanner.ab");
        temp.put("","com.borland.primetime.help.scanner.bb");
        temp.put("","com.borland.primetime.help.scanner.cb");
        temp.put("","com.borland.primetime.help.scanner.db");
        temp.put("","com.borland.primetime.help.scanner.eb");
        temp.put("","");
        temp.put("","com.borland.primetime.help.viewer.cb");
        temp.put("","ice.pilots.html4.swing.i");
        temp.put("","com.borland.primetime.help.viewer.m");
        temp.put("","ice.pilots.html4.db");
        temp.put("","ice.pilots.html4.swing.q");
        temp.put("","ice.pilots.html4.tb");
        temp.put("","ice.scripters.js.d");
        temp.put("","");
        temp.put("","ice.pilots.html4.swing.p");

        temp.put("","ice.pilots.html4.i");
        temp.put("","com.borland.primetime.help.scanner.h");
        temp.put("","com.borland.primetime.help.viewer.v");
        temp.put("","ice.pilots.notsupported.a");
        temp.put("","ice.pilots.html4.swing.g");
        temp.put("","ice.pilots.html4.rb");
        temp.put("","ice.pilots.html4.vb");
        temp.put("","");
        temp.put("","com.borland.primetime.util.a");
        temp.put("","ice.pilots.html4.yb");
        temp.put("","com.borland.primetime.help.viewer.l");
        temp.put("","com.borland.primetime.help.dataset.db.j");
        temp.put("","ice.pilots.html4.swing.c");
        temp.put("","com.borland.primetime.help.dataset.db.c");
        temp.put("","ice.pilots.html4.sb");
        temp.put("","org.mozilla.javascript.f");
        temp.put("","");
        temp.put("","org.mozilla.javascript.regexp.b");
        temp.put("","org.mozilla.javascript.k");
        temp.put("","org.mozilla.javascript.e");
        temp.put("","ice.pilots.html4.bb");
        temp.put("","ice.pilots.html4.kb");
        temp.put("","com.borland.primetime.help.dataset.b");
        temp.put("","");
        temp.put("","com.borland.primetime.help.viewer.p");
        temp.put("","com.brabetix.runtimehelp.b");
        temp.put("","");

        temp.put("","com.borland.primetime.help.scanner.b");
        temp.put("","com.borland.primetime.help.scanner.c");
        temp.put("","com.borland.primetime.help.scanner.d");
        temp.put("","com.borland.primetime.help.scanner.e");
        temp.put("","com.borland.primetime.help.scanner.f");
        temp.put("","com.borland.primetime.help.scanner.g");
        temp.put("","ice.scripters.js.e");
        temp.put("","ice.pilots.html4.k");
        temp.put("","");
        temp.put("","org.mozilla.javascript.regexp.d");
        temp.put("","com.borland.primetime.help.viewer.vb");
        temp.put("","com.borland.primetime.help.viewer.wb");
        temp.put("","com.borland.primetime.help.viewer.ib");
        temp.put("","com.borland.primetime.help.viewer.e");
        temp.put("","com.borland.primetime.help.viewer.f");
        temp.put("","ice.scripters.util.b");
        temp.put("","ice.scripters.js.a");
        temp.put("","com.borland.primetime.help.viewer.t");
        temp.put("","org.mozilla.javascript.regexp.e");
        temp.put("","com.borland.primetime.help.viewer.j");
        temp.put("","com.borland.primetime.help.dataset.db.i");
        temp.put("","");

        temp.put("","com.borland.primetime.help.scanner.k");
        temp.put("","com.borland.primetime.help.scanner.l");
        temp.put("","com.borland.primetime.help.scanner.m");
        temp.put("","com.borland.primetime.help.scanner.n");
        temp.put("","com.borland.primetime.help.scanner.o");
        temp.put("","com.borland.primetime.help.scanner.p");
        temp.put("","com.borland.primetime.help.scanner.q");
        temp.put("","com.borland.primetime.help.scanner.r");
        temp.put("","com.borland.primetime.help.scanner.w");
        temp.put("","com.brabetix.runtimehelp.a");
        temp.put("","ice.pilots.html4.d");
        temp.put("","com.borland.primetime.help.viewer.yb");
        temp.put("","");
        temp.put("","ice.pilots.html4.h");
        temp.put("","com.borland.primetime.help.viewer.b");
        temp.put("","ice.pilots.html4.swing.h");
        temp.put("","com.borland.primetime.help.viewer.g");
        temp.put("","");
        temp.put("","org.mozilla.javascript.a");
        temp.put("","com.borland.primetime.help.viewer.n");
        temp.put("","ice.scripters.util.a");
        temp.put("","org.mozilla.classfile.a");
        temp.put("","org.mozilla.javascript.c");
        temp.put("","ice.net.doc.a");
        temp.put("","ice.scripters.b");
        temp.put("","ice.pilots.html4.x");
        temp.put("","");
        temp.put("","com.borland.primetime.help.dataset.db.e");
        temp.put("","ice.pilots.html4.w");
        temp.put("","ice.pilots.html4.swing.n");
        temp.put("","org.mozilla.javascript.regexp.g");  
        temp.put("","");
        temp.put("","org.mozilla.javascript.b");
        temp.put("","ice.pilots.html4.hb");
        temp.put("","org.mozilla.javascript.regexp.a");
        temp.put("","ice.pilots.html4.pb");
        temp.put("","com.borland.primetime.help.viewer.u");
        temp.put("","ice.pilots.html4.a");
        temp.put("","ice.pilots.html4.lb");
        temp.put("","ice.pilots.html4.swing.f");
        temp.put("","ice.net.mailto.a");
        temp.put("","");
        temp.put("","ice.pilots.html4.j");
        temp.put("","com.borland.primetime.help.viewer.jb");
        temp.put("","ice.pilots.html4.f");
        temp.put("","com.borland.primetime.help.viewer.db");
        temp.put("","ice.scripters.js.f");
        temp.put("","com.borland.primetime.help.viewer.y");
        temp.put("","com.borland.primetime.help.viewer.bb");
        temp.put("","");
        temp.put("","ice.pilots.html4.swing.d");
        temp.put("","");
        temp.put("","");
        temp.put("","com.borland.primetime.help.viewer.s");
        temp.put("","ice.pilots.html4.o");
        temp.put("","com.borland.primetime.help.viewer.a");
        temp.put("","ice.pilots.html4.mb");
        temp.put("","ice.pilots.html4.swing.a");
        temp.put("","ice.scripters.c");
        temp.put("","com.borland.primetime.help.viewer.q");
        temp.put("","");
        temp.put("","ice.scripters.d");
        temp.put("","com.borland.primetime.help.dataset.a");
        temp.put("","org.mozilla.javascript.regexp.f");
        temp.put("","com.borland.primetime.help.dataset.db.d");
        temp.put("","ice.pilots.html4.nb");
        temp.put("","ice.pilots.html4.v");
        temp.put("","ice.pilots.html4.g");
        temp.put("","ice.scripters.a");
        temp.put("","com.borland.primetime.help.scanner.j");
        temp.put("","ice.pilots.applet.d");
        temp.put("","com.borland.primetime.help.viewer.w");
        temp.put("","com.borland.primetime.help.viewer.eb");
        temp.put("","org.mozilla.javascript.j");
        temp.put("","");
        temp.put("","ice.pilots.html4.awt.i");
        temp.put("","org.mozilla.javascript.g");
        temp.put("","ice.storm.o");
        temp.put("","ice.net.about.a");
        temp.put("","org.mozilla.javascript.l");
        temp.put("","ice.pilots.html4.ib");
        temp.put("","");
        temp.put("","com.borland.primetime.help.scanner.fb");
        temp.put("","ice.pilots.html4.ab");
        temp.put("","org.mozilla.classfile.c");
        temp.put("","");
        temp.put("","ice.pilots.html4.wb");
        temp.put("","ice.pilots.text.a");
        temp.put("","");
        temp.put("","ice.pilots.html4.zb");
        temp.put("","org.mozilla.javascript.i");
        temp.put("","com.borland.primetime.help.dataset.db.f");
        temp.put("","org.mozilla.javascript.m");
        temp.put("","ice.pilots.html4.swing.b");
        temp.put("","org.mozilla.javascript.n");
        temp.put("","com.borland.primetime.help.scanner.gb");
        temp.put("","com.borland.primetime.help.scanner.hb");
        temp.put("","com.borland.primetime.help.scanner.ib");
        temp.put("","com.borland.primetime.help.scanner.jb");
        temp.put("","com.borland.primetime.help.scanner.kb");
        temp.put("","com.borland.primetime.help.scanner.lb");
        temp.put("","");
        temp.put("","ice.pilots.html4.t");
        temp.put("","ice.pilots.html4.xb");
        temp.put("","ice.scripters.js.b");
        temp.put("","ice.pilots.image.a");
        temp.put("","ice.pilots.html4.swing.m");
        temp.put("","ice.pilots.html4.n");
        temp.put("","");
        temp.put("","com.borland.primetime.help.viewer.kb");
        temp.put("","com.borland.primetime.help.viewer.lb");
        temp.put("","com.borland.primetime.help.viewer.mb");
        temp.put("","com.borland.primetime.help.viewer.nb");
        temp.put("","com.borland.primetime.help.viewer.ob");
        temp.put("","ice.pilots.html4.y");
        temp.put("","");
        temp.put("","com.borland.primetime.help.viewer.qb");
        temp.put("","com.borland.primetime.help.viewer.rb");
        temp.put("","com.borland.primetime.help.viewer.sb");
        temp.put("","com.borland.primetime.help.viewer.tb");
        temp.put("","com.borland.primetime.help.viewer.ub");
        temp.put("","com.borland.primetime.help.viewer.ab");
        temp.put("","");
        temp.put("","ice.storm.a");
        temp.put("","com.borland.primetime.help.b");
        temp.put("","com.borland.primetime.help.c");
        temp.put("","com.borland.primetime.help.d");
        temp.put("","com.borland.primetime.help.e");
        temp.put("","ice.pilots.html4.e");
        temp.put("","org.mozilla.classfile.d");
        temp.put("","ice.pilots.html4.ob");
        temp.put("","ice.pilots.html4.s");
        temp.put("","com.borland.primetime.help.dataset.db.g");
        temp.put("","com.borland.primetime.help.viewer.zb");
        temp.put("","com.borland.primetime.help.viewer.ac");
        temp.put("","com.borland.primetime.help.viewer.bc");
        temp.put("","com.borland.primetime.help.viewer.fb");
        temp.put("","com.borland.primetime.help.viewer.gb");
        temp.put("","com.borland.primetime.help.scanner.i");
        temp.put("","com.borland.primetime.help.viewer.hb");
        temp.put("","ice.pilots.html4.eb");
        temp.put("","ice.pilots.html4.gb");
        temp.put("","com.borland.primetime.help.viewer.k");
        temp.put("","");
        temp.put("","com.borland.primetime.help.scanner.a");
        temp.put("","ice.pilots.html4.c");
        temp.put("","com.borland.primetime.help.viewer.h");
        temp.put("","");
        temp.put("","ice.pilots.html4.l");
        temp.put("","ice.pilots.applet.b");
        temp.put("","ice.pilots.html4.m");
        temp.put("","com.borland.primetime.help.viewer.pb");
        temp.put("","com.borland.primetime.help.viewer.c");
        temp.put("","com.borland.primetime.help.viewer.d");
        temp.put("","ice.pilots.html4.cb");
        temp.put("","com.borland.primetime.help.a");
        temp.put("","ice.pilots.applet.c");
        temp.put("","");
        temp.put("","ice.pilots.html4.swing.k");
        temp.put("","ice.pilots.html4.swing.l");
        temp.put("","com.borland.primetime.help.viewer.o");
        temp.put("","com.borland.primetime.help.dataset.db.b");   
        temp.put("","ice.pilots.html4.jb");
        temp.put("","org.mozilla.javascript.d");
        temp.put("","ice.pilots.html4.r");
        temp.put("","ice.pilots.html4.swing.j");
        temp.put("","com.borland.primetime.help.g");
        temp.put("","ice.pilots.html4.fb");
        temp.put("","ice.pilots.html4.u");
        temp.put("","ice.pilots.html4.ub");
        temp.put("","com.borland.primetime.help.viewer.x");
        temp.put("","ice.storm.i");
        temp.put("","org.mozilla.javascript.h");
        temp.put("","org.mozilla.javascript.o");
        temp.put("","ice.pilots.html4.b");
        temp.put("","ice.pilots.html4.q");
        temp.put("","");
        temp.put("","com.borland.primetime.help.dataset.db.k");
        temp.put("","org.mozilla.classfile.b");
        temp.put("","ice.pilots.html4.swing.o");
        temp.put("","com.borland.primetime.help.viewer.z");
        temp.put("","ice.pilots.html4.qb");	  
        temp.put("","com.borland.primetime.help.viewer.r");
        temp.put("","");
        temp.put("","ice.pilots.html4.swing.e");
        temp.put("","org.mozilla.javascript.regexp.c");
        temp.put("","");
        temp.put("","");
        // From here on the table is only read; Hashtable methods are synchronized, so helpers may
        // call get from several threads at once.
        fallbackTable = temp;
    }

    /**
     * Asks UIManager to install the look-and-feel class named lf; any throwable from that call
     * leads to a lookup of the encoded name. A hit installs the mapped class instead, and any
     * failure of that second call reaches the caller unchanged.
     */
    public static void setLookAndFeel(String lf)
    throws UnsupportedLookAndFeelException, IllegalAccessException,
    InstantiationException, ClassNotFoundException
    {
        try
        {
            javax.swing.UIManager.setLookAndFeel(lf);
        }
        catch (Throwable t)
        {           
            // Hashtable.get returns null when the encoded key has no entry, which selects the
            // rethrow path below.
            String mapped = (String)fallbackTable.get(mapKey(lf));
            if(mapped != null)
            {
                javax.swing.UIManager.setLookAndFeel(mapped);
            }
            else
            {
                // Without a mapping, the original failure is rethrown with its own type when it is
                // one of the four checked exceptions this method declares.
                if(t instanceof ClassNotFoundException)
                {
                    throw (ClassNotFoundException) t; 
                }
                else if(t instanceof InstantiationException)
                {
                    throw (InstantiationException) t; 
                }
                else if(t instanceof IllegalAccessException)
                {
                    throw (IllegalAccessException) t; 
                }
                else if(t instanceof UnsupportedLookAndFeelException)
                {
                    throw (UnsupportedLookAndFeelException) t; 
                }                
            }
        }
    }

    // Encodes a lookup key: 7-bit characters above 11 are shifted by 11 places.
    private static final String mapKey(String key)
    {
        // toCharArray gives a new array, so the caller's string is untouched and the result has
        // the same length as the input.
        char[] carray = key.toCharArray();
        // Each character is transformed on its own, so scanning from the end gives the same result
        // as scanning from the start.
        for (int i = carray.length - 1; i >= 0 ; i--)
        {
            char c = carray[i];
            // (c | 127) == 127 holds only for codes 0 to 127, so together with c > 11 the rule
            // touches codes 12 through 127; codes 0 to 11 and every non-ASCII character pass
            // through unchanged.
            if (c>11 && (c | 127) == 127)
            {			
                // Adding 11 and masking to seven bits wraps within 0 to 127: 'a' (97) becomes 108
                // 'l', '.' (46) becomes 57 '9', and 'z' (122) becomes 133 & 127 = 5.
                c += (char)11;
                c &= '\u007F';
                carray[i] = c;				
            }
        }
        return new String(carray);
    }

    /**
     * Creates an object through java.beans.Beans.instantiate with the given loader. Any throwable
     * leads to a retry with the mapped name, and the retry's own exceptions propagate.
     */
    public static Object instantiateBean(ClassLoader classloader, String className) 
    throws ClassNotFoundException, IOException
    {
        try
        {
            return java.beans.Beans.instantiate(classloader,className); 
        }  
        catch(Throwable e)
        {
            // The class name is encoded the same way as in every other helper, so one table entry
            // serves both loadClass and this method.
            String mapped = (String)fallbackTable.get(mapKey(className));
            if(mapped != null)
            {
                return java.beans.Beans.instantiate(classloader,mapped); 
            }
            else
            {
                // With no mapping, the two checked exception types this method declares are
                // rethrown as they are.
                if(e instanceof ClassNotFoundException)
                {
                    throw (ClassNotFoundException) e; 
                }
                else if(e instanceof IOException)
                {
                    throw(IOException) e; 
                }
            }			
        }
        // Reached only when the first attempt failed with some other throwable and no mapping
        // existed; that case is reported as an IOException with no message.
        throw new IOException();
    }

    /**
     * Opens resource relative to clazz as Class.getResourceAsStream does. When that yields null,
     * it rebuilds the path under a mapped class name and tries again. Returns null for a null
     * resource or when every attempt finds nothing.
     */
    public static InputStream findResourceStream(Class clazz, String resource)
    {
        if(resource == null)
        {
            return null;
        }
        // The mapping is consulted only after this plain lookup comes back null.
        InputStream is = clazz.getResourceAsStream(resource);
        if(is == null)
        {

            String className = null; 
            String resourceName = "";
            String resourceExt = "";
            String resourcePackage = "";
            StringBuffer sb = new StringBuffer();
            // An absolute path loses its leading slash and gets no package prefix; a relative path
            // is prefixed with the package of clazz, taken as its name up to the last dot.
            if(resource.charAt(0) == '/')
            {                
                resource = resource.substring(1,resource.length());                
                String rname = resource;
            }
            else 
            {
                className = clazz.getName();
                sb.append(className.substring(0,className.lastIndexOf('.')));
            }
            // idx is the last dot of the path after any leading slash is removed; it splits the
            // stem from the extension, which keeps its dot.
            int idx = resource.lastIndexOf('.');
            // The separating dot is written only after a package prefix, so absolute paths start
            // directly with their own segments.
            if( sb.length() > 0)
            {
                sb.append('.');
            }
            if (idx != -1)
            {
                // Both slash kinds become dots, so "img/icon.gif" relative to class p.q.Foo gives
                // stem "img.icon", extension ".gif" and lookup name "p.q.img.icon".
                String rpackage = resource.substring(0,idx).replace('/','.').replace('\\','.');
                sb.append(rpackage);
                resourcePackage = rpackage;
                resourceExt = resource.substring(idx,resource.length());
            }
            else
            {
                // A path without any dot has no extension, and the whole converted path becomes
                // the stem.
                String rpackage = resource.replace('/','.').replace('\\','.');
                sb.append(rpackage);
                resourcePackage = rpackage;
            }
            // resourceName is the last dotted segment of the stem, "icon" in the example above, or
            // the whole stem when it has no dot.
            idx = resourcePackage.lastIndexOf('.');
            if(idx != -1)
            {
                resourceName = resourcePackage.substring(idx+1,resourcePackage.length());
            }
            else
            {
                resourceName = resourcePackage;
            }
            className = sb.toString();
            // The built name is encoded with mapKey so that it matches the form of the table's
            // keys.
            String mappedClass = (String)fallbackTable.get(mapKey(className));

            if(mappedClass != null)
            {			
                // The buffer is reused to build an absolute path, which getResourceAsStream
                // resolves from the root and not from the package of clazz.
                sb.delete(0,sb.length());
                sb.append('/');

                // For a .class resource the whole mapped name becomes the path, so a mapping to
                // r.s.t gives "/r/s/t.class".
                if(resourceExt.equals(".class"))
                {
                    sb.append(mappedClass.replace('.','/'));				
                }
                else
                {
                    // Other resources keep their own file name but move into the mapped name's
                    // package: with mapping r.s.t, "icon" plus ".gif" becomes "/r/s/icon.gif"; a
                    // mapped name without a dot puts the file at the root.
                    int lastDot = mappedClass.lastIndexOf('.');
                    if (lastDot != -1)
                    {
                        sb.append(mappedClass.substring(0,lastDot).replace('.','/'));
                        sb.append('/');
                        sb.append(resourceName);
                    }
                    else
                    {
                        sb.append(resourceName);
                    }
                }
                sb.append(resourceExt);
                String mappedResource = sb.toString();
                is = clazz.getResourceAsStream(mappedResource);

                if(is != null)
                {
                    return is;
                }
                else
                {
                    // When the slash form finds nothing, one more attempt joins the segments with
                    // backslashes after the leading slash, e.g. "/r\s\icon.gif"; its result is
                    // returned as is, null included.
                    String dosName = mappedResource.substring(1,mappedResource.length()).replace('/','\\');
                    return clazz.getResourceAsStream('/' +dosName);
                }
            }
        }          
        // Reached when the first lookup found the resource or no mapping exists, so is holds the
        // plain lookup's result.
        return is;
    }


    /**
     * Resolves resource to a URL by the same steps as findResourceStream, calling
     * Class.getResource at each attempt in place of opening a stream. A change to the path rules
     * in one of the two methods needs the same change in the other to keep them in step.
     */
    public static URL findResource(Class clazz, String resource)
    {
        if(resource == null)
        {
            return null;
        }
        URL url = clazz.getResource(resource); 
        if(url == null)
        {
            String className = null; 
            String resourceName = "";
            String resourceExt = "";
            String resourcePackage = "";
            StringBuffer sb = new StringBuffer();

            // As in the stream variant, a leading slash means the path is not placed under the
            // package of clazz.
            if(resource.charAt(0) == '/')
            {                
                resource = resource.substring(1,resource.length());                
                String rname = resource;
            }
            else 
            {
                className = clazz.getName();
                sb.append(className.substring(0,className.lastIndexOf('.')));
            }
            // Measured on the path after any leading slash is stripped, so that slash never
            // affects the stem or the extension.
            int idx = resource.lastIndexOf('.');

            if( sb.length() > 0 )
            {
                sb.append('.');
            }
            if (idx != -1)
            {
                String rpackage = resource.substring(0,idx).replace('/','.').replace('\\','.');
                sb.append(rpackage);
                resourcePackage = rpackage;
                resourceExt = resource.substring(idx,resource.length());
            }
            else
            {
                String rpackage = resource.replace('/','.').replace('\\','.');
                sb.append(rpackage);
                resourcePackage = rpackage;
            }
            idx = resourcePackage.lastIndexOf('.');
            if(idx != -1)
            {
                resourceName = resourcePackage.substring(idx+1,resourcePackage.length());
            }
            else
            {
                resourceName = resourcePackage;
            }
            className = sb.toString();
            // A null result here skips the remapping, and the method ends by returning the null
            // URL from the first lookup.
            String mappedClass = (String)fallbackTable.get(mapKey(className));
            if(mappedClass != null)
            {
                sb.delete(0,sb.length());
                sb.append('/');
                // A class file takes its path from the full mapped name; any other file keeps its
                // own name inside the mapped package.
                if(resourceExt.equals(".class"))
                {
                    sb.append(mappedClass.replace('.','/'));				
                }
                else
                {
                    int lastDot = mappedClass.lastIndexOf('.');
                    if (lastDot != -1)
                    {
                        sb.append(mappedClass.substring(0,lastDot).replace('.','/'));
                        sb.append('/');
                        sb.append(resourceName);
                    }
                    else
                    {
                        sb.append(resourceName);
                    }
                }
                sb.append(resourceExt);
                String mappedResource = sb.toString();
                url = clazz.getResource(mappedResource);

                if(url != null)
                {
                    return url;
                }
                else
                {
                    // Last attempt with backslash separators, tried only after the slash form
                    // finds nothing.
                    String dosName = mappedResource.substring(1,mappedResource.length()).replace('/','\\');
                    return clazz.getResource('/' +dosName);					  
                }
            }
        }
        // Either the URL from the first lookup or null when no table entry matched.
        return url;
    }

    /**
     * Looks up a public method, inherited ones included, through Class.getMethod. When that throws
     * NoSuchMethodException, a signature key is built, and its mapped value is tried as the method
     * name on the same class with the same parameter types.
     */
    public static Method findMethod(Class clazz, 
            String methodName, Class[] paramTypes) throws NoSuchMethodException
    {
        try
        {
            return clazz.getMethod(methodName, paramTypes);
        }
        catch(NoSuchMethodException nsme)
        {
            // The key is the class name, a slash, the method name, then the parameter types in
            // parentheses: run(String) on p.q.Foo gives "p.q.Foo/run(Ljava/lang/String;)".
            StringBuffer sb = new StringBuffer(clazz.getName());
            sb.append('/');
            sb.append(methodName);
            sb.append('(');

            if(paramTypes != null)
            {
                for (int i = 0 ; i < paramTypes.length ; i++)
                {
                    Class argType = paramTypes[i];
                    // Every non-null type gets the L prefix and a semicolon, primitives too, so
                    // int gives "Lint;". Null entries add nothing, and a null array gives empty
                    // parentheses.
                    if(argType != null)
                    {
                        sb.append('L');
                        sb.append(argType.getName().replace('.','/'));
                        sb.append(';');
                    }
                }
            }
            sb.append(')');
            String mappedClass = (String)fallbackTable.get(mapKey(sb.toString()));
            if(mappedClass != null)
            {
                // Only the name is replaced; the parameter types stay as passed, and a failure
                // here throws the new NoSuchMethodException, not the first one.
                return clazz.getMethod(mappedClass, paramTypes);
            }
            // Without a mapping, the original exception is rethrown with its message intact.
            throw nsme;
        } 
    }    

    /**
     * Same fallback as findMethod but through getDeclaredMethod, which sees methods of any access
     * declared on clazz itself and no inherited ones; the signature key has the same format.
     */
    public static Method findDeclaredMethod(Class clazz, 
            String methodName, Class[] paramTypes) throws NoSuchMethodException
    {
        try
        {
            return clazz.getDeclaredMethod(methodName, paramTypes);
        }
        catch(NoSuchMethodException nsme)
        {
            StringBuffer sb = new StringBuffer(clazz.getName());
            sb.append('/');
            sb.append(methodName);
            sb.append('(');

            if(paramTypes != null)
            {
                for (int i = 0 ; i < paramTypes.length ; i++)
                {
                    Class argType = paramTypes[i];
                    if(argType != null)
                    {
                        sb.append('L');
                        sb.append(argType.getName().replace('.','/'));
                        sb.append(';');
                    }
                }
            } 
            sb.append(')');
            String mappedClass = (String)fallbackTable.get(mapKey(sb.toString()));
            if(mappedClass != null)
            {
                // The mapped value is again used as a method name looked up among the declared
                // methods of the same class.
                return clazz.getDeclaredMethod(mappedClass, paramTypes);
            }
            throw nsme;
        } 
    }    

    /**
     * Class.forName resolves through the class loader that defined ClassLoadFallback and
     * initialises the class it loads; a mapped name goes through the same call.
     */
    public static Class loadClass(String className) throws ClassNotFoundException
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {   
            String mapped = (String)fallbackTable.get(mapKey(className));
            if(mapped != null)
            {
                return Class.forName(mapped);
            }
            else
            {
                // The first exception is rethrown, so its message names the class the caller asked
                // for.
                throw cnfe;
            }
        }
    }



}
