package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.configuration.FieldDefinition;
import com.ibm.es.nuvo.configuration.FieldDefinitions;
import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType1;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.parser.XMLTagInfo;
import com.ibm.es.nuvo.parser.XMLTextBuffers;
import com.ibm.es.nuvo.preparation.ConcatenatedDocumentMapEntry;
import com.ibm.es.nuvo.util.DateParser;
import com.ibm.es.nuvo.util.decimal.Decimal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Coalesce compatible adjacent segments. Record normalized field segments. Record non-field field segments. Record parse information in
 * TokenizerInput instance.
 * <p>
 * Package access only.
 */
class FieldAggregator implements ParserHandler
{
  private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

  private static String s_className = FieldAggregator.class.getName();
  
  private static final Logger s_logger = Logger.getLogger(s_className);
  
  private static final int INITIAL_BUFFER_SIZE = 4096; 
  
  // fields

  private List<Segment> fields;
  
  /** Segments collected while a sub-document is being processed.
   * They are added to the main list of segments when the sub-document ends,
   * or discarded when the sub-document is rolled back. */
  private List<Segment> subDocumentFields;
  
  /** is a flag to show, whether we are processing a sub-document at this time */
  private boolean isSubDocument = false;
  
  /** position in the unnormalized text buffer where the current sub-document starts */
  private int subDocumentMark = 0;

  /** run start and previous segment at the time the current sub-document started */
  private int subDocumentStart;
  private Segment subDocumentPreviousSegment;
  

  /** All the text concatenated together */
  private NormalizedStringBuffer documentTextType1;
  
  /** this is used as a buffer area for NormalizedStringBufferType2 instances */
  private NormalizedStringBuffer normalizeBufferType2;

  // state fields
  
  private Segment previousSegment;

  private int currentStart;

  private int currentEnd;

  private String currentTargetURL;

  private TokenizerProcessInput processInput;

  private Map<String, FieldDefinition> fdMap;

  // Fields to be returned
  private List<Segment> tokenizedFields;

  private List<Segment> storedFields;

  private List<Segment> untokenizedFields;

  private List<Segment> untokenizedStoredFields;

  private List<Segment> parametricFields;

  private List<Segment> facetFields;

  /** Buffer for capturing the document text.
   * It is non-normalized text, that is, it has not gone through Normalization and
   * Tokenization.
   * The initial capacity is the same as for documentText. 
   */
  private StringBuilder textBufferUnnormalized;

  private StringBuilder tempBuffer;

  private Map<String, String> defaultValues;

  private Set<String> needDefault;

  private static FieldDefinition defaultDef = new FieldDefinition(null);
  static
  {
    defaultDef.setFullTextSearchable(true);
  }
  
  // Text segement positions for plain text
  private int plainTextStart = -1;
  private int plainTextEnd = -1;
  
  private String collectionId;

  private String documentURI;

  private ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap = null;
  private ArrayList<Metadata> originalDocMetadata = null;

  // constructor
  
  FieldAggregator(String collectionId, ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap, int initialSize)
  {
    this.concatenatedDocsMap = concatenatedDocsMap;
    
    fields = new ArrayList<Segment>();

    documentTextType1 = new NormalizedStringBufferType1(((initialSize) > 0 ? initialSize : INITIAL_BUFFER_SIZE));
    // This scratch buffer is reused for case-normalizing single untokenized values.
    normalizeBufferType2 = new NormalizedStringBufferType2(32); //32 characters

    textBufferUnnormalized = new StringBuilder(((initialSize) > 0 ? initialSize : INITIAL_BUFFER_SIZE));
    tempBuffer = new StringBuilder(128);
    processInput = null;
    fdMap = FieldDefinitions.getFieldDefinitions();

    for (FieldDefinition def : fdMap.values())
    {
      if (def.getDefaultValue() != null)
      {
        if (defaultValues == null)
        {
          defaultValues = new HashMap<String, String>();
        }
        defaultValues.put(def.getName(), def.getDefaultValue());
      }
    }

    storedFields = new ArrayList<Segment>();
    tokenizedFields = new ArrayList<Segment>();
    untokenizedFields = new ArrayList<Segment>();
    untokenizedStoredFields = new ArrayList<Segment>();
    parametricFields = new ArrayList<Segment>();
    facetFields = new ArrayList<Segment>();

    if (defaultValues != null)
    {
      needDefault = new HashSet<String>();
    }

    subDocumentFields = new ArrayList<Segment>();
    this.collectionId = collectionId;
    
  }

