package com.borland.primetime.help.helpdb;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.IntKeyElement;
import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.dataset.db.KeyElement;
import com.borland.primetime.help.dataset.db.Storage;
import com.borland.primetime.help.dataset.db.StringKeyElement;

import java.io.File;
import java.io.FileNotFoundException;

/**
A class to manage a btree table of contents file (e.g. XXYYhelpdb/_toc.dat)
*/
public class DbToc implements Db
{

  /**
   * keep track of the number of entries
   */
  public int counter;

  /**
   * list of parent ids upto a level of 17
   */
  private int parentIds[];

  /**
   * Temporary storage of the current(build time) URL
   */
  private String url;

  /**
   * Temporary storage of the current(build time) TOC for the current topic
   */
  private String topicText;

  /**The urlTree btree
  */
  public Key urlKey;
  public BTree urlTree;
  private KeyElement urlElements[];

  /**The children btree
  */
  public Key childKey;
  public BTree childTree;
  private KeyElement childElements[];

  /**The ID-Topic btree
  */
  public Key idKey;
  public BTree idTree;
  private KeyElement idElements[];

  /**The topic btree.
  */
  public Key topicKey;
  public BTree topicTree;
  private KeyElement topicElements[];

  /**The engins backing file.
  */
  private Storage storage;

  /**The file name corresponding to this instance of the db.*/
  private String fileName;

