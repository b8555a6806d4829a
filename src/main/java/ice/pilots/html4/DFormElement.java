package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.PilotContext;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * The FORM element. Controls register with it while the builder has it open, even when the tree
 * puts them outside it; it is also the collection of those controls. Submitting sends the enabled
 * controls' name/value pairs to the action as a GET query, a POST body or a multipart/form-data
 * body.
 */
public class DFormElement extends DElement implements HTMLFormElement, HTMLCollection {

    /**
     * Null makes submit stop after the submit event, so nothing is loaded.
     */
    private PilotContext context;
    private Vector controls = new Vector();

    /**
     * The pairs of the submit in progress: one of the two is set while the controls are asked
     * for their values.
     */
    private StringBuffer query;
    private MultipartFormStream multipart;
    private String charset;

    /**
     * The form that registered the control, else the nearest ancestor form, else null. An option
     * belongs to the form of its select.
     */
    static DFormElement findForm(DElement e) {
        // The walk starts at the parent and stops at the first form or select. A select's getForm
        // answer is returned as is, even when it is null.
        for (DNode n = e.parent; n != null; n = n.parent) {
            if (n instanceof DFormElement)
                return (DFormElement) n;
            if (n instanceof DSelectElement)
                return (DFormElement) ((DSelectElement) n).getForm();
        }
        return null;
    }

    /**
     * Called by the builder for each control met while this form is open.
     */
    void addFormControl(DElement control) {
        // Registration order is the order in which submit sends the pairs and item() numbers the
        // controls. A control added twice is listed and sent twice.
        controls.addElement(control);
        if (control instanceof DInputElement)
            ((DInputElement) control).setForm(this);
        else if (control instanceof DTextAreaElement)
            ((DTextAreaElement) control).setForm(this);
        else if (control instanceof DSelectElement)
            ((DSelectElement) control).setOwnerForm(this);
    }

    // ---------- sinks for the controls' name/value pairs ----------

    /**
     * A pair with a null name or value is not sent.
     */
    void addField(String name, String value) {
        if (name == null || value == null)
            return;
        if (multipart != null) {
            multipart.addField(name, value);
        } else {
            // The '&' goes only between pairs: fields a=1 and b=2 give "a=1&b=2".
            if (query.length() > 0)
                query.append('&');
            // Valid only while submit collects the pairs, because query is null outside it.
            query.append(encode(name)).append('=').append(encode(value));
        }
    }

    /**
     * Only a multipart body carries the file; otherwise the path is sent as the value.
     */
    void addFileField(String name, String path) {
        if (multipart != null)
            multipart.addFileField(name, path);
        else
            addField(name, path);
    }

