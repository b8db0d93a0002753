/*
 * Maps between MIME type strings and the ContentType enum in both directions: getContentType turns
 * a string into a constant, and getContentTypeasString turns a constant back into its string.
 */
package com.ibm.ecmts.common;

public class ContentTypes {

  public static enum ContentType {
    PlainText, XML, BINARY, UNKNOWN
  };
  private static final String TEXT_PLAIN_AS_STRING = "text/plain";
  private static final String TEXT_XML_AS_STRING = "text/xml";
  private static final String APPLICATION_AS_STRING = "application/*";
  private static final String UNKNOWN_AS_STRING = "unknown";

  /**
   * Matching is exact and case-sensitive; null and any unlisted string, such as "text/html" or
   * "TEXT/PLAIN", give UNKNOWN.
   */
  public static ContentType getContentType(String type) {
    if (type == null)
      return ContentTypes.ContentType.UNKNOWN;
    if (type.equals(ContentTypes.TEXT_PLAIN_AS_STRING))
      return ContentTypes.ContentType.PlainText;
    if (type.equals(ContentTypes.TEXT_XML_AS_STRING))
      return ContentTypes.ContentType.XML;
    if (type.equals(ContentTypes.APPLICATION_AS_STRING))
      return ContentTypes.ContentType.BINARY;
    if (type.equals(ContentTypes.UNKNOWN_AS_STRING))
      return ContentTypes.ContentType.UNKNOWN;
    return ContentTypes.ContentType.UNKNOWN;
  }

  public static String getContentTypeasString(ContentType type) {
    String mimeTypeString = null;
    if (type == null)
      mimeTypeString = UNKNOWN_AS_STRING;
    else
      switch (type) {
      case PlainText:
        mimeTypeString = TEXT_PLAIN_AS_STRING;
        break;
      case XML:
        mimeTypeString = TEXT_XML_AS_STRING;
        break;
      case BINARY:
        mimeTypeString = APPLICATION_AS_STRING;
        break;
      case UNKNOWN:
        mimeTypeString = UNKNOWN_AS_STRING;
      }

    return mimeTypeString;
  }
}
