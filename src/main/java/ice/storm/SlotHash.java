/*
 * Maps keys to values with open addressing in a power-of-two array. Indexed slots use the int
 * itself as hash with a null key; object and named slots use the key's hashCode and equals. A
 * lookup multiplies the hash by 0x9e3779b9, takes the top bits as home slot and probes with an odd
 * step from the next bits. Removal leaves a shared DELETED marker so probe chains stay intact;
 * insertion reuses markers and rebuilds or doubles the array at three-quarters load.
 */
package ice.storm;

import java.util.Objects;

// Hashtable implementation for objects

public class SlotHash
{
    /**
     * With deletedCount, drives the load check that always leaves a null slot, which every probe
     * loop needs to stop.
     */
    private int slotCount;
    private int deletedCount;
    private HashEntry[] slots;

    /**
     * Shared tombstone compared by identity: probes pass over it and inserts may reuse its slot.
     */
    private static final HashEntry DELETED = new HashEntry(0, null);
    private static final int GOLDEN_RATIO = 0x9e3779b9;

    /**
     * With no array yet N is 0 and the load check builds an 8-slot table. One probe pass both
     * searches for the key and remembers the first null or DELETED slot as insertPos.
     */
    private synchronized HashEntry findOrInsertEntry(int h, Object key)
    {
        HashEntry[] entries = slots;
        int insertPos = -1;
        int N = (entries == null) ? 0 : entries.length;
        if (N != 0) {
            int shift = floorLog2(N);
            int hash = h * GOLDEN_RATIO;
            int i = hash >>> (32 - shift);
            insertPos = i;

            HashEntry e = entries[i];
            if (e != null) {
                if (e != DELETED) {
                    insertPos = -1;
                    if (e.hash == h && Objects.equals(key, e.key)) {
                        return e;
                    }
                }
                int mask = N - 1;
                int step = probeStep(hash, mask, shift);
                do {
                    i = (i + step) & mask;
                    e = entries[i];
                    if (e == null) {
                        if (insertPos < 0) insertPos = i;
                        break;
                    }
                    if (e == DELETED) {
                        if (insertPos < 0) insertPos = i;
                    } else if (e.hash == h && Objects.equals(key, e.key)) {
                        return e;
                    }
                } while (true);
            }
        }
        // Insert new entry into slots array
        if ((slotCount + deletedCount) * 4 >= N * 3) {
            // Extend slots when slotCount / N reaches 3/4, else rebuild to drop deleted entries
            entries = resize((slotCount * 4 >= N * 3) ? 2 * N : N, entries);
            // With N = 8, 4 live and 2 deleted entries give 24 >= 24, but 16 < 24, so the array is
            // rebuilt at 8 slots without markers.
            slots = entries;
            deletedCount = 0;
            // The old insertPos points into the replaced array, so a free slot is found again.
            insertPos = findFreeSlot(entries, h, key);
        }
        if (entries[insertPos] == DELETED) --deletedCount;
        HashEntry e = new HashEntry(h, key);
        entries[insertPos] = e;
        ++slotCount;
        return e;
    }

    private static HashEntry[] resize(int N, HashEntry[] oldE)
    {
        // N stays a power of two, which the mask arithmetic relies on.
        if (N < 1 << 3) {
            N = 1 << 3;
        }

        HashEntry[] newE = new HashEntry[N];

        if (oldE != null) {
            HashEntry e;
            int N1 = oldE.length;
            // Only live entries move over, so the new array holds no tombstones.
            for (int i=N1; i-- != 0;) {
                e = oldE[i];
                if (e != null && e != DELETED) {
                    int j = findFreeSlot(newE, e.hash, e.key);
                    newE[j] = e;
                }
            }
        }

        return newE;
    }

    private static int findFreeSlot(HashEntry[] entries, int h, Object key)
    {
        int N = entries.length;
        int shift = floorLog2(N);
        int hash = h * GOLDEN_RATIO;
        int i = hash >>> (32 - shift);

        HashEntry e = entries[i];
        if (e == null || e == DELETED) {
            return i;
        }

        int mask = N - 1;
        int step = probeStep(hash, mask, shift);

        do {
            i = (i + step) & mask;
            e = entries[i];
            if (e == null || e == DELETED) {
                return i;
            }
        }while (true);
    }

