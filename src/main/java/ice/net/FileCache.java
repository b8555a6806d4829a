/*
 * Keeps a disk-backed cache in which each submitted CacheEntry is serialized into its own numbered
 * file, while two in-memory tables map each key to its file name and to a CacheEntry2 record of
 * its timing fields. submit stores or replaces entries, get reads the file back after an expiry
 * check, and whenever the summed file sizes exceed the limit the least recently accessed entries
 * are evicted until they fit. The timing records are also written in a compact binary form to
 * dictionary.ice on every 21st counted get or store and after each eviction run. At construction
 * the dictionary is read, then the tables are rebuilt by scanning the entry files. Expiry is
 * decided by the CacheManager, so setManager must be called before get, submit or clearExpired.
 */
package ice.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * storeEntry, removeEntry and rebuildIndex update both tables together, and has() looks only at
 * the file table, so a key counts as cached only while it has a file name.
 */
public class FileCache implements Cache {

    private String name;
    /**
     * Sum in bytes of the lengths of the entry files in the tables; storeEntry and rebuildIndex
     * add to it, removeEntry subtracts, clear resets it to zero.
     */
    private long currentSize;
    /**
     * Going above this after a store or a setMaxSize call triggers eviction.
     */
    private long maxSize;
    private String directory = "";
    /**
     * Starts at zero on every run; nextFileName moves it past names already on disk.
     */
    private int fileCounter;
    // hashtable of dictionary entries with keys as keys
    private Hashtable entries;
    // hashtable of file names with url names as keys
    private Hashtable keyToFile;
    /**
     * Counts gets of present keys and stores since the last periodic save.
     */
    private int operationCount = 0;
    // number of operations after which the dictionary is saved
    private int saveInterval = 20;
    /**
     * Decides expiry and is told about evicted or deleted entries; null until setManager is
     * called.
     */
    private CacheManager manager;





    /**
     * Creates a disk cache that keeps its files in the given directory.
     */
	public FileCache(String directory) {
		super();
        setDirectory(directory);
		initialize();
	}




    /**
     * Walks the parallel headerNames and headerValues arrays and returns the value of the first
     * name equal to the requested one ignoring case, or null if none matches.
     */
    String findHeader(CacheEntry entry, String header) {
        int match = -1;
        for (int index = 0;index < entry.headerNames.length; index++) {
            if (entry.headerNames[index].equalsIgnoreCase(header)) {
              return entry.headerValues[index];
            }
        }

        // no case insensitive match found
        return null;
    }






    /**
     * Returns the key with the smallest lastAccessed; ties keep the first one seen and an empty
     * table gives null. Example: records with 300, 100 and 200 give the key of the one with 100.
     */
    String oldestKey()
    {
        Enumeration elements = entries.elements();

        String eldest = null;
        long lowest = Long.MAX_VALUE;
        while (elements.hasMoreElements())
        {
            CacheEntry2 current = (CacheEntry2) elements.nextElement();
            if (current.lastAccessed < lowest)
            {
                lowest = current.lastAccessed;
                eldest = current.key;
            }
        }
        return eldest;
    }


    /**
     * Files that cannot be opened or read as a serialized CacheEntry, which includes
     * dictionary.ice with its plain binary layout, are skipped by the empty catch blocks.
     */
    void rebuildIndex() {
        // re-establish the dictionary from the entry files in the directory
        Hashtable newAccessed = new Hashtable();
        File f = new File(directory);
        if (f.isDirectory()) {
            String files[] = f.list();
            for (int index = 0;index < files.length;index++) {
                try {
                    FileInputStream fis = new FileInputStream(directory + File.separatorChar + files[index]);
                    ObjectInputStream cache_fileIn = new ObjectInputStream(fis);
                    CacheEntry entry = (CacheEntry) cache_fileIn.readObject();
                    fis.close();
                    CacheEntry2 entry2 = new CacheEntry2();
		    entry2.key = entry.key;
		    entry2.requestTime = entry.requestTime;
                    entry2.lastAccessed = entry.lastAccessed;
		    entry2.responseTime = entry.responseTime;
		    entry2.expires = entry.expires;
		    entry2.maxAge = entry.maxAge;
                // Each readable file adds its key to both tables and its length to currentSize,
                // which is added to and not reset here.
                newAccessed.put(entry2.key, entry2);
                    keyToFile.put(entry2.key, files[index]);
                    currentSize += new File(f, files[index]).length();
                } catch (IOException e) {
                } catch (ClassNotFoundException cnfe) {}
            }
           // The rebuilt records replace those loadDictionary read only when the directory exists;
           // otherwise the loaded records stay.
           entries = newAccessed;
        }
    }


