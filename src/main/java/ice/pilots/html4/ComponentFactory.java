/*
 * Makes the AWT pieces a page needs: the document view for a pilot, form-control painters for
 * elements and containers for embedded objects, and reports its media.
 */
package ice.pilots.html4;

import java.awt.Component;
import java.awt.Container;

public interface ComponentFactory {

	void dispose();

    String getMedia();

    Component createDocView(
        ThePilot pilot,
        CSSLayout layout, // top level layout
        int format
    );

    ObjectPainter createFormControl(
        DElement el // element to build control for
    );

    Container createEmbeddedContainer(
        EmbeddedObject aco,
        Component parent
    );

}
