package com.ibm.ecmts.constructor;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;
import com.ibm.es.nuvo.util.parser.Parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the constructor configurations read from constructors XML files
 * and keeps those with a unique name.
 */
public class ConstructorsList {
    private static String s_className = ConstructorsList.class.getName();
    private static final String NameAttribute = "name";
    
    private ConstructorConfig currentConstructorConfig = null;
    
    private static final Logger s_logger = Logger.getLogger(s_className);
    
	/**
	 * <p>
	 * This is a Map to hold "Unique" Constructs.
	 * <p>
	 */
    private HashMap<String,ConstructorConfig> uniqueConstructorConfigList;
	
	/**
	 * <p>
	 * This is a Vector that holds the Constructs obtained from the XML file.
	 * <p>
	 */
	private Vector<ConstructorConfig> list = null;
 

	private Collection<ConstructorConfig> getAllConstructorsConfigurations()
	{
		return list;
	}
	
	/**
	 * @return returns all "Unique" Constructors configurations
	 */
    public Collection<ConstructorConfig> getConstructorsConfigurations()
    {
        return uniqueConstructorConfigList.values();
    }
	
	public ConstructorsList()
	{
	    uniqueConstructorConfigList = new HashMap<String,ConstructorConfig>();
		list = new Vector<ConstructorConfig>();
	}

 
	/**
	 * This function loads the XML File.
	 * 
	 * @param is Input Stream for the XML File
	 * @param libraries the libraries set on every loaded configuration
	 * @return holds a Collection of Constructors
	 * @throws ParseException
	 */
	public static Collection<ConstructorConfig> loadConfiguration(InputStream is,String libraries) throws ParseException {
		
		Parser parser = new Parser();
		ParseTree tree = new ParseTree();
		// Each constructor element creates a ConstructorConfig through buildConstructorConfig on
		// the list passed to parse.
		tree.addSetSubcomponent("/constructors/constructor","buildConstructorConfig");
		tree.addCallMethod("/constructors/constructor/name", "setName");
		tree.addCallMethod("/constructors/constructor/class", "setClassName");
		tree.addCallMethod("/constructors/constructor/batchSize", "setBatchSize");
					
		Map<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put(NameAttribute,NameAttribute);
		// The name attribute of a customConfig element is copied onto the CustomConfig through its
		// setName, before setCustomConfig stores the body text.
		tree.addSetSubcomponent("/constructors/constructor/customConfig","buildCustomConfig");
		tree.addAttributesRule("/constructors/constructor/customConfig", propertyMap);
		tree.addCallMethod("/constructors/constructor/customConfig","setCustomConfig",true);
		
		ConstructorsList list = new ConstructorsList();
		
		parser.parse(is, tree, list);
		
	    // Every configuration in this file gets the same libraries value, used later to report
	    // name clashes.
	    for( ConstructorConfig ctorConfig : list.getAllConstructorsConfigurations()) {
	        ctorConfig.setLibraries(libraries);
	    }

		// Returns every parsed entry, duplicates included; uniqueness is handled only by
		// addConstructorConfigurations.
		return list.getAllConstructorsConfigurations();	
	}
	
	public void addConstructorConfigurations(Collection<ConstructorConfig> p_list)
	{
	    for( ConstructorConfig ctorConfig : p_list) {
	        // A name seen twice is kept as a null entry, so a third copy still finds the key and
	        // is reported as well. cleanupConstructorConfigurations must run afterwards, or
	        // values() will contain nulls.
	        if ( uniqueConstructorConfigList.containsKey(ctorConfig.name)) {
	            final Message msg = new Message("G0362E.CONSTRUCTOR_AMBIGUOUS_NAME", ctorConfig.name, ctorConfig.libraries);
	            s_logger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
	            // also report the one already there.
                if (uniqueConstructorConfigList.get(ctorConfig.name) != null) {
    	            // Only non-null on the first clash; after that the entry is already null.
    	            final ConstructorConfig ambiguous_name = uniqueConstructorConfigList.get(ctorConfig.name);	  
    	            final Message msg1 = new Message("G0362E.CONSTRUCTOR_AMBIGUOUS_NAME", ctorConfig.name, ambiguous_name.libraries);
    	            s_logger.log(Level.SEVERE, msg1.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                }
                // set to null will ensure these two bad ones will never be used.
                uniqueConstructorConfigList.put(ctorConfig.name, null);
	        } else {
	            uniqueConstructorConfigList.put(ctorConfig.name, ctorConfig);
	        }
	    }
	}
	
    /**
     * Removal is collected first and done in a second loop, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException.
     */
    public void cleanupConstructorConfigurations()
    {
      Set<String> keys = uniqueConstructorConfigList.keySet();
      List<String> keysToRemove = new ArrayList<String>();
      
      for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
         String key = iterator.next();
         
         if (uniqueConstructorConfigList.get(key) == null)
         {
            keysToRemove.add(key);
         }
      }
      
      //now remove all the invalid constructs
      for (Iterator<String> iterator = keysToRemove.iterator(); iterator.hasNext();) {
         String key = iterator.next();
         
         uniqueConstructorConfigList.remove(key);
      }
            
    }
	