    /**
     * Reads the layout saveDictionary writes: an entry count, then per entry the key length, that
     * many two-byte chars and five longs in the order requestTime, lastAccessed, responseTime,
     * expires, maxAge. Example: key "ab" takes 4 + 4 + 40 = 48 bytes.
     */
    boolean loadDictionary() {
        Hashtable loadedDictionary = new Hashtable();
        try {
            FileInputStream fis = new FileInputStream(directory + File.separatorChar + "dictionary.ice");
            DataInputStream dictionary = new DataInputStream(fis);
            int entryCount = dictionary.readInt();
            for (int index = 0;index < entryCount;index++) {
                // read length of string.
                CacheEntry2 currentEntry = new CacheEntry2();
                StringBuffer sb = new StringBuffer();
                int stringLength = dictionary.readInt();
                for (int stringIndex = 0;stringIndex < stringLength;stringIndex++) {
                    sb.append(dictionary.readChar());
                }
                currentEntry.key = new String(sb);
                currentEntry.requestTime = dictionary.readLong();
                currentEntry.lastAccessed = dictionary.readLong();
                currentEntry.responseTime = dictionary.readLong();
                currentEntry.expires = dictionary.readLong();
                currentEntry.maxAge = dictionary.readLong();
                loadedDictionary.put(currentEntry.key, currentEntry);
            }
            // overwrite the current dictionary with this one
            if (entries != null) {entries.clear();}
            // The table is replaced only after the whole file parsed, so a truncated file leaves
            // the current table as it was.
            entries = loadedDictionary;
        } catch (IOException e) {
            // delete dictionary if it exists.
            File df = new File(directory + File.separatorChar + "dictionary.ice");
            if (df.exists()) {
                df.delete();
            }
            return false;
        }
        return true;
    }


    /**
     * Writes to dictionary.tmp first and only then deletes dictionary.ice and renames the
     * temporary file over it, so a failure while writing leaves the old dictionary in place; the
     * write order must match loadDictionary's read order.
     */
    void saveDictionary() {
        try {
            FileOutputStream fos = new FileOutputStream(directory + File.separatorChar + "dictionary.tmp");
            DataOutputStream dictionary = new DataOutputStream(fos);
            Enumeration e = entries.elements();
            dictionary.writeInt(entries.size());
            while (e.hasMoreElements()) {
                CacheEntry2 currentEntry = (CacheEntry2) e.nextElement();
                dictionary.writeInt(currentEntry.key.length());
                dictionary.writeChars(currentEntry.key);
                dictionary.writeLong(currentEntry.requestTime);
                dictionary.writeLong(currentEntry.lastAccessed);
                dictionary.writeLong(currentEntry.responseTime);
                dictionary.writeLong(currentEntry.expires);
                dictionary.writeLong(currentEntry.maxAge);
            }
            dictionary.close();
            fos.close();
            File source = new File(directory + File.separatorChar + "dictionary.tmp");
            File dest = new File(directory + File.separatorChar + "dictionary.ice");
            // delete old dictionary
            if (dest.exists())
                dest.delete();

            source.renameTo(dest);
        } catch (IOException e) {
        }
    }


    boolean isEntryExpired(CacheEntry2 entry) {
          // the cache manager decides whether the entry has expired
          return manager.isExpired(entry.expires, entry.responseTime, entry.requestTime, entry.maxAge);
    }

    public String getName() {
      return name;
    }


