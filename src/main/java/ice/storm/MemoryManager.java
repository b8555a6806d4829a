/*
 * Answers whether the heap is short of memory, judged against a minimum free amount and an assumed
 * maximum heap size, both settable and both read from system properties at construction.
 * isLowMemory tries cheap checks first and forces garbage collection only as a last resort, and
 * one instance is shared through a replaceable singleton.
 */
package ice.storm;

public class MemoryManager {
    protected long maxMemory;
    protected long minMemory = 300000;

    public boolean isLowMemory() {
	long free = Runtime.getRuntime().freeMemory();
	if (free > minMemory) {
	    return false;
	}
	long total = Runtime.getRuntime().totalMemory();
	// Counts room the heap can still grow into: free 100000, total 40000000 and maxMemory 64000000
	// give 24100000, which is above minMemory, so no collection runs.
	if (maxMemory > total && (free+(maxMemory-total) > minMemory)) {
	    return false;
	}
	System.gc();
	if (Runtime.getRuntime().freeMemory() > minMemory) {
	    return false;
	}
	// Finalizers and a second collection run only after a plain collection has not freed enough.
	System.runFinalization();
	System.gc();
	free = Runtime.getRuntime().freeMemory();
	if (free > minMemory) {
	    return false;
	}
        return true;
    }
    public long getMaxMemory() {
	return maxMemory;
    }
    public void setMaxMemory(long max) {
	this.maxMemory = max;
    }
    public long getMinMemory() {
	return minMemory;
    }
    public void setMinMemory(long min) {
	this.minMemory = min;
    }

    /*
     * parse a string with possible k or m and return in byte value
     */
    private final static int parseMemorySetting(String string) {
	// A trailing k or K multiplies by 1024 and m or M by 1048576, so 2m gives 2097152; an absent
	// property gives -1.
	string = System.getProperty(string);
	if (string == null) return -1;
	int multiply = 1;
	char ch = string.charAt(string.length() - 1);
	if (ch == 'k' || ch == 'K') {
	    multiply = 1024;
	    string = string.substring(0, string.length() - 1);
	}
	if (ch == 'm' || ch == 'M') {
	    multiply = 1024 * 1024;
	    string = string.substring(0, string.length() - 1);
	}
	int value = Integer.parseInt(string);
	return value * multiply;
    }
    /*
     * Singleton support
     */
    protected MemoryManager() {
	maxMemory = 64000000; // 64 Mb default max
	try {
	    int min = parseMemorySetting("ice.browser.minMemory");
	    if (min > 0) {
		minMemory = min;
	    }
	    // A maximum not above the minimum is ignored, and a value that fails to parse ends the
	    // reads, keeping whatever was set before it.
	    int max = parseMemorySetting("ice.browser.maxMemory");
	    if (max > minMemory) {
		maxMemory = max;
	    }
	} catch (RuntimeException ex) {
	    /* ignore */
	}
    }
    private static MemoryManager instance;
    public static MemoryManager getInstance() {
        if (instance == null) {
            instance = new MemoryManager();
        }
        return instance;
    }
    public static void setInstance(MemoryManager memoryManager) {
	instance = memoryManager;
    }
}
