package com.borland.primetime.help.helpdb;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.CollationKeyElement;
import com.borland.primetime.help.dataset.db.IntKeyElement;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.dataset.db.KeyElement;
import com.borland.primetime.help.dataset.db.Storage;
import com.borland.primetime.help.dataset.db.StringKeyElement;
import com.borland.primetime.help.scanner.HelpScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.CollationKey;
import java.text.RuleBasedCollator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
A class to manage a btree token file.  When the word "token" is used, it means a word.
*/
public class DbSearch implements Db
{

  /**
   * The locale of the language of this help file
   */
  private Locale locale;

  /**
   * The collator object used for sorting based on the user's locale
   */
  public RuleBasedCollator collator;

  /**
   * A collection of words to specifically exclude from indexing
   */
  private Vector exclusions;

  /**
   * Keep track of the number of entries
   */
  public int counter;

  /**
   * Keep track of the current token id
   */
  private int tokenId;

  /**
   * Keep track of the current token word
   */
  private String word;

  /**The tokenId/RegistryId btree.
  */
  private Key urlIdKey;
  public BTree urlidTree;
  private KeyElement urlIdElements[];

  /**The Word/TokenID btree.
  */
  private Key tokenKey;
  public BTree tokenTree;
  private KeyElement tokenElements[];

  /**The engins backing file.*/
  private Storage storage;

  /**
  * The file name corresponding to this instance of the db. 
  */
  private String fileName;
  
  /**
   * tries to determine if the current token should not be indexed
   * @param token - the current word (token)
   * @return boolean - true if token should be excluded
   */
  boolean isExcluded(String token)
  {
    // Exclusion words are stored in lowercase, so the test ignores case.
    return exclusions.contains(token.toLowerCase());
  }  

  /**
   * The current order lookup is as follows:
   * 1) Look for a zip (in HelpScanner.getScanner)
   * 2) Look in the help file directory (e.g. XXYYhelpdb)
   * 3) Throw back an empty vector.  (default: exclude nothing)  
   * 
   * @param helpdbPath - the relative path name to the db
   */
  public void fillExclusionSet(String helpdbPath)
  {
    exclusions = new Vector();
    Properties prop = new Properties();
    // The exclusion file is named by the language code only, e.g. "exclusions.en", so every
    // country of one language shares one list.
    String entryName = "exclusions."+locale.getLanguage();
    
    try
    {
      InputStream is = null;
      HelpScanner scanner = HelpScanner.getScanner();
      ZipFile jarFile = null;
      if (scanner != null)
        jarFile = scanner.getBooks().getBookZipFile();
      // When a book zip is present, only the zip is searched and the folder is never tried; a
      // missing entry leaves is null.
      if (jarFile != null) // check for a zipfile
      {
        ZipEntry entry = jarFile.getEntry(entryName);
        if (entry != null)
          is  = jarFile.getInputStream(entry);      
      }
      else // look in the local direcory  
        is = new FileInputStream(helpdbPath + entryName);
      // When no exclusion file is found, the list stays empty and nothing is excluded.
      if (is == null) // no exclusion fila available from either source
        return; // use default: all tokens not excluded
      prop.load(is); // load the input stream into a Properties object
        
      int ct = 0;
      for (Enumeration names = prop.keys(); names.hasMoreElements();)
      {
        // The property values are the excluded words, and the keys are ignored.
        String token = (String)prop.get(names.nextElement()); 
        exclusions.addElement(token.toLowerCase().trim());        
      }
    }
    catch (java.io.FileNotFoundException fnfe)
    {
      // Do nothing. It's ok if there are no exclusions.
    }
    catch(java.io.IOException ioe)
    {
      ioe.printStackTrace();
    }
  }
  
