/*
 * Runs a default XSL stylesheet over help XML to produce UTF8 output. The stylesheet is parsed
 * once by a shared instance that is created on first use. getTransformedStream sniffs the first
 * block of the input for a byte order mark, an XML declaration and a CSS stylesheet instruction:
 * CSS-styled XML is handed back raw, and everything else goes to applyStylesheet.
 * getTransformedStream stores baseUri and encoding in instance fields that applyStylesheet then
 * reads, so the two run as a pair on the shared object. A transform failure returns the input
 * stream instead of output.
 */
package com.borland.primetime.help.viewer;

import com.brabetix.runtimehelp.ClassLoadFallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import org.apache.xalan.xpath.xml.ProblemListener;
import org.apache.xalan.xslt.StylesheetRoot;
import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xalan.xslt.XSLTProcessor;
import org.apache.xalan.xslt.XSLTProcessorFactory;
import org.apache.xalan.xslt.XSLTResultTarget;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DefaultTransform {
    private static DefaultTransform instance = null;
    private String baseUri;
    private StylesheetRoot stylesheet;
    private XSLTProcessor processor;
    private String encoding;

    /**
     * Cached by loadStylesheet the first time it resolves HtmlBrowser by name.
     */
    static Class htmlBrowserClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need not
     * catch it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
            throw(error);
        }
    }

    public String getXmlEncoding() {
        // Matches the UTF8 writer that applyStylesheet uses for its output.
        return "UTF8";
    }

    class TransformProblemListener implements ProblemListener {
        private static final String PATTERN_PREFIX = "PATTERN ";
        private static final String XML_PREFIX = "XML ";
        private static final String XSL_PREFIX = "XSL ";
        private static final String NO_PREFIX = "";
        private static final String WARNING_PREFIX = "Warning: ";
        private static final String ERROR_PREFIX = "Error: ";

        String lastMessage;

        /**
         * This method is driven by the tranformer during xsl exec.
         */
        public boolean message(String msg) {
            lastMessage = msg;
            return false;
        }

        /**
         * Builds a readable message from the codes: prefix 1 gives "XML ", 3 gives "PATTERN " and
         * any other value gives "XSL "; severity 2 gives "Error: ", 1 gives "Warning: ", and any
         * other value gives nothing. Each location part is appended only when it is non-null or
         * non-zero.
         */
        public boolean problem(short prefix, short severity, Object styleObject,
                               Node sourceNode, String msg, String uri,
                               int line, int column) {

            lastMessage = ((prefix == 1) ? XML_PREFIX :
                    ((prefix == 3) ? PATTERN_PREFIX : XSL_PREFIX))
                    +
                    ((severity == 2) ? ERROR_PREFIX :
                     ((severity == 1) ? WARNING_PREFIX : ""))
                    + msg +
                    ((null == styleObject) ? "" :
                     (", style tree node: " + styleObject.toString()))
                    +
                    ((null == sourceNode) ? "" :
                     (", source tree node: " + sourceNode.getNodeName())) +
                    ((null == uri) ? "" : (", Location " + uri))
                    +
                    ((0 == line) ? "" : (", line " + line)) +
                    ((0 == column) ? "" : (", offset " + column));

            // Only severity 2 returns true; warnings and every other severity return false.
            if (2 == severity) {
                return true;
            }

            return false;
        }

        private PrintWriter writer = null;
    }

    /**
     * Only this many leading bytes are examined, so an XML declaration or stylesheet instruction
     * that starts beyond them is not seen.
     */
    private static final int BUFFER_SIZE = 5000;

    private DefaultTransform() {
        loadStylesheet();
    }

    /**
     * The instance is created on the first call and reused afterwards, so the stylesheet is loaded
     * only once.
     */
    public static DefaultTransform getDefaultTransform() {
        if (instance == null)
            instance = new DefaultTransform();

        return instance;
    }

    public class ClassPathEntityResolver implements EntityResolver {
        private EntityResolver delegate;

        /**
         * Resolves through the delegate; if that fails, loads the entity by
         * its file name from the system class path.
         *
         * @param publicId The public identifier of the external entity
         *                 being referenced, or null if none was supplied.
         * @param systemId The system identifier of the external entity
         *                 being referenced.
         * @return An InputSource object describing the new input source.
         * @see org.xml.sax.InputSource
         * @see org.xml.sax.EntityResolver
         */
        public InputSource resolveEntity(String publicId, String systemId) {
            // If the delegate throws, the entity is loaded by the last path component of its
            // system id from the system class path; for example, "file:/a/b/help.dtd" becomes
            // "help.dtd". If the delegate returns null without throwing, null is returned.
            InputSource result = null;
            try {
                result = delegate.resolveEntity(publicId, systemId);
            } catch (Exception e) {
                File f = new File(systemId);
                systemId = f.getName();
                InputStream is = ClassLoader.getSystemResourceAsStream(systemId);
                result = new InputSource(new InputStreamReader(is));
            }
            return result;
        }

        public ClassPathEntityResolver(EntityResolver e) {
            delegate = e;
        }
    }

    private InputStream applyStylesheet(InputStream in) {

        // The transformed output is collected in memory and returned as a new stream once
        // processing has finished.
        ByteArrayOutputStream bai = new ByteArrayOutputStream();

        try {
            OutputStreamWriter osw = new OutputStreamWriter(bai, "UTF8");

            XSLTResultTarget resultTarget = new XSLTResultTarget(osw);

            XSLTInputSource xmlSource = new XSLTInputSource(new InputStreamReader(in, encoding));
            xmlSource.setSystemId(baseUri);

            // Validation and entity expansion are switched off for each run, and a fresh error
            // handler and problem listener are installed each time.
            processor.getXMLProcessorLiaison().setUseValidation(false);
            processor.getXMLProcessorLiaison().setShouldExpandEntityRefs(false);

            processor.getXMLProcessorLiaison().setErrorHandler(new SaxErrorHandler("Transform error"));

            processor.setProblemListener(new TransformProblemListener());
            System.getProperties();

            stylesheet.process(xmlSource, resultTarget);

            osw.flush();
        } catch (Exception oops) {
            // Any failure, including one raised by SaxErrorHandler.fatalError or caused by null
            // fields after a failed loadStylesheet, hands back the input stream instead of output.
            return in;
        }
        return new ByteArrayInputStream(bai.toByteArray());
    }

    private void dumpOutputToFile(ByteArrayOutputStream bai) {
        try {
            File f = new File("d:/tmp/darwinhelpoutdelme.html");
            if (f.exists())
                f.delete();

            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);

            fos.write(bai.toByteArray());
            fos.flush();
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dumpInputToFile(InputStream is) {

        try {
            File f = new File("d:/tmp/darwinhelpindelme.html");
            if (f.exists())
                f.delete();

            f.createNewFile();
            OutputStream fos = new FileOutputStream(f);

            int ch;
            while ((ch = is.read()) != -1) {
                fos.write(ch);
            }
            fos.close();
            is.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public InputStream getTransformedStream(InputStream in,
                                            String baseUri) {

        // These fields are consumed by applyStylesheet later in this call.
        this.baseUri = baseUri;
        byte[] buf = new byte[BUFFER_SIZE];
        encoding = null;

        try {
            int segmentCount = 0;
            // Sniff the first block for byte order mark, XML declaration and CSS stylesheet
            int i = in.read(buf, 0, buf.length);
            // An empty first read, or end of stream, returns the stream without transforming it.
            if (i <= 0) {
                if (segmentCount == 0)
                    return in;
            } else {
                if (encoding == null) {
                    encoding = "UTF8";
                    // A leading FE FF pair selects big-endian Unicode and FF FE selects
                    // little-endian; any other start keeps UTF8.
                    if ((i > 1) && ((buf[0] == -2) || (buf[0] == -1))) {
                        if ((buf[0] == -2) && (buf[1] == -1))
                            encoding = "UnicodeBig";
                        else if ((buf[0] == -1) && (buf[1] == -2))
                            encoding = "UnicodeLittle";
                    }
                }

                // The block is decoded with the platform default charset just for sniffing; if it
                // holds an unterminated comment or nothing but a comment, line is null and the
                // checks are skipped.
                String line = stripComments(new String(buf, 0, i));

                if ((line != null) && ((segmentCount > 0) || (line.indexOf("<?xml") != -1))) {

                    // Only when no byte order mark was found is HtmlBrowser asked for the encoding
                    // given in the XML declaration.
                    if ((segmentCount == 0) && (encoding.equals("UTF8"))) {
                        encoding = HtmlBrowser.getXmlEncoding(line);
                    }

                    segmentCount += i;

                    // For example, a block that contains <?xml-stylesheet type="text/css"
                    // href="a.css"?> is rewound and returned raw instead of going through XSL.
                    if (hasCssStylesheet(line)) {
                        in.reset();
                        return in;
                    }
                }
            }
            // reset rewinds the stream so that the transform reads the bytes already sniffed; this
            // relies on the caller's stream supporting reset to its start. Input without an XML
            // declaration also reaches applyStylesheet.
            in.reset();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return applyStylesheet(in);
    }

    /**
     * Looks only between the first "<?xml-stylesheet" and the "?>" after it. For example,
     * "<?xml-stylesheet href='a.xsl' type='text/xsl'?>" returns false, and a missing "?>" also
     * returns false.
     */
    private boolean hasCssStylesheet(String val) {
        String needle = "<?xml-stylesheet";
        int start = val.indexOf(needle);
        if (start == -1)
            return false;

        needle = "?>";
        int end = val.indexOf(needle, start);
        if (end == -1)
            return false;

        needle = "text/css";
        if (val.substring(start, end).indexOf(needle) == -1)
            return false;

        return true;

    }

    /**
     * Removes the first comment block from the given text.
     * @param line String
     * @return the remaining text, or null if the comment is unterminated or nothing remains
     */

    private String stripComments(String line) {
        int commentStart;
        int commentEnd;
        String prevBlock = "";
        String postBlock = "";

        // Only the first comment is cut: "a<!--x-->b" becomes "ab", "a<!--x" gives null, and
        // "<!--x-->" leaves an empty string, which also gives null.
        if ((commentStart = line.indexOf("<!--")) != -1) {
            if ((commentEnd = line.indexOf("-->", commentStart)) == -1)
                return null;

            if (line.length() > commentEnd + 3)
                postBlock = line.substring(commentEnd + 3, line.length());

            if (commentStart > 0)
                prevBlock = line.substring(0, commentStart);

            line = prevBlock + postBlock;
        }

        if (line.equals(""))
            return null;

        return line;
    }

    class SaxErrorHandler implements ErrorHandler {

        String context = null;

        /**
         * Warnings and recoverable errors are printed and parsing continues.
         */
        public void warning(org.xml.sax.SAXParseException exception)
                throws org.xml.sax.SAXException {
            System.out.println("JB Parser warning: " + exception.getMessage());
        }

        public void fatalError(SAXParseException exception)
                throws org.xml.sax.SAXException {

            // The location shown is the public id if present, otherwise the system id, otherwise
            // the context string given to the constructor.
            String file = (exception.getPublicId() != null) ?
                    exception.getPublicId() :
                    (exception.getSystemId()!=null ? exception.getSystemId() : context);
            System.out.println(file + "; Line " +
                               exception.getLineNumber() + "; Column " +
                               exception.getColumnNumber());
            // Rethrowing aborts the parse, and applyStylesheet then falls back to the
            // untransformed input.
            throw exception;
        }

        public void error(org.xml.sax.SAXParseException exception)
                throws org.xml.sax.SAXException {
            System.out.println("JB Parser error: " + exception.getMessage());
        }

        public SaxErrorHandler(String errorContext) {
            context = errorContext;
        }
    }

    private void loadStylesheet() {
        try {
            // default.xsl is located through ClassLoadFallback relative to the HtmlBrowser class.
            URL url = ClassLoadFallback.findResource(htmlBrowserClass == null ? (htmlBrowserClass = loadClass("com.borland.primetime.help.viewer.HtmlBrowser")) : htmlBrowserClass, "default.xsl");
            processor = XSLTProcessorFactory.getProcessor();
            processor.setQuietConflictWarnings(true);
            processor.setDiagnosticsOutput(null);
            processor.getXMLProcessorLiaison().setUseValidation(false);
            processor.getXMLProcessorLiaison().setShouldExpandEntityRefs(false);
            stylesheet = processor.processStylesheet(new XSLTInputSource(url.
                    openStream()));
            stylesheet.setOutputMethod("xml");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
