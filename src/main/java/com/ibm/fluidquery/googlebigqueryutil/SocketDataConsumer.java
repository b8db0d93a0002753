/*
 * Sends bytes to a socket for the UtilDataConsumer interface, reporting any I/O failure as a
 * ConversionException with reason 1018. The socket's output stream is looked up on the first write
 * or flush and cached for later calls. Reading or setting a position is not supported: both calls
 * throw reason 1022.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 *  Description:
 *      Consumes data and writes it to the socket
 */
public class SocketDataConsumer
implements UtilDataConsumer
{
  private static String footprint = "$Revision$";
  private Socket socket;
  private OutputStream outputStream = null;

  public SocketDataConsumer(Socket socket)
  {
    this.socket = socket;
  }

  private OutputStream getOutputStream() throws IOException    
  {
  	// The stream is fetched only once, so every later write and flush uses the same stream object.
  	if (outputStream == null) {
  	  outputStream = socket.getOutputStream();
  	}
  	return outputStream;
  }
 
  @Override
  public void writeByte(byte data) throws ConversionException
  {
    try
    {
      getOutputStream().write(data);
    }
    catch(InterruptedIOException iio)
    {
      //Interrupted while sending message
      String args = ConversionException.getMessageText(1033, (String)null);
      // An interrupted send is reported with the text of message 1033 instead of the exception's
      // own message, still under reason 1018.
      throw new ConversionException(1018, args);
    }
    catch(IOException ioe)
    {
      throw new ConversionException(1018, ioe.getMessage());
    }
  }
  
  @Override
  public void writeBytes(byte[] data, int offset, int length) throws ConversionException
  {
	// A length of zero or less returns at once, so the stream is never fetched for it.
	if (length <= 0) 
	   return;
    try
    {
      getOutputStream().write(data, offset, length);
    }
    catch(InterruptedIOException iio)
    {
      //Interrupted while sending message
      String args = ConversionException.getMessageText(1033, (String)null);
      throw new ConversionException(1018, args);
    }
    catch(IOException ioe)
    {
      throw new ConversionException(1018, ioe.getMessage());
    }
  }

  @Override
  public int getPosition()
      throws ConversionException

  {
    throw new ConversionException(1022);
  }

  @Override
  public void setPosition(int pos)
      throws ConversionException

  {
    throw new ConversionException(1022);
  }

  @Override
  public void flush()
  throws ConversionException
  {
    try{
      // flush has no separate branch for interrupts; an InterruptedIOException is an IOException,
      // so it is reported here under reason 1018 with its own message.
      getOutputStream().flush();
    }catch(IOException ioe){
      throw new ConversionException(1018, ioe.getMessage());
    }
  }
}