    // Return -1 if key is not found
    private static int findSlotIndex(HashEntry[] entries, int h, Object key)
    {
        // Skips DELETED slots and stops at the first null, since the key cannot lie beyond an
        // empty slot on its chain.
        int slot = -1;
        if (entries != null) {
            int N = entries.length;
            int shift = floorLog2(N);
            int hash = h * GOLDEN_RATIO;
            int i = hash >>> (32 - shift);
            HashEntry e = entries[i];
            if (e == null) {
                // No entry, done
            } else if (e != DELETED && e.hash == h && Objects.equals(key, e.key)) {
                slot = i;
            } else {
                int mask = N - 1;
                int step = probeStep(hash, mask, shift);
                do {
                    i = (i + step) & mask;
                    e = entries[i];
                    if (e == null) {
                        // No entry, done
                        break;
                    }
                    if (e == DELETED) {
                        continue;
                    }
                    if (e.hash == h && Objects.equals(key, e.key)) {
                        // Found the key
                        slot = i;
                        break;
                    }
                }while (true);
            }
        }
        return slot;
    }

    /**
     * Uses hash bits just below the index bits; above 2^16 slots these run out and low hash bits
     * under a narrower mask are used. An odd step is coprime with the power-of-two size, so every
     * slot is visited. For N = 8 the index is hash>>>29 and the step ((hash>>>26) & 7) | 1.
     */
    private static int probeStep(int hash, int mask, int shift)
    {
        int step;
        int shift2 = 32 - 2 * shift;
        if (shift2 >= 0) {
            step = (hash >>> shift2) & mask;
        } else {
            int tmp = mask >>> -shift2;
            step = hash & tmp;
        }
        step |= 1;
        return step;
    }

    // Returns floor(log2(x)) for positive x
    private static int floorLog2(int x)
    {
        // For 40, bits above 15 exist; the 0xF0 test adds 4 leaving 2, then the last test adds 1,
        // giving 5.
        int floorLog = 0;
        if ((x & 0xFFFFFFF0) != 0) {
            int n = x;
            if ((n & 0xFFFF0000) != 0) { floorLog += 16; n >>>= 16; }
            if ((n & 0x0000FF00) != 0) { floorLog += 8; n >>>= 8; }
            if ((n & 0x000000F0) != 0) { floorLog += 4; n >>>= 4; }
            x = n;
        }
        if ((x & 0x0000000C) != 0) { floorLog += 2; x >>>= 2; }
        if ((x & 0x00000002) != 0) { floorLog += 1; x >>>= 1; }
        return floorLog;
    }

    private synchronized void removeEntry(int h, Object key)
    {
        HashEntry[] entries = slots;
        int i = findSlotIndex(entries, h, key);
        if (i >= 0) {
            // A tombstone rather than null keeps keys probed past this slot reachable.
            entries[i] = DELETED;
            --slotCount;
            ++deletedCount;
        }
    }

    private static HashEntry findEntry(HashEntry[] entries, int h, Object key)
    {
        int i = findSlotIndex(entries, h, key);
        return (i >= 0) ? entries[i] : null;
    }

    private static boolean containsEntry(HashEntry[] entries, int h, Object key)
    {
        return findSlotIndex(entries, h, key) >= 0;
    }

    /**
     * Collects null keys, reported as the Integer of their hash, and String keys; others are
     * skipped. Each found key adds one recursion level, the last call allocates size c, and keys
     * fill positions from the starting c on the way back: start 1 with "a" then index 5 gives
     * length 3, "a" at 1 and 5 at 2.
     */
    private static Object[] collectKeys(HashEntry[] slots, int i, int t, int c)
    {
        Object id = null;
        for (; t != i; ++t) {
            HashEntry entry = slots[t];
            if (entry == null || entry == DELETED) {
                continue;
            }
            id = entry.key;
            if (id == null || id instanceof String) {
                if (id == null) {
                    id = new Integer(entry.hash);
                }
                break;
            }
        }
        Object[] ret;
        if (t == i) {
            ret = DynEnv.newObjectArray(c);
        } else {
            ret = collectKeys(slots, i, t + 1, c + 1);
            ret[c] = id;
        }
        return ret;
    }

