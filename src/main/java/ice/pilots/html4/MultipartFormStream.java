/*
 * Produces a multipart/form-data request body lazily: parts queued by addField and addFileField
 * are formatted only when read asks for bytes. read first drains the byte buffer, then reads from
 * an open file, and otherwise moves through three states (opening boundary, parts, end), formats
 * the next queued part into the buffer and calls itself again. Each part's text ends with the next
 * boundary line, or with the closing boundary after the last part. getContentType reports the same
 * BOUNDARY constant that the body uses.
 */
package ice.pilots.html4;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Builds a multipart/form-data body on demand. names and fileNames are parallel queues consumed
 * from the front, and filePartValues holds the queued path entries of file parts. Header text passes through
 * buffer, while file bytes are read straight from the file.
 */
class MultipartFormStream extends InputStream {

  private InputStream          currentStream;
  private int                  bufferLength;
  private int                  bufferPos;
  private byte []              buffer;
  private byte []              singleByte;
  private int                  unusedIndex;
  private int                  state;

  private static String        BOUNDARY = "AaB03x";

  private boolean              closed = false;
  private Vector               names;
  private Vector               fileNames;
  private Vector               filePartValues;
  private static final int     BUFFER_SIZE = 8192;

  private static final int     STATE_START = 0;
  private static final int     STATE_PARTS = 1;
  private static final int     STATE_END = 2;
  
  String getContentType(){
    return new String("multipart/form-data"+"; boundary="+BOUNDARY);
  }

  /**
   * Compares by reference, not equals: a field value with the same text as a file path still
   * counts as a field, because addFileField queues its own String copy of each path.
   */
  private boolean isFilePart(Object value){
    for(int i = 0; i < filePartValues.size(); i++){
      if(filePartValues.elementAt(i) == value){
        return true;
      }
    }
    return false;
  }

  private StringBuffer boundaryLine(){
    StringBuffer json = new StringBuffer();
    json.append("--"+BOUNDARY);
    json.append("\r\n");
    return json;
  }

  /**
   * Appends the part headers to the caller's buffer and opens the file; read adds the boundary
   * after the file bytes once this stream reaches end of file.
   */
  private InputStream writeFilePart(String name,String fileName,StringBuffer json)
    throws IOException {
    
    json.append("content-disposition: form-data; name=\"" + name +"\";"+" filename=\""+fileName+"\"");
    json.append("\r\n");
    json.append("Content-Type: application/octet-stream");
    json.append("\r\n");
    json.append("\r\n");
    return new FileInputStream(fileName);
  }

  /**
   * read calls this before dequeuing the entry, so a names size of 1 means this is the last part
   * and gets the closing boundary.
   */
  private StringBuffer writeFieldPart(String name,String value){
    StringBuffer json = new StringBuffer();
    json.append("content-disposition: form-data; name=\"" + name +"\"");
    json.append("\r\n");
    json.append("\r\n");
    json.append(value);
    json.append("\r\n");
    json.append("--"+BOUNDARY);
    // the last part closes the multipart body
    if(names.size() == 1) {
      json.append("--");
    }
    json.append("\r\n");
    return json;
  }

  /**
   * Each call returns bytes from one source, either buffered text or the open file, so a short
   * result does not mean the end.
   */
  public int read(byte [] buf) throws IOException {

    if(bufferPos < bufferLength){

      // When more text remains than fits, the rest stays buffered: 100 bytes into a 30-byte buf
      // leaves bufferPos at 30.
      if((bufferLength - bufferPos) > buf.length){
        System.arraycopy(this.buffer,bufferPos,buf,0,buf.length);
        bufferPos += buf.length;
        return buf.length;
      }else{

        System.arraycopy(this.buffer,bufferPos,buf,0,bufferLength - bufferPos);
        int ret = bufferLength - bufferPos;
        // With the buffer empty again, the next call moves on to the file or the next part.
        bufferLength = bufferPos = 0;
        return ret;
      }
        

    }

    if(state == STATE_END){
      return -1;
    }
    if(currentStream != null) {
      // This local holds a byte count, not the stream state.
      int state = currentStream.read(buf);
      if(state != -1) {
        return state;
      }
      currentStream.close();
      currentStream = null;
      byte [] tmp = null;
      // Entries still queued get a plain separator; after the last one, the trailing "--" ends the
      // body.
      if (names.size() != 0) {
        tmp = ((new StringBuffer("\r\n--")).append(BOUNDARY).append("\r\n")).toString().getBytes();
      }else {
        tmp = ((new StringBuffer("\r\n--")).append(BOUNDARY).append("--\r\n")).toString().getBytes();
      }
      System.arraycopy(tmp,0,this.buffer,0,tmp.length);
      bufferLength = tmp.length;

      return read(buf);

    } else {

      // The opening boundary is written once; with nothing queued, it is all that is produced
      // before -1.
      if(state == STATE_START){
        byte [] tmp = boundaryLine().toString().getBytes();
        System.arraycopy(tmp,0,this.buffer,0,tmp.length);
        bufferLength = tmp.length;
        state = STATE_PARTS;
        return read(buf);
      }
      
      if(this.names.size() == 0){
        state = STATE_END;
        return -1;
      }

      String name =(String) names.elementAt(0);
      String value = (String) fileNames.elementAt(0);
      if(isFilePart(value)) {
        StringBuffer buffer = new StringBuffer();
        currentStream = writeFilePart(name,value,buffer);
	byte [] tmp = buffer.toString().getBytes();
        System.arraycopy(tmp,0,this.buffer,0,tmp.length);
        bufferLength = tmp.length;
        names.removeElementAt(0);
        fileNames.removeElementAt(0);
        return read(buf);
      }else {

	byte [] tmp = writeFieldPart(name,value).toString().getBytes();
	// Field values can be any length, so the buffer grows to fit; it is never shrunk.
	if(tmp.length > this.buffer.length){
	  this.buffer = new byte[tmp.length];
	}
	System.arraycopy(tmp,0,this.buffer,0,tmp.length);
	bufferLength = tmp.length;
        names.removeElementAt(0);
        fileNames.removeElementAt(0);
        return read(buf);

      }
       
    }
  }
  
  public int read() throws IOException {
    if(read(singleByte) == -1){
      return -1;
    }
    // Masking maps the byte to 0..255, so that only end of stream yields -1.
    return singleByte[0] & 0xff;
  }

  synchronized void addFileField(String name,String fileName){
   if(name == null || fileName == null){
      return;
    }
    // The copy gives the path its own identity, which isFilePart matches by reference.
    String path = new String(fileName);
    names.addElement(name);
    fileNames.addElement(path);
    filePartValues.addElement(path);
  }

  synchronized void addField(String name,String value){

    if(name == null || value == null){
      return;
    }
    names.addElement(name);
    fileNames.addElement(value);
  }

  MultipartFormStream(){
    names = new Vector();
    fileNames = new Vector();
    filePartValues = new Vector();
    singleByte = new byte[1];
    bufferPos = bufferLength = state = unusedIndex = 0;
    currentStream = null;
    buffer = new byte[BUFFER_SIZE];
  }
}
