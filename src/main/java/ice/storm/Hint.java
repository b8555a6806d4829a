package ice.storm;

/**
 * A hint for the user about content a pilot could not fully handle. It is the new value of the
 * "hint" property change event.
 */
public class Hint {

    private String description;

    /**
     * The pilot is the one giving the hint, about the content of the loader.
     */
    public Hint(Pilot pilot, ContentLoader loader) {
    }

    /**
     * Until this is called, getDescription returns null; the constructor keeps neither argument.
     */
    public void setCustomDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
