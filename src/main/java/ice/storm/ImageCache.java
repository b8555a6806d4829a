package ice.storm;

import ice.net.URLStreamHandlerFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class takes care of image management. It can be used by pilots to
 * get images instead of using java.awt.Toolkit directly. Apart from temporary
 * caching images are flushed from memory when not used anymore.
 * Pilots may just use the getImage, stopLoading and release methods.
 *
 * <p>
 * For GC purposes pilots should call either release or stopLoading and not
 * mix them for the same image.
 */

public class ImageCache {
    /**
     *A holder class for a cache entry.
     */
    class Entry {
	Image image;
	URL url;
	URL imageUrl;
	int refCount;
	long expireTime;
	Entry next;
	ImageLoader loader;
	boolean stopped = false;
	boolean needsFlush = false;

	Entry(Image image, URL url, URL imageUrl) {
	    this.image = image;
	    this.url = url;
	    this.imageUrl = imageUrl;
	}
    }

    int imageCounter;
    protected int numEntries = 0;
    protected int timeout = 30;
    private int idleCount = 0;
    protected Entry first;
    protected Hashtable urlToEntry;
    protected Hashtable imageToEntry;

    synchronized protected void addEntry(Entry entry) {
	entry.next = first;
	first = entry;
	urlToEntry.put(entry.url, entry);
	imageToEntry.put(entry.image, entry);
	numEntries++;
    }

    synchronized protected Entry getEntryByUrl(URL url) {
	return (Entry)urlToEntry.get(url);
    }

    synchronized protected Entry getEntryByImage(Image image) {
	return (Entry)imageToEntry.get(image);
    }

    /**
     * Flushes all images that are idle for longer than the timeout period
     * by being released, or all images when forced.
     * This must be called from time to time so that images no longer used
     * can free their memory.
     */
    public void flushImages(boolean forced) {
	// Runs only when some entry is idle and a timeout is set, unless forced. A timeout of 0 means
	// released images never expire here; only a forced flush removes them.
	if (forced || idleCount != 0 && timeout != 0) {
	    Vector toFlush = null;
	    Entry prev = null;
	    synchronized(this) {
		// Copied but not used afterwards; idleCount itself is updated in the loop.
		int c = idleCount;
		long time = System.currentTimeMillis();
		Entry entry = first;
		while (entry != null) {
		    if ((entry.refCount == 0 && entry.expireTime <= time)
			|| forced) {
			// Images are only collected while the lock is held. Image.flush() is called after the
			// synchronized block ends.
			if (toFlush == null) {
			    toFlush = new Vector();
			}
			toFlush.addElement(entry.image);
			urlToEntry.remove(entry.url);
			imageToEntry.remove(entry.image);
			if (prev != null) {
			    prev.next = entry.next;
			}
			else {
			    first = entry.next;
			}
			// A forced flush also removes entries that are still referenced, so idleCount is
			// lowered only for entries that were counted as idle.
			if (entry.refCount == 0) {
			    idleCount--;
			}
			numEntries--;
			// The unlinked entry's next is still intact. prev stays where it is because the
			// current entry is gone.
			entry = entry.next;
		    }
		    else {
			prev = entry;
			entry = entry.next;
		    }
		}
	    }
	    if (toFlush != null) {
		for (int i = 0; i < toFlush.size(); i++) {
		    ((Image)toFlush.elementAt(i)).flush();
		}
	    }
	}
    }

    /**
     * Called by pilots when an image is not used anymore.
     */
     public void release(Image image) {
	Entry entry = getEntryByImage(image);
	if (entry != null) {
	    // Reaching zero starts the expiry clock. With the default timeout of 30 seconds, the entry
	    // expires 30000 ms after the last release.
	    entry.refCount--;
	    if (entry.refCount == 0) {
		idleCount++;
		entry.expireTime
		    = System.currentTimeMillis() + timeout * 1000;
	    }
	}
    }

    /**
     * Called by pilots to notify this cache that no more images should be
     * loaded.
     */
     public void stopLoading(Image image) {
	Entry entry = getEntryByImage(image);
	if (entry != null) {
	    ImageLoader loader = entry.loader;
	    entry.loader = null;
	    if (loader != null) {
		entry.needsFlush = loader.stop();
	    } else {
		entry.stopped = true;
	    }
	}
    }

    /**
     * Called by pilots to get an image.
     */
    public Image getImage(URL url) {
	Entry entry = getEntryByUrl(url);
	if (entry == null) {
	    // Each new image gets a distinct "image:N" URL, handled by the stream handler registered
	    // in the constructor. attachLoader matches entries by this exact URL object.
	    URL imageUrl = createImageUrl(url);
	    Image image = Toolkit.getDefaultToolkit().getImage(imageUrl);
	    if (image == null) return null;
	    entry = new Entry(image, url, imageUrl);
	    addEntry(entry);
	}
	else {
	    entry.stopped = false;
	    // Set when loading was stopped part way. Flushing makes the image load again for the new
	    // user.
	    if (entry.needsFlush) {
		entry.needsFlush = false;
		entry.image.flush();
	    }
	    // An idle entry is taken back into use, so it no longer counts as idle.
	    if (entry.refCount == 0) {
		idleCount--;
	    }
	}
	entry.refCount++;
	return entry.image;
    }

    URL attachLoader(URL url, ImageLoader loader) {
	synchronized (this) {
	    Entry entry = first;
	    while (entry != null) {
		// Compared by identity, not equals(). The loader must hand back the same URL object that
		// was passed to the Toolkit.
		if (entry.imageUrl == url) {
		    if (entry.loader != null && entry.loader != loader) {
		    }
		    entry.loader = loader;
		    if (entry.stopped) {
			entry.needsFlush = true;
			// Null tells the loader the image was stopped before it attached. needsFlush makes the
			// next getImage reload it.
			return null;
		    }
		    return entry.url;
		}
		entry = entry.next;
	    }
	}
	return null;
    }
    private URL createImageUrl(URL url) {
	imageCounter++;
	try {
	    return new URL("image:" + imageCounter);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	// If the "image:" URL cannot be built, the image is loaded from the original URL instead.
	return url;
    }
    public void dispose() {
	flushImages(true);
    }
    /**
     * Gets the number of seconds that an unused image stays cached in memory.
     */
    public int getExpire() {
	return timeout;
    }
    /**
     * Sets the number of seconds that an unused image stays cached in memory.
     */
    public void setExpire(int seconds) {
	timeout = seconds;
    }

    /*
     * Singleton support
     */
    protected ImageCache() {
	urlToEntry = new Hashtable();
	imageToEntry = new Hashtable();
	URLStreamHandlerFactory.addStreamHandler(
					"image",
					"ice.storm.ImageHandler");
    }
    private static ImageCache instance;
    /**
     * Singleton accessor. When no other cache is set this returns a cache which
     * contains all images for all documents.
     */
    public static ImageCache getInstance() {
	if (instance == null) {
	    instance = new ImageCache();
	}
	return instance;
    }
    public static void setInstance(ImageCache imageCache) {
	// Takes effect only before the first getInstance() or setInstance() call. Later calls are
	// ignored.
	if (instance == null) {
	    instance = imageCache;
	}
    }
}
