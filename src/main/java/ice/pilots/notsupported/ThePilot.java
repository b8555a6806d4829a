/*
 * Fallback pilot for content no other pilot handles. parse classifies the URL by image file
 * extension and, for anything else, raises a hint and enables the save box on its SaveButton.
 * paint draws a small crossed mark for image URLs or a grey panel with the clear message, and
 * saveContent copies the loader's stream into a file the user picks.
 */
package ice.pilots.notsupported;

public class ThePilot extends ice.storm.LPilot {
    static final int labelX = 10;
    static final int labelY = 10;
    private boolean saved;
    private boolean supported;
    private int height;
    private String label;
    private ice.storm.ContentLoader loader;
    private java.net.URL location;
    private int width;
    SaveButton saveButton = null;
    private int bufferSize;

    private String chooseSaveFile(ice.storm.Viewport viewport, String filename) {
        // Mode 1 is FileDialog.SAVE; show blocks until the user picks a file or cancels.
        java.awt.FileDialog fd = new java.awt.FileDialog(new java.awt.Frame(), "Select file to Save:", 1);
        if (filename != null) {
            fd.setFile(filename);
        }
        fd.show();
        if (fd.getFile() == null) {
            return null;
        }
        return new String(String.valueOf(fd.getDirectory()).concat(String.valueOf(fd.getFile())));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void saveContent() throws java.io.IOException {
        java.io.FileOutputStream fos;
        // After a successful save, or for image URLs, further calls do nothing.
        if ((saved) || (supported)) {
            return;
        }
        String fileName = null;
        if (location != null) {
            fileName = location.getFile();
        }
        if (fileName != null) {
            // Suggests the last path segment, so /docs/report.pdf yields report.pdf; a path
            // without a slash gives no suggestion.
            int slashPos = fileName.lastIndexOf('/');
            if(slashPos >= 0) {
                fileName = fileName.substring(slashPos + 1);
            } else {
                fileName = null;
            }
        }
        String name =
                chooseSaveFile(getPilotContext().findViewportByName(getPilotContext().getViewportId()), fileName);
        if(name == null) {
            return;
        }
        java.io.File file = new java.io.File(name);
        // Missing parent directories are created so the output stream can be opened.
        if (file.getParent() != null) {
            java.io.File dir = new java.io.File(file.getParent());
            if(!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (file != null) {
            fos = new java.io.FileOutputStream(file);
            java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos);
            // A fresh stream is taken from the loader and copied chunk by chunk until read returns
            // no bytes.
            java.io.BufferedInputStream bis = new java.io.BufferedInputStream(loader.getInputStream());
            byte[] buffer = new byte[bufferSize];
            int bytes = 1;
            while(bytes > 0) {
                bytes = bis.read(buffer, 0, bufferSize);
                if(bytes > 0) {
                    bos.write(buffer, 0, bytes);
                }
            }
            bos.flush();
            bos.close();
            fos.flush();
            fos.close();
            bis.close();
            saved = true;
        }
    }

    public java.awt.Component createComponent() {
        if (saveButton != null) {
            return saveButton;
        }
        saveButton = new SaveButton(this);
        return saveButton;
    }

    public void paint(java.awt.Graphics g) {
        if (supported) {
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, 9, 9);
            g.setColor(java.awt.Color.red);
            g.drawLine(2,2,7,7);
            g.drawLine(2,7,7,2);
        }
        else {
            g.setColor(java.awt.Color.lightGray);
            g.fillRect(0,0,width,height);
            g.setColor(java.awt.Color.black);
            g.drawString("No pilot found for ",labelX,labelY + 10);
            if(label != null && label != "") {
                g.drawString(label,labelX,labelY + 30);
            }
            g.setColor(java.awt.Color.black);
            g.drawRect(0,0,width - 1,height - 1);
        }
    }

    public void parse(ice.storm.ContentLoader loader) throws java.io.IOException {
        this.loader = loader;
        this.location = loader.getURL();
        String loc = location.toString();
        // A URL containing one of these extensions anywhere, such as a.png?x=1, counts as a
        // supported image; nothing shown resets supported, so it stays true through later parses.
        if( (loc.indexOf(".gif") == -1) &&
                (loc.indexOf(".jpg") == -1) &&
                (loc.indexOf(".jpeg") == -1) &&
                (loc.indexOf(".png") == -1) ) {
            // The button is updated only if createComponent already ran; one created later starts
            // with the save box hidden.
            if(saveButton != null) {
                saveButton.setShowSaveButton(true);
            }
        }
        else {
            supported =  true;
             if(saveButton != null) {
                 saveButton.setShowSaveButton(false);
             }
        }
        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());
        
        if (supported==false){
            ice.storm.Hint hint = new ice.storm.Hint(this,loader);
            hint.setCustomDescription(String.valueOf(new StringBuffer("The content of type \"").append(loader.getContentType()).append("\" is not supported")));
            firePropertyChange("hint",null,hint);
        }
        
        getPilotContext().refresh();
    }
    
    public void clear(String message) {
        label = message;
    }
    
    public ThePilot() {
        // 300 by 300 until the SaveButton's paint calls setSize with its own size; saves copy in
        // 16 KiB chunks.
        width = height = 300;
        supported = false;
        bufferSize = 16*1024;
        saved = false;
    }
}
