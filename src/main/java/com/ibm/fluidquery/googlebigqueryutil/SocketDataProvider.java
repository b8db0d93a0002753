package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

public class SocketDataProvider
implements UtilDataProvider
{
  private static String footprint = "$Revision$";
  private Socket socket;
  /**
   * Starts at 1024, the drain buffer length in mark(); later it keeps
   * the size of the last read.
   */
  int lastReadCount = 1024; // starts as a full buffer
  private InputStream inputStream = null;

  private int position;

  public SocketDataProvider(Socket socket)
  {
    this.socket = socket;
    position = 0;
  }

  private InputStream getInputStream() throws IOException
  {
  	if (inputStream == null) {
  	  inputStream = socket.getInputStream();
  	}
  	return inputStream;
  }

  public void setPosition(int pos){
    position = pos;
  }
  public int getPosition(){
    return position;
  }

  @Override
  public byte getByte()
  throws ConversionException
  {
    int data;
    try
    {
      data = getInputStream().read();
      if (data == -1)
      {
        // End of stream is an error: a socket read is expected to yield more data.
        throw new ConversionException(1018, ConversionException.getMessageText(UtilLocalMessages.END_OF_STREAM, ""));
      }
    }
    catch(InterruptedIOException iioe)
    {
      //The data provider was interrupted.  This will happen if the result set
      //is closed before all the data is read.
      throw new ConversionException(1029);

    }
    catch(IOException ioe)
    {
      throw new ConversionException(1018, ioe.getMessage());
    }
    return ((byte)data);
  }

  @Override
  public int readBytes(byte[] data, int offset, int length)
  throws ConversionException
  {
	if (length <= 0) 
	  return 0;
    try
    {
      lastReadCount = getInputStream().read(data, offset, length);
      if (lastReadCount == -1)
      {
        throw new ConversionException(1018, ConversionException.getMessageText(UtilLocalMessages.END_OF_STREAM, ""));
      }
      return lastReadCount;
    }
    catch(InterruptedIOException iioe)
    {
      //The data provider was interrupted.  This will happen if the result set
      //is closed before all the data is read.
      throw new ConversionException(1029);

    }
    catch(IOException ioe)
    {
      throw new ConversionException(1018, ioe.getMessage());
    }
  }

  /**
   * Drains the data currently available on the socket.
   */
  @Override
  public void mark() throws ConversionException
  {
    // Drain socket / stream
    byte [] buf = new byte[1024];
    boolean moreData = true;

    try
    {
      int numAvailable = socket.getInputStream().available();
      if (numAvailable > 0)
      {
        // Drain socket / stream until we encounter an exception
        // or no more data is available
        while (moreData && numAvailable > 0)
        {
          // Read data from socket into buffer
          try
          {
            lastReadCount = readBytes(buf, 0, buf.length);
            numAvailable = getInputStream().available();
          }

          // If the data provider is closed, we are done
          catch (ConversionException ce)
          {
            if (ce.getReason() == 1001)
              moreData = false;
            else
              throw ce;
          }
        }
      }
    }
    catch (Exception e)
    {
      // For now, ignore all exceptions.
    }
  }

  @Override
  public void resetMark() throws ConversionException
  {
  }

  /***
   * Returns whether there's more data to fetch; always true for a socket.
   * @return true
   */
  @Override
  public boolean hasMore() {
    return true;
  }

  /***
   * Does nothing for a socket provider.
   */
  @Override
  public void reset() {
  }
}
