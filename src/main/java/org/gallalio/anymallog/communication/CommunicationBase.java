package org.gallalio.anymallog.communication;

import de.soltevo.util.FileUtil;
import de.soltevo.util.MathUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.gallalio.anymallog.interfaces.CommunicationProgressListener;

public class CommunicationBase {

    private static Logger log = Logger.getLogger(CommunicationBase.class.getName());

    private static int CHUNKSIZE = 2048;

    protected volatile boolean cancelled = false;

    public CommunicationBase() {}

    /**
     * Sends data to the <code>OutputStream</code> and posts the progress to the
     * <code>CommunicationProgressListener</code> implementation as long as data is available
     * and the communication has not been cancelled.
     *
     * @param out The outputstream which is written on
     * @param data The data to send
     * @param progressListener Listener which gets called with the current progress of the send
     * @throws IOException if an IOError occurs during the send
     */
    public void sendWithProgress(OutputStream out, byte[] data, CommunicationProgressListener progressListener)
            throws IOException {
        int startPosition = 0;

        while ((startPosition != data.length) && !cancelled) {

            int numberOfBytesToSend;
            if ((startPosition + CHUNKSIZE) < data.length) {
                numberOfBytesToSend = CHUNKSIZE;
            }
            else {
                numberOfBytesToSend = data.length - startPosition;
            }

            out.write(data, startPosition, numberOfBytesToSend);
            out.flush();

            // determine new startposition
            startPosition += numberOfBytesToSend;

            // post progress
            postProgress(progressListener, MathUtil.getProgressPercentage(data.length, startPosition));
        }
    }

    private void postProgress(CommunicationProgressListener progressListener, int progress) {
        if (progressListener != null) {
            progressListener.postProgress(progress);
        }
    }

    /**
     * Sends the data to the outputstream as long as data is left to send.
     *
     * @param out The gzip outputstream
     * @param data The data to send
     * @throws IOException if an IOError occurs during the send
     */
    public void send(GZIPOutputStream out, byte[] data) throws IOException {
        int startPosition = 0;

        while ((startPosition != data.length) && !cancelled) {

            int numberOfBytesToSend;
            if ((startPosition + CHUNKSIZE) < data.length) {
                numberOfBytesToSend = CHUNKSIZE;
            }
            else {
                numberOfBytesToSend = data.length - startPosition;
            }

            out.write(data, startPosition, numberOfBytesToSend);            
            out.flush();

            // determine new startposition
            startPosition += numberOfBytesToSend;
        }
    }

    /**
     * Sends the indicator "<eof>" which tells the receiver that the message has been
     * transmitted and he can stop receiving now.
     *
     * @param out The gzip outputstream
     */
    public void sendFinishedIndicator(GZIPOutputStream out) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
        bw.newLine();
        bw.write("<eof>");
        bw.newLine();
        bw.flush();
        out.finish();
    }

    /**
     * Receives a response from the web client.
     *
     * @param in The inputstream
     * @return The receive response
     */
    public StringBuilder receive(InputStream in) {
        return receive(in, false);
    }

    /**
     * Receives a response from the web client.
     *
     * @param in The inputstream
     * @param closeAfterReceive If set to true then the inputstream is closed
     * @return The receive response
     */
    private StringBuilder receive(InputStream in, boolean closeAfterReceive) {
        StringBuilder messageAsString = new StringBuilder();

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF8"));

            String currentLine;
            while (!cancelled) {
                currentLine = bufferedReader.readLine();

                if (currentLine == null || "<eof>".equalsIgnoreCase(currentLine)) {
                    break;
                }
                // header lines are not part of the message
                else if (!currentLine.matches("^(<header)(.)*(/>)$")) {
                    messageAsString.append(currentLine);
                }
            }
        }
        catch (Throwable thr) {
            log.severe("Failed to receive the request/response: " + thr);
        }
        finally {

            if (closeAfterReceive) {
                FileUtil.close(in);
            }
        }

        return messageAsString;
    }

    public void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ioexc) {
                log.severe("Failed to close the socket properly: " + ioexc);
            }
        }
    }
}
