/*
 * Runs the help-data scanner end to end on files in a temporary folder, then reads its output back
 * through the database classes for the table of contents, URL list, index and search words. Most
 * tests write a books file, with one pipe-separated line per book, and the page files it points
 * to. They run the scanner through main or its constructor, open each database by directory and
 * base name, and look keys up. copySample copies the sample help set so tests never write into
 * samples/doc. children, topicId and file wrap the pattern the databases share: set key elements,
 * call findKey, then read elements from the same key.
 */
package com.borland.primetime.help.scanner;

import static org.junit.Assert.*;

import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbIndex;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpScannerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A copy of samples/doc in a temporary folder. */
  static File copySample(File dir) throws Exception {
    // The relative path resolves against the working directory, so these tests expect to run where
    // samples/doc is reachable from it.
    Path from = new File("samples/doc").toPath();
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk yields each directory before its contents, so the directory is created before
      // any file in it is copied; closing the stream in try-with-resources releases the walk's
      // open directory handles.
      for (Path p : (Iterable<Path>)files::iterator) {
        // The path inside the sample is rebuilt under dir; the sample root itself maps to dir.
        Path to = dir.toPath().resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(to);
        else
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return dir;
  }

  private static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    // ISO-8859-1 writes each char below 256 as one byte, so books lines and pages reach the
    // scanner byte for byte as typed.
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Callers close the returned list; the directory string gets a trailing slash because open takes
   * a directory prefix and a base name.
   */
  static DbUrlList urls(File dir, String base) {
    DbUrlList db = new DbUrlList(Locale.getDefault());
    db.open(dir.getPath() + "/", base);
    return db;
  }

  /** The texts of the TOC children of a topic, in id order. */
  private static List<String> children(DbToc toc, int parent) throws Exception {
    List<String> texts = new ArrayList<>();
    // Element 0 of childKey is the parent id and element 1 the child id; the loop keeps reading
    // while each lookup reports FOUND_EXACT, so it stops at the first entry that no longer
    // matches.
    toc.childKey.setElement(0, parent);
    int found = toc.childTree.findKey();
    while (found == Key.FOUND_EXACT) {
      int child = toc.childKey.getIntElement(1);
      // Entries with a negative child id are skipped and produce no text.
      if (child >= 0) {
        toc.idKey.setElement(0, child);
        toc.idTree.findKey();
        // Titles are trimmed, because stored text can carry trailing spaces, as the 'Quick tips '
        // lookup in the first test shows.
        texts.add(toc.idKey.getStringElement(1).trim());
      }
      found = toc.childTree.nextKey();
    }
    return texts;
  }

  private static int topicId(DbToc toc, String text) throws Exception {
    toc.topicKey.setElement(0, text);
    // The topic text is the assertion message, so a failed lookup names the topic it could not
    // find.
    assertEquals(text, Key.FOUND_EXACT, toc.topicTree.findKey());
    return toc.topicKey.getIntElement(1);
  }

  /** location, archive and title of a file id */
  static String[] file(DbUrlList urls, int fileId) throws Exception {
    urls.idKey.setElement(0, fileId);
    assertEquals(Key.FOUND_EXACT, urls.idTree.findKey());
    // Elements 1, 2 and 3 of a URL-list entry are the page location, its archive ('*' for a loose
    // file) and the page title.
    return new String[] {urls.idKey.getStringElement(1), urls.idKey.getStringElement(2),
        urls.idKey.getStringElement(3)};
  }

  @Test
  public void scanOfTheSampleReadsBackThroughTheDbClasses() throws Exception {
    File dir = copySample(folder.getRoot());
    // without a books file name the sample's jbuilder.books is read
    HelpScanner.main(new String[] {dir.getPath(), "-rebuild"});
    // With -rebuild the databases are rebuilt from scratch, and the temp_dat work file must be
    // gone once main returns.
    assertFalse(new File(dir, "temp_dat").exists());

    DbToc toc = new DbToc();
    toc.open(dir.getPath() + "/", "jbuilder");
    // Parent id 0 is the root, whose children are the books' top topics.
    assertEquals(Arrays.asList("Using Help", "User Interface"), children(toc, 0));
    assertEquals(Arrays.asList("Using Help", "Searching the help"), children(toc, topicId(toc, "Using Help")));
    assertEquals(Arrays.asList("Quick Tips"), children(toc, topicId(toc, "User Interface")));
    // The topic key must match the stored text exactly, lower-case t and trailing space included,
    // even though children() trims titles it returns.
    assertEquals(Arrays.asList("Printing a page", "Bookmarks"), children(toc, topicId(toc, "Quick tips ")));
    toc.close();

    DbUrlList urls = urls(dir, "jbuilder");
    DbIndex index = new DbIndex(null);
    index.open(dir.getPath() + "/", "jbuilder");
    // Element 2 of an index entry is a topic id; element 2 of that topic is the file id that
    // file() turns into location, archive and title.
    index.indexTree.getKey().setElement(0, "navigating");
    assertEquals(Key.FOUND_EXACT, index.indexTree.findKey());
    Key topic = index.topicTree.getKey();
    topic.setElement(0, index.indexTree.getKey().getIntElement(2));
    assertEquals(Key.FOUND_EXACT, index.topicTree.findKey());
    assertEquals("Navigating", topic.getStringElement(1));
    assertEquals("navigating", topic.getStringElement(3));
    assertArrayEquals(new String[] {"pg/usinghelp.html", "*", "Using Help"}, file(urls, topic.getIntElement(2)));
    index.close();

    DbSearch search = new DbSearch(null, Locale.getDefault());
    search.open(dir.getPath() + "/", "jbuilder");
    Key token = search.tokenTree.getKey();
    token.setElement(0, "alphabetical");
    assertEquals(Key.FOUND_EXACT, search.tokenTree.findKey());
    Key urlId = search.urlidTree.getKey();
    // Element 2 of a token entry keys the url-id tree, and element 1 of the entry found there is a
    // file id.
    urlId.setElement(0, token.getIntElement(2));
    assertEquals(Key.FOUND_EXACT, search.urlidTree.findKey());
    assertEquals("Searching the help", file(urls, urlId.getIntElement(1))[2]);
    // exclusions.en of the sample keeps "the" out of the search words, and tags are no words
    for (String word : new String[] {"the", "title", "p"}) {
      token.setElement(0, word);
      assertNotEquals(word, Key.FOUND_EXACT, search.tokenTree.findKey());
    }
    search.close();
    urls.close();
  }

  @Test
  public void updateRunContinuesTheIdsOfTheEarlierRun() throws Exception {
    File dir = copySample(folder.getRoot());
    File books = new File(dir, "two.books");
    write(books, "Using Help|pg|pg.bfl|*|t|t|t\n");
    // The constructor scans without -rebuild; the books file is then rewritten so that the second
    // run, through main, sees only the second book.
    new HelpScanner(dir.getPath(), "two.books");
    write(books, "Quick Tips|ui|ui.bfl|*|t|g|t\n");
    HelpScanner.main(new String[] {dir.getPath(), "two.books"});

    DbUrlList urls = urls(dir, "two");
    // Four file ids in all: the first run's pages keep their ids (1 is still pg/searching.html)
    // and the second run's pages follow them.
    assertEquals(4, urls.idTree.getCount());
    assertEquals("pg/searching.html", file(urls, 1)[0]);
    urls.idKey.setElement(0, 2);
    urls.idTree.findKey();
    // The findKey result is not checked here; the entry the key lands on must have an id above 1
    // and be the second book's page.
    assertTrue(urls.idKey.getIntElement(0) > 1);
    assertEquals("ui/tips/quicktips.html", urls.idKey.getStringElement(1));
    urls.close();
    DbToc toc = new DbToc();
    toc.open(dir.getPath() + "/", "two");
    assertEquals(Arrays.asList("Using Help", "Quick Tips"), children(toc, 0));
    toc.close();
  }

  @Test
  public void jarBookWithImageHeadings() throws Exception {
    File dir = folder.getRoot();
    // A jar with a book list and one page; the books line names jb.jar in its archive field
    // instead of '*'.
    try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(dir, "jb.jar")))) {
      jar.putNextEntry(new ZipEntry("jb/jb.bfl"));
      jar.write("page.html\n".getBytes(StandardCharsets.ISO_8859_1));
      jar.putNextEntry(new ZipEntry("jb/page.html"));
      jar.write(("<TITLE>Jar page</TITLE>\n<H1>In the jar</H1>\n"
          + "<IMG SRC=\"panes.gif\" ALT=\"Diagram of panes\">\n<P>Packed words.</P>\n")
          .getBytes(StandardCharsets.ISO_8859_1));
    }
    write(new File(dir, "jar.books"), "Jar Book|jb|jb.bfl|jb.jar|t|g|t\n");
    // With -imgheading the image's ALT text becomes a heading, so it follows the H1 as a second
    // TOC child of the book.
    HelpScanner.main(new String[] {dir.getPath(), "jar.books", "-rebuild", "-imgheading"});

    DbUrlList urls = urls(dir, "jar");
    assertArrayEquals(new String[] {"jb/page.html", "jb.jar", "Jar page"}, file(urls, 0));
    urls.close();
    DbToc toc = new DbToc();
    toc.open(dir.getPath() + "/", "jar");
    assertEquals(Arrays.asList("In the jar", "Diagram of panes"), children(toc, topicId(toc, "Jar Book")));
    toc.close();
  }

  @Test
  public void aQuoteKeepsTheWordsAfterItAndQuotIsAQuote() throws Exception {
    File dir = folder.getRoot();
    write(new File(dir, "q/q.bfl"), "page.html\n");
    // The title's &quot; must come back as a quote character, and the unmatched quote before
    // 'quoted' must not drop the words after it from the search index.
    write(new File(dir, "q/page.html"), "<TITLE>Say &quot;hi&quot;</TITLE>\n<P>He said \"quoted words</P>\n");
    write(new File(dir, "q.books"), "Quotes|q|q.bfl|*|t|g|t\n");
    HelpScanner.main(new String[] {dir.getPath(), "q.books", "-rebuild"});

    DbUrlList urls = urls(dir, "q");
    assertEquals("Say \"hi\"", file(urls, 0)[2]);
    urls.close();
    DbSearch search = new DbSearch(null, Locale.getDefault());
    search.open(dir.getPath() + "/", "q");
    search.tokenTree.getKey().setElement(0, "quoted");
    assertEquals(Key.FOUND_EXACT, search.tokenTree.findKey());
    search.close();
  }

  @Test
  public void unknownOptionPrintsTheUsageAndExitsWithStatusOne() throws Exception {
    // The scanner runs in its own JVM, because its exit status is what is checked, and an exit
    // inside this JVM would end the test run.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), HelpScanner.class.getName(), "-bogus")
        .redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Output is read to the end before waitFor, so a full pipe cannot stall the child before it
    // exits.
    try (InputStream in = p.getInputStream()) {
      in.transferTo(out);
    }
    assertEquals(1, p.waitFor());
    String text = out.toString();
    assertTrue(text, text.contains("Unknown option: -bogus"));
    assertTrue(text, text.contains("docRoot"));
  }
}
