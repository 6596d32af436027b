package org.gallalio.anymallog.communication;

import de.soltevo.interfaces.CallbackListener;
import de.soltevo.util.FileUtil;
import de.soltevo.util.MathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.gallalio.anymallog.config.AnymallogConfiguration;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.gallalio.anymallog.interfaces.OperationFinishedListener;
import org.gallalio.anymallog.xml.CommunicationParser;
import org.gallalio.anymallog.xml.CommunicationSerializer;

/**
 * Abstract implementation providing basic communication functionality.
 * This will also provide utility handling of the received data from the server in 
 * parsing using registered listeners, and in creating temporary files containing the content
 * of the response for further reuse.
 * 
 */
public abstract class AbstractServerCommunication extends CommunicationBase implements ServerCommunication, CallbackListener<SpeciesConfiguration, SpeciesInformation>
{   
    /** Timeout for reading from a socket. */
    protected static final int SOCKET_READ_TIMEOUT = 60000;
    /** Timeout for opening a socket. */
    protected static final int SOCKET_TIMEOUT = 10000;
    
    /** Initialize the logger. */
    private static Logger log = Logger.getLogger(AbstractServerCommunication.class.getName());
    
    /** The configuration. */
    protected AnymallogConfiguration configuration = null;
    /** The registered progress listener. */
    protected CommunicationProgressListener progressListener = null;
    /** The registered finished listener. */
    protected HashSet<OperationFinishedListener<CommunicationMessage>> finishedListenerList = new HashSet<OperationFinishedListener<CommunicationMessage>>();
    /** The thread responsible for sending content. */
    protected Thread transmissionThread = null;
    
    /** The response. */
    protected Communication<?> response = null;
    /** The request. */
    protected Communication<?> request = null;

    /** The path to temporarily store downloaded files. */
    protected String tempFilePath = null;
    /** The path to permanently store requested pictures. */
    protected String picturePath = null;
    /** Flag whether to use a temp file for storing files or not. */
    protected boolean useTempFile = false;
    
    /** List used to store registered progress callbacks. */
    protected List<CallbackListener<SpeciesConfiguration, SpeciesInformation>> parserCallbackListenerList = Collections.synchronizedList(new ArrayList<CallbackListener<SpeciesConfiguration, SpeciesInformation>>()); 

    /**
     * Creates a new instance of the <code>AbstractServerCommunication</code> class.
     * @param configuration The configuration.
     */
    public AbstractServerCommunication(AnymallogConfiguration configuration)
    {
        this.configuration = configuration;
    }
    
    /**
     * Adds a listener that is called during progresses like sending a 
     * file to the server or receiving a file from the server.
     * 
     * @param listener
     *            The listener
     */
    @Override
    public void addProgressListener(CommunicationProgressListener listener)
    {
        // Only one progress listener is held; a new one replaces the previous one.
        this.progressListener = listener;
    }
    
    /**
     * Removes the progress listener.
     */
    @Override
    public void removeProgressListener()
    {
        this.progressListener = null;
    }
    
    /**
     * Adds a listener that is called when the operation finished.
     * 
     * @param listener
     *            The listener
     */
    @Override
    public void addFinishedListener(OperationFinishedListener<CommunicationMessage> listener)
    {
        // The HashSet ignores a listener added twice and gives no fixed notification order.
        this.finishedListenerList.add(listener);
    }
   
    /**
     * Adds a listener that is called when an element is completely parsed.
     * 
     * @param listener The listener
     */
    @Override
    public void addParserCallbackListener(CallbackListener<SpeciesConfiguration, SpeciesInformation> listener)
    {
        // Keeps the list free of duplicates, so each listener receives every parse event once.
        if(!this.parserCallbackListenerList.contains(listener))
        {
            this.parserCallbackListenerList.add(listener);
        }
    }
    
    /**
     * Removes a listener that is called when an element is completely parsed.
     * 
     * @param listener The listener
     */
    @Override
    public void removeParserCallbackListener(CallbackListener<SpeciesConfiguration, SpeciesInformation> listener)
    {
        this.parserCallbackListenerList.remove(listener);
    }

    /**
     * Removes all registered listeners.
     */
    @Override
    public void removeAllListeners()
    {
        // Parser callback listeners are kept here; they are only dropped through
        // removeParserCallbackListener.
        this.progressListener = null;
        this.finishedListenerList.clear();
    }

    /**
     * Gets the last response received.
     * If there's not response the <code>null</code> is returned.
     * 
     * @return The response or <code>null</code>
     */
    @Override
    public Communication<?> getResponse()
    {
        return this.response;
    }

