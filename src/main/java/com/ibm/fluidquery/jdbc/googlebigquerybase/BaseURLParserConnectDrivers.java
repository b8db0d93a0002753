package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
* This class parses the JDBC connection URL: the jdbc: prefix,
* an ibm, merant or neon prefix followed by the driver name,
* the server part and the key=value options.
*
* General Syntax:
* jdbc:<prefix>:<driver>[:[//<server>[:<port>][/<path>]]][;<option>=<value>...]
*/

////////////////////////////////////
// class BaseURLParserConnectDrivers
////////////////////////////////////
public class BaseURLParserConnectDrivers implements BaseURLParser 
{
    private static String footprint = "$Revision$";
    protected String driverName;
    protected String url;
    protected BaseConnectionProperties connectionProperties;

    //open quote types:
    // (	  : Open parenthesis
    // '  	  : Single quote
    // "	  : Double quotes
    
    public static final String OPEN_QUOTES = "('\"";

    //closing quote types, matching OPEN_QUOTES by index:
    // )	  : Closed parenthesis
    // '      : Single quote
    // "	  : Double quote
    
    public static final String CLOSE_QUOTES = ")'\"";

    //keep type flags:
    // (	  : Open parenthesis
    // '  	  : Single quote
    // "	  : Double quotes
    
    protected static final boolean [] s_keepQuoteFlags = 
            {true
                , false
                , false};
    
    //Parentheses allow nesting
    //nested flags:
    // (       : Open parenthesis
    // '  	  : Single quote
    // "	  : Double quote
    
    protected static final boolean [] s_nestingFlags = 
            {true
                , false
                , false
                };

    /**
     * Parses the JDBC connection URL. 
     * @param driverName The name of the driver.
     * @param urlStr The JDBC connection string.
     * @param p The connection properties that contain the context for the connection.
     * @return Boolean true or false.
     * @throws SQLException
     */
    @Override
    public boolean parse(String driverName, String urlStr, BaseConnectionProperties p) throws SQLException 
    {        
        boolean result = false;
        this.driverName = driverName;
        url = urlStr;
        connectionProperties = p;
        
        //make sure that we at least have something!
        
        if (url != null && "jdbc:".regionMatches(true, 0, url, 0, 5)) 
        {                        
            //the jdbc: prefix must be followed by ibm, merant or neon
            // and then the driver name

            url = url.substring(5);
            
            if (parseDriverPrefix()) 
            {                    
                // With null properties only the jdbc:, vendor and driver prefix is checked, which
                // is enough to decide whether this parser accepts the URL.
                if (p != null) 
                {                        
                    //server part and options are parsed only when
                    // there are properties to fill
                    if (parseServerPart()) 
                    {                            
                        if (parseProperties()) 
                        {                                
                            //parsed ok
                            result = true;
                        }
                    }
                } else 
                {                        
                    //only the prefix is checked
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Takes the vendor prefix and driver name off url. Only neon allows a data source name in
     * place of the driver.
     */
    protected final boolean parseDriverPrefix() 
    {                
        boolean result = false;
        String driver = driverName;
        String v_merant = "merant";
        String v_ibm = "ibm";
        String v_neon = "neon";
        boolean isDataSource = false;

        if (url.regionMatches(true, 0, v_ibm, 0, v_ibm.length())) 
        {                        
            //it was the ibm prefix, the driver name has to follow
            
            url = url.substring(v_ibm.length());
            // A URL that ends right after the vendor word throws StringIndexOutOfBoundsException
            // here and does not return false.
            if (url.charAt(0) == ':') 
            {                            
                //ok....
                url = url.substring(1);
                result = true;
            }
        }
        
        else if (url.regionMatches(true, 0, v_merant, 0, v_merant.length())) 
        {                        
            //it was the merant prefix, better be driver now
            
            url = url.substring(v_merant.length());
            if (url.charAt(0) == ':') 
            {                            
                //ok....
                url = url.substring(1);
                result = true;
            }
        }
        else if (url.regionMatches(true, 0, v_neon, 0, v_neon.length())) 
        {                        
            url = url.substring(v_neon.length());
            if (url.charAt(0) == ':') 
            {                            
                //it was the neon prefix, followed by a driver or a data source name
                url = url.substring(1);
                result = true;
                isDataSource = true;
            }
        }
        
        if (result) 
        {        
            //prefix check is ok, see if driver matches
            result = false;
            // Matched without regard to case; the check below keeps "Foo" from matching "FooBar".
            if (url.regionMatches(true, 0, driver, 0, driver.length())) 
            {                        
                //ok it is a driver prefix
                url = url.substring(driver.length());

                // The driver prefix was correct -- but be sure that driver
                // prefix was actually complete.  If there are characters after
                // the driver prefix and the next character isn't ':' or ' ' 
                // (whitespace) we can't treat this as a match.
                // If there -is- a ':' or ' ' following our driver prefix, then it's a match.  
                // That last ':' or ' ' is skipped by parseServerPart() and
                // parseProperties(). 
                //
                if ((url.length() == 0) 
                        || (url.charAt(0) == ':') 
                        || (url.charAt(0) == ' ')) 
                {
                    result = true;
                }
            } 
            // After the neon prefix a name other than the driver
            // is taken as a data source name.
            
            else if (isDataSource) 
            {
                //instead of driver we have data source name. do the processing for that
                
                int semicolonIndex = url.indexOf(';');
                if (semicolonIndex == -1) 
                {
                    // The name is changed into a property, e.g. "myDS;x=1" becomes
                    // "dataSourceName=myDS;x=1", for parseProperties to read.
                    url = "dataSourceName=" + url;
                } else 
                {
                    String dsName = url.substring(0, semicolonIndex);
                    url = "dataSourceName=" + dsName + url.substring(semicolonIndex);
                }
                result = true;
            }
        }
        return result;
    }

    protected final boolean parseServerPart() 
    {                
        boolean result = false;
        boolean hasPort = false;
        int firstSemicolon = 0;
        boolean lastPartIsServerName = false;

        boolean isIPv6 = false;

        if (url.regionMatches(true, 0, ":http://", 0, 8)) 
        {
            this.connectionProperties.put("encryptionMethod", "noEncryption");
            url = url.substring(5);
        } 
        else if (url.regionMatches(true, 0, ":https://", 0, 9)) 
        {
            this.connectionProperties.put("encryptionMethod", "SSL");
            url = url.substring(6);
        }
        
        if (url.regionMatches(true, 0, "://", 0, 3)) 
        {   
            // Remove the leading '://'.

            url = url.substring(3);

            // Drop a trailing ';' that has no options after it.
            firstSemicolon = url.indexOf(';');
            if (firstSemicolon >= 0) 
            {                            
                // A lone trailing ';' is dropped, so "host:1;" is handled like "host:1".
                if (firstSemicolon == (url.length() - 1)) 
                {
                    // No trailing options.
                    url = url.substring(0, firstSemicolon);
                    firstSemicolon = -1;
                }
            }

            // Check for server\instance style.

            int firstColon         = url.lastIndexOf(':', firstSemicolon);        
            int firstBackslash     = url.lastIndexOf('\\', firstSemicolon);        

            boolean isServerPortStyle = false;

            // A backslash before the first ';' marks server\instance form.
            if (firstBackslash < firstSemicolon && firstBackslash != -1) 
            {
                isServerPortStyle = true;
            }

            int lastRightBracket   = url.lastIndexOf(']', firstSemicolon);
            String serverInfoString = "";

            if (firstSemicolon > 0) 
            {
                serverInfoString = url.substring( 0, firstSemicolon );
            }

            int portSeparator;

            if ((!url.isEmpty()) && (url.charAt(0) == '[') ) 
            {
                // For "[::1]:1433" this gives the index of ']', and the increment moves it to the
                // ':'.
                portSeparator = url.indexOf("]:");

                if (portSeparator != -1) 
                {
                    // URL of IPv6 literal string format: "[IPv6literal]:port-num"
                    portSeparator++;
                }
                else if ((isServerPortStyle) && (firstColon > firstBackslash)) 
                {
                    portSeparator = firstColon;
                }

                isIPv6 = true;
            }
            
            //check for atleast one comma and if found then make firstSemicolon 
            // as portSeparator as we need to parse the compulsory port number
            
            else if (serverInfoString.contains(",") == true) 
            {
                // A comma in the server part points to a server list, so the whole part up to ';'
                // is taken as server and port.
                portSeparator = firstSemicolon;
            }
            else 
            {
                //If all above conditions fails then it means it is a server name
                
                portSeparator = url.indexOf(':');
            }
            
            //check for portSeparator. this value indicates the position of the port string
            //hasPort will be set if and only if position of : is before the ';'
            
            if ((portSeparator != -1) && ((firstSemicolon == -1) || (firstSemicolon > portSeparator))) 
            {
                hasPort = true;
            }
            else 
            {
                portSeparator = url.indexOf(';');
                if (portSeparator == -1) 
                {
                    portSeparator = url.length();
                    lastPartIsServerName = true;
                }
            }

            if (portSeparator > 0) 
            {
                int sep = 0;
                String serverName = null;
                String portNumber = null;

                if (connectionProperties != null) 
                {
                    serverName = url.substring(0, portSeparator);
                    // Parse User ID@serverName
                    int lastAt = serverName.lastIndexOf('@');
                    // The last '@' splits user from host, so a user name may itself hold '@'.
                    if (lastAt != -1) 
                    {
                        String user = serverName.substring(0, lastAt);
                        connectionProperties.setUser(user.toCharArray());
                        serverName = serverName.substring(lastAt + 1, serverName.length());
                    }

                    if (isIPv6 == true) 
                    {
                        if (isServerPortStyle) 
                        {
                            String testString = serverName.substring(1, lastRightBracket);
                            serverName = testString + serverName.substring(firstBackslash);
                        }
                        else 
                        {
                            // The square brackets are taken off, e.g. "[::1]" becomes "::1".
                            serverName = serverName.substring(1, serverName.length() - 1);
                        }
                    }

                    //split off a serverPath that follows the server name
                    
                    int slashIdx = serverName.indexOf('/');
                    // A '/' at index 0 is not split off.
                    if (slashIdx > 0) 
                    {                                    
                        String serverPath = serverName.substring(slashIdx);
                        connectionProperties.put("serverPath", serverPath);
                        serverName = serverName.substring(0, slashIdx);
                    }
                    connectionProperties.put("serverName", serverName);
                }
                
                if (lastPartIsServerName == true) 
                {
                    // If the last token before semi-colon is the server name,
                    // make url string empty to avoid any additional parsing
                    url = "";
                }
                else 
                {
                    // Skip ':'
                    url = url.substring(portSeparator + 1);
                }
                
                // Now, if the url contains a '/' then it must be the serverPath and not the port number.
                // so we split the rest of the string to get the port number and serverPath
                
                if (hasPort) 
                {
                    // Check for a serverPath
                    int pathSep = url.indexOf('/');
                    int seperatedBySemiColon = url.indexOf(';');
                    
                    //a ';' before the '/' means the '/' belongs to the options
                    
                    if (seperatedBySemiColon != -1 && seperatedBySemiColon < pathSep) 
                    {
                        pathSep = -1;
                    }
                    if (pathSep == -1) 
                    {
                        if (seperatedBySemiColon == -1) 
                        {
                            portNumber = url;
                        } 
                        else 
                        {
                            portNumber = url.substring(0, seperatedBySemiColon);
                        }
                    }
                    else 
                    {
                        // Parse out the port number
                        portNumber = url.substring(0, pathSep);
                    }

                    if (portNumber != null) 
                    {
                        // Check if port number is really a number
                        boolean isPortNumber = true;
                        try 
                        {
                            // Used only as a check; the port is stored as the original string.
                            Integer.parseInt(portNumber);
                        } catch (NumberFormatException e) 
                        {
                            isPortNumber = false;
                        }
                        
                        //make sure that we have a number
                        if (isPortNumber == true) 
                        {
                            //make sure we consider this ok...
                            result = true;
                            
                            //put port on the connection only if port was really matched
                            if (connectionProperties != null) 
                            {
                                connectionProperties.put("portNumber", portNumber);
                            }
                            
                            //strip the port number from url
                            url = url.substring(portNumber.length());
                        }
                    }
                    
                    //make sure we have a path:
                    // something has to be between : and a ;
                    
                    if (pathSep > -1) 
                    {
                        String serverPath = "";
                        //check for ;
                        if (seperatedBySemiColon > -1) 
                        {
                            // seperatedBySemiColon was measured before the port was taken off, so
                            // the port length is subtracted to find the path end.
                            int sep_1 = (seperatedBySemiColon - portNumber.length());
                            serverPath = url.substring(0, sep_1);
                            url = url.substring(serverPath.length());
                        }
                        else 
                        {
                            serverPath = url;
                            url = "";
                        }
                        
                        //put server path on the connection with the port properties
                        connectionProperties.put("serverPath", serverPath);
                    }
                } 
                else 
                {                            
                    //there was no portNumber, but we still
                    // call it ok.... the later on we can handle it as error or not
                    
                    result = true;
                }
            }
        } else 
        {                    
            //check to make sure that the first char is a colon
            
            if (!url.isEmpty() && url.charAt(0) == ':') 
            {
                //if so skip it!
                url = url.substring(1);
                result = true;
            } else 
            {
                //there is no server!!!? thats ok
               result = true;
            }
        }
        
        return result;
    }

    /*
     * Parses connection properties in the form of:
     *  key=value;
     * property value can also be a literal within:
     *  (), '', or ""
     */

    protected boolean parseProperties() 
    {        
        //assume that everything is ok...
        
        boolean result = true;
        
        // Each pass reads one key=value pair; result turning false ends the loop and the whole
        // parse fails.
        while (url.length() > 0 && result) 
        {                    
            //assume no more properties ...
            result = false;
            
            //trim in front...
            int index = 0;
            for (; index < url.length(); index++) 
            {            	
                char c = url.charAt(index);
                // Leading ';' and whitespace are skipped, so empty segments such as ";;" are
                // allowed.
                if (c != ';' && !Character.isWhitespace(c)) 
                {
                    break;
                }
            }

            url = url.substring(index);

            //get key/value
            int splitIndex = url.indexOf("=");            
            // A segment with no '=' or with an empty key leaves result false and stops parsing.
            if (splitIndex > 0) 
            {                
                boolean isBraceEscaped = false;
                boolean containsApostrophe = false;

                String key = url.substring(0, splitIndex);
                
                //trim out key/value
                url = url.substring(splitIndex + 1);
                // Trimming here drops space right after '=', and also trailing space at the end of
                // the url.
                url = url.trim();
                
                //Now lets process the value, and see where it finishes up
                int valueIndex = 0;

                if (url.length() > 0) 
                {                            
                    String value = null;
                    int quoteIndex = -1;
                    int nestingCount = 0;
                    StringBuilder buffer = new StringBuilder();

                    //split so that buffer can be appended by character in case of sensitive data
                    //check if we have something that indicates some kind of quote:
                    // ( = parenthesis
                    // " or ' = apostrophe
                    //a value that starts with { is passed on as brace escaped
                    
                    quoteIndex = OPEN_QUOTES.indexOf(url.charAt(valueIndex));

                    // Only the "{" flag is kept here; the brace itself is added to the value like
                    // any other character.
                    isBraceEscaped = (url.charAt(valueIndex) == '{');

                    if (quoteIndex != -1) 
                    {
                        //quote type character was found, append to buffer the char
                        nestingCount++;
                        containsApostrophe = true;

                        if (s_keepQuoteFlags[quoteIndex]) 
                        {
                            buffer.append(url.charAt(valueIndex));
                        }
                    } else if (url.charAt(valueIndex) != ';') 
                    {
                        buffer.append(url.charAt(valueIndex));
                    }

                    //	Check for single ; (String of length 1) or
                    //  last character of string
                    boolean done = (url.charAt(valueIndex) == ';' || valueIndex == url.length() - 1);

                    //      See if user data is empty.  If so, set split index 
                    // to walk over semi-colon    
                    
                    splitIndex = (done && url.charAt(valueIndex) == ';') ? valueIndex : -1;
                    // Parsing goes on after the first character, which was handled above.
                    valueIndex++;

                    while (!done) 
                    {                                    
                        if (valueIndex >= url.length()) 
                        {                                        
                            // The url ran out while a parenthesis or quote was still open, so the
                            // value is rejected.
                            if (containsApostrophe && nestingCount != 0) 
                            {
                                //quoting is not balanced.
                                return false;
                            }
                            break;
                        }
                        
                        boolean lastQuote = (valueIndex == (url.length() - 1));
                        
                        // Only the quote type the value began with counts; other quote characters
                        // are plain text.
                        boolean isOpen = containsApostrophe && (OPEN_QUOTES.charAt(quoteIndex) == (url.charAt(valueIndex)));
                        
                        boolean isClose = containsApostrophe && (CLOSE_QUOTES.charAt(quoteIndex) == (url.charAt(valueIndex)));
                                    
                        /*
                         * If open quote type allows nesting:
                         *      an open quote adds to the nesting count,
                         *      a close quote decrements it.
                         * Otherwise open and close are the same character
                         * and are handled below.
                         */
                        
                        if (isOpen || isClose) 
                        {
                            if (s_keepQuoteFlags[quoteIndex]) 
                            {
                                buffer.append(url.charAt(valueIndex));
                            }
                            
                            if (s_nestingFlags[quoteIndex]) 
                            {
                                if (isOpen) 
                                {
                                    nestingCount++;
                                } else 
                                {
                                    nestingCount--;
                                }
                            } else 
                            {   
                                // Open and close are the same character. Two quotes in a row
                                // are treated as a single literal quote written to the
                                // output buffer.
                                //
                                // 1 If this is the last character, we're terminated.
                                // 2 If the next character IS also a quote, then both are treated 
                                //   as literals and we only write one to the buffer.
                                // 3 If the next character is a semi-colon, then the String has 
                                //   terminated at the next iteration.
                                //
                                // Otherwise the quote is left out of the value and parsing goes on.
                                //
                                
                                if (lastQuote) 
                                {
                                    // Case 1: last character.
                                    splitIndex = -1;
                                    nestingCount--;
                    
                                    break;
                                }
                                else if (url.charAt(valueIndex) 
                                        == (url.charAt((valueIndex + 1)))) 
                                {
                                    // Case 2 -- write one quote.
                                    buffer.append(url.charAt(valueIndex));
                                    // The skip following over the second.                                                
                                    valueIndex++;
                                    
                                } 
                                
                                else if (url.charAt((valueIndex + 1)) == ';') 
                                {
                                    // Case 3 -- terminate the string.  The semi-colon will 
                                    // be terminated in the next iteration.
                                    nestingCount--;
                                }
                            }
                        } else if (url.charAt(valueIndex) == ';') 
                        {                                            
                            // A ';' ends the value only outside quotes; inside quotes it is kept
                            // as text.
                            if (!containsApostrophe || nestingCount == 0) 
                            {
                                splitIndex = valueIndex;
                                break;
                            } else 
                            {
                                buffer.append(url.charAt(valueIndex));
                            }
                        } else 
                        {
                            //If nesting count is zero before we terminated,
                            // the value is malformed.
                            if (containsApostrophe && nestingCount == 0) 
                            {
                                //unbalanced.
                                return false;
                            } else 
                            {
                                //not in a control character....save the value now
                                buffer.append(url.charAt(valueIndex));
                            }
                        }                                    
                        valueIndex++;                                
                    }

                    if (splitIndex == -1) 
                    {                                        
                        //the value runs to the end of the url, so return everything
                        value = buffer.toString();
                        
                        //we have processed (and added) everything.
                        url = "";
                        
                        //more properties!
                        result = true;
                        
                    } else if (splitIndex > 0) 
                    {                                            
                        //value was delimited with quotes or
                        // it was long unquoted value.
                        value = buffer.toString();                                            
                        //skip split+1
                        url = url.substring(splitIndex + 1);
                        
                        //more possible properties!
                        result = true;
                    } else if (splitIndex == 0) 
                    {
                        //empty value passed in   
                        url = url.substring(1);
                        
                        //more possible properties!
                        result = true;
                    }
                    
                    if (value != null && connectionProperties != null) 
                    {
                        //we have new valid property
                        if (key.compareToIgnoreCase("USER") == 0) 
                        {
                            // User names are considered sensitive and should only
                            // be stored in memory during the connection
                            this.connectionProperties.setUser(value.toCharArray());

                        } 
                        else if (key.compareToIgnoreCase("PASSWORD") == 0) 
                        {
                            // Passwords are considered sensitive and should only
                            // be stored in memory during the connection
                            this.connectionProperties.setPassword(value.toCharArray());

                        } else if (key.compareToIgnoreCase("NEWPASSWORD") == 0) 
                        {
                            // Passwords are considered sensitive and should only
                            // be stored in memory during the connection
                            this.connectionProperties.setNewPassword(value.toCharArray());

                        } else
                        {
                            // The brace flag is passed on so the properties can treat a value
                            // starting with '{' in their own way.
                            connectionProperties.putValue(key, value, isBraceEscaped);
                        }
                    }
                } else 
                {
                    
                    //nothing after '=' ... ok
            
                    result = true;
                }
            }
            
        }
        return result;
    }
}
