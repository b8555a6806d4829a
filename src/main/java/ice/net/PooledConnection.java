/*
 * Keeps one socket for a single HTTP exchange. getResponseStream sends the request through the
 * connection object, reads into a shared byte buffer and walks a small state machine (headerState
 * 0 for the status line, 1 for header lines, 2 for done), handing each line to the connection to
 * parse. Body bytes already read are wrapped in a CachedInputStream, and moreData pushes further
 * data into it, either raw up to Content-length or decoded from chunked transfer encoding by
 * readChunk and parseChunkHeader. The constructor takes a ConnectionManager slot, and whichever of
 * close, releaseConnection or finalize runs first gives it back once.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;

/**
 * Holds on to a socket, wraps its InputStream, and parses the response header information
 */
class PooledConnection implements DataSource {

    /**
     * Returns the stream built on an earlier call without resending the request; otherwise writes
     * the request and parses until headerState reaches 2. A null result means the socket was
     * closed, or a read failed or hit end of stream before the headers were complete.
     */
    InputStream getResponseStream(HttpURLConnection conn) throws IOException {

        connection = conn;

        if (cachedStream != null) {
            return cachedStream;
        }

        connection.writeRequest(myOutputStream);

        while (headerState != 2) {


            //Make sure we have room to read in some more data
            if (parsePos == buffer.length) {

                //Shift any unread data to the front of the buffer
                System.arraycopy(buffer, lineStart, buffer, 0, parsePos - lineStart);

                //Adjust indicies
                parsePos = buffer.length - lineStart;
                // With an 8192-byte buffer and lineStart 8000, the 192 unparsed bytes now sit at
                // 0..191, so parsePos and dataEnd both become 192 and the pending line restarts at
                // 0.
                lineStart = 0;
                dataEnd = parsePos;
            }

            int data = 0;

            // When open is false no read happens and data stays 0, which is handled like end of
            // stream below; an IOException takes the same path as -1.
            try {
                if (open) {
                    data = myInputStream.read(buffer, dataEnd, buffer.length - dataEnd);
                }
            } catch (IOException e) {

                data = -1;
            }

            if (data <= 0) {
                return null;
            }

            //Adjust the end of data markers
            dataEnd += data;

            //Begin parsing the input stream
            while (parsePos < dataEnd && headerState != 2) {

                // A CR, an LF or both end the previous line; skipEol stays set if they used up
                // every byte read so far, so an LF arriving in the next read is still stripped.
                if (skipEol) {
                    //Strip out end of line characters
                    if (buffer[parsePos] == '\r') {
                        parsePos++;
                    }
                    if (parsePos < dataEnd && buffer[parsePos] == '\n') {
                        parsePos++;
                    }
                    if (parsePos < dataEnd) {
                        skipEol = false;
                    }
                } else if (headerState == 0) {
                    //If we are parsing the status header
                    try {
                        // readStatusLine records a failure itself (badStatusBytes, switch to state
                        // 1), so nothing is needed here; an incomplete line leaves the state
                        // unchanged until more data arrives.
                        readStatusLine();
                    } catch (ProtocolException e) {
                    }
                } else if (headerState == 1) {
                    try {
                        //If we are parsing the regular headers
                        readHeaderLine();
                    } catch (ProtocolException e) {
                        // If the status line was fine, a rejected header line is skipped, since
                        // readHeaderLine has already moved past it, and parsing continues.
                        if (badStatusBytes != null) {
                            //The status line could not be parsed, so hand out the raw data as uncached HTML
                            connection.parseHeaderLine("Cache-Control:no-cache");
                            connection.parseHeaderLine("Content-Type:text/html");
                            // The whole buffer from offset 0, raw status line included, becomes
                            // the body.
                            cachedStream = new CachedInputStream(connection, cacheManager, this, buffer, 0, dataEnd);
                            return cachedStream;
                        }
                    }
                }

            }
        }

        // A missing or non-numeric value leaves contentLength at 0, which moreData never matches
        // once bytes are counted, so the body is then read until end of stream.
        String lenHeader = connection.getHeaderField("Content-length");

        if (lenHeader != null) {
            try {
                contentLength = Integer.parseInt(lenHeader);
            } catch (Exception e) {
                System.out.println("Debug : basicconnection " + e);
            }
        }

        //If we made it this far, it means we're past the header info and into data
        //so check for chunked encoding
        String key = "";
        int i = 0;

        byte[] remainder = null;

        // Header keys are walked by index until getHeaderFieldKey returns null or a chunked
        // Transfer-Encoding is found.
        while (key != null && !chunked) {
            key = connection.getHeaderFieldKey(i);

            if (key != null) {
                if (key.equalsIgnoreCase("Transfer-Encoding")) {
                    String val = connection.getHeaderField(i);

                    if (val != null) {
                        if (val.equalsIgnoreCase("chunked")) {
                            chunked = true;
                            // The chunk window starts at the first body byte left in the header
                            // buffer; the first chunk is decoded at once so the stream starts with
                            // payload rather than chunk framing.
                            bufferStart = parsePos;
                            bufferEnd = dataEnd;
                            remainder = readChunk();
                        }
                    }
                }
            }

            i++;
        }

        if (!chunked) {
            // Body bytes that arrived with the headers count toward Content-length; e.g. headers
            // ending at 700 with dataEnd 2000 give 1300.
            bytesRead = dataEnd - parsePos;
            cachedStream = new CachedInputStream(connection, cacheManager, this, buffer, parsePos, dataEnd - parsePos);
        } else {
            int remainderLength = 0;
            if (remainder != null) {
                remainderLength = remainder.length;
            }
            // A null first chunk (zero size or unreadable) yields an empty stream.
            cachedStream = new CachedInputStream(connection, cacheManager, this, remainder, 0, remainderLength);
        }

        return cachedStream;
    }

