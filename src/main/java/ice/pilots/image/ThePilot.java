/*
 * Displays one image document. parse reads the content, decoding PNG through an optional decoder
 * found by reflection and all other content through the AWT toolkit, then starts loading with this
 * object as observer. imageUpdate records the real dimensions as they arrive and asks the context
 * and any container to refresh. paint scales the image either to a size given by setSize or by the
 * inherited zoom factor. createComponent builds the container for the configured variant and falls
 * back to the AWT one, and dispose or clear flush the image.
 */
package ice.pilots.image;

import com.brabetix.runtimehelp.ClassLoadFallback;

public class ThePilot extends ice.storm.LPilot implements java.awt.image.ImageObserver {
    
    /**
     * Cached InputStream class for the reflective constructor lookup, filled on first use by
     * createProducer.
     */
    static Class inputStreamClass;
    private ImageComponent container;
    private String variant;
    private java.net.URL baseLocation;
    private int imageHeight;
    private int imageWidth;
    private int viewHeight;
    private int viewWidth;
    private java.awt.Image image = null;
    /**
     * Size of each read chunk and starting capacity of the growable copy buffer in parse.
     */
    private static final int bufferSize = 8*1024;
    
    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so callers need no checked
     * handler.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Builds a PngImage producer through its InputStream constructor found by reflection, so the
     * decoder is optional at run time. Any failure, such as a missing class or an unreadable
     * stream, yields null, and parse then uses the toolkit instead.
     */
    java.awt.image.ImageProducer createProducer(ice.storm.ContentLoader loader) {
        java.awt.image.ImageProducer pngProducer = null;
        try {
            Class pngImageClass = Class.forName("com.sixlegs.image.png.PngImage");
            Class inputStreamParameter = inputStreamClass != null ? inputStreamClass
                    : (inputStreamClass = classForName("java.io.InputStream"));
            java.lang.reflect.Constructor declaredConstructor =
                    pngImageClass.getConstructor(inputStreamParameter);
            pngProducer = (java.awt.image.ImageProducer)declaredConstructor
            .newInstance(loader.getInputStream());
        } catch (Exception pngNotSupported) {
            // PNG decoder not available; fall back to the toolkit
        }
        return pngProducer;
    }
    
