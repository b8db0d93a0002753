package com.ibm.es.nuvo.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A collection of utility functions related to URLs and URIs
 * 
 * 
 */
public class URLUtils {
    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials \u00A9 " +
    "Copyright Northwind Ltd. 2006, 2012.   US Government Users Restricted Rights - " +
    "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with " +
    "Northwind Ltd.";
    
    public static int computeURLDepth(String urlString) {
        int depth = 0;
        
        try {
            final URI uri = new URI(urlString);
            if (uri.isOpaque()) return 1;
            
            if (uri.isAbsolute()) {
                final String host = uri.getHost();
                if (host != null) {
                    for (int pos = host.indexOf('.'); pos >= 0;
                        pos = host.indexOf('.', pos + 1)) {
                        ++depth;
                    }
                }
            }
            
            // The floor of 2 applies even to relative URIs with no host.
            if (depth < 2) {
                depth = 2;
            }

            final String path = uri.getPath();
            if (path != null) {
                for (int pos = path.indexOf('/'); pos >= 0;
                    pos = path.indexOf('/', pos + 1)) {
                    ++depth;
                }
                // endsWith also matches names such as /myindex.htm.
                if (path.endsWith("index.html") || path.endsWith("index.htm") || path.endsWith("/")) --depth;
            }    
            if (uri.getFragment() != null) ++depth;

            String query = uri.getQuery();
            if (query == null && path != null) {
                // With no '?' query, text after the first '!' in the path, when it is not at index
                // 0, is treated as the query.
                final int exclPos = path.indexOf('!');
                if (exclPos > 0) {
                    query = path.substring(exclPos + 1);
                }
            }
            
            if (query != null) {
                ++depth;
                for (int pos = query.indexOf('&');pos >= 0;
                    pos = query.indexOf('&', pos + 1)) {
                    ++depth;
                }
            }
        } catch (URISyntaxException use) {
            // Do nothing
        }
        
        return depth;
    }
    
    public static final String getHostname(String url) {
        try {
            final URI uri = new URI(url);
            if (uri.isOpaque()) return null;
            
            if (uri.isAbsolute()) {
                final String host = uri.getHost();
                if (host != null) {
                	int port = uri.getPort();
                	if (port == -1) {
                		return host;
                	}
                	else {
                		StringBuilder hostname = new StringBuilder();
                		hostname.append(host).append(':').append(Integer.toString(port));
                		return hostname.toString();
                	}
                }
                else {
                	return null;
                }
            }
            else {
                return null;
            }
        } catch (URISyntaxException use) {
            return null;
        }

    }
    
    private static final char[] QUERY_SEP = new char[] { '?', '!', '#' };
    
    /**
     * Derives the most likely file extension intended by the given URL.
     * <p>
     * The algorithm finds the first query separator character (as defined in QUERY_SEP array), 
     * then finds the last period ".", 
     * then finds the last slash "/", and 
     * then returns all characters after the period. 
     * The following URL samples demonstrate how the algorithm finds file extensions in several scenarios:
     * <p>
     * <table border='1'>
     * <tr><th align='center'>Url</th><th>Derived Extension</th>					</tr>
     * <tr><td>http://hostname.domain.example/folder/filename.ext		</td><td><b>ext</b>		</td></tr>
     * <tr><td>http://hostname.domain.example/folder/filename.aspx	?name.ext</td><td><b>aspx</b>		</td></tr>
     * <tr><td>http://hostname.domain.example/folder/~filename.1234	 </td><td><b>1234</b>		</td></tr>
     * <tr><td>http://hostname.domain.example/folder/filename		</td><td><b>null</b>		</td></tr>
     * <tr><td>http://hostname.v1.domain.example/folder				</td><td><b>null</b>		</td></tr>
     * <tr><td>http://hostname.v1.domain.example/					  </td><td><b>null</b>		</td></tr>
     * <tr><td>mailto:name@hostname.domain.example						</td><td><b>null</b>		</td></tr>
     * <tr><td>											   </td><td><b>null</b>		</td></tr>
     * <tr><td>null												</td><td><b>null</b>		</td></tr>
     * <tr><td>http://hostname.domain.example/folder/somename.extension</td><td><b>extension</b>	</td></tr>
     * <tr><td>http://hostname.domain.example/folder/filename.aspx?name.ext</td><td><b>aspx</b>		</td></tr>
     * </table>
     * 
     * @param url - String representing an http or ftp URL
     * @return A String representing the most likely file extension intended by the given URL
     */
    public static final String getFileExtension(String url) {
    	String ext = null;
    	if (url!=null) {
    		int length = url.length();
    		
	    	// Find the end of the protocol designation
	    	int protocol = url.indexOf(':');
	    	if (protocol!=-1) {
	    		// Discard all subsequent forward slashes in protocol designation
		    	while (protocol<length-1 && (url.charAt(protocol+1)=='/')) {
		    		protocol++;
		    	}
	    	}
	    	
	    	// Find earliest query separator
	    	int end = -1; 
	    	// The earliest of '?', '!' and '#' ends the part searched, e.g. "f/b.aspx?c.ext" looks
	    	// only at "f/b.aspx".
	    	for (int i=0; i<QUERY_SEP.length; i++) {
	    		int index = url.indexOf(QUERY_SEP[i]);
	    		if (index!=-1) {
	    			if (end==-1 || index<end) {
	    				end = index;
	    			}
	    		}
	    	}
	    	
	    	// Truncate the URL at the earliest query separator, if any
	    	if (end!=-1) {
	    		url = url.substring(0, end);
	    	}
	    	
	    	// Derive the extension from what is after the last period in the last part of the URL
	    	int lastDot = url.lastIndexOf('.');
	    	int lastSlash = url.lastIndexOf('/');
	    	// The dot must follow the last slash, and that slash must follow the scheme slashes; a
	    	// trailing dot yields an empty string, which becomes null.
	    	if (lastDot!=-1 && lastSlash!=-1 && lastSlash<lastDot && lastSlash>protocol) {
		    	ext = url.substring(lastDot+1);
	    	}	    	
    	}
    	
    	// The extension is lowercased, e.g. "/f/A.PDF" gives "pdf".
    	return (ext==null || ext.length()==0) ? null : ext.toLowerCase();
    }
}