	/**
	 * This function is used to convert the internal list of Constructors to XML format.
	 * 
	 * @return holds String in XML format.
	 */
	public String toXML() {
		
		XMLTagger tagger = new XMLTagger();
    	
		tagger.startPI("version = 1.0 encoding=\"UTF-8\"");
		tagger.endPI();
		tagger.writeText("\n");
		tagger.startElement("constructors");
		tagger.writeText("\n");
		
		if(list!=null) {
			Iterator<ConstructorConfig> iterator = list.iterator();
				while( iterator.hasNext() ) {
					final ConstructorConfig item = iterator.next();
				tagger.startElement("constructor");
				tagger.writeText("\n");
				
				if(item.getName() != null) {
					tagger.startElement("name");
					tagger.writeText(item.getName());
					tagger.endElement("name");
				tagger.writeText("\n");
			}

				if(item.getClassName() != null) {
					tagger.startElement("class");
					tagger.writeText(item.getClassName());
					tagger.endElement("class");
					tagger.writeText("\n");
				}
				
				// Written as batchSize, the element that constructors.xsd and loadConfiguration use.
				tagger.startElement("batchSize");
				tagger.writeText(item.getBatchSize()+"");
				tagger.endElement("batchSize");
				tagger.writeText("\n");
				
				if(item.getCustomConfigs() !=null && item.getCustomConfigs().values() !=null ) {
					final Collection<String> configNames = item.getCustomConfigs().keySet();
				    
				   for( final String key : configNames) {
				
	                    tagger.startElement("customConfig");
	                    tagger.writeAttr("name", key);
						tagger.writeText(item.getCustomConfigs().get(key));
						tagger.endElement("customConfig");
						tagger.writeText("\n");
					}
				}
				
				tagger.endElement("constructor");
				tagger.writeText("\n");
			}
		}
		tagger.endElement("constructors");
		tagger.writeText("\n");
		
		return tagger.getXML();
	}
	
	/**
	 * pushes item to list.  Useful for XML parsing
	 * @return the new configuration
	 */
	public ConstructorConfig buildConstructorConfig() {
		
		if(list==null) {
			list = new Vector<ConstructorConfig>();
		}
		
		ConstructorConfig item = new ConstructorConfig();
		currentConstructorConfig = item;
		
		list.add(item);
		
		return item;
	}
	
	
	public class ConstructorConfig {
		/**
		 * name is also read directly by the enclosing ConstructorsList as the key in its unique
		 * map.
		 */
		private String name = null;
		private String className = null;
		private int batchSize = 1;
		private Map<String,String> customConfigs = new HashMap<String,String>();
		private String libraries = null;
		


		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getClassName() {
			return className;
		}
		
		public String getLibraries() {
		    return libraries;
		}
		
		public void setLibraries(String libraries) {
			this.libraries = libraries;
		}
		
		public void setClassName(String className) {
			this.className = className;
		}
		
		public int getBatchSize() {
			return batchSize;
		}
		
		/**
		 * A missing or non-numeric value is ignored, keeping the previous value, which starts at
		 * 1.
		 */
		public void setBatchSize(String batchSize) {
			try {
				this.batchSize = Integer.parseInt(batchSize);
			}
			catch( Exception e) {}
			
			
		}
		
		 public CustomConfig buildCustomConfig() {
	            return new CustomConfig();
	        }
	        
	        /**
	         * @return the custom configurations by name
	         */
	        public Map<String,String> getCustomConfigs() {
	                return customConfigs;
	        }
	        
		/**
		 * stores a custom configuration.  Useful for XML parsing
		 */
		public void addCustomConfig( CustomConfig customConfig) {
			// Stores the entry a second time; setCustomConfig already did so under the same name.
			customConfigs.put(customConfig.getName(),customConfig.getCustomConfig());
		}
		
		/**
		 * This is a class to deal with a customConfig element
		 */
		public class CustomConfig {
		    	/**
		    	 * Used when the element has no name, or only a blank one; repeated unnamed entries
		    	 * overwrite one another.
		    	 */
		    	private String name = "<default_ctor_config_name>";
			private String customConfig = "";

			public void setName(String name) {
				if (name != null && !name.trim().equals("")) {
					this.name = name;
				}
			}	

			public String getName() {
				return this.name;
			}
			public void setCustomConfig(String customConfig) {
				this.customConfig = customConfig;
				// Writes straight into the enclosing ConstructorConfig's map under the name set so
				// far, so setName must be called first.
				customConfigs.put(name,customConfig);
			}
			
			public String getCustomConfig() {
				return this.customConfig;
			}

		}

	}
}
