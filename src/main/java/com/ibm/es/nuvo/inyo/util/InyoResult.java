/*
 * Encodes one search hit, or one selectivity estimate, into a reusable big-endian byte buffer,
 * with length recording how many leading bytes are valid. A result envelope is a 2-byte status, a
 * 2-byte count of the bytes that follow, then an optional 2-byte score, an optional
 * length-prefixed UTF-8 summary, an optional length-prefixed UTF-8 highlight, and finally the URI
 * bytes. The status is the sum of one flag constant per part present, so it tells which optional
 * fields follow. getResult and getResultLen are read together, and getResultSizeInBytes feeds the
 * memory writer's byte accounting.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.ecmts.common.config.api.CFG;

import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

public class InyoResult
{
  private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
  private final static String sourceClass = InyoResult.class.getName();
  private final static Logger s_logger = Logger.getLogger(sourceClass);

  private static final int INT_SIZE = 32;

  /**
   * Read from system configuration on the first buildResultEnvelope call, then shared by every
   * instance; it is passed to instanceToString when a highlight is rendered.
   */
  private static String clientVersion = null;

  private String docId;

  private int luceneDocId;

  private static final short intialSize = 256;
  private int   resEnvSize;
  private int   length;
  private byte[] resEnvelope;

  public InyoResult() 
  { InyoTracer.entering(sourceClass, "InyoResult");
    // Starts at 256 bytes; buildResultEnvelope swaps in a larger buffer when needed and the buffer
    // never shrinks.
    resEnvelope = new byte[intialSize];
    resEnvSize = intialSize;
    InyoTracer.exiting(sourceClass, "InyoResult");
  }

  public void buildResultEnvelope(byte[] uri, int len, short score, String summary, HighlightResult highlightObject)
  { InyoTracer.entering(sourceClass, "buildResultEnvelope");
    int i = 0;
    length = 4; //2 bytes for status code, 2 bytes for envelope length
    // envLen counts every byte after the 4-byte header while length counts the whole envelope, so
    // length always ends up as envLen plus 4.
    int envLen = len;
    short status = InyoConstants.SEARCH_STATUS_URI;

    if (clientVersion == null) { clientVersion = CFG.System().getClientVersion(); }

    String highlightObjectAsString = null;
    if (highlightObject != null) highlightObjectAsString = highlightObject.instanceToString(clientVersion);

    byte[] summaryArray = null;
    if (summary != null)
    { try { summaryArray = summary.getBytes(("UTF-8")); }
      catch (UnsupportedEncodingException ex) { } // Should never happen
      status += InyoConstants.SEARCH_STATUS_SUMMRY;
      envLen += summaryArray.length + 2;
      length += summaryArray.length + 2; // plus the two bytes that we use to hold array length
    }

    byte[] highlightArray = null;
    if (highlightObjectAsString != null) 
    { try { highlightArray = highlightObjectAsString.getBytes(("UTF-8")); }
      catch (UnsupportedEncodingException ex) {} // Should never happen
      status += InyoConstants.SEARCH_STATUS_HIGHLIGHT;
      envLen += highlightArray.length + 2;
      length += highlightArray.length + 2; // plus the two bytes that we use to hold array length
    }

    // The check runs before the score is added, so the 6 spare bytes cover the header and a
    // possible score. Example: a 10-byte URI, a 3-byte summary and a score give envLen 15 here, 17
    // after the score, and length 21, well inside the initial 256 bytes.
    if (envLen > resEnvSize-6) // 6 is for the 2 + 2 status and envelope length + 2 for the score
    { resEnvSize = envLen + 6;
      resEnvelope = new byte[resEnvSize];
    }

    // Only a positive score is written; zero or negative scores leave the score flag clear and
    // take no space.
    if (score > 0)
    { length += 2;
      status  += InyoConstants.SEARCH_STATUS_SCORE;
      envLen  += 2;
    }
    length += len;

    // Fields go out in the fixed order status, envLen, score, summary, highlight, URI, each 16-bit
    // value high byte first.
    resEnvelope[i++] = (byte)((status>>8) & 0xFF);
    resEnvelope[i++] = (byte) (status & 0xFF);
    resEnvelope[i++] = (byte)((envLen>>8) & 0xFF);
    resEnvelope[i++] = (byte) (envLen & 0xFF);

    if (score > 0)
    { resEnvelope[i++] = (byte)((score>>8) & 0xFF);
      resEnvelope[i++] = (byte) (score & 0xFF); 
    }

    if (summaryArray != null)
    { resEnvelope[i++] = (byte)((summaryArray.length>>8) & 0xFF);
      resEnvelope[i++] = (byte) (summaryArray.length & 0xFF);
      if (summaryArray.length > 0)
      { System.arraycopy(summaryArray,0,resEnvelope,i,summaryArray.length);
        i += summaryArray.length;
      }
    }

    if (highlightArray != null)
    { resEnvelope[i++] = (byte)((highlightArray.length>>8) & 0xFF);
      resEnvelope[i++] = (byte) (highlightArray.length & 0xFF);
      if (highlightArray.length > 0)
      { System.arraycopy(highlightArray,0,resEnvelope,i,highlightArray.length);
        i += highlightArray.length;
      }
    }

    // The URI is copied last with no length prefix; its size is implied by envLen minus the
    // optional parts.
    System.arraycopy(uri,0,resEnvelope,i,len);

    InyoTracer.exiting(sourceClass, "buildResultEnvelope");
  }

  public void buildSelectivityEnvelope(SelectivityInfo sel)
  { InyoTracer.entering(sourceClass, "buildSelectivityEnvelope");
    int i=0;

    int estimate  = sel.getEstimatedResults();
    int totalDocs = sel.getTotalDocs();
    int cost      = sel.getEstimatedCost();

    // The selectivity envelope is always 16 bytes: status 0x01, envLen 12, then estimated results,
    // total documents and estimated cost as 4-byte big-endian ints. No size check is needed
    // because the buffer is never smaller than 256 bytes.
    int envLen = 12; // three 4-byte ints
    short status = 0x01;
    length = envLen + 2 + 2;

    resEnvelope[i++] = (byte)((status>>8) & 0xFF);
    resEnvelope[i++] = (byte) (status & 0xFF);
    resEnvelope[i++] = (byte)((envLen>>8) & 0xFF);
    resEnvelope[i++] = (byte) (envLen & 0xFF);

    resEnvelope[i++] = (byte)((estimate>>24) & 0xFF);
    resEnvelope[i++] = (byte)((estimate>>16) & 0xFF);
    resEnvelope[i++] = (byte)((estimate>>8)  & 0xFF);
    resEnvelope[i++] = (byte) (estimate & 0xFF);

    resEnvelope[i++] = (byte)((totalDocs>>24) & 0xFF);
    resEnvelope[i++] = (byte)((totalDocs>>16) & 0xFF);
    resEnvelope[i++] = (byte)((totalDocs>>8)  & 0xFF);
    resEnvelope[i++] = (byte) (totalDocs & 0xFF);

    resEnvelope[i++] = (byte)((cost>>24) & 0xFF);
    resEnvelope[i++] = (byte)((cost>>16) & 0xFF);
    resEnvelope[i++] = (byte)((cost>>8)  & 0xFF);
    resEnvelope[i++] = (byte) (cost & 0xFF);

    InyoTracer.exiting(sourceClass, "buildSelectivityEnvelope");
  }

  @Override
  public String toString()
  { InyoTracer.entering(sourceClass, "toString");
    StringBuffer s = new StringBuffer();
    for (int i=0;i<length;i++)
    { s.append(Byte.toString(resEnvelope[i])+" ");
    }
    s.setLength(length);
    InyoTracer.exiting(sourceClass, "toString");
    return s.toString();
  }

  public String getDocID()
  { InyoTracer.entering(sourceClass, "getDocID");
    return this.docId;
  }

  public byte[] getResult()
  { InyoTracer.entering(sourceClass, "getResult");
    // Returns the internal buffer itself, which may be longer than the envelope; only the first
    // getResultLen bytes belong to it.
    return resEnvelope;
  }

  public int getResultLen()
  { InyoTracer.entering(sourceClass, "getResultLen");
    return length;
  }

  /**
   * Estimate the in-memory size for this result.
   * @return approximate size in bytes
   */
  public long getResultSizeInBytes()
  { try
    { return resEnvelope.length +     // The result envelope has both 'summary' and 'highlight'. Unbounded
           64 +                       // Constants, object header etc
           (docId != null ? docId.getBytes("UTF-8").length : 0);      
    }
    catch (UnsupportedEncodingException e) 
    { s_logger.severe("Unable to get docID bytes (docID=" + docId + ").");
      // Both this fallback and the estimate above count the buffer's full capacity rather than the
      // envelope length; this one leaves out the docId bytes.
      return resEnvelope.length + 64;
    }
  }
  
  /**
   * Get Lucene document ID.
   * @return Lucene document ID of the result   
   */
  public int getLuceneDocId()
  {
    return luceneDocId;
  }

  /**
   * Set Lucene document ID for the result. 
   * @param luceneDocId Lucene document ID
   */
  public void setLuceneDocId(int luceneDocId)
  {
    this.luceneDocId = luceneDocId;
  }



}
