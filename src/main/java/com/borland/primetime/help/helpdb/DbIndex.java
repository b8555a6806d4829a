package com.borland.primetime.help.helpdb;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.CollationKeyElement;
import com.borland.primetime.help.dataset.db.IntKeyElement;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.dataset.db.KeyElement;
import com.borland.primetime.help.dataset.db.Storage;
import com.borland.primetime.help.dataset.db.StringKeyElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.CollationKey;
import java.text.RuleBasedCollator;
import java.util.Vector;

/**
A class to manage a btree index file (e.g. XXYYhelpdb/_index.dat)
*/
public class DbIndex implements Db
{

  /**
   * The collator object used for sorting based on the user's locale
   */
  public RuleBasedCollator collator;

  /**
   * Keep track of the number of entries
   */
  public int counter;

  /**
   * Vector of seen keys
   */
  private Vector seenKeys;

  /**
   * Temporary storage of the current entry id
   */
  private int entryId;

  /**
   * Temporary storage of the current term
   */
  private String term;

  /**
   * Temporary storage of the current Sub-term (if present)
   */
  private String subKey;

  /**
   * Temporary storage of the current URL
   */
  private String url;

  /**
   * Temporary storage of the current URL Title
   */
  private String title;

  /**The topic btree.
  */
  private Key topicKey;
  public BTree topicTree;
  private KeyElement topicElements[];

  /**The index btree.
  */
  private Key indexKey;
  public BTree indexTree;
  private KeyElement indexElements[];

  /**The engins backing file.*/
  private Storage storage;

  /**
  * The file name corresponding to this instance of the db.*/
  private String fileName;