    /**
     * Gets the last request send.
     * If there's no request the <code>null</code> is returned.
     * 
     * @return The request or <code>null</code>
     */
    @Override
    public Communication<?> getCommunicationRequest()
    {
        return this.request;
    }      
    
    /**
     * Cancels an ongoing request if any is running.
     */
    @Override
    public void cancel()
    {
        // This only sets the flag. The read loops in readToMemory and readToFile test it after
        // each block and then return null instead of a reader.
        this.cancelled = true;
    }     
    
    /**
     * Checks whether the server with the given host and port is available.
     * 
     * @param host The host in IP or base name format
     * @param port The port
     * 
     * @return <code>True</code> if available, otherwise <code>false</code>
     */
    protected boolean isAvailable(String host, int port) 
    {
        boolean isAvailable = false;
        Socket socket = null;
        
        try 
        { 
            InetAddress serverAddress = InetAddress.getByName(host);
            InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, port);
            
            socket = new Socket();
            // Waits at most SOCKET_TIMEOUT, 10,000 ms, for the connection. A refused, unresolvable
            // or timed-out host lands in the catch and the method reports false.
            socket.connect(socketAddress, SOCKET_TIMEOUT);
        
            isAvailable = socket.isConnected();        
        }
        catch(Throwable thr)
        { 
            log.info("Exception creating socket for availability check: " + thr); 
        } 
        finally 
        {
            // The socket is only opened to test reachability and is closed again here whether or
            // not the connect succeeded. No data is exchanged.
            if(socket != null)
            {
                try 
                { 
                    socket.close(); 
                }
                catch(Throwable thr)
                {
                    log.severe("Failed to close the socket after opening: " + thr);
                }
            }
        }
        
