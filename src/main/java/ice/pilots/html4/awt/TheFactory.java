package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.util.Hashtable;

/**
* Component factory for the AWT pilot.
*/
public class TheFactory implements ComponentFactory
{
	private InputEventRelay inputListener  ;
	DDocument document ;
	CSSLayout layout ;

	/**
	 * Set by createDocView(); createFormControl() returns null and the relay's coordinate and
	 * focus code dereference it until then.
	 */
	DocumentView docView ; // I need to have a link from the factory to the DocumentView

	/**
	* Shared Checkbox for each radio button name.
	* Set in createFormControl() and used there for grouping radio buttons.
	*/
	private Hashtable radioCheckboxes ;
	/**
	 * Keyed by radio name; each entry pairs with the Checkbox stored under the same name in
	 * radioCheckboxes, and both maps are filled together.
	 */
	private Hashtable radioGroups        = new Hashtable() ;

	public void dispose ()
  {
  	if (docView != null)
  		docView.dispose() ;
  }

	/**
	* media is an attribute used in style sheets to only apply these
	* style sheets when in the chosen mode.  For example, print would be
	* used to print the document only, while screen is used for the
	* majority of displayed web documents.
	* @return java.lang.String
	*/
	public String getMedia()
  {
	  return "screen" ;
  }

	/**
	* Return a component that wraps this component for embedding.
	* @return java.awt.Container
	* @param eo the EmbeddedObject
	* @param c the Component to be embedded
	*/
	public Container createEmbeddedContainer(EmbeddedObject eo, Component c) {
		// The panel starts at 10x10 and is added to the document pane at once, so it shares the
		// pane with the form controls.
		EmbeddedPanel ep = new EmbeddedPanel(eo) ;
		ep.setLayout(new ViewportLayoutManager(eo)) ;
		ep.setSize (10,10) ;
		ep.add(c) ;
		docView.docPane.add(ep) ;
		docView.docPane.validate() ;
		return ep ;
	}

	/**
	* Return a component that displays and interacts with the given form element.
	* @return the form control as an ObjectPainter, or null
	* @param de the form element linked to.
	*/
	public ObjectPainter createFormControl(DElement de) {
		// Form controls can only exist inside a document view, so nothing is made before
		// createDocView() has run.
		if (docView == null)
			return null;

		Component c = null;
		String localName = de.getLocalName();
		if (localName.equalsIgnoreCase("input")) {
			String inputType = de.getAttribute("type");
			// A missing type attribute falls back to a plain text field, as does "text".
			if (inputType == null || inputType.equalsIgnoreCase("text")) {
				c = new TextFieldControl(de);
			}
			else if (inputType.equalsIgnoreCase("password")) {
				c = new TextFieldControl(de);
				((TextField) c).setEchoChar('*');
			}
			else if (inputType.equalsIgnoreCase("button")) {
				c = new ButtonControl(de, "button");
			}
			else if (inputType.equalsIgnoreCase("submit")) {
				c = new ButtonControl(de, "submit");
			}
			else if (inputType.equalsIgnoreCase("reset")) {
				c = new ButtonControl(de, "reset");
			}
			else if (inputType.equalsIgnoreCase("file")) {
				c = new TextFieldControl(de);
				((TextField)c).setText("FileName here");
			}
			else if (inputType.equalsIgnoreCase("checkbox")) {
				c = new CheckboxControl(de, null);
			}
			else if (inputType.equalsIgnoreCase("radio")) {
				CheckboxGroup cbg = null;
				Checkbox rgrp = null;
				// Radios without a name get no group and act as independent checkboxes.
				String name = de.getAttribute("name");
				if (name != null) {
					rgrp = (Checkbox) radioCheckboxes.get(name);
					cbg = (CheckboxGroup) radioGroups.get(name);
					// The first radio seen with a given name creates the group and a shared
					// Checkbox for it; later radios with that name reuse both.
					if (cbg == null) {
						cbg = new CheckboxGroup();
						rgrp = new Checkbox();
						rgrp.setCheckboxGroup(cbg);
						radioGroups.put(name,cbg);
						radioCheckboxes.put(name,rgrp);
					}
				}
				c = new CheckboxControl(de, rgrp);
				// Radio buttons with the same name share one group
				if (cbg != null) {
					((Checkbox)c).setCheckboxGroup(cbg);
				}
			}
		}
		else if (localName.equalsIgnoreCase("textarea")) {
			c = new TextAreaControl(de);
		}
		else if (localName.equalsIgnoreCase("select")) {
			// A size of 0 or 1 gives a pop-up Choice; a larger size gives a scrolling List with
			// that many visible rows.
			int size = de.getAttributeAsInt("size");
			if (size <= 1) {
	  			c = new ChoiceSelectControl(de);
			}
			else {
				c = new ListSelectControl(de,size);
			}
		}
		if (c != null && docView!=null)
			docView.docPane.add(c);  // All components are kept in the DocumentView.
		// attachListeners() ignores null, so an element type with no control still falls through
		// to the cast, which returns null.
		getInputListener().attachListeners(c);
		return (ObjectPainter) c;
	}

	///////////////////////// DocView ///////////////////////////////////////////////

	/**
	* Return a component that represents the document view for all non-embedded elements,
	* including form controls.
	* @return java.awt.Component
	* @param doc the pilot whose document is shown
	* @param lay the CSSLayout object to be used.
	* @param flags view flags.
	*/
	public Component createDocView(ThePilot doc, CSSLayout lay, int flags) {
	 	// Layout and document must be set before any input event arrives, since the relay reads
	 	// both from this factory.
	 	layout = lay ;
		document = (DDocument) doc.getDocument();
  		docView = new DocumentView(doc, lay, flags);
		// The pane gets the same relay as every form control, so all input reaches the layout
		// through one path.
		getInputListener().attachListeners(docView.docPane);
  		return docView;
	}

	/**
	 * Created lazily so the relay can be asked for before or after createDocView().
	 */
	InputEventRelay getInputListener () {
		if (inputListener == null) {
			inputListener = new InputEventRelay(this);
		}
		return inputListener  ;
	}
	public TheFactory()  {
  	radioCheckboxes = new Hashtable();
		inputListener = null ;
	}

}  // class TheFactory
