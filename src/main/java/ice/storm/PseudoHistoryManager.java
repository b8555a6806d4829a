/*
 * Tracks navigation per top-level viewport as trees of HistoryEntry objects, one node per nested
 * viewport, with back and forward stacks of such root trees. goingSomewhere records each new
 * location through recordEntry and pushes the previous root onto the back stack, while goBack and
 * goForward move roots between the stacks and replay them through loadEntry. A replay leaves work
 * in maps keyed by viewport id (scroll positions, snapshots, child loads), which propertyChange
 * completes when the matching contentRendering or contentLoading state arrives. lastLocations
 * marks locations set by a replay so that goingSomewhere does not treat them as a fresh visit.
 */
package ice.storm;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * HistoryManager implementation that keeps, for every top-level viewport,
 * a tree of history entries (one per nested viewport) together with
 * back and forward stacks of such trees.
 *
 * <p>
 * <b>Scrolling:</b> Property changes of the active Pilots are monitored.
 * Scroll positions, snapshots and pending child loads are kept per viewport
 * id until the matching render or load state change arrives, and are
 * removed once applied.
 */
public class PseudoHistoryManager extends HistoryManager {
    /**
     * Sentinel stored when goingSomewhere gets a null location; reload will not render an entry
     * that carries it.
     */
    static private String unknownLocation = "$$Unknown$$Location$$";

    /**
     * Viewport name to a location set by loadEntry or renderEntry; goingSomewhere treats a
     * matching location as a replay and clears the map after any other visit.
     */
    private Hashtable lastLocations;
    /**
     * Viewport id to an entry whose scrollPosition is applied on the next contentRendering built
     * event and then removed.
     */
    private IntKeyedMap pendingScrolls;
    /**
     * Viewport id to post data captured on a contentLoading request, consumed by the next
     * recordEntry for that id.
     */
    private IntKeyedMap postDataStore;
    /**
     * Viewport id to an entry whose snapshot is applied on contentLoading end.
     */
    private IntKeyedMap snapshots;
    /**
     * Viewport id to an entry whose children are replayed once its own content finishes loading.
     */
    private IntKeyedMap pendingLoads;
    /**
     * Viewport name to its current location, written only by goingSomewhere.
     */
    private Hashtable viewportLocations;
    /**
     * Viewport id to the current root entry; recordEntry adds entries here only for top-level
     * viewports, and getRootEntry resolves nested ids through their top-level viewport.
     */
    private IntKeyedMap rootEntries;
    /**
     * Top-level viewport id to a Stack of root entries, created on first use by getHistoryStack.
     */
    private IntKeyedMap forwardStacks;
    private IntKeyedMap backStacks = new IntKeyedMap();

    /**
     * Searches a history entry tree for the entry of the given viewport id.
     */
    private HistoryEntry findEntryById(HistoryEntry root, int viewportId) {
        // Pre-order depth-first search, the entry itself before its children, returning the first
        // match or null; the do-while(false) block only gives a scope to break out of.
        HistoryEntry result = null;
        do  {
            if (viewportId == root.id) {
                result = root;
                break;
            }
            if (root.children!= null) {
                Enumeration e = root.children.elements();
                while(e.hasMoreElements()) {
                    result = findEntryById((HistoryEntry) e.nextElement(),
                                            viewportId);
                    if (result != null) {
                        break;
                    }
                }
            }
        } while (false);
        return result;
    }

    /**
     * Recursively clears the children and location of the entry and all its descendants, so
     * callers pass only entries leaving the history; any tree still sharing them would lose its
     * locations.
     */
    private void releaseEntry(HistoryEntry entry) {
        if (entry.children != null) {
            Enumeration e = entry.children.elements();
            while(e.hasMoreElements()) {
                releaseEntry((HistoryEntry) e.nextElement());
            }
            entry.children = null;
        }
        entry.location = null;
    }

    private void replaceChild(HistoryEntry parent,
                              HistoryEntry child,
                              HistoryEntry newChild) {
        do  {
            // Does nothing unless both entries and a child list exist; the replacement is
            // appended, so it moves to the end of the child order.
            if (child == null
                || newChild == null
                || parent.children == null) {
                break;
            }
            releaseEntry(child);
            parent.children.removeElement(child);
            parent.children.addElement(newChild);
        } while (false);
    }

