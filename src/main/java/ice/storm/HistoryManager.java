package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * HistoryManager keeps the navigation history for each viewport
 * (identified by String viewportID).
 */
public abstract class HistoryManager implements PropertyChangeListener {

	protected StormBase base;

	public HistoryManager(StormBase mainBase) {
		base = mainBase;
    }

	/**
	 * Property changes are ignored here; subclasses override to react.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
	}

	
	/**
	 * History event message; ignored by default.
	 * @param message String history manager message
	 */
	void onHistoryEvent(String message) {
	}

	/**
	 * Remove entries from the navigation history for input viewport.
	 * 
	 * @param viewportId viewport id
	 */
	public abstract void clearHistoryForViewport(String viewportId);
	
	/**
	 * Remove all entries from all navigation histories.
	 */
	public abstract void clearAllHistories();

	/**
	 * Can input viewport go forward
	 *
	 * @return whether viewport can go forward.
	 */
	public abstract boolean canGoForward(String viewportId);

	/**
	 * Can input viewport go backward
	 *
	 * @return boolean whether viewport can go backward.
	 */
	public abstract boolean canGoBack(String viewportId);

	/**
	 * Record navigation of the viewport to a new location.
	 * 
	 * @param viewportId viewport id
	 * @param posterUrlString poster url string
	 * @param urlString url string of content to set
	 */
	public abstract void goingSomewhere(String viewportId, String posterUrlString,
			String urlString);
	
	/**
	 * Forward input viewport.
	 *
	 * @param viewportId viewport id
	 */
	public abstract void goForward(String viewportId);

	/**
	 * Back input viewport.
	 *
	 * @param viewportId viewport id
	 */
	public abstract void goBack(String viewportId);

	/**
	 * Reload input viewport.
	 *
	 * @param viewportId viewport id
	 */
	public abstract void reload(String viewportId);

	/**
	 * Return the current location of input viewport.
	 *
	 * @param viewportId viewport id
	 */
	public abstract String getCurrentLocation(String viewportId);

	/**
	 * Get forward history array.
	 *
	 * @param viewportId viewport id
	 * @return history array
	 */
	public abstract String[] getForwardHistory(String viewportId);
	
	/**
	 * Get backward history array.
	 *
	 * @param viewportId viewport id
	 * @return history array
	 */
	public abstract String[] getBackHistory(String viewportId);
	
	/**
	  * Get the size of forward history.
	  */
	public int getForwardHistorySize() {
    	// One setting for all viewports, 50 by default. This class only stores it, so any trimming
    	// of histories is left to subclasses.
    	return forwardHistorySize;
    }
	
	/**
	 * Get the size of backward history.
	 */
	public int getBackHistorySize() {
    	return backHistorySize;
    }

	/** 
	 * Set forward history size. History size counts the number of locations forward/back locations.
	 * 
	 * @param forwardHistorySize forward history size
	 */
	 public void setForwardHistorySize(int forwardHistorySize) {
        // Not range-checked; zero or negative values are stored as given.
        this.forwardHistorySize = forwardHistorySize;
	 }

	 /** 
	  * Set back history size. History size counts the number of locations forward/back locations.
	  * 
	  * @param historySize back history size
	  */
	public void setBackHistorySize(int historySize) {
    	this.backHistorySize = historySize;
    }

	/**
	 * Both limits default to 50 locations.
	 */
	protected int forwardHistorySize = 50;

	protected int backHistorySize = 50;
	
	protected int LIMIT;
}