    /**
     * Unknown keys give null without counting an operation. A known but expired entry is removed,
     * file and size included, and gives null; otherwise a fresh CacheEntry is deserialized from
     * its file, and a read failure also gives null while leaving the entry in place.
     */
    public CacheEntry get(String name) {
      if (!has(name)) {
        return null;
      }
      operationCount++;
      // The save happens on the 21st counted operation: counts 1 to 20 pass, 21 exceeds the
      // interval of 20 and resets the counter.
      if (operationCount > saveInterval) {
          // let's save the hashtable
          saveDictionary();
          operationCount = 0;
      }
      if (isEntryExpired((CacheEntry2)entries.get(name))) {
          removeEntry(name);
          return null;
      }


      CacheEntry rc = null;
      try {
          String fileName = (String) keyToFile.get(name);
          FileInputStream fis = new FileInputStream(directory + File.separatorChar + fileName);
          ObjectInputStream cache_fileIn = new ObjectInputStream(fis);
          CacheEntry entry = (CacheEntry) cache_fileIn.readObject();
          fis.close();
          rc = entry;
      } catch (IOException e) {
      } catch (ClassNotFoundException cnfe) {
      }
      return rc;
    }


    private CacheEntry2 entryFor(String key) {
        return (CacheEntry2) entries.get(key);
    }