    private void addChild(HistoryEntry parent, HistoryEntry newChild) {
        do  {
            if (parent == null || newChild == null) {
                break;
            }
            // An entry already recorded for the same viewport id is replaced rather than added a
            // second time.
            HistoryEntry child = findEntryById(parent, newChild.id);
            if (child != null) {
                replaceChild(parent, child, newChild);
                break;
            }
            // The child list is created on the first child.
            if (parent.children == null) {
                parent.children = new Vector();
            }
            parent.children.addElement(newChild);
        } while (false);
    }

    private HistoryEntry copyEntry(HistoryEntry oldEntry) {
        // Deep copy of the id, location and child tree only; scroll position, snapshot, post data
        // and target are not copied.
        HistoryEntry newEntry = new HistoryEntry(oldEntry.id, oldEntry.location);

        if (oldEntry.children != null) {
            Enumeration e = oldEntry.children.elements();
            while(e.hasMoreElements()) {
                addChild(newEntry,
                         copyEntry((HistoryEntry) e.nextElement()));
            }
        }
        return newEntry;
    }

    /*
     * called from reload
     */
    private void renderEntry(HistoryEntry entry) {
        // Used by reload: queues the saved scroll position for the next built event and marks the
        // location in lastLocations before rendering, so a goingSomewhere for the same location
        // counts as a replay.
        String viewportName = ViewportIdRegistry.getInstance().nameForId(entry.id);
        Viewport viewport = base.findViewportByName(viewportName);

        do  {
            // A viewport that no longer exists is skipped.
            if (viewport == null) {
                break;
            }
            if (entry.scrollPosition != null) {
                pendingScrolls.put(entry.id, entry);
            }

            lastLocations.put(viewport.getId(), entry.location);
            base.renderContent(entry.location, entry.target, viewportName);
        } while(false);
    }

    /*
     * loads the children of an entry whose own location is already shown
     */
    private void loadSubtree(HistoryEntry entry) {
        // Replays each child through loadEntry, which handles deeper levels itself, then drops any
        // pending load for this entry since it is now done.
        if (entry.children != null) {
            Enumeration e = entry.children.elements();
            while(e.hasMoreElements()) {
                loadEntry((HistoryEntry) e.nextElement());
            }
        }
        pendingLoads.remove(entry.id);
    }

    /*
     * called from forward/back
     */
    private void loadEntry(HistoryEntry entry) {
        String viewportName = ViewportIdRegistry.getInstance().nameForId(entry.id);
        Viewport viewport = base.findViewportByName(viewportName);

        do  {
            if (viewport == null) {
                break;
            }
            // Snapshot and scroll position are queued by viewport id and applied later by
            // propertyChange, on contentLoading end and contentRendering built.
            if (entry.snapshot != null) {
                this.snapshots.put(entry.id, entry);
            }
            if (entry.scrollPosition != null) {
                this.pendingScrolls.put(entry.id, entry);
            }

            // Marks the location as set by a replay, so goingSomewhere will neither push a back
            // entry nor clear the forward stacks for it.
            lastLocations.put(viewport.getId(), entry.location);
            String currentLocation = getCurrentLocation(viewport.getId());
            // True only when the viewport already shows the entry's location; a viewport without a
            // recorded location counts as different.
            boolean nullOrEqual = (currentLocation != null
                                  && currentLocation.equals(entry.location));

            // If the viewport already shows this location, its children are replayed at once with
            // no reload; otherwise they wait in pendingLoads until the viewport's contentLoading
            // end.
            if (entry.children != null && entry.children.size() > 0) {
                if (nullOrEqual) {
                    loadSubtree(entry);
                    break;
                }
                else {
                    this.pendingLoads.put(entry.id, entry);
                }
            }
            // Reloads through a ContentLoader that carries any stored post data, so a page fetched
            // by a form post is requested again with the same data.
            if (!nullOrEqual) {
                ContentLoader loader = new ContentLoader(entry.location, true);

                if (entry.postData != null) {
                    loader.setPostData(null, entry.postData);
                }
                base.renderContent(loader, viewportName);
            }
        } while(false);
    }