  /**
   * Add a URL object to the btree.
   *
   * @param indexTerm_buff - An array of characters that make up the current term (or subTerm)
   * @param indexTerm_len - The length of the indexTerm buffer
   * @param indexTerm_pos - If the char buffer contains a subterm, then this is the position of the comma.  -1 means no subterm found.
   * @param urlPath_buff - An array of characters that make up the current url path
   * @param urlPath_len - The length of the urlPath buffer
   * @param urlTitle_buff - An array of characters that make up the current url Title
   * @param urlTitle_len - The length of the urlTitle buffer
   * @param title_index - The title index stored with the topic entry
   */
  public void set(char[] indexTerm_buff, int indexTerm_len, int indexTerm_pos, char[] urlPath_buff, int urlPath_len,
    char[] urlTitle_buff, int urlTitle_len, int title_index)
  {
    try
    {
      // An empty term or an empty URL adds nothing to either tree.
      if ((indexTerm_len > 0) && (urlPath_len > 0))
      {
        String toc = null;
        term  = String.copyValueOf(indexTerm_buff, 0, indexTerm_len);
        // Text after the comma becomes the subterm; a blank subterm is treated as absent, and an
        // empty main term is replaced with "index_error".
        if (indexTerm_pos != -1)
        {
        /**
        * The current term passed as a char array contains a comma,
        * which denotes that this term is a subterm
        */
          subKey = term.substring(indexTerm_pos + 1).trim();
          if (subKey.length() == 0)
            subKey = null;
          term = term.substring(0, indexTerm_pos);
          if (term.length() == 0)
            term = "index_error";
        }
        else
        {
          subKey = null;
        }
        term = term.trim();
        url = String.copyValueOf(urlPath_buff, 0, urlPath_len);
        url = url.trim();
        title = String.copyValueOf(urlTitle_buff, 0, urlTitle_len);
        title = title.trim();
        // seenKeys only holds the terms from this run, so a term already stored by an earlier
        // append still counts as new here.
        boolean newTerm = ( !seenKeys.contains(term) );
        if (newTerm)
          seenKeys.addElement(term); // keep track of this term
        String indexKey2secondPass;
        byte ba[] = null;
        if (collator == null)
        {
          indexKey2secondPass = (subKey == null) ? term : term + subKey;
          indexKey.setElement(0,indexKey2secondPass.toLowerCase());
        }
        else
        {
          // collation key
          String sortString;
          // Text after a backquote gives the sort string, and the displayed term keeps only the
          // text before it; a subterm follows the same rule, and its sort text is added to the
          // end.
          int pos = term.indexOf('`');
          if (pos == -1)
            sortString = term;
          else
          {
            sortString = term.substring(pos+1);
            term = term.substring(0,pos);
          }

          if (subKey != null)
          {
            int pos1 = subKey.indexOf('`');
            if (pos1 == -1)
               sortString += subKey;
            else
            {
              sortString += subKey.substring(pos1+1);
              subKey = subKey.substring(0,pos1);
            }
          }
          indexKey2secondPass = sortString;
          CollationKey ckey = collator.getCollationKey(sortString);
          ba = ckey.toByteArray();
          // With a collator, element 0 holds the collation bytes, so sorting follows the locale
          // and element 1 holds the display text.
          indexKey.setElement(0, ba, ba.length, true);
        }
        int result = indexTree.findKey();

        boolean fixup = false;
        // When a known term lands just before an existing entry, that entry's display text may
        // start with "term,"; it is rewritten as an indented subterm, and the new entry takes over
        // the "term,  subterm" text.
        if ((!newTerm) && (result == Key.FOUND_LESS_THAN || result == Key.FOUND_LESS_THAN_FIRST))
        {
          String key1 = indexKey.getStringElement(0);
          String key2 = indexKey.getStringElement(1);
          int zdata = indexKey.getIntElement(2);

          int pos = key2.indexOf(',');
          if (pos > 0)
          {
            String newKey2 = key2.substring(pos + 1);
            if (term.equals(key2.substring(0,pos)))
            {
              // The stored key is set again in full so that deleteKey matches the exact entry.
              indexKey.setElement(0, key1);
              indexKey.setElement(1, key2);
              indexKey.setElement(2, zdata);
              indexTree.deleteKey();

              indexKey.setElement(0, key1);
              indexKey.setElement(1, "   " +newKey2);
              indexKey.setElement(2, zdata);
              indexTree.addKey();
              toc = (subKey == null) ? term : (term + ",  "+subKey);
              fixup = true;
              // This step restores the search key after the fixup changed element 0: the
              // collation bytes in collator mode, the lowercase sort text otherwise.
              if (collator != null)
                indexKey.setElement(0, ba, ba.length, true);
              else
                indexKey.setElement(0,indexKey2secondPass.toLowerCase());
            }
          }
        }
        if (result != Key.FOUND_EXACT)
        {
          // The counter starts at -1 after create, so the first id given out is 0.
          entryId = ++counter;
          if (fixup)
            indexKey.setElement(1, toc);
          else
          {
          	if (subKey == null)
              indexKey.setElement(1, term);
            else
              indexKey.setElement(1, (newTerm) ? (term + ",  "+subKey) : ("     " + subKey));
          }
          indexKey.setElement(2, counter);
          indexTree.addKey();
        }
        else
        {
          // The key already exists, so its id is reused and every URL for the term points to one
          // index entry.
          entryId = indexKey.getIntElement(2);
        }

        // Each call adds a topic row, so one index entry can have many URL rows.
        topicKey.setElement(0, entryId);
        topicKey.setElement(1, url);
        topicKey.setElement(2, title_index);
        topicKey.setElement(3, title);
        topicTree.addKey();

      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

   /**
    * Not used by this db.
    */
   public void set()
   {
   }

  public void initKeyElements()
  {
    indexElements = new KeyElement[3];
    // Element 0 must use the same type that set() writes: lowercase strings with no collator,
    // collation bytes with one.
    if (collator == null)
      indexElements[0] = new StringKeyElement();
    else
      indexElements[0] = new CollationKeyElement();
    indexElements[1] = new StringKeyElement();
    indexElements[2] = new IntKeyElement();

    topicElements = new KeyElement[4];
    topicElements[0] = new IntKeyElement();
    topicElements[1] = new StringKeyElement();
    topicElements[2] = new IntKeyElement();
    topicElements[3] = new StringKeyElement();
  }

  /**Write the index and array list to the backing store, and close it
   */
  public void save()
  {
    try
    {
      indexTree.save();
      topicTree.save();
      close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void close()
  {
    try
    {
      if (storage != null)
        storage.close();
    }
    catch (Exception Ex)
    {
      Ex.printStackTrace();
    }
  }

  /**Append an existing file
  */
  public void append( String tempPrefix, String baseName )
  {
    fileName = tempPrefix + baseName+"_index.dat";
    try
    {
      boolean bDoesNotExist = new File(fileName).exists()==false;
      if (bDoesNotExist) create(tempPrefix, baseName);
      else {
        storage = new Storage(fileName,4,false,true);
        initKeyElements();
        indexTree = new BTree(storage,"Index",indexElements,false);
        topicTree = new BTree(storage,"Topic",topicElements,false);
        // Continuing from the stored entry count keeps new ids after the old ones; the first new
        // id is count+1.
        counter = indexTree.getCount();
        System.out.println("Original Index count = " + String.valueOf(counter));
        indexKey = indexTree.getKey();
        topicKey = topicTree.getKey();
        seenKeys = new Vector();
      }
    }
    catch (FileNotFoundException fnx)
    {
      // ignored
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void open(String tempPrefix, String baseName)
  {
    fileName = tempPrefix + baseName+"_index.dat";
    try
    {
      File file = new File(fileName);
      if (!file.exists())
      {
        throw new FileNotFoundException(file.toString());
      }
      else
      {
        // Open is read-only: it never deletes the file, and it sets up neither the keys nor
        // seenKeys, so set() cannot be used after open alone.
        storage = new Storage(fileName,4,false,false);
        initKeyElements();
        indexTree = new BTree(storage,"Index",indexElements, false);
        topicTree = new BTree(storage,"Topic",topicElements, false);
      }
    }
    catch (FileNotFoundException fnx)
    {
      // nothing to open
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void create(String tempPrefix, String baseName)
  {
    try
    {
      fileName = tempPrefix + baseName+"_index.dat";
      storage = new Storage(fileName,4,true,true);
      initKeyElements();
      indexTree = new BTree(storage,"Index",indexElements,true);
      topicTree = new BTree(storage,"Topic",topicElements,true);
      indexKey = indexTree.getKey();
      topicKey = topicTree.getKey();
      seenKeys = new Vector();
      counter = -1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public DbIndex(RuleBasedCollator collator)
  {
    this.collator = collator;

  }
}
