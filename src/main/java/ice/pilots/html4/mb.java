/*
 * Creates CSS layouts for a document and holds the UA and user style sheets as static fields
 * shared across instances. createLayout builds a BoxFactory, which indexes the sheets at once and
 * reads document, so setDocument must come first. The UA sheet is parsed from ua.css on first use,
 * and reset makes both sheets be rebuilt on their next request.
 */
package ice.pilots.html4;

import com.brabetix.runtimehelp.ClassLoadFallback;

class mb {
    DDocument document;

    /**
     * user style sheet
     */
    private static DStyleSheet userSheet;

    /**
     * default browser style
     */
    private static DStyleSheet uaSheet;

    /**
     * Class used to locate ua.css, filled on first use.
     */
    static Class resourceClass;

    static Class classForName(String t) {
	try {
	    return Class.forName(t);
	} catch (ClassNotFoundException e) {
	    // The checked exception becomes an unchecked error.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    CSSLayout createLayout(String mediaType){
	BoxFactory factory = new BoxFactory(this, mediaType);
	CSSLayout layout = null;

	// A print layout is not made while document.building is true; null is returned after the
	// factory has already been built.
	if (mediaType.equals("print")){
	    if (document.building)
		return null;

	    layout = new PrintLayout(document, factory); 
	} else
	    layout = new CSSLayout(document, factory);

	// return layout
	return layout;
    }

    void setDocument(DDocument doc){
	document = doc;
    }

    /**
     * The next getter call creates a new empty user sheet and parses ua.css again.
     */
    static void reset(){
	uaSheet = null;
	userSheet = null;
    }

    /**
     * getter for user css sheet
     */
    static DStyleSheet getUserSheet(){
	if (userSheet == null){
	    userSheet = DOM.getInstance().createDStyleSheet(2, null, null, null); 
	}

	return userSheet;
    }

    /**
     * getter for browser style sheet
     */
    static DStyleSheet getUaSheet(){
	// Any exception while reading leaves the sheet partly or wholly empty, and it stays cached
	// until reset.
	if (uaSheet == null){
	    uaSheet = DOM.getInstance().createDStyleSheet(2, null, null, null);

	    try {
		CSSBuilder builder = new CSSBuilder();      

		builder.build(uaSheet, 
			      ClassLoadFallback.findResource(resourceClass==null?
							     (resourceClass = classForName("ice.pilots.html4.mb")):
							     resourceClass,
							     "ua.css"));
	    } catch (Exception e){
		// errors while reading ua.css are ignored
	    }
	}

	return uaSheet;
    }
}