    /*
     * nested forward/back
     */
    private HistoryEntry findNavigableEntry(HistoryEntry entry) {
        // Returns the first entry, in pre-order, whose viewport exists and shows a different
        // location, descending only below entries that already match. Example: a back root at A
        // with frame f at X, while the top viewport shows A and f shows Y, yields the entry of f,
        // so only the frame is reloaded.
        HistoryEntry result = null;
        do  {
            if (entry == null) {
                break;
            }
            String viewportName = ViewportIdRegistry.getInstance().nameForId(entry.id);
            Viewport viewport = base.findViewportByName(viewportName);

            // A branch whose viewport is gone yields null.
            if (viewport != null) {
                String location = getCurrentLocation(viewport.getId());

                if (location == null || !location.equals(entry.location)) {
                    result = entry;
                    break;
                }
                if (entry.children != null) {
                    Enumeration e = entry.children.elements();
                    while(e.hasMoreElements()) {
                        result = findNavigableEntry((HistoryEntry) e.nextElement());
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
        } while(false);

        return result;
    }

    /*
     * called from propChange after content-loading, on request.
     */
    private void captureSnapshot(HistoryEntry entry) {
        // Stores each pilot's snapshot on its entry, keeping the previous one when the pilot
        // returns null; recursion stops at a viewport without a pilot, so its children are not
        // captured.
        String viewportName = ViewportIdRegistry.getInstance().nameForId(entry.id);
        Viewport viewport = base.findViewportByName(viewportName);
        Pilot pilot = (viewport == null) ? null : viewport.getPilot();

        do  {
            if (pilot == null) {
               break;
            }
            Object snapshot = pilot.getSnapshot();
            if (snapshot != null) {
                entry.snapshot = snapshot;
            }
            if (entry.children != null) {
                Enumeration e = entry.children.elements();
                while (e.hasMoreElements())
                    captureSnapshot((HistoryEntry) e.nextElement());
            }
        } while(false);
    }

    /**
     * Called on each property change from the <i>active</i> Pilots.
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Superclass handling runs first; events from a viewport without a pilot are then ignored.
        super.propertyChange(event);
        Viewport viewport = (Viewport) event.getSource();
        Pilot pilot = viewport.getPilot();
        if (pilot == null) {
            return;
        }
        String viewportName = viewport.getId();
        int viewportId = ViewportIdRegistry.getInstance().idForName(viewport.getId());
        String property = event.getPropertyName();
        String currentLocation = getCurrentLocation(viewportName);
        // A non-String new value becomes an empty string, so the equals tests below never see
        // null.
        String value = (event.getNewValue() instanceof String)
            ? (String) event.getNewValue() : "";

        do  {
            if (property.equals("outstandingImages")) {
                if (value.equals("0"))
                    break;
            } else if (property.equals("nameChange")) {
                // Keeps the id registry in step with the new name, so later name-to-id lookups for
                // this viewport still find its entries.
                String oldName = (String) event.getOldValue();
                String newName = (String) event.getNewValue();
                ViewportIdRegistry.getInstance().renameViewport(oldName, newName);
            } else if (property.equals("contentRendering")) {
                // A fresh build starts at the origin; once built, any scroll position queued by
                // loadEntry or renderEntry is applied and dequeued.
                if ("build".equals(value)) {
                    pilot.setPreScrollPosition(0, 0);
                } else if ("built".equals(value)) {
                    HistoryEntry entry =
                        (HistoryEntry)this.pendingScrolls.get(viewportId);
                        if (entry != null) {
                            Point scrollPosition = entry.scrollPosition;

                            if (scrollPosition != null) {
                                pilot.setPreScrollPosition(scrollPosition.x,
                                                           scrollPosition.y);
                            }
                            this.pendingScrolls.remove(viewportId);
                        }
                }
            } else if (property.equals("contentLoading")) {
                if (value.equals("request")) {
                    // A viewport with no recorded location has no state to save.
                    if (currentLocation == null) {
                        break;
                    }
                    // Saves the scroll position of the page being left onto the root entry; a
                    // position of 0,0 is not stored, so an earlier saved position is kept.
                    HistoryEntry entry = getRootEntry(viewportId);
                    Point scrollPosition =
                        pilot.getScrollPosition(new Point());
                    if (scrollPosition != null
                        && (scrollPosition.x != 0 || scrollPosition.y != 0)) {
                        entry.scrollPosition = scrollPosition;
                    }
                    ContentLoader loader =
                        (ContentLoader) event.getOldValue();
                    if (loader == null) {
                        break;
                    }
                    // Post data is held until recordEntry next records an entry for this viewport
                    // id.
                    if (loader.getPostData() != null) {
                        this.postDataStore.put(viewportId,
                                         loader.getPostData());
                    }
                    // A snapshot is taken only when a top-level viewport requests a different
                    // location, and it covers the whole tree.
                    if (currentLocation.equals(loader.getLocation())
                        || viewport.getParent() != null) {
                        break;
                    }
                    if (entry != null)
                        captureSnapshot(entry);
                } else if (value.equals("end")) {
                    // On end of loading, children waiting on this viewport are replayed and a
                    // queued snapshot is applied, each removed once used.
                    HistoryEntry entry =
                        (HistoryEntry) this.pendingLoads.get(viewportId);
                    if (entry != null) {
                        loadSubtree(entry);
                        this.pendingLoads.remove(viewportId);
                    }

                    entry = (HistoryEntry) this.snapshots.get(viewportId);
                    if (entry != null) {
                        pilot.applySnapshot(entry.snapshot);
                        this.snapshots.remove(viewportId);
                    }
                }
            }
        } while(false);
    }
    /**
     * Called e.g. by the <i>go forward</i> navigation buttons.
     */
    public boolean canGoForward(String viewportName) {
        // The stack belongs to the viewport's top-level viewport, so a nested viewport gets the
        // same answer; the lookup creates an empty stack when none exists.
        Vector stack = getHistoryStack(
            ViewportIdRegistry.getInstance().idForName(viewportName), this.forwardStacks);

        if (stack == null) {
            return false;
        }
        return !stack.isEmpty();
    }
    /**
     * Called e.g. by the <i>go back</i> navigation buttons.
     */
    public boolean canGoBack(String viewportName) {
        Vector stack = getHistoryStack(
            ViewportIdRegistry.getInstance().idForName(viewportName), this.backStacks);

        if (stack == null) {
            return false;
        }
        return !stack.isEmpty();
    }

    /**
     * This callback method is called during the initial portion of the
     * loading process.  This is the point in time at which the history
     * manager records state such as the current scroll position, and
     * history entries are recorded.
     **/
    public void goingSomewhere(String location,
                               String viewportName,
                               String target) {
        // A null location becomes the sentinel, so the maps and equals comparisons below always
        // have a value.
        if (location == null) {
            location = unknownLocation;
        }
        // Location before this visit, read before it is overwritten; it is null on the first
        // visit, when nothing is pushed.
        String oldLocation = (String)viewportLocations.get(viewportName);

        // Set the location for the viewport.
        viewportLocations.put(viewportName, location);

        // Save the current location of the destination viewport
        Viewport vp = base.findViewportByName(viewportName);
        // The viewport must exist, since its id is read without a null check.
        int id = ViewportIdRegistry.getInstance().idForName(vp.getId());
        HistoryEntry rootEntry = getRootEntry(id);
        // save scroll position of destination viewport
        Pilot pil = vp.getPilot();

        // The scroll position is saved on the entry that is about to become history, before
        // recordEntry installs the new one.
        if (rootEntry != null && pil != null) {
            rootEntry.scrollPosition = pil.getScrollPosition(new Point(0, 0));
        }
        // recordEntry replaces the root of a top-level viewport or installs a copied tree for a
        // nested one, so rootEntry above still holds the previous state.
        recordEntry(id, location);
        // Only a viewport with its own root entry gets the target; entries of nested viewports
        // keep none.
        HistoryEntry entry = (HistoryEntry) rootEntries.get(id);
        if (entry != null) {
            entry.target = target;
        }
        String lastLocation = (String)this.lastLocations.get(viewportName);

        // A location matching lastLocations comes from a replay and changes neither stack.
        // Example: at A, a visit to B pushes the root for A onto the back stack and clears the
        // forward stacks; goBack then loads A with lastLocations set to A, so the goingSomewhere
        // for A pushes nothing.
        if (lastLocation == null || ! lastLocation.equals(location)) {
            if (oldLocation != null && ! oldLocation.equals(location)) {

                getHistoryStack(id, backStacks).push(rootEntry);

                /* clearForwardStack */
                Enumeration en = forwardStacks.elements();
                // The forward stacks of every top-level viewport are emptied and their entries
                // released, not only this viewport's.
                while(en.hasMoreElements()) {
                    Stack stack = (Stack) en.nextElement();
                    while(! stack.isEmpty()) {
                        releaseEntry((HistoryEntry) stack.pop());
                    }
                }
                forwardStacks.clear();
            }
            /* forget the locations set by history navigation */
            this.lastLocations.clear();
        }
        // Listeners are told the history changed on every call, replays included.
        base.firePropertyChange(new PropertyChangeEvent(vp,
                                                        "history",
                                                        null,
                                                        "modified"));
    }

    public void goForward(String viewportName) {
        if (!canGoForward(viewportName))
            return;
        // The current root goes onto the back stack before the forward entry is loaded.
        moveHistory(viewportName, this.forwardStacks, this.backStacks);
    }

    /* Moves one entry of the top-level viewport's history from one stack
     * to the other and loads it.
     */
    private void moveHistory(String viewportName,
                             IntKeyedMap from, IntKeyedMap to) {
        // The popped root is searched for the first entry that differs from what is shown; if none
        // differs it is discarded and nothing else changes, otherwise the current root goes onto
        // the other stack and only that entry, possibly a nested frame, is loaded.
        Viewport vp = base.findViewportByName(viewportName);
        int id = ViewportIdRegistry.getInstance().idForName(vp.getId());
        Stack stack = getHistoryStack(id, from);
        if (stack.isEmpty())
            return;
        HistoryEntry entry = findNavigableEntry((HistoryEntry) stack.pop());
        if (entry == null) {
            return;
        }
        HistoryEntry historyEntry = getRootEntry(id);
        getHistoryStack(id, to).push(historyEntry);
        loadEntry(entry);
    }

    public void goBack(String viewportName) {
        if (!canGoBack(viewportName))
            return;
        moveHistory(viewportName, this.backStacks, this.forwardStacks);
    }

    private Stack getHistoryStack(int rootEntryId, IntKeyedMap historyMap) {
        Viewport vp, parent;
        // Maps any viewport id to its top-level viewport, whose id keys the stack; the named
        // viewport must exist.
        String name = ViewportIdRegistry.getInstance().nameForId(rootEntryId);
        vp = base.findViewportByName(name);
        parent = vp.getParent();
        /* walk up to the top-level viewport */
        while (parent != null) {
            vp = parent;
            parent = vp.getParent();
        }
        /*
         * to each top-level viewportId
         * is associated a back stack and a forward stack.
         */
        int id = ViewportIdRegistry.getInstance().idForName(vp.getId());
        Stack stack = (Stack) historyMap.get(id);
        if (stack == null) {
            stack = new Stack();
            historyMap.put(id, stack);
        } else {
            /* drop the oldest entry when over the size limit */
            boolean condition = (historyMap == backStacks);
            int limit = condition ? backHistorySize : forwardHistorySize;
            // Removes only the oldest entry, at index 0, and at most one per call; every map other
            // than backStacks uses forwardHistorySize as its limit.
            if (stack.size() > limit) {
                releaseEntry((HistoryEntry) stack.elementAt(0));
                stack.removeElementAt(0);
            }
        }
        return stack;
    }

    /*
     * returns the entry of the viewport, or else of its top-level viewport.
     */
    private HistoryEntry getRootEntry(int rootEntryId) {
        // The viewport's own entry comes first, then the entry of its top-level viewport, and null
        // when neither is recorded.
        String name = ViewportIdRegistry.getInstance().nameForId(rootEntryId);
        Viewport parent, vp = base.findViewportByName(name);
        HistoryEntry rootEntry = (HistoryEntry) rootEntries.get(rootEntryId);
        if (rootEntry == null) {
            parent= vp.getParent();
            /* walk up to the top-level viewport */
            while (parent != null) {
                vp = parent;
                parent = vp.getParent();
            }
            rootEntry = (HistoryEntry) rootEntries.get(
                ViewportIdRegistry.getInstance().idForName(vp.getId()));
        }
        return rootEntry;
    }

    /*
     * Records a new location for the viewport with the given id. A top-level
     * viewport gets a new root entry; a nested viewport is placed into the
     * entry tree of its top-level viewport, recording missing root and
     * parent entries first and copying the tree when the viewport already
     * has an entry there.
     */
    private void recordEntry(int id, String location) {
        String parent = null, viewportName = ViewportIdRegistry.getInstance().nameForId(id);
        Viewport parentViewport, viewport = base.findViewportByName(viewportName);
        boolean current = true;

        // Walks up to the top-level viewport; parent keeps only the immediate parent's id, and
        // current stays true only when the viewport has no parent.
        while (viewport.getParent() != null) {
            parentViewport = viewport.getParent();
            if (current) {
                parent = parentViewport.getId();
            }
            viewport = parentViewport;
            current = false;
        }
        HistoryEntry entry = new HistoryEntry(id, location);

        /*
         * lift and store post data.
         */
        byte postData[] = (byte[]) postDataStore.get(id);
        // Post data held from a contentLoading request moves onto the new entry and is removed, so
        // it is used once.
        if (postData != null) {
            entry.postData = postData;
            postDataStore.remove(id);
        }

        // A top-level viewport simply replaces its root; the previous one survives only if
        // goingSomewhere pushed it.
        if (current) {
            rootEntries.put(id, entry);
        } else {
            int rootEntryId = ViewportIdRegistry.getInstance().idForName(viewport.getId());
            HistoryEntry rootEntry = getRootEntry(rootEntryId);
            // Missing root or parent entries are recorded first by recursion, using locations from
            // viewportLocations, so the chain down to this viewport exists before the child is
            // attached.
            if (rootEntry == null) {
                recordEntry(rootEntryId,
                            (String) viewportLocations.get(viewport.getId()));
                rootEntry = getRootEntry(rootEntryId);
            }

            int parentViewportId = ViewportIdRegistry.getInstance().idForName(parent);
            HistoryEntry parentEntry = findEntryById(rootEntry, parentViewportId);
            if (parentEntry == null) {
                parentViewport = base.findViewportByName(parent);
                recordEntry(parentViewportId,
                            (String) viewportLocations.get(parentViewport.getId()));
                parentEntry = findEntryById(rootEntry, parentViewportId);
            }

            // A viewport new to its parent is attached in place; if it already has an entry, the
            // tree is copied and the child replaced in the copy. Example: root R has frame f at X;
            // when f moves to Y, a copy of R with f at Y becomes the root, while R, pushed by
            // goingSomewhere, still has f at X.
            if (findEntryById(parentEntry, id) == null) {
                addChild(parentEntry, entry);
            } else {
                HistoryEntry newRootEntry = copyEntry(rootEntry);
                HistoryEntry newParentEntry =
                    findEntryById(newRootEntry, parentViewportId);
                HistoryEntry child =
                    findEntryById(newParentEntry, id);

                replaceChild(newParentEntry, child, entry);
                rootEntries.put(rootEntryId, newRootEntry);
            }
        }
    }
    /**
     * Called by navigation buttons.
     */
    public void reload(String viewportName) {
        // Only a viewport with its own root entry can reload; the current scroll position is saved
        // so renderEntry queues it, and an entry holding the sentinel location is not rendered.
        Viewport vp = base.findViewportByName(viewportName);
        HistoryEntry entry = (HistoryEntry) rootEntries.get(
            ViewportIdRegistry.getInstance().idForName(vp.getId()));
        if (entry == null) {
            return;
        }
        entry.scrollPosition = vp.getPilot().getScrollPosition(new Point(0, 0));
        if (entry.location.equals(unknownLocation)) {
            return;
        }
        renderEntry(entry);
    }
    /**
     * Called e.g. by the navigation toolbar.
     */
    public String getCurrentLocation(String viewportName) {
        // Reflects the last goingSomewhere for that name, including the sentinel for an unknown
        // location.
        return (String)viewportLocations.get(viewportName);
    }
    public void onHistoryEvent(String location) {
    }
    public void clearHistoryForViewport(String viewportName) {
    }
    public void clearAllHistories() {
    }
    public String[] getForwardHistory(String viewportName) {
        return historyUrls(viewportName, forwardStacks);
    }
    public String[] getBackHistory(String viewportName) {
        return historyUrls(viewportName, backStacks);
    }

    private String[] historyUrls(String viewportName, IntKeyedMap map) {
        Viewport vp = base.findViewportByName(viewportName);
        Vector v = getHistoryStack(ViewportIdRegistry.getInstance().idForName(vp.getId()), map);
        // Index 0 is the oldest entry, since pushes append and trimming removes from the front;
        // the lookup may also create or trim the stack.
        int count =  v.size();
        String[] rc = new String[count];
        for (int i=0 ; i < count ;i++) {
            HistoryEntry entry = (HistoryEntry) v.elementAt(i);
            rc[i] = entry.location;
        }
        return rc;
    }

    public PseudoHistoryManager(StormBase base) {
        super(base);
        // backStacks is created at its declaration and every other map here.
        this.forwardStacks = new IntKeyedMap();
        this.rootEntries = new IntKeyedMap();
        this.viewportLocations = new Hashtable();
        this.pendingLoads = new IntKeyedMap();
        this.snapshots = new IntKeyedMap();
        this.postDataStore = new IntKeyedMap();
        this.pendingScrolls = new IntKeyedMap();
        this.lastLocations = new Hashtable();
    }
}