  /**
   * Add a token to the btree. 
   *
   * @param tokenWord_buff - An array of characters that make up the current token
   * @param tokenWord_len - The length of the urlPath buffer
   * @param id - The registry Id of this word 
   *
   */
  public void set(char[] tokenWord_buff, int tokenWord_len, int id)
  {
    try
    {
      byte ba[];
      if (tokenWord_len > 0)
      {
        word = new String(tokenWord_buff, 0, tokenWord_len).trim();
        // The test uses the trimmed word, and when a word is excluded neither tree is changed.
        if (!isExcluded(word)) // skip this token
        {
          if (collator == null)
          {
            tokenKey.setElement(0,word.toLowerCase());
          }
          else 
          {
            // collation key
            CollationKey ckey = collator.getCollationKey(word);
            ba= ckey.toByteArray();
            // With a collator, words that the collator ranks as equal give one key, so they share
            // a tokenId; the first spelling seen is the one stored in element 1.
            tokenKey.setElement(0,ba, ba.length, true);
          }
          int result = tokenTree.findKey();
          if ( result != Key.FOUND_EXACT) // create a unique tokenId for each word/token
          {
            // The counter starts at -1 after create, so the first tokenId is 0.
            tokenId = ++counter;
            tokenKey.setElement(1, word);
            tokenKey.setElement(2, tokenId);
            tokenTree.addKey();
          }
          else
          {
            tokenId = tokenKey.getIntElement(2); // retrieve an existing tokenId
          }
          urlIdKey.setElement(0, tokenId);
          urlIdKey.setElement(1, id);
          // One row is added per occurrence, with no duplicate check, so the same word and id pair
          // may be stored more than once.
          urlidTree.addKey();
        }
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
    tokenElements = new KeyElement[3];
    // The type of element 0 must match what set() stores: a lowercase string, or collation bytes.
    if (collator == null)
      tokenElements[0] = new StringKeyElement();
    else
      tokenElements[0] = new CollationKeyElement();
    tokenElements[1] = new StringKeyElement();
    tokenElements[2] = new IntKeyElement();

    urlIdElements = new KeyElement[2];
    urlIdElements[0] = new IntKeyElement();
    urlIdElements[1] = new IntKeyElement();
  }

  /**Write the index and array list to the backing store, and close it
   */
  public void save()
  {
    try
    {
      tokenTree.save();
      urlidTree.save();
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
    // fill the exclusions vector with items (words) in the exclusion file
    fillExclusionSet( tempPrefix );
    fileName = tempPrefix + baseName+"_search.dat";
    try
    {
      boolean bDoesNotExist = new File(fileName).exists()==false;
      if (bDoesNotExist) create(tempPrefix, baseName);
      else {
        storage = new Storage(fileName,4,false,true);
        initKeyElements();
        tokenTree = new BTree(storage,"Token",tokenElements,false);
        urlidTree = new BTree(storage,"UrlId",urlIdElements,false);
        // New tokenIds continue from the stored count, count+1 onward.
        counter = tokenTree.getCount();
        System.out.println("Original number of search entries=" + String.valueOf(counter));
        tokenKey = tokenTree.getKey();
        urlIdKey = urlidTree.getKey();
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
    fileName = tempPrefix + baseName+"_search.dat";
    try
    {
      File file = new File(fileName);
      if (!file.exists())
      {
        throw new FileNotFoundException(file.toString());
      }
      else
      {
        storage = new Storage(fileName,4,false,false);
        initKeyElements();
        tokenTree = new BTree(storage,"Token",tokenElements, false);
        urlidTree = new BTree(storage,"UrlId",urlIdElements, false);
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
      // fill the exclusions vector with items (words) in the exclusion file
      fillExclusionSet( tempPrefix );
      fileName = tempPrefix + baseName+"_search.dat";
      storage = new Storage(fileName,4,true,true);
      initKeyElements();
      tokenTree = new BTree(storage,"Token",tokenElements,true);
      urlidTree = new BTree(storage,"UrlId",urlIdElements,true);
      tokenKey = tokenTree.getKey();
      urlIdKey = urlidTree.getKey();
      counter = -1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public DbSearch(RuleBasedCollator collator,Locale locale)
  {
    this.collator = collator;
    this.locale = locale;
  }
}
