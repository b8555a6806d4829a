package ice.pilots.html4.swing;

import java.awt.Panel;

/**
 * Heavyweight AWT parent of the document panel, used when the system property
 * ice.pilots.html4.swing.heavy is true.
 */
class HeavyContainer extends Panel {
}
