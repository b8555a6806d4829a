package ice.storm;

/**
 * A hint for the user about content a pilot could not fully handle. It is the new value of the
 * "hint" property change event.
 */
public class Hint {

    private String contentType;
    private String location;
    private String description;

    /**
     * The type and location are taken from the loader; the pilot is the one giving the hint.
     */
    public Hint(Pilot pilot, ContentLoader loader) {
        contentType = loader.getContentType();
        location = loader.getLocation();
    }

    public void setCustomDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public String getLocation() {
        return location;
    }

    public String toString() {
        return "[Hint " + location + " (" + contentType + "): " + description + "]";
    }
}
