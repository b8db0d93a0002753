/*
 * Loads a collection's settings from two XML files in one directory, collection.xml and
 * parser_config.xml, using XStream, and maps them onto small inner holder classes. It then answers
 * the AllCollectionProperties and Repository getters from that tree. deserialize must run first:
 * until it succeeds, config15 is null and every getter that reads it throws NullPointerException.
 * Many numeric getters look up a named property of the first index of type "Text" and parse the
 * string found there. Most setters have empty bodies, and no method here serializes the tree back
 * to disk. The merge settings are computed lazily and cached in two fields that both merge getters
 * fill together.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.common.config.meta.CollectionProperty;
import com.ibm.ecmts.common.config.meta.Property;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SearchCriteria;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Settings come only from the files read by deserialize; the only state changed after loading is
 * cachedDate and three collection fields set by their setters.
 */
public class CFG15Collection implements AllCollectionProperties, Repository {
    
    private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(CFG15Collection.class.getName());    

    /**
     * File name, resolved inside the repository directory, of the collection settings parsed into
     * config15; backup and currentDate also refer to this file.
     */
    public static final String LEGACY_REPOSITORY_NAME = "collection.xml";
    /**
     * File name, in the same directory, of the parser settings parsed into parserConfig15.
     */
    protected static final String LEGACY_PARSER_REPOSITORY_NAME = "parser_config.xml";
    
    private File legacyRepository;
    private File legacyParserPath;
    /**
     * Root of the tree parsed from collection.xml; it stays null, or keeps its previous value,
     * when that parse fails.
     */
    public Config15 config15;
    /**
     * Filled by deserialize with the Parameter name/value pairs found in parser_config.xml.
     */
    public ParserConfig parserConfig15;
    /**
     * Starts as the construction time and changes only through setCachedDate; currentDate reports
     * the file's modification time instead.
     */
    private Date cachedDate;
    
    /**
     * -1 means not yet computed and 0 means unset (reported as null); whichever merge getter runs
     * first fills this field and maxMergeMB together.
     */
    private int mergeFactor = -1;
    private int maxMergeMB = -1;
    
    
    /**
     * Java type of the root element aliased as config; its collection field receives the child
     * element of the same name.
     */
    class Config15 {
    	Collection15 collection;
    }
    
    /**
     * XStream fills each field from the child element with the same name, so wrapper-typed fields
     * stay null when their element is absent; elements named in the omitField calls are skipped.
     */
    class Collection15{        
        Integer updateCount;
        Long creationDate;
        String serverCreationVersion;
        String description;
        Boolean enablePunctuationSearch;
        String DefaultConstructorName;
        Boolean forceNgramForCJK;
        Boolean indexAllLemmas;
        Integer termInfosIndexDivisorCollectionSizeGB;
        Boolean enableHebrewMorphologicalDictionary;
        Indexes indexes;
        Scoring scoring;
        Search search;
        Integer indexUpdateBitSizeMB;        
        Boolean enableXMLNameSpaceSearch;        
        Boolean enableXMLDateSearch;        
        Boolean useMMapDirectoryForSearch;        
        String  directoryTypeForSearch;        
    }        
    
    /**
     * indexEntry is registered as an implicit collection, so each index element sits directly
     * under indexes with no wrapping list element.
     */
    class Indexes{            
        List indexEntry;  
    }  
    

    /**
     * The lookup helpers use only the first entry whose type is exactly "Text"; path feeds
     * getCollectionPhysicalPath and properties holds the property children.
     */
    class SingleIndex{          
        String type;
        String path;
        List properties; 
    }
 
    /**
     * Both fields are read from attributes, so a child such as property name="MergeFactor"
     * value="10" yields name MergeFactor and value "10".
     */
    class IndexProperty{            
        String name;
        String value;
    }
    
    /**
     * proximity is the nested element that all five proximity getters dereference without null
     * checks.
     */
    class Scoring{    
        Float text_weight;
        Float link_weight;
        Float age_weight;
        Float depth_weight;
        Proximity proximity;
    }
    
    class Proximity{    
        Float weight;
        Integer window_size;
        Float gauss_deviation;
        Integer min_number_of_positions_to_process;
        Float fraction_of_positions_to_process;
    }
    