  /**
   * Add the root node topic to the btrees.
   */
  public void setRootNode()
  {
    try
    {
      // The root always takes id 0 after create, and append resets the level 0 parent to 0 to
      // match.
      String tocRootString = "JBuilder Help";
      topicKey.setElement(0, tocRootString);
      topicKey.setElement(1, counter);
      topicTree.addKey();

      idKey.setElement(0, counter);
      idKey.setElement(1, tocRootString);
      idTree.addKey();

      // tag the root node as not having any child entries.
      childKey.setElement(0, counter);
      // A -1 child row marks that the node has been registered; linkChild adds children only where
      // such a row exists.
      childKey.setElement(1, -1);
      childTree.addKey();

      urlKey.setElement(0, counter);
      urlKey.setElement(1, 1);
      urlKey.setElement(2, "");
      urlTree.addKey();

      // Make sure to set the parent pointer for the current level
      parentIds[0] = counter;

      // increment the register id of the current topic
      counter++;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The parent is the latest topic one level up; a level below 1 is treated as 1, so it links to
   * the root.
   */
  private void linkChild(int level, int child)
  {
    try
    {
      if (level < 1)
        level = 1;
      // If no topic has been set at level-1 yet, the slot holds -1, no row is found, and no link
      // is made.
      int parentId = parentIds[level-1];
      childKey.setElement(0, parentId);
      // has this parent had any children?
      if (childTree.findKey() == Key.FOUND_EXACT)
      {
        childKey.setElement(1, child);
        childTree.addKey();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Add a topic to the various btrees.
   *
   * @param topic_buff - An array of characters that make up the current topic
   * @param topic_len - The length of the topic buffer
   * @param urlPath_buff - An array of characters that make up the current URL
   * @param urlPath_len - The length of the urlPath buffer
   * @param level - The level of the current topic
   * @param index - The index of the url associated with this topic.
   *
   */
  public void set(char[] topic_buff, int topic_len, char[] urlPath_buff, int urlPath_len,int level,int index)
  {
    try
    {
      if (topic_len > 0)
      {
        StringBuffer newTopic = new StringBuffer();
        boolean lastWasSpace = true;
        // Runs of space characters collapse to one, and leading spaces are dropped; a single
        // trailing space can stay, as in "  a   b " giving "a b ".
        for (int i=0; i<topic_len;i++)
        {
          if (Character.isSpaceChar(topic_buff[i]))
          {
        // keep only the first space of any sequence, drop leading spaces
            if (!lastWasSpace)
              newTopic.append(topic_buff[i]);
            lastWasSpace = true;
          }
          else
          {
            newTopic.append(topic_buff[i]);
            lastWasSpace = false;
          }
        }

        topicText  = newTopic.toString();
        if (urlPath_len > 0)
      {
        url = String.copyValueOf(urlPath_buff, 0, urlPath_len);
      }
      else
        url = "";
        topicKey.setElement(0, topicText);
        // Topic text must be unique, so each duplicate gets one more trailing space until no match
        // is found; the id tree keeps the changed text.
        while (topicTree.findKey() == Key.FOUND_EXACT)
        {
          topicText += " ";
          topicKey.setElement(0, topicText);
        }

        topicKey.setElement(1, counter);
        topicTree.addKey();

        idKey.setElement(0, counter);
        idKey.setElement(1, topicText);
        idTree.addKey();

        // tag the current node as not having any child entries.
        childKey.setElement(0, counter);
        childKey.setElement(1, -1);
        childTree.addKey();

        urlKey.setElement(0, counter);
        urlKey.setElement(1, index);
        urlKey.setElement(2, url);
        urlTree.addKey();

        // Make sure to set the parent pointer for the current level
        parentIds[level < 1 ? 1 : level] = counter;

        // add the current topic as a child of the parent one level up
        linkChild(level, counter);

        // increment the register id of the current topic
        counter++;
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
    topicElements = new KeyElement[2];
    topicElements[0] = new StringKeyElement();
    topicElements[1] = new IntKeyElement();

    idElements = new KeyElement[2];
    idElements[0] = new IntKeyElement();
    idElements[1] = new StringKeyElement();

    childElements = new KeyElement[2];
    childElements[0] = new IntKeyElement();
    childElements[1] = new IntKeyElement();

    urlElements = new KeyElement[3];
    urlElements[0] = new IntKeyElement();
    urlElements[1] = new IntKeyElement();
    urlElements[2] = new StringKeyElement();
  }

  /**Write the index and array list to the backing store, and close it
   */
  public void save()
  {
    try
    {
      topicTree.save();
      idTree.save();
      childTree.save();
      urlTree.save();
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

  public void open(String tempPrefix, String baseName)
  {
    fileName = tempPrefix + baseName+"_toc.dat";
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
        topicTree = new BTree(storage,"Topic",topicElements, false);
        idTree = new BTree(storage,"Id",idElements, false);
        childTree = new BTree(storage,"ChildList",childElements, false);
        urlTree = new BTree(storage,"Url",urlElements, false);
        topicKey = topicTree.getKey();
        idKey = idTree.getKey();
        childKey = childTree.getKey();
        urlKey = urlTree.getKey();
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

  /**Append an existing file
  */
  public void append( String tempPrefix, String baseName )
  {
    fileName = tempPrefix + baseName+"_toc.dat";
    try
    {
      boolean bDoesNotExist = new File(fileName).exists() == false;
      if (bDoesNotExist) create(tempPrefix, baseName);
      else
      {
        storage = new Storage(fileName,4,false,true);
        initKeyElements();
        topicTree = new BTree(storage,"Topic",topicElements, false);
        idTree = new BTree(storage,"Id",idElements, false);
        childTree = new BTree(storage,"ChildList",childElements, false);
        urlTree = new BTree(storage,"Url",urlElements, false);
        topicKey = topicTree.getKey();
        idKey = idTree.getKey();
        childKey = childTree.getKey();
        urlKey = urlTree.getKey();
        // Appended topics continue from the stored topic count, the root included; deeper parent
        // pointers are cleared, so the first new topic should sit at level 1.
        counter = topicTree.getCount();
        // reset the list of parent ids, with the root at level 0
        parentIds = new int[18];
        for (int i=1; i < 18; i++)
        {
          parentIds[i] = -1;
        }
        parentIds[0] = 0;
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

  public void create(String tempPrefix, String baseName)
  {
    fileName = tempPrefix + baseName+"_toc.dat";
    try
    {
      storage = new Storage(fileName,4,true,true);
      initKeyElements();
      topicTree = new BTree(storage,"Topic",topicElements,true);
      idTree = new BTree(storage,"Id",idElements,true);
      childTree = new BTree(storage,"ChildList",childElements,true);
      urlTree = new BTree(storage,"Url",urlElements,true);
      topicKey = topicTree.getKey();
      idKey = idTree.getKey();
      childKey = childTree.getKey();
      urlKey = urlTree.getKey();
      // reset the list of parent ids
      parentIds = new int[18];
      for (int i=0; i < 18; i++)
      {
        parentIds[i] = -1;
      }
      // This must be set before setRootNode, which gives the root id 0 and moves the counter to 1.
      counter = 0;
      setRootNode();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
