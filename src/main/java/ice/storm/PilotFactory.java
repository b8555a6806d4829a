package ice.storm;

import java.util.Enumeration;

/**
 * Makes the pilot that shows a content type.
 */
public interface PilotFactory {

    /**
     * A pilot for the loader's content type, or null.
     */
    Pilot createPilot(ContentLoader loader);

    /**
     * A pilot for the content type, or null.
     */
    Pilot createPilot(String contentType);

    /**
     * The PilotInfos known to the factory.
     */
    Enumeration getAllPilotInfos();

    /**
     * Whether the pilot may be kept to show the content type (taken from the loader when there is
     * one).
     */
    boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType);

    /**
     * Added and removed infos change what createPilot and getAllPilotInfos give from then on.
     */
    void addPilotInfo(PilotInfo pi);

    void removePilotInfo(PilotInfo pi);
}