    /**
     * queryTimeout is the field returned by getQueryTimeout.
     */
    class Search{    
        Integer queryTimeout;
        Boolean enableQueryLanguageExpansion;
    }

    
    /**
     * Java type of the root element aliased as ParserService; each Parameter child is appended
     * straight into parameters.
     */
    class ParserConfig{
        List parameters;   
    }

    //since the backend in the xml schema contains <Parameter Name="">VALUE</Parameter> construction, implemented full custom converter
    class Parameter{
    	String Name;
    	String value;

		public String getName() {
			return Name;
		}
		public void setName(String name) {
			Name = name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}        
    }
    
    /**
     * Registered for Parameter, so XStream uses it instead of reflection for each Parameter
     * element: the Name attribute and the element's text become the two fields when reading, and
     * writing does the reverse.
     */
    class NameValueConvertor implements Converter{

		@Override
		public void marshal(Object value, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			Parameter param = (Parameter) value;
			writer.addAttribute("Name",param.getName());
			writer.setValue(param.getValue());
								
		}
		@Override
		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {	
			Parameter param= new Parameter();
			param.setValue(reader.getValue());
			param.setName(reader.getAttribute("Name"));
			return param;			
		}
		@Override
		public boolean canConvert(Class clazz) {
			// Matches on exact class equality, so a subclass of Parameter would not use this
			// converter.
			return clazz.equals(Parameter.class);
		}    	
    }     
    

    
	/**
	 * Performs no I/O; for a directory D it only records D/collection.xml and D/parser_config.xml,
	 * so the files need not exist until deserialize runs.
	 */
	public CFG15Collection( File repositoryPath) {
        this.legacyRepository= new File(repositoryPath, LEGACY_REPOSITORY_NAME);
        this.legacyParserPath= new File(repositoryPath, LEGACY_PARSER_REPOSITORY_NAME);
        this.cachedDate = new Date();        
    }
    