  /**
   * get the document URI set by the last startDocument() call 
   */
  public String getDocumentURI()
  {
    return this.documentURI;
  }

  // ParserHandler implementation

  public void startDocument(Metadata metadata) throws ParserException
  {
    startDocument("", metadata);
  }
  
  public void startDocument(String uri, Metadata metadata) throws com.ibm.es.nuvo.parser.ParserException
  {
    textBufferUnnormalized.setLength(0);
    plainTextStart = -1;
    plainTextEnd = -1;

    previousSegment = null;

    currentStart = 0;
    currentEnd = 0;
    currentTargetURL = null;

    fields.clear();

    processInput = new TokenizerProcessInput();
    processInput.setIsXML(isXMLDoc(metadata));
    processInput.setDocumentId(getDocumentId(metadata));

    // At the start of each document, every field that has a default becomes pending again.
    if (needDefault != null)
    {
      needDefault.addAll(defaultValues.keySet());
    }

    this.documentURI = uri;
  }
  
  private boolean isXMLDoc(Metadata metadata)
  {
	    boolean b = false;
	    try
	    {
	      // A doctype containing "xml" marks the document as XML. Any failure to read the metadata
	      // is treated as not XML.
	      String docType = metadata.get("doctype");
	      if (docType != null)
	      {
	        b = docType.contains("xml");
	      }
	    }
	    catch (Exception e)
	    {
	      ;
	    }
	    return b;
  }

  private String getDocumentId(Metadata metadata)
  {
	  String documentId = "";
	  try
	  {
	    // If the lookup fails, the empty string is returned. The value may be null when the key is
	    // absent.
	    documentId = metadata.get("_binary_key");
	  }
	  catch (Exception e)
	  {
	    ;
	  }
	  return documentId;
  }

  public void endDocument()
  {
    if (needDefault != null)
    {
      if (previousSegment != null)
      {
        needDefault.remove(previousSegment.getName());
      }
      // needDefault is set to null during the loop. This stops the addSegment/flush calls that the
      // loop triggers from removing names while the set is being iterated.
      Set<String> tmp = needDefault;
      needDefault = null;
      for (String name : tmp)
      {
        // Each default value is added as its own segment with flag 262144, which forces a flush
        // between defaults.
        addSegment(Segment.newSegment(name, defaultValues.get(name), 262144));
      }
      needDefault = tmp;
    }

    // The final run must be flushed before createFields reads the fields list.
    flush();
    createFields();
    
    // all we need is the size
    // update the XMLTextBuffers ( in TPI) with its size
    // and then dump references to such data 
    if ( null != this.processInput.getXMLTextBuffers())
    {
      this.processInput.getXMLTextBuffers().computeSizeOfTextBufferAndNullify();
    }

  }
  
  /**
   * roll back the partial doc  
   */
  public void rollBackSubDocument()
  {
    // Text added since startSubDocument is removed and its pending segments are discarded. The
    // mark must be taken before any sub-document text is appended.
    textBufferUnnormalized = textBufferUnnormalized.delete(subDocumentMark, textBufferUnnormalized.length());
    currentStart = subDocumentStart;
    previousSegment = subDocumentPreviousSegment;
    subDocumentFields = new ArrayList<Segment>();
    subDocumentMark = 0;
    this.isSubDocument = false;
  }
  
  /**
   * start a subDocument 
   */
  public void startSubDocument()
  {
   this.isSubDocument = true;
   subDocumentMark = textBufferUnnormalized.length();
   subDocumentStart = currentStart;
   subDocumentPreviousSegment = previousSegment;
  }
  