    /**
     * Pushes the next piece of body into the cached stream and returns true, or releases the
     * socket and returns false when the body is complete, the stream ends or a read fails.
     */
    public boolean moreData() throws IOException {
        if (!chunked) {
            int chunk = 4096;
            byte[] buf = new byte[chunk];
            int read = 0;

            try {
                // Example: Content-length 10000 with 1300 bytes from the header read; after reads
                // of 4096, 4096 and 508, bytesRead is 10000 and the next call stops without
                // reading.
                if (bytesRead > 0 && bytesRead == contentLength) {
                    releaseConnection(null);
                    return false;
                }
                read = myInputStream.read(buf, 0, chunk);

                if (read != -1) {
                    bytesRead += read;
                }
            } catch (Exception e) {
                releaseConnection(null);
                return false;
            }

            if (read != -1) {
                cachedStream.pushData(buf, 0, read);
                return true;
            } else {
                releaseConnection(null);
                return false;
            }
        } else {
            byte[] moreChunked = readChunk();

            if (moreChunked != null) {
                cachedStream.pushData(moreChunked, 0, moreChunked.length);
                return true;
            } else {
                releaseConnection(null);
                return false;
            }
        }
    }

    /**
     * Dumps the remaining contents of the stream to standard output
     */
    private void dumpStream(InputStream in, byte[] buff, int dumpLen) {

        int dumpRead = 0;
        byte[] dumpArray = null;
        Vector dumpVec = new Vector();

        //Read in the whole map
        while (dumpRead != -1) {
            try {
                dumpArray = new byte[1000000];

                dumpRead = in.read(dumpArray, 0, 1000000);

                if (dumpRead != -1) {
                    dumpVec.addElement((new String(dumpArray)).trim());
                }
            } catch (IOException e) {
            }
        }

        String dumpString = (new String(dumpArray)).trim();
        String oldString = (new String(buff, 0, dumpLen));

        System.out.println("String dump starts");

        for (int i = 0; i < dumpVec.size(); i++) {
            System.out.print(((String) dumpVec.elementAt(i)));
        }

        System.out.println("String dump ends");
    }

    /**
     * The registered flag, checked under connLock, makes close, releaseConnection and finalize
     * return the ConnectionManager slot only once between them, whichever runs first.
     */
    public void finalize() {
        synchronized (connLock) {
            if (registered) {
                registered = false;
                ConnectionManager.releaseConnection();
            }
        }
    }

    public void close() throws IOException {
        open = false;
        synchronized (connLock) {
            if (registered) {
                registered = false;
                ConnectionManager.releaseConnection();
            }
        }
        mySocket.close();
    }

    /**
     * Called from moreData whenever the body ends or a read fails; returns the slot once, like
     * close, then closes the socket and clears open so getResponseStream reads nothing more.
     */
    void releaseConnection(HttpURLConnection conn) throws IOException {
        synchronized (connLock) {

            if (registered) {
                registered = false;
                ConnectionManager.releaseConnection();
            }
        }

        mySocket.close();
        open = false;
    }

