package ice.pilots.image;

/**
 * The component an image ThePilot shows its image in, loaded by name for the toolkit
 * ("ice.pilots.image.awt.TheContainer" or "ice.pilots.image.swing.TheContainer").
 */
public interface ImageComponent {

    /**
     * Must be called before painting or sizing, since both read the pilot.
     */
    void init(ThePilot pilot);

    /**
     * Repaints, and lays out again when the image size has changed.
     */
    void updateYourself();
}
