/*
 * Tracks navigation per viewport: a current location per viewport name, plus back and forward
 * stacks of earlier locations kept in two hashtables. Two global stacks, backStack and
 * forwardStack, hold viewport names in the order they moved, so goBack and goForward can pick the
 * viewport that changed most recently. goingSomewhere records each new location, while goBack and
 * goForward go through findHistoryViewport and then moveHistoryEntry, which moves an entry between
 * histories and asks the base to render it. hackLoc marks the location rendered by such a move so
 * a goingSomewhere call for it records no fresh navigation.
 */
package ice.storm;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * History manager that keeps back and forward histories of locations
 * per viewport.
 */

public class SimpleHistoryManager extends HistoryManager
{

    protected Stack backStack;
    protected Stack forwardStack;

    protected Hashtable currentLocation;

    protected Hashtable forwardHistory;
    protected Hashtable backHistory;
    protected String hackLoc;
    /**
     * Set to 1 on forward, -1 on back and 0 on reload; it starts at 3 before any such move.
     */
    protected int directionFlag = 3;

    protected int NORMAL;
    protected int RELOAD;
    protected int FORWARD;
    protected int BACK;

    protected Viewport findHistoryViewport(String vName, 
					   Hashtable history)
    {
	// Picks the global stack matching the history asked for: forwardStack for forward, backStack
	// otherwise.
	Stack hist =history==forwardHistory?forwardStack:backStack;
        	
	if (hist.empty()) {
		return null;
	}

	// Keeps only the 50 newest names by dropping from the bottom; 53 entries lose the first 3.
	while (hist.size() > 50) {
		hist.removeElementAt(0);
	}

        Viewport targetPort = base.findViewportByName(vName);
	    
	int i;

	Viewport relchecknode = null;

	// Scans from the newest name down, resolving each from the target viewport; the first one
	// whose own or ancestor's history stack is non-empty is returned.
	for (i=hist.size()-1;i>=0;i--)
	{
		String tgname = (String)hist.elementAt(i);
		relchecknode = targetPort.findViewportByName(tgname);
	
		if (relchecknode == null ) continue;

		Viewport testnode2 = relchecknode;

		while (testnode2 != null)
		{
			Stack htmp;
			htmp = (Stack)history.get(testnode2.getId());

			if (htmp != null)
			{
			  if (htmp.size() > 0)
			  {
			      return testnode2;
			  }
			}

			// Climbs parents until a viewport with stored history is found or the root is passed.
			testnode2 = testnode2.getParent();
		}
	}
	return null;

    }


    public void reload(String startv)
    {
        String loc = getCurrentLocation(startv);

	if (loc==null) return;

	// The location is rendered again without touching either history.
	directionFlag = 0;

        base.renderContent(loc,null,startv);
    }

    public boolean canGoForward(String startv)
    {
	return findHistoryViewport(startv,forwardHistory) != null;
    }

    public boolean canGoBack(String startv)
    {
	return findHistoryViewport(startv,backHistory) != null;
    }
    
    protected void moveHistoryEntry(String thenode,
				   Hashtable from,
				   Hashtable to)
    {
	    // Nothing happens unless this viewport's source history has an entry to pop.
	    Stack htmp = (Stack)from.get(thenode);
	    String curloc = null;
	    if (htmp != null)
	    {
	      curloc = (String)htmp.pop();
	    }

	    if (curloc != null)
	    {
	      // add the current location (the one we're moving from)
	      // to the target history

	      pushHistory(getCurrentLocation(thenode),thenode,to);

	      if (from == forwardHistory) {
		directionFlag = 1;
	        // Moves the viewport's newest record from forwardStack to backStack so a later goBack
	        // can find it.
	        removeFromStack(forwardStack,thenode);

		backStack.push(thenode);

	      } else {
		directionFlag = -1; 
		removeFromStack(backStack,thenode);

	        forwardStack.push(thenode);
	      }

	      // Remembered so a goingSomewhere call with this same location returns early, pushing no
	      // back entry and keeping the forward history.
	      hackLoc = curloc;

	      base.renderContent(curloc,null,thenode);
	    }
    }
    

    public void clearHistoryForViewport(String startv)
    {
    	 // Leaves the current location and both global stacks untouched.
    	 backHistory.remove(startv);
    	 forwardHistory.remove(startv);
    }