    /**
     * A ConnectionManager slot is taken and registered set before the socket streams are fetched;
     * one of close, releaseConnection or finalize must later give it back.
     */
    PooledConnection(CacheManager cacheManager, Socket socket) throws IOException {
        ConnectionManager.acquireConnection();
        registered = true;

        this.cacheManager = cacheManager;
        this.mySocket = socket;
        myInputStream = mySocket.getInputStream();
        myOutputStream = mySocket.getOutputStream();

        open = true;
    }

    /**
     * Doubles the buffer and moves the unread chunk window bufferStart..bufferEnd to its front.
     * Example: 8192 bytes with window 5000..8000 become 16384 bytes with window 0..3000.
     */
    private void compactBuffer() {
        byte[] temp = new byte[buffer.length * 2];
        System.arraycopy(buffer, bufferStart, temp, 0, bufferEnd - bufferStart);
        buffer = temp;
        bufferEnd = bufferEnd - bufferStart;
        bufferStart = 0;
    }

    /**
     * Grows the buffer until fillAmount bytes fit after bufferEnd, then makes one read of at most
     * fillAmount bytes, so fewer may arrive. An IOException gives -1, and an interrupted thread
     * also gives -1, with bufferEnd already advanced by whatever was read.
     */
    private int fillBuffer(int fillAmount) {
        int bytesRead = -1;

        synchronized (readLock) {
            while (fillAmount > buffer.length - bufferEnd) {
                compactBuffer();
            }

            try {
                bytesRead = myInputStream.read(buffer, bufferEnd, fillAmount);
                if (bytesRead != -1) {
                    bufferEnd += bytesRead;
                }
            } catch (IOException e) {
            }

            if (Thread.currentThread().isInterrupted()) {
                return -1;
            } else {
                return bytesRead;
            }
        }
    }

    /**
     * Chunk-decoding state: bufferStart..bufferEnd is the unread part of buffer, chunkComplete
     * marks data ending exactly at bufferEnd, lastChunk a zero-size chunk, and bufferFull a size
     * line that does not fit or has no CRLF within eight bytes.
     */
    private boolean chunkComplete = false;
    private int bufferStart;
    private int bufferEnd;
    private boolean lastChunk = false;

    private boolean bufferFull = false;

    /**
     * Finds the CRLF ending the hex size line at start and stores the absolute data start and end
     * indices in offset[0] and offset[1]; returns 0 when no full size line is present yet.
     */
    private synchronized int parseChunkHeader(int start, int end, int[] offset) {
        int i = start;
        boolean foundHeaderEnd = false;

        // A single byte cannot hold a CRLF.
        if (start == end - 1) {
            return 0;
        }

        if (end > buffer.length) {
            bufferFull = true;
            return 0;
        }


        while (!foundHeaderEnd &&
                i < buffer.length - 1 &&
                i < end - 1) {

            if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
                foundHeaderEnd = true;
            } else {
                i++;
            }
        }

        // Eight or more bytes without a CRLF set bufferFull, which ends readChunk's loop with
        // null.
        if (!foundHeaderEnd) {


            if (end - start >= 8) {
                bufferFull = true;
            }

            return 0;
        }

        //Total amount to get this point
        int headerSize = i + 2 - start;


        int headerStart = start;

        offset[0] = i + 2;

        //Get the integer representation to this point
        String chunkLen = (new String(buffer, start, i - start)).trim();


        // An unparsable or out-of-range size counts as 0 and marks the last chunk; the range test
        // keeps offset[1] from overflowing. Example: a size line of 1a gives 26.
        int chunkLength = 0;

        try {
            chunkLength = Integer.valueOf(chunkLen, 16).intValue();
        } catch (Exception e) {
        }

        if (chunkLength < 0 || chunkLength > Integer.MAX_VALUE - (i + 2)) {
            chunkLength = 0;
        }


        if (chunkLength == 0) {
            lastChunk = true;
        }

        offset[1] = (i + 2) + chunkLength;

        int minimumExpected = chunkLength - ((end - (start + headerSize)));

        minimumExpected *= -1;

        if (minimumExpected == 0) {
            chunkComplete = true;
        }