    /**
     * Each expired record found while walking the timing table loses its file and its share of
     * currentSize.
     */
    public void clearExpired() {
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            CacheEntry2 entry = (CacheEntry2) e.nextElement();
            if (isEntryExpired(entry)) {
                removeEntry(entry.key);
            }
        }
    }





    /**
     * Changes only the in-memory record, which reaches dictionary.ice at the next save; the entry
     * file keeps its old value, and startup rebuilds records from those files. Null dates and
     * unknown keys are ignored.
     */
    public void setExpires(String name, Date e) {
      CacheEntry2 entry = (CacheEntry2) entries.get(name);
      if (entry != null && e != null) {
          entry.expires = e.getTime();
      }
    }


    public long getMaxSize() {
      return maxSize;
    }


    /**
     * A limit below the current size evicts at once.
     */
    public void setMaxSize(long maxSize) {
      this.maxSize = maxSize;
      if (currentSize > this.maxSize) {
            evictToFit();
      }
    }



    /**
     * Removes the oldest entry one at a time until currentSize is at most maxSize. With a manager
     * set, each victim is first read back through get so it can be reported; that read counts
     * toward the periodic save, and an expired victim is removed by get and not reported. Example:
     * maxSize 1000, currentSize 1500, oldest files of 400 then 300 bytes: 1500 becomes 1100, then
     * 800, and the loop stops.
     */
    private void evictToFit() {
        while (currentSize > maxSize) {
            String toEvict = oldestKey();
            // get the entry before removing it.
            if (manager != null) {
                CacheEntry entry = get(toEvict);
                if (entry != null) manager.wasDeleted(entry, this);
            }
            removeEntry(toEvict);
        }
        saveDictionary();
    }

    /**
     * Deletes every entry file in the file table and empties both tables; dictionary.ice stays on
     * disk.
     */
    public void clear() {
      entries.clear();
      Enumeration filesToRemove = keyToFile.elements();
      while (filesToRemove.hasMoreElements()) {
        String s = (String) filesToRemove.nextElement();
        File d = new File(directory + File.separatorChar + s);
        d.delete();
      }
      keyToFile.clear();
      currentSize = 0;
    }


    /**
     * Since finalization calls clear, the entry files are deleted when the collector finalizes
     * this object.
     */
    protected void finalize() {

      clear();
      try {
          super.finalize();
      } catch (Throwable t) {
      }
    }


    public long getCurrentSize() {
        return currentSize;
    }



    /**
     * The parameter is a cache key; unknown keys are ignored. The length is read before deleting
     * because a missing file reports length zero.
     */
    private void removeEntry(String fileName) {
        String name = (String) keyToFile.get(fileName);
        if (name != null) {
            keyToFile.remove(fileName);
            entries.remove(fileName);
            File f = new File(directory + File.separatorChar + name);
            currentSize -= f.length();
            // remove the old file
            f.delete();
            f = null;
        }
    }


    public String getDirectory () {
      return directory;
    }


    /**
     * The directory changes only if it exists or can be created; otherwise the previous value is
     * kept.
     */
    public void setDirectory(String directory) {
      File d = new File(directory);
      if (d.exists() || d.mkdirs()) {
        this.directory = directory;
      }
    }


    /**
     * An IOException leaves both tables and currentSize unchanged.
     */
    private void storeEntry(CacheEntry cacheData) {
        operationCount++;
        if (operationCount > saveInterval) {
            // let's save the hashtable
            saveDictionary();
            operationCount = 0;
        }
        // set the cached entry2 for the hashtable
        CacheEntry2 entry2 = new CacheEntry2();
        entry2.key = new String(cacheData.key);
        entry2.requestTime = cacheData.requestTime;
        entry2.lastAccessed = cacheData.lastAccessed;
        entry2.responseTime = cacheData.responseTime;
        entry2.expires = cacheData.expires;
        entry2.maxAge = cacheData.maxAge;

        try {
            String fileName = nextFileName();
            FileOutputStream fos = new FileOutputStream(directory + File.separatorChar + fileName);
            ObjectOutputStream cache_file = new ObjectOutputStream(fos);
            cache_file.writeObject(cacheData);
            cache_file.flush();
            cache_file.close();
            fos.close();
            // The tables are updated only after the streams are closed, so the length added is the
            // file's final size.
            keyToFile.put(cacheData.key, fileName);
            // add the size of the written file to the currentSize
            File f = new File(directory + File.separatorChar + fileName);
            currentSize += f.length();
            entries.put(cacheData.key, entry2);
            if (currentSize > maxSize) {
                // let's throw out the oldest object
                evictToFit();
            }
        } catch (IOException e) {
        }
    }

    /**
     * The entry counts as modified when its stored requestTime is earlier than the Last-Modified
     * header of the new data; a null parse result means not modified. The key must already be in
     * the table, which submit checks through has().
     */
    private boolean isModified(CacheEntry cacheData) {
      CacheEntry2 entry = (CacheEntry2) entries.get(cacheData.key);
      Date lastAccessed = new Date(entry.requestTime);
      Date lastModified = Util.parseDate(cacheData.getHeader("Last-Modified"));
      if (lastAccessed != null && lastModified != null) {
        if (lastAccessed.before(lastModified)) {
            // last modified after last accessed, so modified
            return true;
       }
      }
      return false;
   }

    /**
     * Example: with the counter at 0 and CacheFile0.ice and CacheFile1.ice present, the result is
     * CacheFile2.ice and the counter ends at 3.
     */
    private String nextFileName () {
        String fileName = new String("CacheFile" + fileCounter + ".ice");
        fileCounter++;
        // skip the files of an earlier run
        if (new File(directory, fileName).exists()) return nextFileName();
        return fileName;
    }




    /**
     * With informManager set the entry is read before removal; an expired entry is already removed
     * by that get, returns null, and is not reported.
     */
    public void delete(String name, boolean informManager) {
        if (has(name)) {
        	CacheEntry ce = null;
        	if (informManager) {
        		ce = get(name);
        	}
            removeEntry(name);
            if (manager != null) {
            	if (informManager && ce != null) {
                  manager.wasDeleted(ce, this);
            	}
            }
        }
    }

    public boolean has(String name) {
      if (keyToFile.containsKey(name)) {
        return true;
      }
      return false;
    }


	/**
	 * A present entry is replaced only when expired or modified; otherwise the old file stays and
	 * the submitted data is dropped.
	 */
	public void submit(CacheEntry cacheData) {
        if (has(cacheData.key)) {
              if (isEntryExpired(entryFor(cacheData.key))) {
                  removeEntry(cacheData.key);
                  storeEntry(cacheData);

              } else if (isModified(cacheData)) {
                  // document has been modified since last access
                  removeEntry(cacheData.key);
                  storeEntry(cacheData);
              }
          } else {
              storeEntry(cacheData);
          }
    }

    public void setManager(CacheManager manager) {
        this.manager = manager;
    }

    private void initialize() {

        name = "default file cache";

        // default max size of 10 million bytes.
        maxSize = 10000000;
        // Both tables must exist before loading, since rebuildIndex puts into keyToFile directly.
        keyToFile = new Hashtable();
        entries = new Hashtable();
        // The dictionary holds no file names, so the key-to-file map is always rebuilt from the
        // entry files, and their entries are the ones kept.
        loadDictionary();
        rebuildIndex();
    }


}