    public void clearAllHistories()
    {
    	 backHistory.clear();
    	 forwardHistory.clear();
    	 currentLocation.clear();
    	 forwardStack.removeAllElements();
    	 backStack.removeAllElements();
    }

  
    
    public void goingSomewhere(String loc,
			       String startv,
			       String action)
    {
	if (loc == null) return;

	String cl = (String)currentLocation.get(startv);
	// Updated before the hackLoc check, so history moves still track where the viewport is.
	currentLocation.put(startv,loc);

	if (hackLoc != null && hackLoc.equals(loc) ) {
		return;
	}

	// A first visit or a repeat of the same location adds nothing; otherwise the old location goes
	// to the back history and the forward history is discarded.
	if ( (cl != null) && ( !cl.equals(loc)) )
	{
	 	 pushHistory(cl,startv,backHistory);
		 forwardHistory.remove(startv);
	}

	Viewport v = base.findViewportByName(startv);
	// Every recorded navigation is noted here, even a repeat of the same location.
	backStack.push(startv);

	// Reached only when loc differs from hackLoc, so hackLoc stays set until a different location
	// is recorded.
	hackLoc = null;
    }
    
    public String getCurrentLocation(String target)
    {
       return (String)currentLocation.get(target);
    }
    
    public void goForward(String target)
    {
       Viewport relchecknode = findHistoryViewport(target,forwardHistory);

       if (relchecknode != null)
       {
        	moveHistoryEntry(relchecknode.getId(),forwardHistory,backHistory);
        }	
    }

    protected void pushHistory(String hist,String key,Hashtable hashtable)
    {  
	
        // Capacity comes from the inherited backHistorySize or forwardHistorySize; at capacity the
        // oldest entry goes, so cap 3 with [a,b,c] pushing d gives [b,c,d].
        int hlen = backHistorySize;
	if (hashtable == forwardHistory) {
		hlen = forwardHistorySize;
	}
        Stack htmp;
    

	htmp = (Stack)hashtable.get(key);

	if (htmp == null)
	{
	  // Stacks are created on the first push for a key.
	  htmp = new Stack();
	  hashtable.put(key,htmp);           
	}
	
	if (htmp.size() >= hlen )
	{
		htmp.removeElementAt(0);
	}
	  
	htmp.push(hist);

    }

    public String[] getForwardHistory(String vid)
    {
	return collectHistory(vid,forwardHistory);
    }

    public String[] getBackHistory(String vid)
    {
	return collectHistory(vid,backHistory);
    }

    public void goBack(String target)
    {
       Viewport relchecknode = findHistoryViewport(target,backHistory);

       if (relchecknode != null)
       {
        	moveHistoryEntry(relchecknode.getId(),backHistory,forwardHistory);
       }
    }

  protected String[] collectHistory(String vid, Hashtable history)
  {
	String res[]; 
	Stack htmp = (Stack)history.get(vid);

	// Returns null, not an empty array, when there are no entries; otherwise entries come oldest
	// first, the next location to visit last.
	if ( (htmp == null) || (htmp.size() <= 0) )
	{
		return null;
	}

	int hsize = htmp.size();
	int i;

	res = new String[hsize];

	for (i = 0 ; i < hsize; i++)
	{
		res[i] = (String)htmp.elementAt(i);	
	} 

	return res;

  }


    public SimpleHistoryManager(StormBase b)
    {
        super(b);
	backHistory = new Hashtable();
	forwardHistory = new Hashtable();
	currentLocation = new Hashtable();
	backStack = new Stack();
	forwardStack = new Stack();
    }

    void onHistoryEvent(String vid)
    {
    	clearHistoryForViewport(vid);
	// Dropping the current location too means the next goingSomewhere for this viewport pushes
	// nothing to back history.
	currentLocation.remove(vid);
    }

    protected void removeFromStack(Stack lookat,String key)
    {
	int j;

	// Searches from the top and removes only the newest name that resolves under the key's
	// viewport.
	for (j=lookat.size()-1;j>=0;j--) {
	  String tgname = (String)lookat.elementAt(j);
	  Viewport tgnode = base.findViewportByName(key); 
	  if (tgnode.findViewportByName(tgname) != null) {
		lookat.removeElementAt(j);
		break;
	  }
	}
    }

   
}
