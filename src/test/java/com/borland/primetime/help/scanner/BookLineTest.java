/*
 * Checks that a pipe-separated book line parses into its fields and is rebuilt identically from
 * them, with and without a trailing encoding field. It also checks that a group written by
 * BookListPanel through its start and end markers reads back through Books as a grouped entry
 * followed by an ungrouped one.
 */
package com.borland.primetime.help.scanner;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookLineTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void lineParsesAndIsWrittenBackWithAndWithoutEncoding() {
    // Seven fields: "t" and "f" become booleans, the index type stays a char, and with no eighth
    // field the encoding is null.
    BookLine plain = new BookLine("Quick Tips|ui|ui.bfl|*|t|g|f");
    assertEquals("Quick Tips", plain.title);
    assertEquals("ui", plain.path);
    assertEquals("ui.bfl", plain.fileName);
    assertEquals("*", plain.jarName);
    assertTrue(plain.addToToc);
    assertEquals('g', plain.indexType);
    assertFalse(plain.addToSearch);
    assertNull(plain.encoding);
    // Passing "" as the encoding must rebuild the same line as the parsed line that had none.
    assertEquals(plain.line, new BookLine(plain.title, plain.path, plain.fileName, plain.jarName, "",
        plain.addToToc, plain.addToSearch, plain.indexType).line);

    BookLine encoded = new BookLine("Tips|ja|ja.bfl|ja.jar|f|t|t|Shift_JIS");
    assertEquals("Shift_JIS", encoded.encoding);
    assertEquals(encoded.line, new BookLine(encoded.title, encoded.path, encoded.fileName, encoded.jarName,
        encoded.encoding, encoded.addToToc, encoded.addToSearch, encoded.indexType).line);
  }

  @Test
  public void groupSavedByTheBookListReadsBackAsAGroup() throws Exception {
    File dir = HelpScannerTest.copySample(folder.getRoot());
    BookListPanel panel = new BookListPanel();
    // The item after the start marker is taken as the group title, and the books up to the end
    // marker belong to it.
    panel.listModel.addElement(BookListPanel.groupStartMarker);
    panel.listModel.addElement("Tools");
    panel.listModel.addElement("Using Help|pg|pg.bfl|*|t|t|t");
    panel.listModel.addElement(BookListPanel.groupEndMarker);
    panel.listModel.addElement("Quick Tips|ui|ui.bfl|*|t|g|t");
    panel.saveEntries(dir.getPath(), "group.books");

    Books books = new Books(new File(dir, "group.books"));
    // Two entries: Using Help inside the group titled Tools, and Quick Tips outside any group.
    assertEquals(2, books.size());
    assertEquals("Tools", ((BookEntry)books.get(0)).getGroup().getGroupTitle());
    assertNull(((BookEntry)books.get(1)).getGroup());
  }
}
