/*
 * Pipeline stage that forwards only the first run of non-blank title segments. A title segment
 * made only of space characters is dropped. Once a non-title segment follows a forwarded title,
 * every later title segment is dropped. Other segments pass through unchanged, and both flags are
 * reset at the start and end of each document.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Metadata;

public class TitleCleanser extends ParserStage
{
    private boolean previosIsTitle;
    
    private boolean seenTitle;

    public TitleCleanser(ParserHandler handler)
    {
	super(handler);
    }

    public void startDocument(String u, Metadata meta) throws ParserException
    {
        previosIsTitle = false;
        seenTitle = false;
        super.startDocument(u, meta);
    }

    public void addSegment(Segment segment) throws ParserException
    {
        String field = segment.getName();
        if( field != null && field.equalsIgnoreCase("title"))
        {
            if( seenTitle )
            {
                return;
            }
            int len = segment.length();
            // A zero-length title segment is forwarded without marking that a title has been seen.
            if( len > 0 )
            {
                boolean valid = false;
                for( int i = 0; i < len; i++ )
                {
                    // `Character.isSpaceChar` matches Unicode space separators but not tabs or
                    // newlines, so a title made only of tabs counts as non-blank.
                    if( !Character.isSpaceChar(segment.charAt(i)))
                    {
                        valid = true;
                        break;
                    }
                }
                if(!valid)
                {
                    return;
                }
                previosIsTitle = true;
            }
        }
        else if( !seenTitle )
        {
            // The sequence title "A", body, title "B" forwards "A" and drops "B". A non-title
            // segment before any title leaves `seenTitle` false, because `previosIsTitle` is still
            // false.
            seenTitle = previosIsTitle;
        }
        super.addSegment(segment);
    }

    public void endDocument() throws ParserException
    {
        previosIsTitle = false;
        seenTitle = false;
        super.endDocument();
    }
}