        return isAvailable; 
    }
    
    /**
     * Asynchronously starts sending the prepared communication.
     */
    @Override
    public void startSendAsynchronous()
    {
        // Only a thread still in state NEW is started, because Thread.start throws
        // IllegalThreadStateException on a second call. A fresh transmissionThread has to be
        // assigned before each asynchronous send.
        if(this.transmissionThread != null && transmissionThread.getState() == Thread.State.NEW)
        {
            this.transmissionThread.start();
        }
    }
    
    /**
     * For a given communication representation the byte data containing the content representation is created
     * and returned.
     * 
     * @param communicationData The communication data
     * 
     * @return The byte data or null
     */
    @SuppressWarnings("rawtypes")
    protected byte[] getCommunicationData(Communication<?> communicationData)
    {
        byte[] data = null;
        CommunicationSerializer serializer = new CommunicationSerializer();
        String communicationAsXml = serializer.serialize(communicationData);
        
        try 
        {
            // "UTF8" is the Java alias for UTF-8. If it were rejected the method returns null, so
            // callers must handle a missing payload.
            data = communicationAsXml.getBytes("UTF8");
        } 
        catch (UnsupportedEncodingException uee) 
        {
            log.severe("Failed to get the byte array for transmission in UTF8 encoding: " + uee);
        }
        
        return data;
    }

    /**
     * Posts the current progress to the progress listener.
     * 
     * @param total
     *            The total size.
     * @param current
     *            The current size.
     */
    protected void postProgress(int total, int current)
    {
        if(this.progressListener != null)
        {
            int progress = MathUtil.getProgressPercentage(total, current);
            this.progressListener.postProgress(progress);
        }
    }

    /**
     * Posts a message to the progressListener
     * 
     * @param resourceId
     *            The message as resource id
     */
    protected void postProgressMessage(int resourceId)
    {
        if(this.progressListener != null)
        {
            this.progressListener.postMessage(resourceId);
        }
    }

    /**
     * Informs the progressListener that the operation has finished successfully.
     */
    protected void postFinished()
    {
        if(this.progressListener != null)
        {
            this.progressListener.postOperationFinished(CommunicationMessage.Complete);
        }
        
        if(!this.finishedListenerList.isEmpty())
        {
            // Iteration order over the HashSet is unspecified, so listeners must not rely on being
            // called before one another.
            for (OperationFinishedListener<CommunicationMessage> listener : this.finishedListenerList)
            {
                listener.postOperationFinished(CommunicationMessage.Complete); 
            }
        }
    }

    /**
     * Informs the progressListener that the operation has finished with an error.
     */
    protected void postFailed()
    {
        if(this.progressListener != null)
        {
            this.progressListener.postOperationFinished(CommunicationMessage.TranmissionError);
        }
        
        if(!this.finishedListenerList.isEmpty())
        {
            for (OperationFinishedListener<CommunicationMessage> listener : this.finishedListenerList)
            {
                listener.postOperationFinished(CommunicationMessage.TranmissionError); 
            }
        }
    }
    
    /**
     * For a received response this creates a XML parser and parses the response to 
     * a data representation, which can be retrieved using the {@link #getResponse()} method.
     * 
     * @param responseReader The reader to read from
     */
    public void readResponse(Reader responseReader)
    {
        boolean success = false;
        CommunicationParser parser = null;
        
        try 
        {
            // A null reader, or a parse that yields no result, still ends in postFailed through
            // the finally block. A parser exception also reports failure before it propagates.
            if(responseReader != null)
            {
                if(this.useTempFile)
                {
                    parser = new CommunicationParser(this.tempFilePath, this.picturePath);
                }
                else
                {
                    parser = new CommunicationParser();
                }
                
                // The parser reports to this object, which fans each event out to every entry of
                // parserCallbackListenerList.
                parser.registerParserCallback(this);
                parser.registerProgressListener(this.progressListener);
                
                parser.parseCommunication(responseReader);
                this.response = parser.getResult();
                
                success = this.response != null ? true : false;
            }
        }
        finally 
        {                
            // Exactly one outcome, finished or failed, is posted per call, before the progress
            // listener is detached from the parser.
            if(success)
            {
                postFinished();
            }
            else
            {
                postFailed();
            }
            
            if(parser != null)
            {
                parser.deregisterParserCallback(this);
                parser.deregisterProgressListener(this.progressListener);
            }
        }
    }
    
    /**
    * A complete element has been parsed.
    * @param parsedElement The completely parsed element.
    */
   @Override
   public void elementParsed(SpeciesInformation parsedElement)
   {
       // Walking the list from the end means a listener that removes itself during the callback
       // does not cause the next one to be skipped. The most recently added listener is called
       // first.
       for(int i = this.parserCallbackListenerList.size() - 1; i >= 0; i--)
       {
           this.parserCallbackListenerList.get(i).elementParsed(parsedElement);
       }
   }
   
   /**
    * A base element has been completely parsed. 
    * This is a notification only. The object is further filled, so updating the UI should be interval driven or only be done in parts.
    * 
    * @param result The base element in its current state. Will e.g. have the available species now set, but not as objects directly.
    */
   @Override
   public void baseElementParsed(SpeciesConfiguration result)
   {
       for(int i = this.parserCallbackListenerList.size() - 1; i >= 0; i--)
       {
           this.parserCallbackListenerList.get(i).baseElementParsed(result);
       }
   }

   /**
    * Parsing is complete.
    * 
    * @param result The result of the parsing.
    */
   @Override
   public void parsingComplete(SpeciesConfiguration result)
   {
       for(int i = this.parserCallbackListenerList.size() - 1; i >= 0; i--)
       {
           this.parserCallbackListenerList.get(i).parsingComplete(result);
       }
   }
   
   /**
    * Shall be called if a new base element is started for parsing.
    * 
    * @param baseElement The new base element.
    */
   @Override
   public void newBaseElement(SpeciesConfiguration baseElement)
   {
       for(int i = this.parserCallbackListenerList.size() - 1; i >= 0; i--)
       {
           this.parserCallbackListenerList.get(i).newBaseElement(baseElement);
       }
   }
   
   /**
    * Receives the data to either memory or temporary file and returns a reader to the response data.
    * 
    * @param inputStream The input stream to read from
    * @param progressListener The listener to post progress to
    * @param contentLength The total length to read
    * 
    * @return The reader to the response data
    */
   protected Reader receive(InputStream inputStream, CommunicationProgressListener progressListener, int contentLength)
   {
       Reader responseReader = null;
       boolean readToFile = false;
       File tempFile = null;
       
       // read to a temporary file only if it could be created
       if(this.useTempFile)
       {
           // The file name is fixed, so every response received into the temp path replaces the
           // previous response.xml.
           tempFile = new File(this.tempFilePath + File.separator + "response.xml");
           readToFile = FileUtil.createNewFile(tempFile);
       }    
       
       try
       {
           // Falls back to memory when the temp file cannot be created, so the response is still
           // received.
           if(readToFile)
           {
               responseReader = readToFile(inputStream, tempFile, progressListener, contentLength);
           }
           else
           {
               responseReader = readToMemory(inputStream, progressListener, contentLength);
           }
       } 
       catch (Throwable thr) 
       {        
           // Any failure is only logged, including a body that is not gzip data, and yields a null
           // reader. readResponse turns that null reader into postFailed.
           log.severe("Failed to receive the request/response: " + thr);
       }       
       
       return responseReader;
   }

   /**
    * Reads the received data to memory and returns a reader to the data.
    * 
    * @param input The input stream.
    * @param progressListener The listener taking up progress.
    * @param contentLength The total length to read.
    * 
    * @return The reader to the received data.
    * 
    * @throws IOException if the reading to memory fails in general.
    */
   private Reader readToMemory(InputStream input, CommunicationProgressListener progressListener, int contentLength) throws IOException
   {
       Reader result = null;
       
       GZIPInputStream gzipInput = null;
       
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       byte[] buffer = new byte[FileUtil.DEFAULT_BUFFERSIZE];
       int charsRead = 0;
       int start = 0;
       int totalCharsRead = 0;
       int progress = 0;
               
       // The read runs before the cancelled test, so one more block is consumed after cancel. Each
       // read fills at most the FileUtil.DEFAULT_BUFFERSIZE bytes of the buffer.
       while((charsRead = input.read(buffer, start, buffer.length)) != -1 && !this.cancelled)
       {
           baos.write(buffer, start, charsRead);
           
           if(progressListener != null)
           {
               // Progress is only counted while a listener exists. For example, after 16384 bytes
               // of a 65536-byte body, getProgressPercentage gets total 65536 and current 16384.
               totalCharsRead += charsRead;
               progress = MathUtil.getProgressPercentage(contentLength, totalCharsRead);
               progressListener.postProgress(progress);
           }   
       }
       
       // On cancel the buffered data is discarded and null is returned.
       boolean readFinished = !this.cancelled ? true : false;
       
       if(readFinished)
       {
           // The body is expected to be gzip-compressed. GZIPInputStream reads the header in its
           // constructor and throws IOException otherwise. The whole response is held in memory
           // twice here: once in baos and once as the array copied by toByteArray.
           gzipInput = new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray()));
           result = new InputStreamReader(gzipInput, "UTF8");              
       }

       return result;     
   }
   
   /**
    * Reads the received data to a file and returns a reader to the data.
    * 
    * @param input The input stream.
    * @param tempFile The file to store it in.
    * @param progressListener The listener taking up progress.
    * @param contentLength The total length to read.
    * 
    * @return The reader to the received data.
    * 
    * @throws IOException if the reading to file fails in general.
    */
   private Reader readToFile(InputStream input, File tempFile, CommunicationProgressListener progressListener, int contentLength) throws IOException
   {
       Reader result = null;
       
       FileOutputStream fos = null;
       GZIPInputStream gzipInput = null;
       
       try
       {
           fos = new FileOutputStream(tempFile);
           byte[] buffer = new byte[FileUtil.DEFAULT_BUFFERSIZE];
           int charsRead = 0;
           int start = 0;
           int totalCharsRead = 0;
           int progress = 0;
                   
           while((charsRead = input.read(buffer, start, buffer.length)) != -1 && !this.cancelled)
           {
               fos.write(buffer, start, charsRead);
               
               if(progressListener != null)
               {
                   totalCharsRead += charsRead;
                   progress = MathUtil.getProgressPercentage(contentLength, totalCharsRead);
                   progressListener.postProgress(progress);
               }   
           }
           
           boolean readFinished = !this.cancelled ? true : false;
           
           // The output stream is closed before the same file is reopened for reading, so all
           // written bytes reach the file. Setting it to null keeps the finally block from closing
           // it a second time.
           FileUtil.close(fos);
           fos = null;
           
           // On cancel the partially written file stays in place and null is returned.
           if(readFinished)
           {
               FileInputStream fis = new FileInputStream(tempFile);
               try
               {
                   gzipInput = new GZIPInputStream(fis);
               }
               catch (IOException ioe)
               {
                   try
                   {
                       fis.close();
                   }
                   catch (IOException closeException)
                   {
                       log.severe("Failed to close the temp file input stream: " + closeException);
                   }
                   throw ioe;
               }
               result = new InputStreamReader(gzipInput, "UTF8");              
           }
       }    
       finally
       {
           // This only closes the stream when the loop or a write threw before the explicit close.
           FileUtil.close(fos);           
       }
       
       return result;     
   }
   
   @Override
   public abstract void sendRequest(Communication<?> request);
}
