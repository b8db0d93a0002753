package com.ibm.es.nuvo.inyo.search;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/*******************************************************************************
 * This class contains the search query parameters that are provided
 * by end users,and consumed by Query during the search process.
 *
 ******************************************************************************/
public final class QueryParameters
{
  /**
   * Cached hash, where 0 means not yet computed. Fields are final, so a racing recomputation
   * stores the same value and the race does no harm. A real hash of 0 is simply recomputed on each
   * call.
   */
  private AtomicInteger hashCode = new AtomicInteger( 0 );

  private final String collection;
  private final String queryString;
  private final String mode;
  private final String language;
  private final boolean synonymExpansion;
  private final boolean useQueryCache;
  private final Boolean enableConcurrentSearchOptimization;
  private final String scalarFilter;
  private final boolean summary;
  private final boolean streaming;
  private final boolean highlight;
  private final int highlightFragmentSize;
  private final String textForHighlight;
  private final boolean sort;
  private final Sort sortField;
  /**
   * Streaming mode only. It stays 0 unless the request, the docId count or the sorted-search
   * default sets it.
   */
  private final int numberOfRequestedResults; // number of results to be returned in a set
  /**
   * Stays -1 unless the request supplies a non-negative value in streaming mode.
   */
  private final int firstRequestedResult;     // index into search results that is the first document number to return in this set
  private final boolean score;
  /**
   * Starts at 1. A request value replaces it only when it is greater than 1.
   */
  private final int pageNumber;
  private final boolean allDocuments;
  private final String locale;
  private final boolean avoidIndexRefreshInterval;
  private final int accuracyLevel;



  /**
   * Returns an estimate of the query parameters object's actual runtime memory footprint.
   *
   * @return  An estimate of the object's run-time memory footprint, in bytes (B).
   */
  public int getObjectSize()
  {
    // Calculate references
    int objRefs =
        12
        + ( collection == null ? 0 : collection.length() )
        + ( queryString == null ? 0 : queryString.length() )
        + ( mode == null ? 0 : mode.length() )
        + ( language == null ? 0 : language.length() )
        + 1        // synonymExpansion
        + 1        // useQueryCache
        + 9        // enableConcurrentSearchOptimization
        + ( scalarFilter == null ? 0 : scalarFilter.length() )
        + 1        // summary
        + 1        // streaming
        + 1        // highlight
        + 4        // highlightFragmentSize
        + ( textForHighlight == null ? 0 : textForHighlight.length() )
        + 1        // sort
        + ( sortField == null ? 0 : sortField.toString().length() )
        + 4        // numberOfRequestedResults
        + 4        // firstRequestedResult
        + 1        // score
        + 4        // pageNumber
        + 1        // allDocuments
        + ( locale == null ? 0 : locale.length() )
        + 1        // avoidIndexRefreshInterval
        + 4        // accuracyLevel
    ;

    return objRefs;
  }



  /**
   * Returns a newly created search query parameters object, populated with
   * initial values extracted from a supplied client request hashtable.
   *
   * @param  params  The Inyo client request hashtable.
   * @return A newly created search query parameters object.
   * @throws InyoException  Thrown if any initial values cannot be retrieved or decoded
   *                        from the hashtable key-value pairs.
   */
  public static QueryParameters getQueryParameters(
      Hashtable params
    )
  throws InyoException {
    // Parsing lives in the Builder, so instances are built only from a fully populated builder.
    return Builder.getQueryParameters( params );
  }



  /**
   * Returns an indication as to whether or not this QueryParameters object
   * represents a scalar search mode.
   *
   * @return  True if QueryParameters object represents scalar search mode,
   *          False otherwise.
   */
  public boolean isScalarSearchMode()
  {
    return isScalarSearchMode( mode );
  }



  /**
   * Returns an indication as to whether or not a search mode string represents a scalar search mode.
   *
   * @param   mode  String search mode to be checked for scalar search mode.
   * @return  True if the search mode string represents a scalar search mode, False otherwise.
   */
  public static boolean isScalarSearchMode( String mode )
  {
    // returns true if scalar search mode, false otherwise
    if ( null != mode )
      return mode.equals( "scalar" );
    else
      return false;
  }



  /**
   * Returns an indication as to whether or not this QueryParameters object
   * represents a selectivity search mode.
   *
   * @return  True if QueryParameters object represents selectivity search mode,
   *          False otherwise.
   */
  public boolean isSelectivitySearchMode()
  {
    return isSelectivitySearchMode( mode );
  }



