/*
 * Creates and tracks the painters for replaced content: images, image inputs, form controls,
 * embeds, objects and applets. createPainter first tries to reclaim a painter from the previous
 * pass, otherwise builds one by element type and registers for attrModified so handleEvent can
 * refresh it. rotatePainters must run before createPainter, since oldPainters starts null, and
 * disposePainters later drops whatever was not reclaimed. Images go through the shared ImageCache
 * plus a per-manager table, and a pending-image count is published as the outstandingImages
 * property as AWT reports progress through imageUpdate. releaseAll frees cached images and live
 * painters.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.PilotContext;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class EmbedManager implements ImageObserver, EventListener {
    private ThePilot pilot;
    private DDocument document;
    private ComponentFactory formFactory;
    /**
     * Static, so the sequence embed0, embed1 and so on continues across all managers.
     */
    private static int embedCounter = 0;

    /**
     * Maps resolved URL to Image, so a document reuses images and can later stop or release them.
     */
    private Hashtable imageCache = new Hashtable();
    /**
     * Images given to prepareImage that were not yet ready; imageUpdate lowers it when observing
     * stops.
     */
    private int pendingImages = 0;

    /**
     * Maps each DOM element to its painter; handleEvent looks up modified elements here.
     */
    private Hashtable painters = new Hashtable();
    /**
     * Painters from the previous pass awaiting reclaim by createPainter or disposal.
     */
    private Hashtable oldPainters = null;

    EmbedManager(DDocument document, ComponentFactory formFactory, ThePilot pilot) {
	this.document = document;
	this.formFactory = formFactory;
	this.pilot = pilot;
    }

    /**
     * Returning false tells AWT to stop calling back. Observing also stops once the pilot has
     * stopped loading or there is none, and each stop lowers the pending count and republishes it.
     */
    public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height) {
	// stop observing once a frame or the whole image is done, or loading failed
	boolean remove = (infoFlags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS
				       | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
	if (!remove) {
	    if (pilot != null) {
		if (!pilot.isLoading()) {
		    remove = true;
		}
	    }
	    else {
		remove = true;
	    }
	}
	if (remove) {
	    pendingImages--;
	    fireOutstandingImages();
	    return false;
	}
	else {
	    return true;
	}
    }

    /**
     * Returns 'embed' plus the counter, then advances it: embed0, then embed1.
     */
    private static String nextEmbedId() {
	String embedId = "embed" + embedCounter;
	embedCounter++;
	return embedId;
    }

    /**
     * For an image painter the image is reloaded from the current src and kept unchanged if that
     * yields null; an iframe is reconfigured and re-rendered; other targets are ignored.
     */
    public void handleEvent(Event evt) {
	EventTarget target = evt.getTarget();
	ObjectPainter painter = (ObjectPainter)painters.get(target);
	if (painter == null) {
	    return;
	}
	if (painter instanceof ImagePainter) {
	    DElement img = (DElement)target;
	    ImagePainter imgPainter = (ImagePainter)painter;
	    Image image = loadImage(img.getAttrValueById(102 /* src */));
	    if (image != null) {
		imgPainter.setImage(image);
	    }
	}
	else if (target instanceof DIFrameElement) {
	    configureEmbed((DElement)target, (EmbeddedObject)painter);
	}
    }

    Image loadImage(String uri)
    {
	// Returns null when the URI does not resolve, the guessed MIME type is disabled, or the pilot
	// has stopped loading.
	URL url = document.resolveURL(uri);
	if (url == null) {
	    return null;
	}
	// The type is guessed only from the suffix: a URI ending in 'gif' in any case is image/gif,
	// everything else image/jpeg.
	String mimeType = "image/jpeg";
	if (uri.toLowerCase().endsWith("gif")) {
	    mimeType = "image/gif";
	}
	if (pilot.getPilotContext().isMimeTypeEnabled(mimeType) &&
	    pilot.isLoading()) {
	    Image image = (Image)imageCache.get(url);
	    if (image == null) {
		image = ImageCache.getInstance().getImage(url);
		if (image != null) {
		    imageCache.put(url, image);
		    // prepareImage returns true for an image already complete; otherwise this manager
		    // observes it and counts it pending.
		    if (!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this)) {
			pendingImages++;
			fireOutstandingImages();
		    }
		}
	    }
	    else {
		// A cache hit is re-prepared with no observer, so it is not counted pending again.
		Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
	    }
	    return image;
	}
	return null;
    }

    /**
     * Before this call the style's backgroundImage holds the src string; afterwards it holds the
     * Image, or null.
     */
    void loadBoxImage(LayoutBox box) {
	Image image = loadImage((String)box.style.backgroundImage);
	box.style.backgroundImage = image;
	// For an image already complete, the box is given ALLBITS at once so it handles the finished
	// image immediately.
	if (image != null && Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, box)) {
	    box.imageUpdate(image, ImageObserver.ALLBITS, 0, 0, -1, -1);
	}
    }

    /**
     * Copies scrolling, margin and encoding settings onto the object before attaching it, then
     * renders the src URL into the view named by the embed id or, with no usable src, clears it
     * using the type attribute or text/html.
     */
    private void configureEmbed(DElement embed, EmbeddedObject embedObject) {
	URL url = null;
	String uri = embed.getAttrValueById(102 /* src */);
	if (uri != null && uri.length() > 0) {
	    url = embed.doc.resolveURL(uri);
	}
	String scrolling;
	if ((scrolling = embed.getAttrValueById(97 /* scrolling */)) != null) {
	    embedObject.setProperty("scrolling", scrolling);
	}
	String marginWidth;
	if ((marginWidth = embed.getAttrValueById(58 /* marginwidth */)) != null) {
	    embedObject.setProperty("marginwidth", marginWidth);
	}
	String marginHeight;
	if ((marginHeight = embed.getAttrValueById(57 /* marginheight */)) != null) {
	    embedObject.setProperty("marginheight", marginHeight);
	}
	String encoding = pilot.getEncoding();
	if (encoding != null) {
	    embedObject.setProperty("encoding", encoding);
	}
	embed.attachEmbeddedView(embedObject);
	String embedId = embedObject.getId();
	String mimeType = embed.getAttrValueById(111 /* type */);
	PilotContext pilotContext = pilot.getPilotContext();
	if (url != null) {
	    pilotContext.renderContent(new ContentLoader(url, mimeType), embedId, false);
	}
	else {
	    pilotContext.clearContent(mimeType != null ? mimeType : "text/html", embedId);
	}
    }
    
    ObjectPainter createPainter(DElement elm) {
	// Reclaiming keeps the existing painter and its loaded content across passes and keeps it out
	// of disposePainters.
	ObjectPainter painter = (ObjectPainter)oldPainters.get(elm);
	if (painter != null) {
	    oldPainters.remove(elm);
	    painters.put(elm, painter);
	}
	else {
	    // A null from the form factory leaves the element with no painter.
	    if (elm.isReplaced()) {
		if (elm.nameId == 47 /* input */ &&
		    "image".equalsIgnoreCase(elm.getAttribute("type"))) {
		    Image image = loadImage(elm.getAttrValueById(102 /* src */));
		    painter = new ImagePainter(image);
		    painters.put(elm, painter);
		    elm.addEventListener("attrModified", this, false);
		}
		else {
		    painter = formFactory.createFormControl(elm);
		    if (painter != null) {
			painters.put(elm, painter);
		    }
		}
	    }
	    else if (elm.nameId == 46 /* img */) {
		Image image = loadImage(elm.getAttrValueById(102 /* src */));
		painter = new ImagePainter(image);
		painters.put(elm, painter);
		elm.addEventListener("attrModified", this, false);
	    }
	    else if (elm.nameId == 45 /* embed */) {
		// The element's id, when present, names the embedded view; otherwise a generated id is
		// used.
		String embedId = elm.getId();
		if (embedId == null) {
		    embedId = nextEmbedId();
		}
		EmbeddedObject embed = new EmbeddedObject(elm, pilot, embedId, formFactory);
		painter = embed;
		painters.put(elm, painter);
		configureEmbed(elm, embed);
		elm.addEventListener("attrModified", this, false);
	    }
	    else if (elm.nameId == 60 /* object */ || elm.nameId == 5 /* applet */) {
		if (elm instanceof DAppletElement) {
		    if (!((DAppletElement)elm).isAppletEnabled()) {
			return null;
		    }
		}
		String classId = null;
		String codeBase = null;
		String classCode;
		String mimeType;
		// The code attribute becomes a class name: 'pkg/Main.class' turns into 'pkg.Main', and a
		// '.java' suffix is dropped the same way.
		if (elm.nameId == 5 /* applet */) {
		    classCode = elm.getAttrValueById(24 /* code */);
		    if (classCode != null) {
			classCode = classCode.replace('/', '.');
			int len = classCode.length();
			if (".class".regionMatches(true, 0, classCode, len - 6, 6)) {
			    classCode = classCode.substring(0, len - 6);
			}
			else if (".java".regionMatches(true, 0, classCode, len - 5, 5)) {
			    classCode = classCode.substring(0, len - 5);
			}
		    }
		    mimeType = "application/java";
		}
		else {
		    // data names the resource and type the MIME type unless classid overrides them below.
		    classId = elm.getAttrValueById(22 /* classid */);
		    codeBase = elm.getAttrValueById(25 /* codebase */);
		    classCode = elm.getAttrValueById(33 /* data*/);
		    mimeType = elm.getAttrValueById(111 /* type */);
		    // A 'clsid:' prefix is removed; the one id compared next sets the MIME type shown and
		    // takes the resource from the 'movie' param. A 'java:' id names a Java class, as does
		    // any id when codebase equals application/java.
		    if (classId != null) {
			if (classId.startsWith("clsid:")) {
			    classId = classId.substring(6);
			}
			if (classId.equals("D27CDB6E-AE6D-11cf-96B8-444553540000")) {
			    mimeType = "application/x-shockwave-flash";
			    for (DNode child = elm.getFirstChildNode(); child != null; child = child.next) {
				if (child.getNameId() == 65 /* param */) {
				    DElement param = (DElement)child;
				    String name = param.getAttrValueById(63 /* name */);
				    String value = param.getAttrValueById(114 /* value */);
				    if (name != null && value != null && name.equalsIgnoreCase("movie")) {
					classCode = value;
					break;
				    }
				}
			    }
			}
			else if (classId.startsWith("java:")) {
			    classCode = classId.substring(5);
			    mimeType = "application/java";
			}
			else if (codeBase != null && codeBase.equals("application/java")) {
			    classCode = classId;
			    mimeType = codeBase;
			}
		    }
		}
		// A disabled MIME type gets no painter; a null type passes this check.
		if (mimeType != null &&
		    !pilot.getPilotContext().isMimeTypeEnabled(mimeType)) {
		    return null;
		}
		// The resource must resolve against the document, otherwise no painter is made.
		URL url = elm.doc.resolveURL(classCode);
		if (url == null) {
		    return null;
		}
		else {
		    // Image types get an ImagePainter; if the image cannot be loaded, null is returned.
		    if (mimeType != null &&
			mimeType.startsWith("image/")) {
			Image image = loadImage(classCode);
			if (image != null) {
			    painter = new ImagePainter(image);
			    painters.put(elm, painter);
			    elm.addEventListener("attrModified", this, false);
			}
		    }
		    else {
			try {
			    ContentLoader loader = new ContentLoader(url, mimeType);
			    // Merges the element's attributes with param children, with param names
			    // lower-cased and later entries overwriting earlier ones, plus docbase from the
			    // document's base URL.
			    Hashtable params = elm.collectAttributes();
			    if (params == null)
				params = new Hashtable();
			    for (DNode child = elm.getFirstChildNode(); child != null; child = child.next) {
				if (child.getNameId() == 65 /* param */) {
				    DElement param = (DElement)child;
				    String name = param.getAttrValueById(63 /* name */);
				    String value = param.getAttrValueById(114 /* value */);
				    if (name != null && value != null) {
					params.put(name.toLowerCase(), value);
				    }
				}
			    }
			    URL docBase = elm.doc.getBaseURL();
			    if (docBase != null) {
				params.put("docbase", docBase.toExternalForm());
			    }
			    loader.setParams(params);
			    String embedId = nextEmbedId();
			    EmbeddedObject embed = new EmbeddedObject(elm, pilot, embedId, formFactory);
			    painter = embed;
			    // These settings are looked up in the merged table, so a param child can supply
			    // them.
			    String scrolling = (String)params.get("scrolling");
			    if (scrolling != null) {
				embed.setProperty("scrolling", scrolling);
			    }
			    String marginWidth = (String)params.get("marginwidth");
			    if (marginWidth != null) {
				embed.setProperty("marginwidth", marginWidth);
			    }
			    String marginHeight = (String)params.get("marginheight");
			    if (marginHeight != null) {
				embed.setProperty("marginheight", marginHeight);
			    }
			    String encoding = pilot.getEncoding();
			    if (encoding != null) {
				embed.setProperty("encoding", encoding);
			    }
			    String name = (String)params.get("name");
			    if (name != null) {
				embed.setProperty("name", name);
			    }

			    elm.attachEmbeddedView(embed);
			    painters.put(elm, painter);
			    pilot.getPilotContext().renderContent(loader, embedId, false);
			}
			catch (Exception exc) {
			    exc.printStackTrace();
			    return null;
			}
		    }
		}
	    }
	}
	return painter;
    }

    /**
     * Disposes every painter not reclaimed since rotatePainters, then empties the old table.
     */
    void disposePainters() {
	Enumeration enumeration = oldPainters.elements();
	while (enumeration.hasMoreElements()) {
	    ObjectPainter painter = (ObjectPainter)enumeration.nextElement();
	    painter.dispose();
	}
	oldPainters.clear();
    }

    /**
     * Starts a new pass: current painters become reuse candidates for createPainter, and a fresh
     * table fills as elements ask for painters.
     */
    void rotatePainters() {
	oldPainters = painters;
	painters = new Hashtable();
    }

    void fireOutstandingImages() {
	// The count is sent as a decimal string, such as "3", with null as the old value.
	pilot.getPilotContext().firePropertyChange("outstandingImages", null, "" + pendingImages);
    }

    /**
     * Only halts loading; the images stay in imageCache for releaseAll.
     */
    void stopImageLoading() {
	Enumeration enumeration = imageCache.elements();
	while (enumeration.hasMoreElements()) {
	    Image image = (Image)enumeration.nextElement();
	    ImageCache.getInstance().stopLoading(image);
	}
    }

    /**
     * Releases each cached image to the shared ImageCache, disposes each live painter, then
     * flushes the shared cache.
     */
    void releaseAll() {
	Enumeration enumeration = imageCache.elements();
	while (enumeration.hasMoreElements()) {
	    Image image = (Image)enumeration.nextElement();
	    ImageCache.getInstance().release(image);
	}
	imageCache.clear();
	enumeration = painters.elements();
	while (enumeration.hasMoreElements()) {
	    ObjectPainter painter = (ObjectPainter)enumeration.nextElement();
	    painter.dispose();
	}
	painters.clear();
	ImageCache.getInstance().flushImages(false);
    }

    public void finalize() {
	releaseAll();
    }
}
