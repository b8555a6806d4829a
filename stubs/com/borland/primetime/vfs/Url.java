/*
 * Stand-in for the host IDE's virtual file system address com.borland.primetime.vfs.Url: a
 * protocol and a path, shown as the URL "vfs:<protocol>:<path>".
 */
package com.borland.primetime.vfs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Url {

  /**
   * vfs: URLs only name files here; they are never opened.
   */
  private static final URLStreamHandler handler = new URLStreamHandler() {
    protected URLConnection openConnection(URL u) throws IOException {
      throw new IOException("vfs URLs cannot be opened: " + u);
    }
  };

  private String protocol;
  private String path;

  public Url(File file) {
    this("file", file.getAbsolutePath().replace(File.separatorChar, '/'));
  }

  public Url(String protocol, String path) {
    this.protocol = protocol;
    this.path = path;
  }

  public String getFile() {
    return path;
  }

  public URL toURL() {
    try {
      return new URL(null, "vfs:" + protocol + ":" + path, handler);
    }
    catch (MalformedURLException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
  }
}
