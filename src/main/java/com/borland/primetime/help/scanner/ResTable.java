/*
 * Supplies the resource texts as one fixed array, in which each ResIndex constant is the array
 * position of its text.
 */
package com.borland.primetime.help.scanner;

import com.borland.primetime.util.StringArrayResourceBundle;

/**
 * Resource strings.
 */
public class ResTable extends StringArrayResourceBundle {
    /**
     * Texts repeat at different positions, for example 'Browse' at 13 and 14 and 'Cancel' at 15
     * and 19, so a position and not the text identifies an entry. Keeping all 95 entries aligned
     * with ResIndex is what makes each lookup land on its text.
     */
    private static final String[] resourceStrings = {
    "Add",
    "Add to Search",
    "Add To Index",
    "Add To Search",
    "Add To TOC",
    "Auto Index",
    "Bfl File Name",
    "Books File Name",
    "Book Files Location",
    "Book List",
    "Book Name",
    "Book Entry",
    "Book Title",
    "Browse",
    "Browse",
    "Cancel",
    "Done",
    "Help",
    "Scan",
    "Cancel",
    "Delete",
    "Directory",
    "Doc File Root Or Jar File Name",
    "Down",
    "Edit",
    "Encoding",
    "End Group",
    "Auto General Index",
    "Group Entry",
    "Group Title",
    "Help Data Builder",
    "JBuilder Help Scanner",
    "Use img heading",
    "Html Jar File Name",
    "Auto JavaDoc Index",
    "Doc Root",
    "Last build status: ",
    "Log Message",
    "Add To Index",
    "Exit",
    "Help",
    "Help Topics",
    "New",
    "Open",
    "Save",
    "Save As",
    "B",
    "I",
    "M",
    "A",
    "S",
    "T",
    "A",
    "F",
    "O",
    "K",
    "B",
    "L",
    "R",
    "D",
    "N",
    "W",
    "E",
    "E",
    "F",
    "X",
    "G",
    "H",
    "H",
    "J",
    "I",
    "R",
    "A",
    "S",
    "U",
    "OK",
    "Books",
    "Edit",
    "Files",
    "Log",
    "View",
    "Rebuild All",
    "Warning",
    "Rebuilding will destroy all orginal data",
    "Root Dir Or Jar File",
    "Save Books File",
    "Save Log Message",
    "Scan",
    "Starting Help Data Scanner",
    "Unknown option: ",
    "Up",
    "Add New Book Entry",
    "Edit Book Entry",
    "File",
    "Verbose"
    };

    public ResTable()
    {
        // Assigns the shared static array itself, so every ResTable instance reads the same 95
        // strings.
        strings = resourceStrings;
    }
}
