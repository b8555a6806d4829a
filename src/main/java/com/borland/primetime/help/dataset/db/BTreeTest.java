/*
 * Exercises a BTree2 stored in a Storage file by adding, finding, deleting and re-checking keys
 * built from an integer index, reopening the storage between phases. Each key has a string, an int
 * and a long element, all derived from the index, so a found key's stored values can be checked
 * against a fresh computation. The helpers all fill the shared key and then call one tree
 * operation, so openStorage must run first to create the tree and fetch its key.
 */
package com.borland.primetime.help.dataset.db;

/**A test of BTree2
*/
class BTreeTest
{
  BTree2 tree;
  Storage storage;
  KeyElement keyElements[];
  /**
   * The tree's own key buffer, fetched again on every open; a key from an earlier tree must not be
   * reused.
   */
  Key key;

  BTreeTest() {
    initKeyElements();
  }

  /**
   * Closes any earlier storage before opening again, then builds a new tree over it.
   */
  void openStorage(boolean show) throws Exception {
    if (storage != null) {
      storage.close();
      storage = null;
    }

    storage = new Storage("foo",1,show,true);

    tree = new BTree2(storage,"fooTree",keyElements,show);
    key = tree.getKey();
  }

  void initKeyElements() {
    // The element order must match fillKey and fillStringKey: string at 0, int at 1, long at 2.
    keyElements = new KeyElement[3];
    keyElements[0] = new StringKeyElement();
    keyElements[1] = new IntKeyElement();
    keyElements[2] = new LongKeyElement();
  }

  void runScenario(int total,boolean bugHunt) throws Exception {
    openStorage(true);//true -> delete the old file

    // some quick tests of boundary condition
    addAndFind("jkl"+((char)0x81)+"sdf"+((char)0x100)+"unk");
    addAndFind("j"+((char)0xFF)+"unk");
    addAndFind("abc"+((char)0xFFFF)+((char)0xFF39)+((char)0xFF38));
    addAndFind(((char)0xFFF0)+""+((char)0x1234)+"unk");

    for (int i=0; i<total; i++) {
      addAt(key,i);
    }

    for (int i=0; i<total; i++) {
      tree.findPosition(i);
    }
    int n = -1;
    for (int i=0; i<total; i++) {
      fillKey(key,i);
      // findKeyPosition sets key.position, which is then looked up again by position.
      tree.findKeyPosition();
      String id = key.getStringElement(0);
      int last = key.position;
      tree.findPosition(key.position);
    }
    for (int i=0; i<total; i++) {
    }
    for (int i=0; i<total; i++) {
      tree.findPosition(i);
    }
    openStorage(false);//false -> do not delete the old file

    verifyRange(key,0,total);

    openStorage(false);//false -> do not delete the old file

    // Ascending deletes leave only indexes i to total-1, so bugHunt checks just that range.
    for (int i=0; i<total; i++) {
      if (bugHunt) {
        verifyRange(key,i,total);
      }
      deleteAt(key,i);
    }

    for (int i=0; i<total; i++) {
      addAt(key,i);
    }

    openStorage(false);

    verifyRange(key,0,total);

    // Each index is deleted and re-added, so the whole range must be present afterwards.
    for (int i=0; i<total; i++) {
      deleteAt(key,i);
      if (bugHunt) {
        verifyRange(key,0,i);
        verifyRange(key,i+1,total);
      }
      if (findAt(key,i) != Key.FOUND_EXACT) {
        addAt(key,i);
        if (bugHunt) {
          verifyRange(key,0,total);
        }
      }
    }
    verifyRange(key,0,total);

    openStorage(false);//false -> do not delete the old file

    verifyRange(key,0,total);

    for (int i=0; i<total; i++) {
      if (bugHunt) {
        verifyRange(key,i,total);
      }
      deleteAt(key,i);
    }

    openStorage(false);//false -> do not delete the old file

    for (int i=0; i<total; i++) {
      addAt(key,i);
    }
    verifyRange(key,0,total);


    openStorage(false);//false -> do not delete the old file
    // Deletes in descending order, the reverse of the earlier passes.
    for (int i=total-1; i>-1; i--) {
      deleteAt(key,i);
    }
    openStorage(false);//false -> do not delete the old file
  }

  private void addAndFind(String topic) throws Exception
  {
    fillStringKey(key,topic);
    tree.addKey();
    tree.findKey();
  }

  private void verifyRange(Key key, int start, int end) throws Exception
  {
    StringBuffer sb = new StringBuffer();
    // Walks from end-1 down to start; with start >= end nothing is checked.
    for (int i = end - 1; i >= start; i--)
    {
      findAt(key, i);
      if (findAt(key,i) != Key.FOUND_EXACT) {
        throw new IllegalStateException("key " + i + " not found");
      }
      // After an exact find the key holds the stored elements, which must equal the values fillKey
      // derived.
      if (key.getIntElement(1) != mixInt(i)) {
        throw new IllegalStateException("key " + i + " has int " + key.getIntElement(1));
      }
      if (key.getLongElement(2) != mixLong(i)) {
        throw new IllegalStateException("key " + i + " has long " + key.getLongElement(2));
      }
    }
  }

  private int findPathAt(Key key, int index) throws Exception
  {
    fillKey(key,index);
    return tree.findKeyShowPath();
  }

  private int findAt(Key key, int index) throws Exception
  {
    fillKey(key,index);
    return tree.findKey();
  }

  private void deleteAt(Key key, int index) throws Exception
  {
    fillKey(key,index);
    tree.deleteKey();
  }

  private void addAt(Key key, int index) throws Exception
  {
    fillKey(key,index);
    tree.addKey();
  }

  private void fillStringKey(Key key, String v) throws Exception
  {
    // Zeros the int and long so only the string varies.
    key.setElement(0,v);
    key.setElement(1,0);
    key.setElement(2,(long)0);
  }

  private void fillKey(Key key, int index) throws Exception
  {
    StringBuffer sb = new StringBuffer();
    sb.append(index);
    // The index comes first, so keys sort as text: "10..." before "2...".
    sb.append("onelongkeyandmanymoremsdfasdfasdfasdfasdfasfdsadfoasfdasdfasdfsadfasdfasdasdfasdfasdfasdfasdfasff");
    key.setElement(0,sb.toString());
    key.setElement(1,mixInt(index));
    key.setElement(2,mixLong(index));
  }

  private long mixLong(long idx)
  {
    // Example: idx 3 gives 3 + (255 << 3) = 2043.
    return idx + ((long) 0xFF << (idx % 8));
  }

  private int mixInt(int idx)
  {
    // Example: idx 5 gives 5 + (255 << 1) = 515.
    return idx + (0xFF << (idx % 4));
  }
}
