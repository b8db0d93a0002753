package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 *  A PrintWriter over an OutputStream used by the spy.
 */

public class SpySocketPrintWriter extends PrintWriter
{
   private static String footprint = "$Revision$";

   /**
    *  Constructor for the Proxy PrintWriter object
    */
   public SpySocketPrintWriter(OutputStream outputStream)
   {
      // No autoflush, so text stays buffered until flush or close.
      super(outputStream);
   }


   @Override
   public void close()
   {
      // Also closes the underlying OutputStream.
      super.close();
   }


}
