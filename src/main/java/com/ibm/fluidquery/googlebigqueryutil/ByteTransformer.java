/*
 * Abstract base for byte-array transformers bound to a server name, which subclasses read through
 * the protected field. Subclasses must supply transform and cleanup, while transformBlock and
 * flushBlock return an empty array whatever the input.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public abstract class ByteTransformer {
  
  private static String footprint = "$Revision$";
  
  protected String serverName;
  
  public ByteTransformer(String serverName) throws ConversionException {
    this.serverName = serverName;
  }
  
  public abstract byte[] transform(byte[] data) throws
      ConversionException;
  
  
  public byte[] transformBlock(byte[] data, int offset) throws ConversionException{
    return new byte[0];
  }
  
  public abstract void cleanup() throws
      ConversionException;
  
  public byte[] flushBlock(byte[] data, int offset) throws ConversionException {
    return new byte[0];
  }
  
}