  /**
   * when subDocument is ended, we need to 
   * add its segments to the master list 
   */
  public void endSubDocument()
  {
      // Segments flushed while in sub-document mode are published to the main list only here.
      for (Segment segment : subDocumentFields)
      {
          // add the Segment to the main set of Segments 
          // which are the constituents of the Document 
          this.fields.add(segment);
      }
      // allocate a new list, so that all the old 
      // LIST, FIELD Segments and other metadata information
      // pointed to by the list of segments becomes eligible for
      // Garbage collection
      subDocumentFields = new ArrayList<Segment>();
      subDocumentMark = 0;
      this.isSubDocument = false;
      
  }

  public void addSegment(Segment segment)
  {
    // A new run starts when the segment cannot merge with the previous one, or when the previous
    // one carries flag 262144. That flag marks default-value segments, each of which must stay its
    // own field.
    if (!segment.compatible(previousSegment) || previousSegment != null && previousSegment.test(262144))
    {
      flush();
    }

    // Segments with flag 524288 only set the target URL. They add no text to the buffer.
    if (segment.test(524288))
    {
      currentTargetURL = segment.getText();
    }
    else
    {
      int len = segment.length();
      if (len > 0)
      {
        textBufferUnnormalized.append(segment);
      }
      // Flags 65536 and 262144 end a block with a blank-line separator. flush() and createFields()
      // subtract or append the same two characters, so every place must stay in step.
      if (segment.test(65536) || segment.test(262144))
      {
        textBufferUnnormalized.append("\n\n");
      }
    }

    previousSegment = segment;
  }

  public void addXMLTagInfo(XMLTagInfo xti) throws ParserException
  {
    processInput.addXMLTagInfo(xti);
    createSegmentsFromXMLBuffers();
  }
  
  // Access to document fields returned from page conversion
  
  List<Segment> getStoredFields()
  {
    return storedFields;
  }

  List<Segment> getTokenizedFields()
  {
    return tokenizedFields;
  }

  List<Segment> getUntokenizedFields()
  {
    return untokenizedFields;
  }

  List<Segment> getUntokenizedStoredFields()
  {
    return untokenizedStoredFields;
  }

  List<Segment> getParametricFields()
  {
    return parametricFields;
  }

  List<Segment> getFacetFields()
  {
    return facetFields;
  }

  TokenizerProcessInput getTokenizerProcessInput()
  {
    processInput.setText(documentTextType1);

    return processInput;
  }

  // private methods

  private void flush()
  {
    currentEnd = textBufferUnnormalized.length();
    // The trailing separator is excluded from the merged segment's range. For example, a buffer
    // length of 50 ending in "\n\n" gives currentEnd 48.
    if (previousSegment != null && (previousSegment.test(65536) || previousSegment.test(262144)))
    {
      currentEnd -= "\n\n".length();
    } 

    // An empty run produces no segment. previousSegment is non-null here, because text can only
    // exist after addSegment.
    if (currentEnd > currentStart)
    {
      Segment newSegment = Segment.newSegment(previousSegment.getName(), textBufferUnnormalized, currentStart, currentEnd - currentStart,
          previousSegment.getNumericValue(), previousSegment.getFlags());

      // An unnamed segment is plain document text, and its range is what getUnnormalizedText
      // returns. Only the last such range is kept.
      if (newSegment.getName() == null)
      {
        plainTextStart = currentStart;
        plainTextEnd = currentEnd;
      }

      // if this is not a sub-document, then
      // Add segments to the field[] list, and if this is the end of the subdocument
      // then add these segments to the main list of segments.
      if (!this.isSubDocument)
      {
        fields.add(newSegment);
      }
      else
      {
        // add the Segment to that to a list of files, 
        // which would only contain segments for the file
        subDocumentFields.add(newSegment);
      }
      
      currentStart = textBufferUnnormalized.length();

      // A named field that received real text no longer needs its default value.
      if (needDefault != null && previousSegment.getName() != null)
      {
        needDefault.remove(previousSegment.getName());
      }
    }
    currentTargetURL = null;
  }