  /**
   * Returns an indication as to whether or not a search mode string represents a selectivity search mode.
   *
   * @param   mode  String search mode to be checked for selectivity search mode.
   * @return  True if the search mode string represents a selectivity search mode, False otherwise.
   */
  public static boolean isSelectivitySearchMode( String mode )
  {
    // returns true if selectivity search mode, false otherwise
    if ( null != mode )
      return mode.equals( "selectivity" );
    else
      return false;
  }



  @Override
  public int hashCode()
  {
    // Lazy computation. The result is stored once, and later calls read the cached value.
    int result = hashCode.get();
    if(result == 0)
    {
      // streaming, useQueryCache, avoidIndexRefreshInterval and enableConcurrentSearchOptimization
      // are left out here, matching equals. Keep both methods in step if a field is added to
      // either one.
      final int prime = 31;
      result = 1;
      result = prime * result + accuracyLevel;
      // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
      result = prime * result + (allDocuments ? 1231 : 1237);
      result = prime * result + ((collection == null) ? 0 : collection.hashCode());
      result = prime * result + firstRequestedResult;
      result = prime * result + (highlight ? 1231 : 1237);
      result = prime * result + highlightFragmentSize;
      result = prime * result + ((language == null) ? 0 : language.hashCode());
      result = prime * result + ((locale == null) ? 0 : locale.hashCode());
      result = prime * result + ((mode == null) ? 0 : mode.hashCode());
      result = prime * result + numberOfRequestedResults;
      result = prime * result + pageNumber;
      result = prime * result + ((queryString == null) ? 0 : queryString.hashCode());
      result = prime * result + ((scalarFilter == null) ? 0 : scalarFilter.hashCode());
      result = prime * result + (score ? 1231 : 1237);
      result = prime * result + (sort ? 1231 : 1237);
      result = prime * result + ((sortField == null) ? 0 : sortField.hashCode());
      result = prime * result + (summary ? 1231 : 1237);
      result = prime * result + (synonymExpansion ? 1231 : 1237);          
      result = prime * result + ((textForHighlight == null) ? 0 : textForHighlight.hashCode());
      hashCode.set(result);
    }
    return hashCode.get();
  }



  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }
    if(obj == null)
    {
      return false;
    }
    if(!(obj instanceof QueryParameters))
    {
      return false;
    }
    QueryParameters other = (QueryParameters) obj;
    // Comparison starts with mode, query and collection, which are likely the fields that differ
    // most. The order affects speed only, not the result.
    if(mode == null)
    {
      if(other.mode != null)
      {
        return false;
      }
    }
    else if(!mode.equals(other.mode))
    {
      return false;
    }
    if(queryString == null)
    {
      if(other.queryString != null)
      {
        return false;
      }
    }
    else if(!queryString.equals(other.queryString))
    {
      return false;
    }
    if(collection == null)
    {
      if(other.collection != null)
      {
        return false;
      }
    }
    else if(!collection.equals(other.collection))
    {
      return false;
    }
    if(accuracyLevel != other.accuracyLevel)
    {
      return false;
    }
    if(allDocuments != other.allDocuments)
    {
      return false;
    }
    if(firstRequestedResult != other.firstRequestedResult)
    {
      return false;
    }
    if(highlight != other.highlight)
    {
      return false;
    }
    if(highlightFragmentSize != other.highlightFragmentSize)
    {
      return false;
    }
    if(language == null)
    {
      if(other.language != null)
      {
        return false;
      }
    }
    else if(!language.equals(other.language))
    {
      return false;
    }
    if(locale == null)
    {
      if(other.locale != null)
      {
        return false;
      }
    }
    else if(!locale.equals(other.locale))
    {
      return false;
    }
    if(numberOfRequestedResults != other.numberOfRequestedResults)
    {
      return false;
    }
    if(pageNumber != other.pageNumber)
    {
      return false;
    }
    if(scalarFilter == null)
    {
      if(other.scalarFilter != null)
      {
        return false;
      }
    }
    else if(!scalarFilter.equals(other.scalarFilter))
    {
      return false;
    }
    if(score != other.score)
    {
      return false;
    }
    if(sort != other.sort)
    {
      return false;
    }
    if(sortField == null)
    {
      if(other.sortField != null)
      {
        return false;
      }
    }
    else if(!sortField.equals(other.sortField))
    {
      return false;
    }
    if(summary != other.summary)
    {
      return false;
    }
    if(synonymExpansion != other.synonymExpansion)
    {
      return false;
    }
    if(textForHighlight == null)
    {
      if(other.textForHighlight != null)
      {
        return false;
      }
    }
    else if(!textForHighlight.equals(other.textForHighlight))
    {
      return false;
    }
    return true;
  }


  /**
   * Private constructor to initialize the member values from a supplied builder
   * object.
   * @param builder the pre-populated QueryParameters.Builder instance
   */
  private QueryParameters (Builder builder)
  {
    this.collection = builder.collection;
    this.queryString = builder.queryString;
    this.mode = builder.mode;
    this.language = builder.language;
    this.synonymExpansion = builder.synonymExpansion;
    this.scalarFilter = builder.scalarFilter;
    this.summary = builder.summary;
    this.streaming = builder.streaming;
    this.numberOfRequestedResults = builder.numberOfRequestedResults;
    this.highlight = builder.highlight;
    this.highlightFragmentSize = builder.highlightFragmentSize;
    this.textForHighlight = builder.textForHighlight;
    this.sort = builder.sort;
    this.pageNumber = builder.pageNumber;
    this.sortField = builder.sortField;
    this.firstRequestedResult = builder.firstRequestedResult;
    this.score = builder.score;
    this.allDocuments = builder.allDocuments;
    this.locale = builder.locale;
    this.avoidIndexRefreshInterval = builder.avoidIndexRefreshInterval;
    this.accuracyLevel = builder.accuracyLevel;
    this.useQueryCache = builder.useQueryCache;
    this.enableConcurrentSearchOptimization = builder.enableConcurrentSearchOptimization;
  }


  @SuppressWarnings ("hiding")
  public static class Builder
  {
    // Required and fixed at construction. Every other field falls back to the default set here.
    private final String collection;
    private String queryString = null;
    // An empty string, not null, so a parameters object built without a mode never holds a null
    // mode.
    private String mode = "";
    private String language = "";
    private boolean synonymExpansion = false;
    private String scalarFilter = null;
    private boolean summary = false;
    private boolean streaming = false;
    private boolean highlight = false;
    private int highlightFragmentSize = -1;
    private String textForHighlight = null;
    private boolean sort = false;
    private Sort sortField = null;
    private int numberOfRequestedResults = 0;
    private int pageNumber = 1;
    private int firstRequestedResult = -1;
    private boolean score = false;
    private boolean allDocuments = false;
    private String locale;
    private boolean avoidIndexRefreshInterval;
    // Default accuracy, used when the request gives none or the value cannot be parsed.
    private int accuracyLevel = Integer.valueOf(10000);
    private boolean useQueryCache = true;
    private Boolean enableConcurrentSearchOptimization = null;

    public Builder (String collection)
    {
      this.collection = collection;
    }


    /**
     * This factory method returns a QueryParameters object built from a
     * QueryParameters.Builder populated with the values provided in the
     * specified Inyo client supplied request hashtable.
     *
     * @param  params  The Inyo client request hashtable.
     * @return A newly built QueryParameters object.
     * @throws InyoException  Thrown if any initial values cannot be retrieved or decoded
     *                        from the hashtable key-value pairs.
     */
    public static QueryParameters getQueryParameters(
        Hashtable params
      )
    throws InyoException {
      String colId = InyoUtil.getCollectionIdFromRequest( params );
      QueryParameters.Builder builder = new QueryParameters.Builder(colId);

      // The builder is filled from the request before build, so the instance is immutable once
      // built.
      builder.populateQueryParameters( params );
      return builder.build();
    }


    /**
     * This method returns a built QueryParameters instance, using default values
     * for all valid parameters, and those modified by the caller.
     *
     * @return a QueryParameters instance
     */
    public QueryParameters build()
    {
      return new QueryParameters( this );
    }


    public Builder AccuracyLevel( int accuracyLevel )
    {
      this.accuracyLevel = accuracyLevel;
      return this;
    }


    // An unparseable or null string leaves the current accuracy level unchanged instead of failing
    // the request.
    private Builder AccuracyLevel( String accuracyLevelStr )
    {
      if ( null != accuracyLevelStr )
      {
        try
        {
          int accuracyLevelInt = Integer.valueOf( accuracyLevelStr );
          return AccuracyLevel( accuracyLevelInt );
        }
        catch ( NumberFormatException nfe )
        {
          return this;
        }
      }

      return this;
    }


    public Builder QueryString( String queryString )
    {
      if ( null != queryString )
        this.queryString = queryString;
      return this;
    }


    public Builder Score( boolean score )
    {
      this.score = score;
      return this;
    }


    // Only "true", in any case, turns score on. Any other value leaves the current setting as it
    // is.
    private Builder Score( String scoreString )
    {
      if ( null != scoreString && Boolean.parseBoolean( scoreString ) )
        return Score( true );
      return this;
    }


    public Builder FirstRequestedResult( int firstRequestedResult )
    {
      this.firstRequestedResult = firstRequestedResult;
      return this;
    }


    private Builder FirstRequestedResult( String firstRequestedResultAsString )
    {
      // Null, empty, non-numeric or negative input keeps the default of -1.
      if ( firstRequestedResultAsString != null && firstRequestedResultAsString.length() > 0 )
      {
        int valueF;
        try
        {
          valueF = Integer.parseInt( firstRequestedResultAsString );
        }
        catch ( NumberFormatException nfe )
        {
          return this;
        }
        if ( valueF >= 0 )
          return FirstRequestedResult( valueF );
      }
      return this;
    }


    public Builder PageNumber( int pageNumber )
    {
      this.pageNumber = pageNumber;
      return this;
    }


    private Builder PageNumber( String pageNumberAsString )
    {
      if ( pageNumberAsString != null && pageNumberAsString.length() > 0)
      {
        int valueF;
        try
        {
          valueF = Integer.parseInt( pageNumberAsString );
        }
        catch ( NumberFormatException nfe )
        {
          return this;
        }
        // Values of 1 or less are ignored, because 1 is already the default.
        if ( valueF > 1 )
          return PageNumber( valueF );
      }
      return this;
    }


    public Builder NumberOfRequestedResults( int numberOfRequestedResults )
    {
      this.numberOfRequestedResults = numberOfRequestedResults;
      return this;
    }


    private Builder NumberOfRequestedResults( String resultNumString )
    {
      // A bad or missing value keeps the current count, which is 0 unless set earlier.
      if ( resultNumString != null && resultNumString.length() > 0 )
      {// Only change number of results parm if a value was specified in the request
        int numberOfResults;
        try
        {
          numberOfResults = Integer.parseInt( resultNumString );
          return NumberOfRequestedResults( numberOfResults );
        }
        catch ( NumberFormatException nfe )
        {
          // if it is not parseable as a number then the default value will be returned
        }
      }
      return this;
    }


    public Builder Sort( boolean sort )
    {
      this.sort = sort;
      return this;
    }


    private Builder Sort( String sortFieldName )
    {
      if ( null != sortFieldName )
      {
        // "_SCORE_SORT" keeps the current sortField and only enables sorting.
        if ( sortFieldName.equals( "_SCORE_SORT" ) )
        {
          return Sort( true );
        }
        else if ( sortFieldName.equals( "UNSORTED" ) )
        {
          return Sort( false );
        }
        else
        {
          // Other names sort on the derived field name + "_$0_sort" as a string, such as "title"
          // becoming "title_$0_sort". SortField stores it only when a locale is set, and
          // Sort(true) is applied either way.
          return SortField(
              new Sort( new SortField( sortFieldName + "_$0_sort", SortField.STRING ) ) )
              .Sort( true );
        }
      }
      return this;
    }


    public Builder TextForHighlight( String textForHighlight )
    {
      // Text is kept only when highlight is already on. Call Highlight before this method.
      if ( highlight && textForHighlight != null )
        this.textForHighlight = textForHighlight;
      return this;
    }


    public Builder HighlightFragmentSize( int highlightFragmentSize )
    {
      this.highlightFragmentSize = highlightFragmentSize;
      return this;
    }


    private Builder HighlightFragmentSize( String highlightFragmentSize )
    {
      // This also depends on highlight being set first. A bad number leaves the default of -1.
      if ( highlight && null != highlightFragmentSize)
      {
        int fragmentInt;
        try
        {
          fragmentInt = Integer.parseInt( highlightFragmentSize );
        }
        catch ( NumberFormatException nfe )
        {
          // Value will not be set if improper
          return this;
        }
        return HighlightFragmentSize( fragmentInt );
      }
      return this;
    }


    public Builder Mode( String mode )
    {
      if ( null != mode )
        this.mode = mode;
      return this;
    }


    public Builder Language( String language )
    {
      if ( null != language )
      {
        // "unknown", in any case, is treated as no language, so the default empty string stays.
        if ( language.equalsIgnoreCase( "unknown" ) == false )
          this.language = language;
      }
      return this;
    }


    public Builder SynonymExpansion( boolean synonymExpansion )
    {
      this.synonymExpansion = synonymExpansion;
      return this;
    }


    public Builder ScalarFilter( String scalarFilter )
    {
      if ( null != scalarFilter )
        this.scalarFilter = scalarFilter;
      return this;
    }


    public Builder Summary( boolean summary )
    {
      this.summary = summary;
      return this;
    }


    private Builder Summary( String returnSummary )
    {
      if ( null != returnSummary && Boolean.parseBoolean( returnSummary ) )
        return Summary( true );
      return this;
    }


    public Builder Streaming( boolean streaming )
    {
      this.streaming = streaming;
      return this;
    }


    private Builder Streaming(String paramStreaming)
    {
      if ( null != paramStreaming && Boolean.parseBoolean( paramStreaming ) )
        return Streaming( true );
      return this;
    }


    public Builder Highlight( boolean highlight )
    {
      this.highlight = highlight;
      return this;
    }


    private Builder Highlight( String highlight )
    {
      if ( null != highlight && Boolean.parseBoolean( highlight ) )
        return Highlight( true );
      return this;
    }


    public Builder SortField( Sort sortField )
    {
      // The sort is stored only when a locale has been set. Call Locale before this method, or the
      // sort is silently dropped.
      if ( null != locale )
        this.sortField = sortField;
      return this;
    }


    public Builder AllDocuments( boolean allDocuments )
    {
      this.allDocuments = allDocuments;
      return this;
    }


    private Builder AllDocuments( String getAllDocs )
    {
      if ( null != getAllDocs && Boolean.parseBoolean( getAllDocs ) )
        return AllDocuments( true );
      return this;
    }


    public Builder Locale( String locale )
    {
      if ( null != locale )
        this.locale = locale;
      return this;
    }


    public Builder AvoidIndexRefreshInterval( boolean avoidIndexRefreshInterval )
    {
      this.avoidIndexRefreshInterval = avoidIndexRefreshInterval;
      return this;
    }


    private Builder AvoidIndexRefreshInterval( String avoidIndexRefreshIntervalString )
    {
      if ( null != avoidIndexRefreshIntervalString && Boolean.parseBoolean( avoidIndexRefreshIntervalString ) )
        return AvoidIndexRefreshInterval( true );
      return this;
    }


    /**
     * Helper method that reads all of the Query Parameters
     * specified in a supplied Inyo client request hashtable
     * and sets them on this builder.
     *
     * @param params
     *            - HashTable containing all current query parameters.
     * @throws InyoException
     */
    public void populateQueryParameters( Hashtable params ) throws InyoException
    {
      InyoTracer.entering();

      // Get Inyo query parameters from request hashTable
      String queryString = (String)params.get( "query" );
      String locale = (String) params.get( "locale" );
      String mode = (String) params.get( "mode" );
      // Locale must be set before any SortField call further down, or the requested sort is
      // discarded.
      QueryString( queryString ).Locale( locale ).Mode( mode );

      String avoidIndexRefreshIntervalString = (String) params.get( "avoidIndexRefreshInterval" );
      String queryLang = (String)params.get( "queryLang" );
      String docId = (String)params.get( "docId" );
      AvoidIndexRefreshInterval( avoidIndexRefreshIntervalString ).Language( queryLang ).ScalarFilter( docId );

      String getAllDocs = (String) params.get( "getAllDocs" );
      String returnSummary = (String) params.get( "returnSummary" );
      String paramStreaming = (String) params.get( "streaming" );
      String returnHighlight = (String)params.get( "returnHighlight" );
      // Highlight must be resolved before the highlight parameters are read just below.
      AllDocuments( getAllDocs ).Summary( returnSummary ).Streaming( paramStreaming ).Highlight( returnHighlight );

      if ( this.highlight )
      {
        // get the user's parms for text highlighting
        String highlightFragmentSize = (String)params.get( "highlightFragmentSize" );
        String queryTextForHighlight = (String) params.get( "queryTextForHighlight" );
        HighlightFragmentSize( highlightFragmentSize ).TextForHighlight( queryTextForHighlight );
      }

      // If the mode is streaming get the rest of the parms
      if ( QueryParameters.isStreamingSearchMode( mode ) )
      {
        String firstRequestedResultAsString = (String) params.get( "firstResult" );
        String pageNumberAsString = (String) params.get( "pageNumber" );
        FirstRequestedResult( firstRequestedResultAsString ).PageNumber( pageNumberAsString );

        String resultNumString = (String) params.get( "resultLimit" );
        if ( docId != null && docId.length() > 0 )
        {
          // docId holds ids separated by "##". For example, "a##b##c" gives 3 ids.
          int numberOfDocIds = (StringUtils.countMatches(docId, "##") + 1);
          try
          {
            // The limit is capped at the id count. A limit of 5 with 3 ids gives 3, and a limit of
            // 2 gives 2.
            if ( resultNumString != null && resultNumString.length() >= 1
                 && numberOfDocIds >= Integer.parseInt( resultNumString ) )
              NumberOfRequestedResults( resultNumString );
            else
            {
              // no result limit given, or more results requested than there
              // were identifiers, so set the number req results to number of Ids given
              NumberOfRequestedResults( Integer.toString( numberOfDocIds ) );
            }
          }
          catch ( java.lang.NumberFormatException nfe )
          {// if it is not parseable as a number then the default value will be returned
          }
        }
        else
        {
          NumberOfRequestedResults( resultNumString );
        }
        // get user supplied sort fieldname
        // sort by relevancy score if sort field specified is _SCORE_SORT
        // do not sort if sort field specified is UNSORTED
        // otherwise create a SortField comprised of the user supplied sort field name
        // and the sort suffix
        String sortFieldName = (String) params.get( "sortField" );
        // Relevance is the default sort. Sort(name) then either keeps it, turns sorting off, or
        // replaces it with a field sort.
        SortField( Sort.RELEVANCE ).Sort( sortFieldName );
        if ( null == sortFieldName || sortFieldName.equals( "" ) )
        {
          String responseFormat = (String) params.get( "output" );
          if ( null != responseFormat )
            Sort( false );
        }
        // Checked after the count is resolved. A sorted request above the configured maximum is
        // rejected with an error in the request locale.
        if ( sort && numberOfRequestedResults > CFG.System().getMaxSortedResultsAllowed().intValue())
        {
          throw new InyoException ( new Message( "G0214E.REACHED_MAX_SORTED_RESULTS_ALLOWED",
                                                       CFG.System().getMaxSortedResultsAllowed()),
                                                        locale );
        }
        else if ( sort && numberOfRequestedResults == 0 )
        {
          // set requested number of results for a sorted search to the
          // default absolute maximum if it has not been set in the request
          NumberOfRequestedResults( 1000 );
        }
      }
      else
      {
        if ( QueryParameters.isSelectivitySearchMode( this.mode ) )
        {
          // get accuracy level
          String accuracyLevelStr = (String)params.get( "accuracy" );
          AccuracyLevel( accuracyLevelStr );
        }

        // Sorting is always off outside streaming mode.
        Sort( false );
      }

      String toReturnScore = (String) params.get( "scoreWanted" );
      Score( toReturnScore );

      // If queryString is null then score is irrelevant
      // Always return score 0 when querystring not specified
      // Do not sort by relevance when queryString
      // not specified
      if ( this.queryString == null )
      {
        Score( false );
        // Only a relevance sort is dropped. A field sort still applies without a query.
        if ( this.sort && Sort.RELEVANCE.equals( this.sortField ) )
          Sort( false );
        if ( this.textForHighlight == null )
          Highlight( false );
      }

      // get UseSynonym property from request parameters
      // if non-null it overrides the use of synonyms at query time
      // otherwise use synonyms if collection cfg file specifies it
      String synonyms = (String) params.get( "UseSynonym" );
      // The request value wins. Any value that is not "true" disables synonyms.
      if ( synonyms != null )
      {
        if ( Boolean.parseBoolean( synonyms ) )
          SynonymExpansion( true );
        else
          SynonymExpansion( false );
      }
      else
      {
        AllCollectionProperties collection = CFG.Collection( new File( this.collection ) );

        // Collection config is needed only when the request gives no override. A missing
        // collection fails, and the error names the "index" parameter.
        if ( collection == null )
        {
            Message msg = new Message( "D0006E.NONEXISTANT_COLLECTION" );

            msg.addArgument( (String) params.get( "index" ) );
            throw new InyoException( msg );
        }
        SynonymExpansion( CFG.Collection( new File( this.collection ) ).getUseSynonyms() );
      }

      // get UseQueryCache property from request parameters
      // if non-null it overrides the use of Query Cache
      // otherwise use query cache if collection cfg file specifies it
      String useQueryCacheStr = (String) params.get( "UseQueryCache" );
      if ( useQueryCacheStr != null )
      {
        if ( Boolean.parseBoolean( useQueryCacheStr ) )
          UseQueryCache( true );
        else
          UseQueryCache( false );
      }
      else
      {
        // turn off the caching of query results when allDocuments parameter is true
        if ( this.allDocuments )
          UseQueryCache( false );
        else
        {
          AllCollectionProperties collection = CFG.Collection( new File( this.collection ) );

          if ( collection == null )
          {
            Message msg = new Message( "D0006E.NONEXISTANT_COLLECTION" );

            msg.addArgument( (String) params.get( "index" ) );
            throw new InyoException( msg );
          }
          UseQueryCache( CFG.Collection( new File( this.collection ) ).getUseQueryCache() );
        }
      }

      // optional override for the concurrent search optimization
      String concurrentSearchModeStr = (String) params.get( "EnableConcurrentSearchOptimization" );
      // When absent, the value stays null, which leaves the decision to the consumer.
      if ( concurrentSearchModeStr != null )
      {
        EnableConcurrentSearchOptimization( Boolean.parseBoolean( concurrentSearchModeStr ) );
      }

      InyoTracer.exiting();
    }


    public Builder UseQueryCache( boolean useQueryCache )
    {
      this.useQueryCache = useQueryCache;
      return this;
    }


    public Builder EnableConcurrentSearchOptimization( Boolean conncurrentSearchMode )
    {
      this.enableConcurrentSearchOptimization = conncurrentSearchMode;
      return this;
    }
  }


  public String getCollection()
  {
    return collection;
  }


  public String getQueryString()
  {
    return queryString;
  }


  public String getMode()
  {
    return mode;
  }


  public String getLanguage()
  {
    return language;
  }


  public boolean isSynonymExpansion()
  {
    return synonymExpansion;
  }


  public boolean getUseQueryCache()
  {
    return useQueryCache;
  }


  public Boolean getEnableConcurrentSearchOptimization()
  {
    return enableConcurrentSearchOptimization;
  }


  public String getScalarFilter()
  {
    return scalarFilter;
  }


  public boolean isSummary()
  {
    return summary;
  }


  public boolean isStreaming()
  {
    return streaming;
  }


  public boolean isHighlight()
  {
    return highlight;
  }


  public int getHighlightFragmentSize()
  {
    return highlightFragmentSize;
  }


  public String getTextForHighlight()
  {
    return textForHighlight;
  }


  public boolean isSort()
  {
    return sort;
  }

  /**
   * @return a sort that is either the relevance, or a sort on the sort column
   *         of the field requested by the client. It is only set in streaming
   *         mode when a locale was supplied.
   */
  public Sort getSortField()
  {
    return sortField;
  }


  public int getNumberOfRequestedResults()
  {
    return numberOfRequestedResults;
  }


  public int getFirstRequestedResult()
  {
    return firstRequestedResult;
  }


  public boolean isScore()
  {
    return score;
  }


  public int getPageNumber()
  {
    return pageNumber;
  }


  public boolean isAllDocuments()
  {
    return allDocuments;
  }


  public String getLocale()
  {
    return locale;
  }


  public boolean isAvoidIndexRefreshInterval()
  {
    return avoidIndexRefreshInterval;
  }


  public boolean isStreamingSearchMode()
  {
    return isStreamingSearchMode(mode);
  }


  /**
   * Returns an indication as to whether or not a search mode string represents a streaming search mode.
   *
   * @param   mode  String search mode to be checked for streaming search mode.
   * @return  True if the search mode string represents a streaming search mode, False otherwise.
   */
  private static boolean isStreamingSearchMode( String mode )
  {
    // returns true if streaming search mode, false otherwise
    if ( null != mode )
      return mode.equals( "streaming" );
    else
      return false;
  }


  public int getAccuracyLevel()
  {
    return this.accuracyLevel;
  }
}
