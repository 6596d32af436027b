package org.apache.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * A multipart entity that tells its {@link TransmissionListener}s how many bytes of its parts' contents have been
 * written so far while it is sent. Only the contents are counted, not boundaries and part headers, so the count ends
 * at the sum of the parts' content lengths.
 */
public class MonitoringMultipartEntity extends MultipartEntity {
    private final ArrayList<TransmissionListener> listeners = new ArrayList<TransmissionListener>();
    private long bytesTransferred = 0;

    public void addTransmissionListener(TransmissionListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds the part with its content counted as it is written.
     */
    @Override
    public void addPart(String name, ContentBody contentBody) {
        super.addPart(name, new MonitoredBody(contentBody));
    }

    /**
     * Each sending counts from zero again.
     */
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        bytesTransferred = 0;
        super.writeTo(outstream);
    }

    private void transferred(int bytes) {
        bytesTransferred += bytes;
        for (TransmissionListener listener : listeners) {
            listener.bytesTransferred(bytesTransferred);
        }
    }

    /**
     * Passes a part's content on, counting it.
     */
    private class CountingOutputStream extends FilterOutputStream {
        public CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred(len);
        }

        /**
         * The entity's stream stays open for the parts that follow.
         */
        @Override
        public void close() throws IOException {
            flush();
        }
    }

    /**
     * A part's content as given, written through a {@link CountingOutputStream}.
     */
    private class MonitoredBody implements ContentBody {
        private final ContentBody body;

        public MonitoredBody(ContentBody body) {
            this.body = body;
        }

        public String getFilename() {
            return body.getFilename();
        }

        public void writeTo(OutputStream out) throws IOException {
            body.writeTo(new CountingOutputStream(out));
        }

        public String getMimeType() {
            return body.getMimeType();
        }

        public String getMediaType() {
            return body.getMediaType();
        }

        public String getSubType() {
            return body.getSubType();
        }

        public String getCharset() {
            return body.getCharset();
        }

        public String getTransferEncoding() {
            return body.getTransferEncoding();
        }

        public long getContentLength() {
            return body.getContentLength();
        }
    }
}
