/*
 * Downloads one URL on its own thread and hands the result to a MainCanvas, tagged with the
 * caller's requestId. The constructor starts the thread. run() opens the connection read-only and
 * reads the body one of two ways: into an array of the server-declared length in chunks of at most
 * 512 bytes, or byte by byte until end of stream when no length is given. The bytes go to
 * onHttpResponse; a short body or any exception goes to onHttpError. totalSize and bytesReceived
 * track progress and are reset when the request ends.
 */
package unnamed;

import com.jaltemex.midp2.MainCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher 
implements Runnable
{
    private String url;
    private int requestId;
    private MainCanvas callback;

    /**
     * Volatile, so progress written by the download thread is visible to any other thread that
     * reads it.
     */
    private volatile int totalSize = 0;
    private volatile int bytesReceived = 0;
           	
    public HttpFetcher(String url, int requestId, MainCanvas callback)
    {
    	this.url = url;
    	this.requestId = requestId;
    	this.callback = callback;
    	
    	// With a null callback or URL no thread starts, so no callback ever fires for this
    	// request.
    	if (this.callback == null) 
    		return;
    	if (this.url == null) return;
    	
    	Thread thread = new Thread(this);
    	thread.start();
    }

    public final void run()
    {
        HttpConnection conn = null;
        InputStream in = null;
        try
        {
            System.out.println("Opening URL " + url);
            conn = (HttpConnection) Connector.open(url, Connector.READ);

            // The code is only printed. A non-success response's body is still read and passed to
            // onHttpResponse.
            int responseCode = conn.getResponseCode();
            System.out.println("Response code is " + responseCode);
            
            in = conn.openInputStream();
            
            // HttpConnection.getLength returns -1 when the length is unknown, which takes the else
            // branch.
            int dataLength = (int) conn.getLength();
            if (dataLength > 0)
            {
            	this.totalSize = dataLength;
            	this.bytesReceived =  0;
            	
            	byte data[] = new byte[dataLength];
            	int i = 0;
            	// The chunk size starts at 512 and shrinks for the tail: for 1300 bytes with full
            	// reads, the requests are 512, 512, then 276.
            	int j = 512;
                while (true)
                {
                   int available = dataLength - i;
                   if (available > 0)
                   {
                       if (available < 512) j = available;
                       int read = in.read(data, i, j);
                       // A -1 read means end of stream. The loop then stops with the array not
                       // full.
                       if (read >= 0)
                       {
                           i += read;
                           bytesReceived += read;
                           continue;
                       }
                   }
                   
                   // Reached when the array is full or the stream ended early; an early end leaves
                   // bytesReceived below totalSize.
                   if (this.totalSize != this.bytesReceived)
                   {
                       callback.onHttpError(requestId, "Data size mismatch.");
                   }
                   else
                   {
                       callback.onHttpResponse(requestId, data);
                   }
                   break;
                }
            }
            else
            {
            	ByteArrayOutputStream sb = new ByteArrayOutputStream();
            	
            	// -1 marks the total as unknown while bytesReceived counts up.
            	this.totalSize  = -1;
            	this.bytesReceived = 0;
            	
                int c = -1;
                while ((c = in.read()) != -1) 
                {
                	 sb.write(c);
                	 ++this.bytesReceived;
                }

                callback.onHttpResponse(requestId, sb.toByteArray());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including one thrown inside a callback, is reported here; getMessage
            // may be null.
            callback.onHttpError(requestId, e.getMessage());
        }
        finally
        {
            // Runs after success or failure, so progress goes back to unknown and zero after each
            // request. Close errors are ignored so both closes are attempted.
            this.totalSize = -1;
            this.bytesReceived = 0;
            
            if (in != null)
            {
                try {in.close();} catch (IOException ioe) { }
            }
            if (conn != null)
            {
                try {conn.close();} catch (IOException ioe) { }
            }
        }
    }
}
