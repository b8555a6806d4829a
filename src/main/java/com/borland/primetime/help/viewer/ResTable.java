/*
 * Supplies the viewer's default English text as a resource bundle backed by one string array. The
 * position of each entry is the number that ResIndex defines for it. Entry 20 is "Contents" and
 * entry 60 is "Index", the labels of NavPanel's first two tabs.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.util.StringArrayResourceBundle;

/**
 * Extends StringArrayResourceBundle. All that changes here is filling its inherited strings field.
 */
public class ResTable extends StringArrayResourceBundle {
  
  /**
   * Holds 109 entries in the same order as ResIndex. Some texts repeat, such as "Back" at 3 and 4
   * or "Print" at 75 and 76, because each key has its own slot. Entries like "{0} Topics Found"
   * carry numbered placeholders for values supplied elsewhere. Entries at 25 to 29, 97 and 98
   * carry HTML markup. Removing or reordering an entry shifts every later key.
   */
  private static final String[] stringTable = {
    
    "Action",
    "&Add Bookmark",
    "Help Viewer - Add Bookmark",
    "Back",
    "Back",
    "&Back",
    "Bookmark Editor",
    "&Bookmarks",
    "Browse",
    "B",
    "&HTML Viewer Font",
    "Zoom &In",
    "&Zoom Normal",
    "Zoom &Out",
    "&Build ",
    "Cancel",
    "Cannot start HelpViewer runtime process: ",
    "Choose match for last keyword:",
    "Close",
    "C",
    "Contents",
    "&Copy",
    "Copy",
    "Description",
    "{0}...",
    "<H4>The directory {0} does not contain any JAR files. Is the documentation installed?</H4>Looking for: {1}",
    "<p>You can install the documentation files from your JBuilder CD, or download them:",
    "With another browser that supports file downloads, go to the JBuilder Personal download page at <strong>http://www.vendor.example/techpubs/jbuilder/</strong>",
    "On the download page, choose your platform",
    "On the platform-specific download page, download the platform-specific documentation archive and follow the instructions on the page to install the documentation",
    "&Edit",
    "&Edit Bookmarks",
    "E&ncoding",
    "You have now exceeded the maximum number of {0} bookmarks on the menu, but bookmarks will continue to be added.\nUse the Edit Bookmarks dialog box to rearrange, remove, or goto a bookmark.",
    "E&xit",
    "&File",
    "Html Files(*.html,*.htm,*.asp,*.jsp)",
    "Xml Files(*.xml,*.dtd,*.xsl)",
    "Find in Page",
    "&Find in Page",
    "Find Next",
    "Find Text in Current Topic",
    "Forward",
    "Forward",
    "&Forward",
    "&Go",
    "Goto",
    "G",
    "&Help",
    "HTML Viewer Font Chooser",
    "Please wait while Help System is loading...",
    "Dialog-PLAIN-12",
    "Home",
    "&Home",
    "&How To Use Help",
    "Select the index entry you want:",
    "JBuilder Help",
    "JBuilder",
    "Loading Error",
    "Location or file to view",
    "Index",
    "Move to bottom",
    "B",
    "Move down",
    "D",
    "Move to top",
    "T",
    "Move up",
    "U",
    "None of the topics matches {0}",
    "No Title",
    "OK",
    "&Open Page",
    "Open URL",
    "&Options",
    "Print",
    "Print",
    "&Print",
    "Printing not supported for this contenttype",
    "Error printing: ",
    "Printing Help",
    "Problem",
    "&Reload",
    "Reload",
    "Remove",
    "Remove All",
    "A",
    "R",
    "Find",
    "Type the first few letters of the entry:",
    "Select All",
    "&Show URL",
    "Search text \"{0}\" not found.",
    "Text to find:",
    "Topic Not Found",
    "{0} Topics Found",
    "Type keywords for search (+ for AND):",
    "<H4>Unable to locate JAR containing: {0}<BR></H4>",
    "<H4>Unable to open location: {0}<BR></H4>",
    "Traditional Chinese (Big5)",
    "Japanese (EUC-JP)",
    "Korean (EUC-KR)",
    "Simplified Chinese (GB2312)",
    "Latin 1 (ISO-8859-1)",
    "Central European (ISO-8859-2)",
    "Japanese (Auto-Detect)",
    "Korean (KSC_5601)",
    "Japanese (Shift_JIS)",
    "Central European (Windows-1250)"
    
  };

  /**
   * Each new bundle assigns a reference to the one static array, so every instance shares it.
   * Changing an element would change the text for all of them.
   */
  public ResTable() {
      strings=stringTable;
  }

}
