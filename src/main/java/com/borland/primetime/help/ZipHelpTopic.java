package com.borland.primetime.help;

/**
 * A page of the help set, given by its path relative to the help base with an optional #anchor,
 * for example "ui/tips/quicktips.html#top". The viewer finds the page loose under the help base
 * or inside one of its JAR files.
 */
public class ZipHelpTopic
  implements HelpTopic
{
  private String urlString;

  public ZipHelpTopic(String urlString)
  {
    // The string is kept exactly as given and is neither parsed nor checked here.
    this.urlString = urlString;
  }

  public String getUrlString()
  {
    return urlString;
  }
}