        //Try to guess that we got the entire chunk
        if (chunkLength + i > bufferStart - end) {
            return minimumExpected;
        } else {
            return headerStart + chunkLength + headerSize;
        }
    }

    /**
     * Returns the data of the next HTTP chunk, or null when there is none
     */
    private synchronized byte[] readChunk() {

        if (!chunked) {
            return null;
        }

        if (lastChunk) {
            return null;
        }

        // Each call decodes one chunk: flags from the previous chunk are cleared, and the loop
        // parses, reads more and parses again until the chunk is whole or the size line is
        // unusable.
        bufferFull = false;
        chunkComplete = false;

        int[] chunkOffsets = new int[2];

        //Read ahead to get a complete chunk
        int chunkEffectiveEnd = bufferStart;
        int lastNeed = 0;


        while (!chunkComplete && !bufferFull) {

            chunkEffectiveEnd = parseChunkHeader(bufferStart, bufferEnd, chunkOffsets);

            // A zero-size chunk ends the body; any trailer after it is left unread.
            if (lastChunk) {
                return null;
            }

            // Data is cut out when bytes beyond the chunk are already present (positive) or when
            // it ends exactly at bufferEnd (zero with chunkComplete); anything else needs more
            // input.
            if (!(chunkEffectiveEnd > 0) && !(chunkEffectiveEnd >= 0 && chunkComplete)) {

                if (chunkEffectiveEnd == 0 && !bufferFull && !chunkComplete) {

                    // With no complete size line yet, leftover bytes are kept by growing the
                    // buffer and reading up to 500 more; an empty window instead starts a fresh
                    // 4096-byte buffer.
                    if (bufferStart != bufferEnd) {

                        compactBuffer();

                        int bytesRead = fillBuffer(500);

                        if (bytesRead == -1) {
                            return null;
                        }
                    } else {

                        buffer = new byte[4096];
                        int bytesRead = -1;
                        try {
                            bytesRead = myInputStream.read(buffer, 0, buffer.length);
                            bufferEnd = bytesRead;
                            bufferStart = 0;

                        } catch (IOException e) {
                        }
                        if (bytesRead == -1) {
                            return null;
                        }
                    }


                }

                if (chunkEffectiveEnd < 0) {

                    // The chunk data is short by lastNeed bytes, which one fillBuffer call asks
                    // for; a partial read just leads to another parse pass.
                    lastNeed = -1 * chunkEffectiveEnd;

                    //Make sure we've got room in the buffer
                    if (bufferEnd - chunkEffectiveEnd > buffer.length) {
                        compactBuffer();
                    }

                    int bytesRead = fillBuffer(lastNeed);

                    if (bytesRead == -1) {
                        return null;
                    }
                }
            } else {
                // The offsets are absolute indices into buffer, so the data is copied out before
                // any later compaction moves it.
                byte[] chunk = new byte[chunkOffsets[1] - chunkOffsets[0]];
                System.arraycopy(buffer, chunkOffsets[0], chunk, 0, chunkOffsets[1] - chunkOffsets[0]);
                bufferStart = chunkOffsets[1];
                // The data ended at the last buffered byte, so read ahead for the CRLF and the
                // next size line.
                if (chunkComplete) {
                    fillBuffer(16000);
                }

                // Wait until the CRLF after the data is buffered, then step over it; Math.min
                // keeps bufferStart inside the window if the stream ended first.
                while (bufferEnd < bufferStart + 2 && fillBuffer(bufferStart + 2 - bufferEnd) != -1) {
                }

                bufferStart = Math.min(bufferStart + 2, bufferEnd);

                return chunk;
            }
        }

        return null;
    }

    private int contentLength;
    private int bytesRead;

    private boolean ready;
    private Object auxLock = new Object();
    private Object readLock = new Object();
    private boolean registered;

    private boolean open;

    private OutputStream myOutputStream;
    private InputStream myInputStream;

    private byte[] buffer = new byte[8192];

    private HttpURLConnection connection;
    private CachedInputStream cachedStream;
    private CacheManager cacheManager;
    private boolean chunked = false;

    private Socket mySocket;

    private Object connLock = new Object();

    private int parsePos = 0;
    private int dataEnd = 0;
    private int lineStart = 0;
    private int headerState = 0;
    private boolean skipEol = false;

    private byte[] restBytes = null;

    private int savedLen = 0;
    private int savedPos = 0;

    private boolean keepAlive = true;

    private byte[] leftoverHeader;
    private boolean continueExpected;

    private byte[] badStatusBytes;
    static final boolean TRACE = true;

    /**
     * Consumes one header line from lineStart, including continuation lines that start with space
     * or tab, and hands it to the connection. A blank line ends the headers (state 2), or returns
     * to state 0 after a 100 status so the real status line is read.
     */
    private void readHeaderLine() throws ProtocolException {

        //For keeping track of line continuations

        boolean lastByteCR = false;

        while (parsePos < dataEnd) {

            byte currentByte = buffer[parsePos];

            //Keeping track of multiline header continuations

            if (lastByteCR) {
                // lastByteCR is set after an LF; the byte that follows decides whether the header
                // continues, the headers end, or a new line begins.
                if (currentByte == ' ' || currentByte == '\t') {
                    lastByteCR = false;
                } else {

                    if (currentByte == '\r') {
                        parsePos += 2;
                        headerState = 2;
                        if (continueExpected) {
                            headerState = 0;
                            continueExpected = false;
                        }
                        break;
                    } else if (currentByte == '\n') {
                        parsePos++;
                        headerState = 2;
                        if (continueExpected) {
                            headerState = 0;
                            continueExpected = false;
                        }
                        break;
                    } else {
                        // A new header starts here: step back onto the LF so it is left out of
                        // this line and stripped later through skipEol.
                        parsePos--;
                        break;
                    }
                }
            }

            if (currentByte == '\n') {
                lastByteCR = true;
            }

            parsePos++;

            //Needed due to looking ahead on multiline headers
            if (parsePos == dataEnd - 1) {

                //See if we actually read any data

                int data = -1;

                // Reading more when one byte remains lets the byte after a line end be inspected;
                // a full buffer makes this a zero-length read and nothing changes.
                try {
                    data = myInputStream.read(buffer, dataEnd, buffer.length - dataEnd);
                } catch (IOException e) {

                }

                if (data > 0) {
                    dataEnd += data;
                }

            }
        }


        if (parsePos <= dataEnd) {

            boolean parseResult = connection.parseHeaderLine(new String(buffer, lineStart, parsePos - lineStart));

            // A rejected line is kept in leftoverHeader and skipped before the exception lets
            // getResponseStream decide whether to fall back to raw HTML.
            if (!parseResult) {
                leftoverHeader = new byte[parsePos - lineStart];
                System.arraycopy(buffer, lineStart, leftoverHeader, 0, parsePos - lineStart);
                lineStart = parsePos;

                if (headerState == 2) {
                    skipEol = false;
                } else {
                    skipEol = true;
                }

                throw new ProtocolException("Header line parse failed.");
            }

            lineStart = parsePos;

            if (headerState == 2) {
                skipEol = false;
            } else {
                skipEol = true;
            }
        }
    }

    /**
     * Reports whether a status line of at least 10 characters contains the digits 100; e.g.
     * "HTTP/1.1 100 Continue" gives true and "HTTP/1.1 200 OK" gives false.
     */
    private boolean containsCode100(String line) {

        if (line.length() < 10) {
            return false;
        }

        int length = line.length();

        for (int i = 0; i < (length - 2); i++) {
            if (line.charAt(i) == '1') {
                if (line.charAt(i + 1) == '0') {
                    if (line.charAt(i + 2) == '0') {
                        return true;
                    }
                }

                i = i + 2;
            }
        }

        return false;
    }

    /**
     * Scans to the first CR or LF; if none is buffered yet nothing changes and the scan resumes
     * after the next read. Otherwise the line goes to the connection, a 100 status sets
     * continueExpected, and the state moves to header lines with the line end still to strip.
     */
    private void readStatusLine() throws ProtocolException {

        //First line of the response
        while (parsePos < dataEnd &&
                buffer[parsePos] != '\n' &&
                buffer[parsePos] != '\r') {
            parsePos++;
        }

        if (parsePos < dataEnd) {
            try {
                String statusLine = new String(buffer, lineStart, parsePos - lineStart);
                connection.parseStatusLine(statusLine);

                if (containsCode100(statusLine)) {
                    continueExpected = true;
                }

            } catch (ProtocolException e) {
                // A rejected status line is saved from buffer start, and parsing still moves on to
                // headers, so the next header failure can serve the raw response as HTML.
                badStatusBytes = new byte[parsePos];
                System.arraycopy(buffer, 0, badStatusBytes, 0, parsePos);
                lineStart = parsePos;
                skipEol = true;
                headerState = 1;
                throw new ProtocolException("Status line parse failed.");

            }

            lineStart = parsePos;
            skipEol = true;
            headerState = 1;

        }
    }
}