    /**
     * ImageObserver callback: each dimension is stored only when its flag marks it valid, and a
     * change of size or pixel data triggers a refresh.
     */
    public boolean imageUpdate(java.awt.Image image, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & WIDTH) != 0) {
            imageWidth = width;
        }
        if ((infoflags & HEIGHT) != 0) {
            imageHeight = height;
        }
        if((infoflags & (WIDTH | HEIGHT | FRAMEBITS | ALLBITS)) != 0) {
            getPilotContext().refresh();
            if (container!=null) {
                container.updateYourself();
            }
        }
        // Returning false tells the producer that no more updates are wanted, which happens once
        // the image is complete, aborted or failed.
        return (infoflags & (ALLBITS|ABORT|ERROR)) == 0;
    }
    
    public void paint(java.awt.Graphics g) {
        if (image != null) {
            // Negative view sizes, the constructor default, mean no explicit size was set, so the
            // zoom path is used.
            if (viewWidth >= 0 && viewHeight >= 0) {
                g.drawImage(image, 0, 0, viewWidth, viewHeight, 0, 0, imageWidth,
                imageHeight, this);
            } else {
                if (zoom != 256) {
                    // Zoom is fixed point with 256 as one to one, so zoom 384 on a 200-pixel width
                    // gives (384*200)>>8 = 300.
                    int zoomwidth = (zoom * imageWidth) >> 8;
                    int zoomheight = (zoom * imageHeight) >> 8;
                    g.drawImage(image, 0, 0, zoomwidth, zoomheight, 0, 0, imageWidth,
                    imageHeight, this);
                } else {
                    g.drawImage(image, 0, 0, this.imageWidth, this.imageHeight, this);
                }
            }
        }
    }
    
    public void setZoom(int percent) {
        super.setZoom(percent);
        getPilotContext().refresh();
        if (container!=null) {
            container.updateYourself();
        }
    }
    
    public java.net.URL getBaseLocation() {
        return baseLocation;
    }
    
    public void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }
    
    /**
     * Uses the same scaling as paint, e.g. zoom 128 on the default height 20 gives 10.
     */
    public int getHeight() {
        return (imageHeight * zoom) >> 8;
    }
    
    public int getWidth() {
        return (imageWidth * zoom) >> 8;
    }
    
    public void dispose() {
        releaseImage();
    }
    
    public java.awt.Image getImage() {
        return image;
    }
    
    public void parse(ice.storm.ContentLoader loader) throws java.io.IOException {
        baseLocation = loader.getURL();
        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());
        
        if ("image/png".equalsIgnoreCase(loader.getContentType())) {
            java.awt.image.ImageProducer pngProducer = createProducer(loader);
            if (pngProducer != null) {
                image = java.awt.Toolkit.getDefaultToolkit().createImage(pngProducer);
            }
        }
        
        // Reached when the content is not PNG or the PNG decoder gave nothing; the whole stream is
        // gathered in memory because the byte-array createImage takes all bytes at once.
        if (image == null) {
            byte [] location;
            java.io.InputStream is = loader.getInputStream();
            try {
                byte[] buffer = new byte[bufferSize];
                byte[] temp = new byte[bufferSize];
                int pos = 0;
                int len = 0;
                boolean done = false;
                while ( ! done) {
                    len = is.read(buffer);
                    if (len == -1) {
                        done=true;
                    }
                    else {
                        // A chunk is appended in place only if strictly more room is left than it
                        // needs; otherwise capacity at least doubles. Example: capacity 8192, pos
                        // 8000, len 500 leaves 192, so a 16384-byte array takes the 8000 old bytes
                        // and the new chunk.
                        if((temp.length - pos) > len) {
                            System.arraycopy(buffer, 0, temp, pos, len);
                            pos += len;
                        }
                        else {
                            byte[] newBuffer = new byte[java.lang.Math.max(temp.length * 2, temp.length +len)];
                            System.arraycopy(temp, 0, newBuffer, 0, pos);
                            temp = newBuffer;
                            System.arraycopy(buffer, 0, temp, pos, len);
                            pos += len;
                        }
                    }
                }
                // Trims to exactly pos bytes so the toolkit sees no trailing zero padding.
                location = new byte[pos];
                System.arraycopy(temp, 0, location, 0, pos);
                image = java.awt.Toolkit.getDefaultToolkit().createImage(location);
            } finally {
                is.close();
            }
        }
        
        if (image == null) {
            return;
        }
        
        // Starts loading at natural size in the background; the sizes read right after may still
        // be -1, so only positive ones replace the 20-pixel defaults and the rest arrive through
        // imageUpdate.
        java.awt.Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this);
        int width = image.getWidth(this);
        int height = image.getHeight(this);
        if (width > 0) {
            this.imageWidth = width;
        }
        if (height > 0) {
            this.imageHeight = height;
        }
    }
    
    public void clear(String message) {
        releaseImage();
    }
    
    /**
     * Flushing frees the image's cached pixel data, and nulling makes paint draw nothing until the
     * next parse.
     */
    void releaseImage() {
        if (image != null) {
            this.image.flush();
            this.image = null;
        }
    }
    
    public ice.storm.StormPrinter createPrinter() {
        return new ImagePrinter(this);
    }
    
    public java.awt.Component createComponent() {
        // The class name comes from the variant, e.g. ice.pilots.image.awt.TheContainer for
        // variant awt.
        String className = String.valueOf(new StringBuffer("ice.pilots.image.")).concat(String.valueOf(variant)).concat(String.valueOf(".TheContainer"));
        try {
            container = (ImageComponent)ClassLoadFallback.loadClass(className).newInstance();
            container.init(this);
        } catch (Exception ex) {
            // Fall back to the AWT container
            if(!variant.equals("awt")) {
                // A failure to load or initialise the chosen container is retried once with the
                // AWT variant; if that also fails, the container field is returned as it stands.
                variant = "awt";
                createComponent();
            }
        }
        return (java.awt.Component)container;
    }
    
    public void init(ice.storm.PilotContext context, String variant) {
        this.context = context;
        this.variant = variant;
    }
    
    /**
     * A 20 by 20 size stands until the image reports its own, and view sizes of -1 select
     * zoom-based painting.
     */
    public ThePilot() {
        viewWidth = -1;
        viewHeight = -1;
        imageWidth = 20;
        imageHeight = 20;
        baseLocation = null;
    }
}
