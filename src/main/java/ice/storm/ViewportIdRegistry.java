package ice.storm;

import java.util.Hashtable;

/**
 * Gives each viewport id a number that stays the same while the JVM runs, also when the viewport
 * is renamed. The history keeps its entries by these numbers.
 */
class ViewportIdRegistry {

    private static ViewportIdRegistry instance;

    private Hashtable idsByName = new Hashtable();
    private Hashtable namesById = new Hashtable();
    private int nextId = 0;

    /**
     * The registry is made lazily, once, under the class lock.
     */
    static synchronized ViewportIdRegistry getInstance() {
        if (instance == null) {
            instance = new ViewportIdRegistry();
        }
        return instance;
    }

    /**
     * The number of the name; a name seen for the first time gets the next number.
     */
    synchronized int idForName(String name) {
        Integer id = (Integer) idsByName.get(name);
        if (id == null) {
            // Numbers start at 0 and are never reused, also after a rename.
            id = Integer.valueOf(nextId++);
            idsByName.put(name, id);
            namesById.put(id, name);
        }
        return id.intValue();
    }

    /**
     * The name that has the number, or null.
     */
    synchronized String nameForId(int id) {
        return (String) namesById.get(Integer.valueOf(id));
    }

    /**
     * Moves the number of the old name to the new name.
     */
    synchronized void renameViewport(String oldName, String newName) {
        // When the old name has no number nothing happens, and the new name gets no number from
        // it.
        Integer id = (Integer) idsByName.remove(oldName);
        if (id != null) {
            idsByName.put(newName, id);
            namesById.put(id, newName);
        }
    }
}
