/*
 * Creates the document view and the Swing widgets for form controls and embedded objects, and adds
 * each widget to the DocView panel. createDocView sets the document, layout and view that the
 * shared DomEventAdapter reads on every event, and form controls created before it are not added
 * to any panel. Radio buttons are grouped by their name attribute through two tables that live as
 * long as the factory and are emptied by dispose.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Build Swing widgets for DOM.
 * 
 */
public class TheFactory implements ComponentFactory {

    /**
     * Maps a radio name to an extra JRadioButton placed in that name's group and passed to every
     * RadioControl with the name.
     */
    private Hashtable radioButtons;

    /**
     * Maps a radio name to its ButtonGroup, so inputs sharing a name select one another out.
     */
    private Hashtable radioGroups;

    /**
     * Created lazily by getEventAdapter and shared by the view and all widgets.
     */
    private DomEventAdapter eventAdapter;

    public DDocument theDocument;

    public DocView docView;

    CSSLayout cssLayout;

    public void dispose() {
        radioGroups.clear();
        radioButtons.clear();
    }

    //
    // ComponentFactory Implementation
    //
    public String getMedia() {
        return "screen";
    }

    /**
     * The container is built and attached on the event dispatch thread; from another thread the
     * caller blocks in invokeAndWait, and a failure there is ignored, so the returned container
     * may be empty.
     */
    public Container createEmbeddedContainer(EmbeddedObject eo, Component child) {
        EmbeddedObjectPanel container = new EmbeddedObjectPanel(eo);

        Runnable startup = new Runnable() {

            public void run() {
                container.setLayout(new ViewportLayoutManager(eo));
                container.setSize(10, 10);
                container.add(child);

                // add the container to the document panel
                docView.panel.add(container);
                docView.panel.validate();
            }
        };

        // create components in the Swing event thread
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(startup);
            } catch (Exception e) {
            }
        } else {
            startup.run();
        }

        return container;
    }

    public ObjectPainter createFormControl(DElement e) {
        Component widget = null;

        String tagName = e.getTagName();
        if (tagName.equalsIgnoreCase("input")) {
            String type = e.getAttribute("type");
            // A missing type attribute counts as text; an unrecognised type leaves widget null, so
            // the method returns null.
            if (type == null || type.equalsIgnoreCase("text")) {
                widget = new TextFieldControl(e);
            } else if (type.equalsIgnoreCase("password")) {
                widget = new PasswordFieldControl(e);
            } else if (type.equalsIgnoreCase("button")) {
                widget = new ButtonControl(e, "button");
            } else if (type.equalsIgnoreCase("submit")) {
                widget = new ButtonControl(e, "submit");
            } else if (type.equalsIgnoreCase("reset")) {
                widget = new ButtonControl(e, "reset");
            } else if (type.equalsIgnoreCase("checkbox")) {
                widget = new CheckboxControl(e);
            } else if (type.equalsIgnoreCase("radio")) {
                // The first radio of a name creates its group plus an extra button in it; later
                // radios of that name reuse both. A radio without a name gets no group and a null
                // button.
                JRadioButton selectedButton = null;
                ButtonGroup bg = null;
                String name = e.getAttribute("name");
                if (name != null) {
                    selectedButton = (JRadioButton)radioButtons.get(name);
                    bg = (ButtonGroup) radioGroups.get(name);
                    if (bg == null) {
                        bg = new ButtonGroup();
                        selectedButton = new JRadioButton();
                        bg.add(selectedButton);
                        radioGroups.put(name, bg);
                        radioButtons.put(name, selectedButton);
                    }
                }
                widget = new RadioControl(e, selectedButton);
                if (bg != null)
                    bg.add((JRadioButton)widget);
            }
        } else if (tagName.equalsIgnoreCase("textarea")) {
            widget = new TextAreaPane(e, getEventAdapter());
        } else if (tagName.equalsIgnoreCase("select")) {
            // A size of 1 or less gives a drop-down combo; a larger size gives a list built with
            // that size.
            int l = e.getAttributeAsInt("size");

            if (l <= 1) {
                widget = new SelectComboPane(e);
                // Inside the heavyweight container, the combo popup is made heavyweight too, so it
                // is not drawn beneath the container.
                if ((docView != null) && (docView.heavyContainer != null)) {
                    ((JComboBox)widget).setLightWeightPopupEnabled(false);
                }
            } else {
                widget = new SelectListPane(e, l);
            }
        }

        if (widget != null) {
            // Widgets start hidden inside the panel.
            widget.setVisible(false);
            if(docView != null)
                docView.panel.add(widget);
            else
                System.out.println("!!!!!!!!!!!!! CREATING FORMS BEFORE DOCVIEW !!!!!!!!!!");
        }

        // A null widget, from an unknown tag or type, is ignored by registerComponent.
        getEventAdapter().registerComponent(widget);
        return ((ObjectPainter) widget);
    }

    public Component createDocView(ThePilot p, CSSLayout l, int mode) {
        // DomEventAdapter reads these fields on every event, so they are set before the view is
        // built and its panel registered.
        cssLayout = l;
        theDocument = (DDocument) p.getDocument();
        docView = new DocView(p, l, mode);
        getEventAdapter().registerComponent(docView.panel);
        return docView;
    }

    protected DomEventAdapter getEventAdapter() {
        if (eventAdapter == null) {
            eventAdapter = new DomEventAdapter(this);
        }
        return eventAdapter;
    }

    public TheFactory() {
        super();
        radioButtons = new Hashtable();
        radioGroups = new Hashtable();
        eventAdapter = null;
    }

}