    /**
     * Builds two differently configured XStream instances, one per file, because their aliases and
     * skipped elements differ; each target field is assigned only when its own parse completes.
     */
    @Override
    public boolean deserialize(){
        
        boolean bResult= false;
        
        // When XStream meets an element that matches no field, it asks about a member declared in
        // Object; answering false makes that element be skipped instead of failing the parse.
        XStream magicParser = new XStream(new DomDriver()){
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    @SuppressWarnings("rawtypes")
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                          if (definedIn == Object.class) {
                              return false;
                            }
                          return super.shouldSerializeMember(definedIn, fieldName);
                        }
                };
              }
        };        
        

        
		// Applies the default security rules and then allows any class under com.ibm.ecmts, which
		// includes these inner holder classes; without the allow rule they could not be
		// instantiated.
		XStream.setupDefaultSecurity(magicParser);
		magicParser.allowTypesByWildcard(new String[] {
		  "com.ibm.ecmts.**"
		});
        
        magicParser.alias("config", Config15.class);            
        magicParser.autodetectAnnotations(true);
        // Each omitField below names an element that collection.xml may contain but that is not
        // wanted in the tree, so reading drops it.
        magicParser.omitField(Collection15.class, "throttle");       
        
        
        magicParser.omitField(Search.class, "removeDuplicates");
        magicParser.omitField(Search.class, "dynamicSummary");
        magicParser.omitField(Search.class, "enabledForSpellCorrection");    
        magicParser.omitField(Search.class, "getEnableQueryLanguageExpansion");       
  
        magicParser.omitField(Search.class, "proximityScoring");       
        magicParser.omitField(Search.class, "normalizeDocumentACLs");       
         
        magicParser.alias("index", SingleIndex.class);            
        // Each index child of indexes is appended to indexEntry as a SingleIndex.
        magicParser.addImplicitCollection(Indexes.class, "indexEntry", "index", SingleIndex.class); 
        magicParser.omitField(SingleIndex.class, "enabled");  
        
        magicParser.alias("property", IndexProperty.class);            
        magicParser.addImplicitCollection(SingleIndex.class, "properties", "property", IndexProperty.class);
        // name and value are read from attributes of property rather than from child elements.
        magicParser.useAttributeFor(IndexProperty.class, "name");
        magicParser.useAttributeFor(IndexProperty.class, "value");
        
         
        magicParser.omitField(Collection15.class, "fields");       

        //update statuses in collection.xml are not read
        magicParser.omitField(Collection15.class, "rebuildState");       
        magicParser.omitField(Collection15.class, "enabledForSearch");       
        magicParser.omitField(Collection15.class, "enabledForSpellCorrection");       
        magicParser.omitField(Collection15.class, "proximityScoringEnabled");       
        magicParser.omitField(Collection15.class, "removeDuplicates");       
        magicParser.omitField(Collection15.class, "tokenizerToUse");       
         
        magicParser.omitField(Collection15.class, "rebuildState");       
        
        // bResult is set to true before collection.xml is read; a missing or unreadable
        // collection.xml, or a missing parser_config.xml, leaves it false.
        bResult = true;
        try{           
            // The cast requires the root element to be config; a different root type raises
            // ClassCastException, which the Throwable handler below turns into a false result.
            this.config15 = (Config15) magicParser.fromXML(new FileInputStream(this.legacyRepository));
        }
        catch (FileNotFoundException e) {
          bResult= false;
        }
        catch (Throwable th){
          th.getMessage();
          bResult= false;
        }       
        
        
        //parser config processing
        magicParser = new XStream(new DomDriver());
        
		XStream.setupDefaultSecurity(magicParser);
		magicParser.allowTypesByWildcard(new String[] {
		  "com.ibm.ecmts.**"
		});

        
        magicParser.alias("ParserService", ParserConfig.class);            
        magicParser.autodetectAnnotations(true);       
        magicParser.omitField(ParserConfig.class, "Parser");
        magicParser.omitField(ParserConfig.class, "ParserMapping");
        magicParser.omitField(ParserConfig.class, "Rules");
        magicParser.omitField(ParserConfig.class, "DefaultParserMapping");
        magicParser.omitField(ParserConfig.class, "Parameter");        
        magicParser.omitField(ParserConfig.class, "FieldMappings");
        magicParser.omitField(Scoring.class, "text_weight");       
        magicParser.omitField(Scoring.class, "link_weight");       
        magicParser.omitField(Scoring.class, "age_weight");       
        magicParser.omitField(Scoring.class, "depth_weight"); 
        magicParser.alias("Parameter", Parameter.class);            
        // Collects every Parameter child of ParserService into parameters; the converter
        // registered next reads each one.
        magicParser.addImplicitCollection(ParserConfig.class, "parameters", "Parameter", Parameter.class);
        magicParser.useAttributeFor(Parameter.class, "Name");
        magicParser.registerConverter(new NameValueConvertor());
        try{           
            this.parserConfig15 = (ParserConfig) magicParser.fromXML(new FileInputStream(this.legacyParserPath));
        }
        catch (FileNotFoundException e) {
          bResult= false;
        }
        catch (Throwable th){
          th.getMessage();
        }    
    
     return bResult;

    }
    
    @Override
    public String getParserConfig() {
    	return null;
    }    

    @Override
    public Boolean getEnablePunctuationSearch() {
        // The direct getters follow config15.collection without null checks; an element missing
        // from the file makes them return null, and a missing ancestor element makes them throw
        // NullPointerException.
        return this.config15.collection.enablePunctuationSearch;
    }

    @Override
    public String getDefaultConstructorName() {
        return this.config15.collection.DefaultConstructorName;
    }

    @Override
    public Boolean getForceNgramForCJK() {
        return this.config15.collection.forceNgramForCJK;
    }
    
    public Float getProximityScoringWeight() {
        // Throws NullPointerException if either the scoring or the proximity element was absent
        // from collection.xml.
        return this.config15.collection.scoring.proximity.weight;
    }

    public Integer getProximityScoringWindowSize() {
        return this.config15.collection.scoring.proximity.window_size;
    }

    public Float getProximityScoringGaussDeviation() {
        return this.config15.collection.scoring.proximity.gauss_deviation;
    }

    public Integer getProximityScoringMinNumberOfPositionsToProcess() {
        return this.config15.collection.scoring.proximity.min_number_of_positions_to_process;
    }

    public Float getProximityScoringFractionOfPositionsToProcess() {
        return this.config15.collection.scoring.proximity.fraction_of_positions_to_process;
    }        


    @Override
    public Integer getQueryTimeout() {
        // Throws NullPointerException when collection.xml has no search element.
        return this.config15.collection.search.queryTimeout;

    }
    
    public Integer getUpdateCount() {
        return this.config15.collection.updateCount;

    }    
    
    
    @Override
    public Integer getBufferSize(){
        // getCollectionProperty returns null when the property or the Text index is missing, and
        // Integer.parseInt then throws NumberFormatException.
        return Integer.parseInt(getCollectionProperty("BufferSize"));
    }
    
    @Override
    public Boolean getUseCompoundFile(){
        // Boolean.parseBoolean maps null, and any text other than "true" in any letter case, to
        // false, so a missing property reads as false rather than failing.
        return Boolean.parseBoolean(getCollectionProperty("UseCompoundFile"));
    }
    
    @Override
    public Integer getMaxMergeDocs(){
        return Integer.parseInt(getCollectionProperty("MaxMergeDocs"));
    }

    
    @Override
    public Integer getMaxMergeThreadCount(){
        return Integer.parseInt(getCollectionProperty("MaxMergeThreadCount"));
    }    
    
    
    @Override
    public Integer getMaxMergeCount(){
        return null;
    }        

    @Override
    public Float getSweetSpotMinValue(){
        // Float.parseFloat throws NullPointerException on a missing property and
        // NumberFormatException on text that is not a number.
        return Float.parseFloat(getCollectionProperty("SweetSpotMinValue"));
    }

    @Override
    public Integer getSweetSpotLength(){
        return Integer.parseInt(getCollectionProperty("SweetSpotLength"));
    }
    @Override
    public Float getMinMergeMB(){
        return Float.parseFloat(getCollectionProperty("MinMergeMB"));
    }
 
    
    @Override
    public Integer getMaxBufferedDocs(){
        return Integer.parseInt(getCollectionProperty("MaxBufferedDocs"));
    }  
    
    @Override
    public Float getSweetSpotMaxValue() {
        return Float.parseFloat(getCollectionProperty("SweetSpotMaxValue"));
    }      

    @Override
    public String getDescription() {
        return this.config15.collection.description;
    }
    
    @Override
    public String getPhysicalPath() {
        return getCollectionPhysicalPath();
    }    

    @Override
    public Boolean getEnableQueryLanguageExpansion() {
        return false;
    }    
    
    @Override
    public Boolean getEnableHebrewMorphologicalDictionary() {
        // An absent element leaves the field null, which is reported as false, i.e. disabled.
        Boolean bEnableHebrewMorphologicalDictionary= this.config15.collection.enableHebrewMorphologicalDictionary;
        if (bEnableHebrewMorphologicalDictionary==null) {
        	return false;
        }
        return  bEnableHebrewMorphologicalDictionary;
    }    
    
    // value of the named property of the first "Text" index, or null
    @SuppressWarnings("rawtypes")
	private String getCollectionProperty(String property){
        String val=null;
        // Requires an indexes element; if it was absent, indexes is null and this line throws
        // NullPointerException.
        Iterator itr = this.config15.collection.indexes.indexEntry.iterator(); 
        while(itr.hasNext()){            	
    	    SingleIndex singleIndex = (SingleIndex)itr.next();
    	    // type is compared case-sensitively with equals, so an index without a type attribute
    	    // throws NullPointerException here.
    	    if (singleIndex.type. equals("Text")){
    	        List properties = singleIndex.properties; 
    	        Iterator itr1 = properties.iterator();
    	        while(itr1.hasNext()){
    	            IndexProperty indexProperty = (IndexProperty) itr1.next();
    	            // Property names match only exactly, including letter case; a property without
    	            // a name attribute throws NullPointerException.
    	            if (indexProperty.name. equals(property)){
    	                val = indexProperty.value;
    	                break;
    	            }    	            
    	        }
    	        // Stops after the first Text index even when the property was not found in it, so
    	        // a later Text index is never consulted.
    	        break;
    	    }    	    
       }
       return val;
    }

    /**
     * Uses the path of the first Text index; returns null when there is no Text index.
     */
    private String getCollectionPhysicalPath(){
        String val=null;
        Iterator itr = this.config15.collection.indexes.indexEntry.iterator(); 
        while(itr.hasNext()){            	
    	    SingleIndex singleIndex = (SingleIndex)itr.next();
    	    if (singleIndex.type. equals("Text")){
    	    	// The default relative path, data followed by the platform separator and text,
    	    	// gives an empty string; any other path gives its parent, e.g. a/b/text gives a/b,
    	    	// and a single-name path with no parent gives null.
    	    	if (singleIndex.path.equals("data"+File.separator+"text")){
    	    		val = "";
    	    	}
    	    	else {
    	    		val = (new File(singleIndex.path)).getParent();
    	    	}
    	        break;
    	    }    	    
       }
       return val;
    }    

    @Override
    public List<Property> listProperties() {
        return null;
    }

    @Override
    public Object getValueByName(String propertyName, boolean advancedRequested) throws ValidationException {
        return null;
    }

    @Override
    public Property getPropertyByName(String propertyName, boolean advancedRequested) throws ValidationException {
        return null;
    }

    @Override
    public List<PropertyMetadata> list(SearchCriteria criteria, boolean advancedRequested) {
        return null;
    }

    @Override
    public void clearAll() {
    }

    @Override
    public void setProperty(CollectionProperty cp, Object value) throws ValidationException, RestartRequiredException {
    }

    @Override
    public PropertyMetadata getMetadata(CollectionProperty cp, boolean advancedRequested) {
        return null;
    }

    @Override
    public Object getValue(CollectionProperty cp, boolean advanced) {
        return null;
    }

    @Override
    public void clearProperty(CollectionProperty property) throws RestartRequiredException {
    }

    @Override
    public Integer getMaxBinaryTextSize() {
        return null;
    }

    @Override
    public Integer getMaxXmlTextSize() {
        return null;
    }

    @Override
    public Integer getMaxTextSize() {
        return null;
    }
    
    @Override
    public Boolean getIndexAllLemmas() {
        return null;
    }

    @Override
    public Integer getMergeFactor() {
        // First call parses both properties: MergeFactor 5 with MaxMergeMB 10000 caches 0 in both
        // fields and returns null, while 10 with 2048 caches and returns 10. A parse failure
        // leaves the cache at -1, and a stored value of -1 is reparsed on every call.
        if (mergeFactor==-1){
           final int tempMergeFactor=Integer.parseInt(getCollectionProperty("MergeFactor"));
           final int tempMaxMergeMB=Integer.parseInt(getCollectionProperty("MaxMergeMB"));  
           
           if (tempMergeFactor==5 && tempMaxMergeMB==10000){  
        	   //classic lucene situation, actually means the parameters are "unset"
        	   mergeFactor=0;
        	   maxMergeMB=0; 
           }
           else{
               mergeFactor=tempMergeFactor;
               maxMergeMB=tempMaxMergeMB;        	   
           }        	   
        }
        
        // A cached 0, whether from the unset pair or a literal 0 in the file, is reported as null.
        if (mergeFactor==0){
       	   return null;        	   
        }
        else{ 
        	return mergeFactor;
        }
     }    
    
    @Override
    public Integer getMaxMergeMB() {
        // Shares its cache with getMergeFactor and repeats the same computation, so both blocks
        // must apply the same 5/10000 rule for the two fields to stay consistent.
        if (maxMergeMB==-1){
           final int tempMergeFactor=Integer.parseInt(getCollectionProperty("MergeFactor"));
           final int tempMaxMergeMB=Integer.parseInt(getCollectionProperty("MaxMergeMB"));  
           
           if (tempMergeFactor==5 && tempMaxMergeMB==10000){  
        	   //classic lucene situation, actually means the parameters are "unset"
        	   mergeFactor=0;
        	   maxMergeMB=0; 
           }
           else{
               mergeFactor=tempMergeFactor;
               maxMergeMB=tempMaxMergeMB;        	   
           }        	   
        }
        
        // 0 means unset and becomes null, e.g. after reading MergeFactor 5 and MaxMergeMB 10000.
        if (maxMergeMB==0){
       	   return null;        	   
        }
        else{ 
        	return maxMergeMB;
        }        
    }
    
    @Override
    public boolean unlock() {
        return false;
    }


    /**
     * This and most setters below have empty bodies, so calling them leaves the loaded values
     * unchanged; only the XML date, XML namespace and bit-size setters modify config15.
     */
    @Override
    public void setEnablePunctuationSearch(Boolean enablePunctuationSearch) throws RestartRequiredException,
            ConcurrentModificationException {
    }

    @Override
    public void setForceNgramForCJK(Boolean forceNgramForCJK) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setIndexAllLemmas(Boolean indexAllLemmas) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setBufferSize(Integer bufferSize) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setMergeFactor(Integer mergeFactor) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setMaxMergeMB(Integer maxMergeMB) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setUseCompoundFile(Boolean useCompoundFile) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setMaxMergeDocs(Integer maxMergeDocs) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setMaxMergeThreadCount(Integer maxMergeThreadCount) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setMaxMergeCount(Integer maxMergeCount) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setSweetSpotMinValue(Float sweetSpotMinValue) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setSweetSpotLength(Integer sweetSpotLength) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setMinMergeMB(Float minMergeMB) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setMaxBufferedDocs(Integer maxBufferedDocs) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setSweetSpotMaxValue(Float sweetSpotMaxValue) throws RestartRequiredException, ConcurrentModificationException {
    }
    
    @Override
    public void setParserConfig(String parserConfig) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void backup() {
        // Passes only the collection file; parser_config.xml is not handed to
        // CFGRepository.backup.
        CFGRepository.backup(this.legacyRepository);
    }

    @Override
    public Date currentDate() {
        // File.lastModified returns 0 for a missing file, which yields the epoch as the current
        // date.
        return new Date(legacyRepository.lastModified());
    }

    @Override
    public Date cachedDate() {
        return this.cachedDate;
    }

    @Override
    public void setCachedDate(Date cachedDate) {
    	// Stores the given reference as is; cachedDate returns that same object.
    	this.cachedDate = cachedDate;
    }


    @Override
    public void setDefaultConstructorName(String defaultConstructorName) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setQueryTimeout(Integer queryTimeout) throws RestartRequiredException, ConcurrentModificationException {
    }
    
    public void setProximityScoringWeight(Float uiValue) throws RestartRequiredException, ConcurrentModificationException {
    }

    public void setProximityScoringWindowSize(Integer uiValue) throws RestartRequiredException, ConcurrentModificationException {
    }

    public void setProximityScoringGaussDeviation(Float uiValue) throws RestartRequiredException, ConcurrentModificationException {	
    }

    public void setProximityScoringMinNumberOfPositionsToProcess(Integer uiValue) throws RestartRequiredException, ConcurrentModificationException {	
    }

    public void setProximityScoringFractionOfPositionsToProcess(Float uiValue) throws RestartRequiredException, ConcurrentModificationException {	
    }
    
    @Override
    public void setMaxBinaryTextSize(Integer maxBinaryTextSize) throws RestartRequiredException, ConcurrentModificationException {
    }
  
    
    @Override
    public void setMaxXmlTextSize(Integer maxXmlTextSize) throws RestartRequiredException, ConcurrentModificationException {
        
    }
    
    @Override
    public void setMaxTextSize(Integer maxTextSize) throws RestartRequiredException, ConcurrentModificationException {
       
    }
    
	@Override
	public List<String> getLanguages() {
        return null;
	}

	@Override
	public String getServerUpdateVersion() {
    	return null;
	}

	@Override
	public Long getUpdateDate() {
    	return null;
	}

	@Override
	public String getConfigurationPath() {
    	return null;
	}    
    
    public void setDescription(String description) throws RestartRequiredException, ConcurrentModificationException,ValidationException {
    }

    @Override
    public void setEnableQueryLanguageExpansion(Boolean enableQueryLanguageExpansion) throws RestartRequiredException, ConcurrentModificationException, ValidationException {
    }

	@Override
	public Long getCreationDate() {
		return null;
	}
	
	@Override
	public String getServerCreationVersion() {
		return null;
	}

	@Override
	public Integer getCriticalIndexingMaxMergeMB() {
		return null;
	}

	@Override
	public Boolean getCriticalIndexing() {
		return null;
	}

	@Override
	public Integer getMinDeletePercentageForMergeDeletes() {
		return null;
	}

	@Override
	public void setCriticalIndexingMaxMergeMB(Integer criticalIndexingMaxMergeMB) throws RestartRequiredException, ConcurrentModificationException, ValidationException {
	}

	@Override
	public void setCriticalIndexing(Boolean criticalIndexing) throws RestartRequiredException, ConcurrentModificationException, ValidationException {
	}

	@Override
	public void setMinDeletePercentageForMergeDeletes(Integer minDeletePercentageForMergeDeletes) throws RestartRequiredException, ConcurrentModificationException, ValidationException {
	}

	@Override
	public void setEnableHebrewMorphologicalDictionary(Boolean enableHebrewMorphologicalDictionary) throws RestartRequiredException, ConcurrentModificationException, ValidationException {
	}


	@Override
	public Boolean getUseSynonyms() {
		return null;
	}

	@Override
	public void setUseSynonyms(Boolean useSynonyms) throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
	}

	@Override
	public Boolean getUseQueryCache() {
		return null;
	}

	@Override
	public void setUseQueryCache(Boolean useQueryCache) throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
	}

	@Override
	public Boolean getEnableConcurrentSearchOptimization() {
		return null;
	}

	@Override
	public void setEnableConcurrentSearchOptimization(Boolean ConcurrentSearchMode) throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
	}

	@Override
	public Integer getMaxConcurrentSearchThreadsPerQuery() {
		return null;
	}

	@Override
	public void setMaxConcurrentSearchThreadsPerQuery(Integer factor) throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
	}
		
	@Override
	public void setEnableXMLDateSearch(Boolean enableXMLDateSearch) throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
		// Changes only the in-memory tree, which getEnableXMLDateSearch then reports; requires
		// config15 to be loaded.
		this.config15.collection.enableXMLDateSearch=enableXMLDateSearch;		
	}

	@Override
	public void setIndexUpdateBitSizeMB(Integer indexUpdateBitSizeMB) throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
		
		// Changes only the in-memory value returned by getIndexUpdateBitSizeMB.
		this.config15.collection.indexUpdateBitSizeMB=indexUpdateBitSizeMB;
	}

	@Override
	public void setEnableXMLNameSpaceSearch(Boolean enableXMLNameSpaceSearch) throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
		
		// Changes only the in-memory value returned by getEnableXMLNameSpaceSearch.
		this.config15.collection.enableXMLNameSpaceSearch=enableXMLNameSpaceSearch;
		
	}

	@Override
	public Boolean getEnableXMLDateSearch() throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
		return this.config15.collection.enableXMLDateSearch;
	}
	
	@Override
	public Boolean getEnableXMLNameSpaceSearch() throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
		return this.config15.collection.enableXMLNameSpaceSearch;
	}

	@Override
	public Integer getIndexUpdateBitSizeMB() throws RestartRequiredException, ConcurrentModificationException, ValidationException	{
		return this.config15.collection.indexUpdateBitSizeMB;
	}
	
	@Override
	public String getDirectoryTypeForSearch() throws ValidationException  {
		// When useMMapDirectoryForSearch is absent, the directoryTypeForSearch value read from
		// the file is used if present; otherwise the absent flag counts as false.
		if (this.config15.collection.useMMapDirectoryForSearch == null
				&& this.config15.collection.directoryTypeForSearch != null) {
			return this.config15.collection.directoryTypeForSearch;
		}
		// With the flag true the result is mmap even if a directory type is stored; with the flag
		// false, or both values absent, it is simple; only an absent flag lets a stored type such
		// as nio pass through.
		if (Boolean.TRUE.equals(this.config15.collection.useMMapDirectoryForSearch)) {
               return "mmap";
		}
		else {
			   return "simple";
		}
	}
	
	@Override    
	public void setDirectoryTypeForSearch(String directoryType) {
		
	}
	
	
	@Override
	public List<PropertyMetadata> listHiddedAndEditableProperties(SearchCriteria sc)
			throws ValidationException {
		return null;
	}	
	
}