  private void createSegmentsFromXMLBuffers() throws ParserException
  {
    XMLTextBuffers xtb = processInput.getXMLTextBuffers();
    if (xtb != null)
    {
      CharSequence tb = xtb.getXMLBuffer(0);
      if (tb != null && tb.length() > 0)
      {
        addSegment(Segment.newSegment(null, tb, 0, tb.length(), 65536));
      }

      // Attribute values start where the buffer currently ends. This offset is recorded only when
      // a values buffer is present; otherwise it stays -1.
      int valueOffset = textBufferUnnormalized.length();
      processInput.setStartOfAttributeValues(-1);

      tb = xtb.getXMLBuffer(1);
      if (tb != null && tb.length() > 0)
      {
        processInput.setStartOfAttributeValues(valueOffset);
        addSegment(Segment.newSegment("_xmlvals", tb, 0, tb.length(), 65536));
      }
    }
  }

  private void createFields()
  {
    // to realize any space savings, we have to allocate
    // a new Normalized String Buffer
    int overallocation = (textBufferUnnormalized.capacity()-textBufferUnnormalized.length());
    int overallocationPercent = (int) (((float) overallocation / textBufferUnnormalized.capacity()) * 100);
    // Only a buffer over 10,000,000 characters that is more than 20% unused is trimmed. The
    // normalized buffer is then rebuilt at 110% of the trimmed size. For example, with capacity
    // 20,000,000 and length 12,000,000 the overallocation is 40%, so a buffer of 13,200,000 is
    // allocated.
    if ((textBufferUnnormalized.capacity() > 10000000) && (overallocationPercent > 20))
    {
      // trim it
      textBufferUnnormalized.trimToSize();
      // create a new Normalized String Buffere
      int bufferSize = (int) ((textBufferUnnormalized.capacity() * 1.1));
      // +10% 
      documentTextType1 = new NormalizedStringBufferType1(bufferSize);
    }
    
    tokenizedFields.clear();
    untokenizedFields.clear();
    storedFields.clear();
    untokenizedStoredFields.clear();
    parametricFields.clear();
    facetFields.clear();// fields used faceted search

    documentTextType1.setLength(0);

    // Check that we are not putting duplicate conflicting fields in the doc via the new property fields.
    List<String> normalizedProps = new ArrayList<String>();
    for (Segment segment : fields)
    {
      FieldDefinition def = getDefinition(segment);
      if(def != null) {
        // A conflicting property field whose name already came from a normalized
        // concatenated-document entry is dropped, so the same field is not indexed twice.
        if(FieldDefinitions.isConflictFieldDefinition(segment.getName())) {
          if(normalizedProps.contains(segment.getName())) {
            if (s_logger.isLoggable(Level.FINEST))
              s_logger.finest("FieldDefinition ["+segment.getName()+"] conflict found, skipping to prevent duplicate segment.");
            def = null;
          }
        }
      }
      if (def != null)
      {
      	int start = documentTextType1.length();
      	int end = documentTextType1.length();
      	
      	
      	if (s_logger.isLoggable(Level.FINEST))
      	{
      		s_logger.finest("Current segment text is: *" + segment.getText() + "*");      		
      	}
      	
      	
        boolean fullTextSearch = def.isFullTextSearchable();
        boolean tokenizedFieldSearch = def.isFieldSearchable() && def.getFieldSearchAttr().isTokenized();
        boolean noLemmatizedFieldSearch = tokenizedFieldSearch && !def.getFieldSearchAttr().isLemmatized();
        boolean untokenizedFieldSearch = def.isFieldSearchable() && !def.getFieldSearchAttr().isTokenized();
        boolean store = def.isReturnable();
        
        boolean caseSensitive = untokenizedFieldSearch && def.getFieldSearchAttr().isCaseSensitive();
        
        boolean facets = def.isCategory();

        if (fullTextSearch || tokenizedFieldSearch)
        {
          
          if (this.concatenatedDocsMap != null)          	
          {
          	//Here is where we check for fields with the same name that were normalized into separate segments
        	  //As we step through this process, the text in the current segment will get written to the documentTextType1 variable
        	  //We then update entries in the concatenatedDocsMap as needed
          	
          	//Set start of this field to be the current length of documentText
          	start = documentTextType1.length();
          	int currentMapEntryID = -1;
          	ConcatenatedDocumentMapEntry currentMapEntry = null;
          	
          	int currentBegin = documentTextType1.length();
          	int currentEnd = 0;
          	int currentFieldOriginalSize = 0;
          	int currentFieldNormalizedSize = 0;
          	int fieldNormalizationDelta = 0;
          	int totalNormalizationDelta = 0;
          	
          	int sizeAddedToDocumentText = 0;
          	
          	int documentTextLength = 0;
          	
          	//Iterate over the document map entries covered by this segment
          	//While iterating, keep track of the position of each entry in the document text
          	//If the field has been normalized, update the appropriate entry in the concatenatedDocsMap
          	while(true)
          	{
              // On the first pass, locate the map entry that starts at the segment's start. When
              // start is 0, the first entry is used.
              if(currentMapEntryID == -1)
              {
              	if(start != 0)
              	{
                	//Find the entry in the map that matches the start of our field
                	int fieldStart = 0;
                	
                	for(int i=0;i<concatenatedDocsMap.size();i++)
                	{
                		fieldStart = concatenatedDocsMap.get(i).getStartPosition();
                		if(fieldStart == start)
                		{
                			currentMapEntryID = i;
                			break;
                		}
                		else if(fieldStart>start)
                		{
                			break;
                		}                			                  		
                	}
                	// A segment that starts at no map entry is appended as-is.
                	if(currentMapEntryID == -1)
                	{
                		documentTextType1.append(segment);
                		break;
                	}
              	}
              	else currentMapEntryID = 0;
              }
              else currentMapEntryID++;
            
              //Move to the next map entry, if there is one
              if(currentMapEntryID >= concatenatedDocsMap.size())
              {
                currentMapEntry = null;
              }
              else currentMapEntry = concatenatedDocsMap.get(currentMapEntryID);
              
              if(currentMapEntry == null)
              {
            		if (s_logger.isLoggable(Level.FINER))
                  	{
            			s_logger.finer("Passed the end of the document map... appending the last text as-is");                      			
                  	}

            		//Don't worry about normalizing, since we're already at the end of the document map
            		documentTextType1.append(segment.subSequence(currentEnd+1,segment.length()));
            		if (s_logger.isLoggable(Level.FINER))
                  	{
            			s_logger.finer("Text added to documentText (after document map): *" + segment.subSequence(currentEnd+1, segment.length()) + "*");                      			
                  	}
            		break;
              }
              
              //Add the field name to the normalized props list (lower case for easy comparison later)
              if(currentMapEntry.getFieldName() != null)
              {
                // Names are stored lower-cased and without duplicates. The conflict check above
                // compares against this list using the segment's own name as given.
                if (! normalizedProps.contains(currentMapEntry.getFieldName().toLowerCase())) {
                  normalizedProps.add(currentMapEntry.getFieldName().toLowerCase());
                }
              }
              
              //Local variables for the start/end of the current field we are handling.                
              currentBegin = currentMapEntry.getStartPosition() - start;
              // Map end positions are inclusive, hence the +1. For example, an entry spanning
              // positions 10..14 with start 10 gives currentBegin 0, currentEnd 5 and an original
              // size of 5.
              currentEnd = currentMapEntry.getEndPosition() + 1 - start;
              currentFieldOriginalSize = currentEnd - currentBegin;

              // The map entry begins beyond this segment, so nothing more is appended from it. Any
              // accumulated normalization shift is pushed onto this and all later entries before
              // leaving the loop.
              if(currentBegin >= segment.length())
              {
            		if (s_logger.isLoggable(Level.FINER))
                  	{
            			s_logger.finer("Reached end of segment. Map entry begins after the end of the current segment.\nUpdating the rest of the document map entries based on normalization delta...");                      			
                  	}

                  	if(totalNormalizationDelta != 0)
                    {
                		for(int i=currentMapEntryID;i<concatenatedDocsMap.size();i++)
                			{
                				ConcatenatedDocumentMapEntry mapEntry = concatenatedDocsMap.get(i);
                    			if (s_logger.isLoggable(Level.FINER))
                    			{
                    				s_logger.finer("Adjusting start and end positions of field " + mapEntry.getFieldName() + " in document " + mapEntry.getUri() + " by " + totalNormalizationDelta + " characters");                    			
                    			}

                				mapEntry.setStartPosition(mapEntry.getStartPosition()+totalNormalizationDelta);
                				mapEntry.setEndPosition(mapEntry.getEndPosition()+totalNormalizationDelta);
                			}
                		break;
                    }
              }
              
              if(currentBegin >= segment.length())
              {
                break;
              }
              if(currentEnd > segment.length())
              {
              		// Take care of situation where currentEnd is past the length of the current section
            		if (s_logger.isLoggable(Level.FINER))
                  	{
            			s_logger.finer("Map entry passes the end of the current segment. Read in part of the segment, and we'll get to the rest in the next addSegment...");                      			
                  	}
              		// The entry is clipped to the segment, whose length is the exclusive end.
              		currentEnd = segment.length();
                	if (s_logger.isLoggable(Level.FINER))
                  	{
                  		s_logger.finer("Adjusted currentEnd position to: " + currentEnd);                    			
                  	}
              		
                	//Track how the length of the documentText changes by the append, and update the map as needed
              		documentTextLength = documentTextType1.length();
              		if (s_logger.isLoggable(Level.FINER))
                  	{
              			s_logger.finer("Appending / normalizing text from segment: Segment length is: " + segment.length() + " FieldStart: " + currentBegin + " FieldEnd: " + currentEnd);                      			
                  	}
              		documentTextType1.append(segment.subSequence(currentBegin,currentEnd));
                	if (s_logger.isLoggable(Level.FINEST))
                  	{
                  		s_logger.finest("Text added to documentText: *" + segment.subSequence(currentBegin,currentEnd) + "*");                      			
                  	}

              		// Normalization may change the length of the text. The difference between
              		// appended and original sizes is the shift applied to this entry's end and to
              		// every later entry. For example, 5 source characters that normalize to 4 give
              		// a delta of -1.
              		sizeAddedToDocumentText = documentTextType1.length()-documentTextLength;
              		
              		fieldNormalizationDelta = sizeAddedToDocumentText-currentFieldOriginalSize;
       
              		//What we just appended is normalized - update the end of the current field in the map.
              		//Update delta and normalization delta as well.
              		if(fieldNormalizationDelta != 0)
              		{
              			currentMapEntry.setEndPosition(currentMapEntry.getEndPosition() + fieldNormalizationDelta);
              			totalNormalizationDelta = totalNormalizationDelta + fieldNormalizationDelta;
              		}

                  	if(totalNormalizationDelta != 0)
                    {
                		// Every entry from the current one onward is moved by the running delta,
                		// which keeps the map aligned with documentTextType1 positions.
                		for(int i=currentMapEntryID;i<concatenatedDocsMap.size();i++)
                			{
                				ConcatenatedDocumentMapEntry mapEntry = concatenatedDocsMap.get(i);
                    			if (s_logger.isLoggable(Level.FINER))
                    			{
                    				s_logger.finer("Adjusting start and end positions of field " + mapEntry.getFieldName() + " in document " + mapEntry.getUri() + " by " + totalNormalizationDelta + " characters");                    			
                    			}

                				mapEntry.setStartPosition(mapEntry.getStartPosition()+totalNormalizationDelta);
                				mapEntry.setEndPosition(mapEntry.getEndPosition()+totalNormalizationDelta);
                			}
                		break;
                    }
              }

          	//If we've normalized any text previously in the segment, adjust start / end
          	if(totalNormalizationDelta != 0)
          	{
        		if (s_logger.isLoggable(Level.FINER))
            	{
        			s_logger.finer("Adjusting start and end positions of field " + currentMapEntry.getFieldName() + " in document " + currentMapEntry.getUri() + " by " + totalNormalizationDelta + " characters");                    			
            	}
        		currentMapEntry.setStartPosition(currentMapEntry.getStartPosition()+totalNormalizationDelta);
        		currentMapEntry.setEndPosition(currentMapEntry.getEndPosition()+totalNormalizationDelta);
          	}

          	//Track how the length of the documentText changes by the append, and update the map as needed
          	documentTextLength = documentTextType1.length();
          	if (s_logger.isLoggable(Level.FINER))
          	{
          		s_logger.finer("Appending / normalizing text from segment: Segment length is: " + segment.length() + " FieldStart: " + currentBegin + " FieldEnd: " + currentEnd);                      			
          	}
          	documentTextType1.append(segment.subSequence(currentBegin,currentEnd));
          	if (s_logger.isLoggable(Level.FINEST))
          	{
          		s_logger.finest("Text added to documentText: *" + segment.subSequence(currentBegin,currentEnd) + "*");                      			
          	}
          	sizeAddedToDocumentText = documentTextType1.length()-documentTextLength;
          		
          	fieldNormalizationDelta = sizeAddedToDocumentText-currentFieldOriginalSize;
       
          		//What we just appended is normalized - update the end of the current field in the map.
          		//Update delta and normalization delta as well.

          	if(fieldNormalizationDelta != 0)
          	{
          		currentMapEntry.setEndPosition(currentMapEntry.getEndPosition() + fieldNormalizationDelta);
          		totalNormalizationDelta = totalNormalizationDelta + fieldNormalizationDelta;
          	}

          	// The loop continues while later map entries exist. The last entry ends the loop.
          	if(currentMapEntryID < (concatenatedDocsMap.size()-1))
          	{
          		continue;
          	}
          	if (s_logger.isLoggable(Level.FINER))
          	{
          		s_logger.finer("Finished normalizing map entries... Exiting loop...");                      			
          	}
          	break;
            
          } //Done looking for and normalizing fields within segment
              
          if (s_logger.isLoggable(Level.FINER))
          {
          	s_logger.finer("Finished normalizing text and updating concatenatedDocsMap.");                      			
          	printConcatenatedDocsMap(concatenatedDocsMap);
          }
          //We're done! Now that we've dealt with normalization, update the end position
          end = documentTextType1.length();          
        }
      else
          {
                 //With no concatenatedDocsMap, just set the start/end positions as appropriate for the field that was passed in
      	         start = documentTextType1.length();
        		 documentTextType1.append(segment);
        		 end = documentTextType1.length();
        	  }

          int flags = segment.getFlags();
          if (fullTextSearch)
          {
            flags = flags | 1;
          }                        
          if (tokenizedFieldSearch)
          {
            flags = flags | 2;
          }
          if (noLemmatizedFieldSearch)
          {
            flags = flags | 4;
          }

          // The segment covers everything this field appended to the normalized text. The flags
          // add 1 for full-text search, 2 for tokenized field search and 4 for field search
          // without lemmatization.
          tokenizedFields.add(Segment.newSegment(segment.getName(), documentTextType1, start, documentTextType1.length() - start, flags));
        }

        //Untokenized fields
        if (store)
        {
          if (untokenizedFieldSearch)
          {
            if(caseSensitive)
            {
              untokenizedStoredFields.add(segment);
            } 
            else
            {
              tempBuffer.setLength(0);
              segment.appendTo(tempBuffer);
              this.normalizeBufferType2.setLength(0);
              segment.appendTo(this.normalizeBufferType2);

              String unNormalized = tempBuffer.toString();
              String normalized = this.normalizeBufferType2.toString();
              // Check if term was normalized (lower or upper case)
              if (!unNormalized.equals( normalized ))
              {
                untokenizedFields.add(Segment.newSegment(segment.getName(), normalized, segment.getFlags()));
                storedFields.add(segment);
              }
              else
              {
                untokenizedStoredFields.add(segment);                
              }
            }
          }
          else
          {
            storedFields.add(segment);
          }
        }
        else if (untokenizedFieldSearch)
        {
          if(caseSensitive)
          {
            untokenizedFields.add(segment);
          }
          else
          {
            this.normalizeBufferType2.setLength(0);
            segment.appendTo(this.normalizeBufferType2);
            String normalized = this.normalizeBufferType2.toString();
            untokenizedFields.add(Segment.newSegment(segment.getName(), normalized, segment.getFlags()));
          }
        }

        if (facets)
        {
          facetFields.add(segment);
        }

        if (def.isParametricSearchable())
        {
          tempBuffer.setLength(0);
          segment.appendTo(tempBuffer);
          String str = tempBuffer.toString();

          FieldDefinition.ParametricSearchAttributes attr = def.getParametricSearchAttr();
          try
          {
            Decimal value = segment.getNumericValue();

            // A numeric value carried on the segment takes precedence over parsing. Otherwise the
            // field type decides the order in which parsing is attempted.
            if(value == null)
            {
              switch(attr.getType())
              {
                case Date:
                  try
                  {
                    value = new Decimal(DateParser.parse(str));
                  }
                  catch(Throwable  e)
                  {
                    // Try as a long as a last resort
                    value = new Decimal(new Date(Long.parseLong(str)));
                  }
                  break;
                default:
                  // Try various options
                  try
                  {
                    value = new Decimal(Long.parseLong(str));
                  }
                  catch(Throwable ex)
                  {
                    try
                    {
                      value = new Decimal(DateParser.parse(str));
                    }
                    catch(Throwable  ex1)
                    {
                      value = new Decimal(Double.parseDouble(str), attr.getPrecision());
                    }
                  }
              }
            }

            if (value != null)
            {
              // The value is rounded to the field's precision and stored as text with no flags.
              segment = Segment.newSegment(segment.getName(), new Decimal(value.doubleValue(), attr.getPrecision()).toString(), 0);
              parametricFields.add(segment);
            }
          }
          catch(Throwable t)
          {
            ; // could not compute numeric value
          }
        }
      }
      else if (this.concatenatedDocsMap == null && segment.test(1))
      {
        int start = documentTextType1.length();
        documentTextType1.append(segment);
        tokenizedFields.add(Segment.newSegment(segment.getName(), documentTextType1, start, documentTextType1.length() - start, segment.getFlags()));
      }

      // The separator is appended unconditionally, which keeps normalized offsets matching the
      // layout of the unnormalized buffer.
      if (segment.test(65536) || segment.test(262144))
      {
        documentTextType1.append("\n\n");
      }
    }
  }
  