    private String encode(String s) {
        try {
            // Pairs are encoded in the document's charset. If that charset name is unsupported,
            // they fall back to the platform's default encoding.
            return URLEncoder.encode(s, charset);
        } catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(s);
        }
    }

    // ---------- submit and reset ----------

    public void submit() {
        submit(false);
    }

    /**
     * A submit by the user first fires the submit event, which the page can cancel. The request
     * goes to the target attribute's viewport, else the document's target, else this document's
     * own viewport.
     */
    public void submit(boolean userInitiated) {
        // A scripted submit() skips the event. The event fires before the context check, so a
        // handler runs even when nothing can be loaded.
        if (userInitiated && !dispatchEvent(doc.createDOMEvent(DOMEvent.SUBMIT)))
            return;
        if (context == null)
            return;

        String action = getAction();
        // A missing action is resolved as the empty string.
        URL url = doc.resolveURL(action != null ? action : "");
        if (url == null)
            return;
        boolean post = "post".equalsIgnoreCase(getMethod());
        // This must be set before the controls run, because encode reads it for every pair.
        charset = doc.getDefaultCharset();
        if (charset == null)
            charset = "ISO-8859-1";
        query = new StringBuffer();
        multipart = null;
        // Multipart needs POST too; a GET with that enctype still sends a query string.
        if (post && "multipart/form-data".equalsIgnoreCase(getEnctype()))
            multipart = new MultipartFormStream();

        // Disabled controls add nothing. Registered elements of any other type are skipped.
        for (int i = 0; i < controls.size(); i++) {
            Object c = controls.elementAt(i);
            if (c instanceof DInputElement) {
                DInputElement input = (DInputElement) c;
                if (!input.getDisabled())
                    input.contributeToForm(this);
            } else if (c instanceof DSelectElement) {
                DSelectElement select = (DSelectElement) c;
                if (!select.getDisabled())
                    select.appendSelectedToForm(this);
            } else if (c instanceof DTextAreaElement) {
                DTextAreaElement area = (DTextAreaElement) c;
                if (!area.getDisabled())
                    area.addFormValue(this);
            }
        }

        ContentLoader loader;
        if (!post) {
            // The query replaces any query of the action.
            String location = url.toExternalForm();
            // The fragment is cut first so that a '?' inside it cannot be taken for the query.
            // With "h/p#a?b", cutting at '?' first would leave "h/p#a".
            int q = location.indexOf('#');
            if (q >= 0)
                location = location.substring(0, q);
            q = location.indexOf('?');
            if (q >= 0)
                location = location.substring(0, q);
            // An empty form still adds '?', giving "h/p?".
            loader = new ContentLoader(null, location + '?' + query, null);
        } else if (multipart != null) {
            loader = new ContentLoader(url, null);
            loader.setPostStream(multipart.getContentType(), multipart);
        } else {
            loader = new ContentLoader(url, null);
            loader.setPostData("application/x-www-form-urlencoded", query.toString().getBytes());
        }
        loader.setReferer(doc.getURL());
        // Cleared after the loader is built, so a pair added outside a submit never joins the next
        // request.
        query = null;
        multipart = null;

        String target = getTarget();
        if (target == null)
            target = doc.getTarget();
        // An empty target attribute is not replaced by the document's target. It goes straight to
        // this viewport.
        if (target == null || target.length() == 0)
            target = context.getViewportId();
        context.renderContent(loader, target, false);
    }

    /**
     * Fires the reset event, which the page can cancel, then gives every control its initial
     * value back.
     */
    public void reset() {
        // Both user and script resets fire the event, and cancelling it leaves every value alone.
        if (!dispatchEvent(doc.createDOMEvent(DOMEvent.RESET)))
            return;
        for (int i = 0; i < controls.size(); i++) {
            Object c = controls.elementAt(i);
            if (c instanceof DInputElement)
                ((DInputElement) c).resetValue();
            else if (c instanceof DSelectElement)
                ((DSelectElement) c).resetOptions();
            else if (c instanceof DTextAreaElement)
                ((DTextAreaElement) c).resetValue();
        }
    }

    // ---------- HTMLFormElement ----------

    public HTMLCollection getElements() {
        return this;
    }

    /**
     * Scripts get the form itself for "elements", just as getElements does.
     */
    public Object getDynamicValue(String name) {
        if ("elements".equals(name))
            return this;
        return super.getDynamicValue(name);
    }

    public int getLength() {
        return controls.size();
    }

    public String getName() {
        return getAttributeById(63);
    }

    public void setName(String name) {
        setAttributeById(63, name);
    }

    public String getAcceptCharset() {
        return getAttributeById(2);
    }

    public void setAcceptCharset(String acceptCharset) {
        setAttributeById(2, acceptCharset);
    }

    public String getAction() {
        return getAttributeById(5);
    }

    public void setAction(String action) {
        setAttributeById(5, action);
    }

    public String getEnctype() {
        return getAttributeById(39);
    }

    public void setEnctype(String enctype) {
        setAttributeById(39, enctype);
    }

    public String getMethod() {
        return getAttributeById(61);
    }

    public void setMethod(String method) {
        setAttributeById(61, method);
    }

    public String getTarget() {
        return getAttributeById(108);
    }

    public void setTarget(String target) {
        setAttributeById(108, target);
    }

    // ---------- HTMLCollection of the controls ----------

    public Node item(int index) {
        // An out-of-range index gives null rather than an exception.
        if (index < 0 || index >= controls.size())
            return null;
        return (Node) controls.elementAt(index);
    }

    /**
     * The first control whose name or id is the given one.
     */
    public Node namedItem(String name) {
        // Controls are searched in registration order, and on each one the name attribute is tried
        // before the id.
        for (int i = 0; i < controls.size(); i++) {
            DElement c = (DElement) controls.elementAt(i);
            if (name.equals(c.getAttributeById(63)) || name.equals(c.getId()))
                return c;
        }
        return null;
    }

    /**
     * Scripts reach the controls as form[index] and form.name.
     */
    public Object getSlot(int index) {
        // A control hides any other slot that has the same index or name.
        Node n = item(index);
        if (n != null)
            return n;
        return super.getSlot(index);
    }

    public Object getSlot(String name) {
        Node n = namedItem(name);
        if (n != null)
            return n;
        return super.getSlot(name);
    }

    DFormElement(DDocument doc, int tagId, PilotContext ctx) {
        super(doc, tagId);
        context = ctx;
    }
}