    // Collect Slot Ids
    public Object[] getSlotKeys(int start)
    {
        Object[] ret;
        // Reads the array reference once, so the walk sees a single array.
        HashEntry[] entries = slots;
        if (entries == null) {
            ret = DynEnv.newObjectArray(start);
        } else {
            ret = collectKeys(entries, entries.length, 0, start);
        }
        return ret;
    }

    public final Object[] getSlotKeys()
    {
        return getSlotKeys(0);
    }

    public synchronized void unlinkAllSlots()
    {
        // The next insert finds N = 0 and starts again with 8 slots.
        slots = null;
        slotCount = 0;
        deletedCount = 0;
    }

    public void deleteIndexedSlot(int i)
    {
        if (!readOnlySlots()) {
            removeEntry(i, null);
        }
    }

    final void deleteObjectSlot(Object s)
    {
        if (!readOnlySlots()) {
            int i = s.hashCode();
            removeEntry(i, s);
        }
    }

    public void deleteNamedSlot(String key)
    {
        deleteObjectSlot(key);
    }

    public void setIndexedSlot(int i, Object value)
    {
        if (! readOnlySlots()) {
            // The unlocked lookup covers updates; findOrInsertEntry searches again under the lock
            // before inserting.
            HashEntry e = findEntry(slots, i, null);
            if (e == null) e = findOrInsertEntry(i, null);
            e.value = value;
        }
    }

    final Object getOrPutSlot(Object key, Object value)
    {
        if (! readOnlySlots()) {
            // Keeps an existing value unless it is still the NOT_FOUND marker of a fresh entry;
            // returns the stored value, or the caller's value when read-only.
            HashEntry e = findOrInsertEntry(key.hashCode(), key);
            if (e.value == DynamicObject.NOT_FOUND)
                e.value = value;
            value = e.value;
        }
        return value;
    }

    final void setObjectSlot(Object key, Object value)
    {
        if (! readOnlySlots()) {
            int h = key.hashCode();
            HashEntry e = findEntry(slots, h, key);
            if (e == null) e = findOrInsertEntry(h, key);
            e.value = value;
        }
    }

    public void setNamedSlot(String key, Object value)
    {
        setObjectSlot(key, value);
    }

    public Object getIndexedSlot(int i)
    {
        HashEntry e = findEntry(slots, i, null);
        // Absence answers with DynamicObject.NOT_FOUND, so a stored null stays distinct.
        return e != null ? e.value : DynamicObject.NOT_FOUND;
    }

    final Object getObjectSlotOrNull(Object key)
    {
        HashEntry e = findEntry(slots, key.hashCode(), key);
        return e != null ? e.value : null;
    }

    final Object getObjectSlot(Object key)
    {
        HashEntry e = findEntry(slots, key.hashCode(), key);
        return e != null ? e.value : DynamicObject.NOT_FOUND;
    }

    public Object getNamedSlot(String key)
    {
        return getObjectSlot(key);
    }

    public boolean hasIndexedSlot(int i)
    {
        return containsEntry(slots, i, null);
    }

    final boolean hasObjectSlot(Object name)
    {
        return containsEntry(slots, name.hashCode(), name);
    }

    public boolean hasNamedSlot(String name)
    {
        return hasObjectSlot(name);
    }

    public boolean readOnlySlots() { return false; }

    static class HashEntry
    {
        final int hash;
        final Object key;
        /**
         * Starts as DynamicObject.NOT_FOUND; volatile so writes are seen by unlocked reads.
         */
        volatile Object value;

        HashEntry(int hash, Object key)
        {
            this.hash = hash;
            this.key = key;
            this.value = DynamicObject.NOT_FOUND;
        }

    }         // class HashEntry
}