  private FieldDefinition getDefinition(Segment segment)
  {
    // Unnamed text uses a default definition that is full-text searchable only. A named field
    // without a definition yields null and is skipped.
    return segment.getName() != null ?  fdMap.get(segment.getName()) : defaultDef;
  }

  public StringBuilder getTextBuffer()
  {
    return textBufferUnnormalized;
  }
  
  public void forceFlush()
  {
   flush();
  }
  
  public StringBuilder getUnnormalizedText()
  {
    StringBuilder plainText = null;

    if (plainTextStart == -1)
    {
      plainText = new StringBuilder("");
    }
    else
    {
      // This returns only the last plain-text range, with whitespace trimmed.
      plainText = new StringBuilder(textBufferUnnormalized.substring(plainTextStart, plainTextEnd).trim());
    }

    return plainText;
  }
  public NormalizedStringBuffer getDocumentText()
  {
    return documentTextType1;
  }

  public TokenizerProcessInput getProcessInput()
  {
    return this.processInput;
  }

  public ArrayList<ConcatenatedDocumentMapEntry> getConcatenatedDocsMap()
  {
    return this.concatenatedDocsMap;
  }

  private void printConcatenatedDocsMap(ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap)
  {
    if (s_logger.isLoggable(Level.FINER))
    {
      if(concatenatedDocsMap.size() > 0)
      {
        String s = "Finished normalizing segments. concatenatedDocsMap contains the following entries:";
        s += "\n";
        for (int i = 0; i < concatenatedDocsMap.size(); i++)
        {
          ConcatenatedDocumentMapEntry map_entry =
          concatenatedDocsMap.get(i);
          s += "ID: " + i + " uri: " + map_entry.getUri() + " FieldName: " + map_entry.getFieldName() +
            " Start: " +
            map_entry.getStartPosition() + " End: " + map_entry.getEndPosition() + "\n";
        }
        s_logger.finer(s);
      }
    }
  }

} // end of class FieldAggregator
