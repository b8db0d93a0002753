package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.common.MetadataPart;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** List of field mapping rules per crawlspace */
public class FieldMappingManager implements Serializable
{
	/**
	 * Bumping this value makes previously serialized managers unreadable, since the nested mapper
	 * and rule classes are serialized with it.
	 */
	private static final long serialVersionUID = 6L;		

	/**
	 * Rules held by this manager always report Crawler; the other values come from sources not
	 * built here.
	 */
	public enum SourceType { Crawler, Parser, Other };

	/** Interface to get the field mapping source */
	public interface FieldSource {
		/** Field mapping source type
		 * 
		 * @return field mapping source type
		 */
		public SourceType getType();
		
		/** Field mapping source id
		 * 
		 * @return mapping source id (i.e., crawler/parser id)
		 */
		public String getId();
		
		/** Get the field mapping source name
		 * 
		 * @return mapping source field name
		 */
		public String getNativeName();
		
		/** Test if the field mapping source is an implicit mapping
		 * 
		 * @return true if the field mapping source is an implicit mapping
		 */
		public boolean isImplicit();
	}

	/** Interface to get the field name of a field mapping */
	public interface FieldMapping extends FieldSource {
		/** Get the field mapping name
		 * 
		 * @return field mapping name
		 */
		public String getFieldName();
	}
	    
	// map of crawlspace ids to mapping information
	private Map<String, MapperImpl> mappers = new TreeMap<String, MapperImpl>();

	/**
	 * Element name used to group one or more mappings (crawlspaces).
	 */
	protected static final String ELEM_MAPPINGS = "mappings";

	/**
	 * These names must match the paths registered in prepareParseTree and the tags written by
	 * writeTo, or a written file will not read back.
	 */
	private static final String ELEM_CRAWLSPACE = "crawlspace";
	private static final String ATTR_ID = "id";

	private static final String ELEM_FIELD_MAPPINGS = "fieldmappings";
	private static final String ELEM_MAPPING_RULES = "rules";
	private static final String ATTR_TYPE = "type";
	private static final String TYPE_FIELDS = "fields";
	private static final String TYPE_IMPLICIT = "implicit";

	private static final String ELEM_FIELD_MAPPING = "mapping";
	private static final String ATTR_NATIVE = "native";
	private static final String ATTR_FIELD = "field";

	/**
	 * Add the parse tree components that this class needs to parse the field mappings XML,
	 * including the current manager (as the handler).
	 * @param parentPath Parse tree path prefix.
	 * @param tree Parse tree.
	 */
	protected static void prepareParseTree(String parentPath, ParseTree tree)
	{
		// The separator is added only when missing, so both "config" and "config/" give the path
		// "config/mappings".
		if (!parentPath.endsWith("/")) {
			parentPath += "/";
		}
		parentPath += ELEM_MAPPINGS;
		// The handler is created when the mappings element opens, so every crawlspace read below
		// it is stored in this same manager.
		tree.addSetSubcomponent(parentPath, "createHandler");
		ParseTreeHandler.prepareParseTree(parentPath, tree);
	}

	/**
	 * Write the XML for the current object to the provided tagger.
	 * @param tagger XML tagger to which to write the XML.
	 */
	public void writeTo(XMLTagger tagger)
	{
		tagger.startElement(ELEM_MAPPINGS);
		// Crawlspaces come out in TreeMap order, so the XML is written sorted by crawlspace id
		// whatever the insertion order was.
		for (MapperImpl mapper : mappers.values()) {
			mapper.writeTo(tagger);
		}
		tagger.endElement(ELEM_MAPPINGS);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(256);

		for (MapperImpl mapper : mappers.values()) {
			sb.append(mapper.toString());
		}

		return sb.toString();
	}

	/**
	 * Create the parse tree handler for the field mappings XML.
	 * @return New parse tree handler for the field mappings XML.
	 */
	public ParseTreeHandler createHandler()
	{
		return new ParseTreeHandler(this);
	}

	/** Get the field mapper of a crawlspace
	 * 
	 * @param crawlspaceId crawlspace id
	 * @return field mapper of the crawlspace
	 */
	public FieldMapper getMapper(String crawlspaceId) {
		// A null id returns null here because TreeMap.get with natural ordering throws on a null
		// key.
		return (crawlspaceId != null) ? mappers.get(crawlspaceId) : null;
	}

	/** List of field mappings that maps to a field name
	 * 
	 * @param name field name
	 * @return list of field mappings that maps to the field name
	 */
	public List<FieldSource> getFieldSources(String name) {
	    // An empty list, never null, is returned when no crawlspace maps to the name.
	    List<FieldSource> ret = new ArrayList<FieldSource>();
		for (MapperImpl mapper : mappers.values()) {
			mapper.dumpFieldSources(ret, name);
		}
		return ret;
	}

	/** List of field mappings of a crawlspace
	 * 
	 * @param crawlspaceId crawlspace id
	 * @return list of field mappings of the crawlspace
	 */
	public List<FieldMapping> getFieldMappings(String crawlspaceId) {
		// Null here means an unknown crawlspace, while an empty list means a known crawlspace with
		// no rules.
		MapperImpl mapper = (crawlspaceId != null) ? mappers.get(crawlspaceId) : null;
	    if (mapper != null) {
		    List<FieldMapping> ret = new ArrayList<FieldMapping>();
	        mapper.dumpMappingRules(ret);
	        return ret;
	    }
		return null;
	}

	/** Map of native name to field mappings of a crawlspace
	 * 
	 * @param crawlspaceId crawlspace id
	 * @return map of native name to field mappings of the crawlspace
	 */
	public Map<String, FieldMapping> getFieldMappingMap(String crawlspaceId) {
		List<FieldMapping> list = getFieldMappings(crawlspaceId);
		if (list == null) return null;

		// Implicit and field rules share native names across both groups, and field rules are
		// added last, so on a duplicate native name the field rule replaces the implicit one.
		Map<String, FieldMapping> ret = new TreeMap<String, FieldMapping>();
		
		for (FieldMapping mapping : list) {
			ret.put(mapping.getNativeName(), mapping);
		}
		
		return ret;
	}

	/**
	 * Add a field mapping rule for a crawlspace
	 * @param crawlspaceId crawlspace id
	 * @param nativeName native name
	 * @param fieldName field name
	 * @param isImplicit implicit mapping
	 */
	public void addMapping(String crawlspaceId, String nativeName, String fieldName, boolean isImplicit)
	{
		// There is no null check, so a null crawlspace id throws from the TreeMap here.
		MapperImpl mapper = mappers.get(crawlspaceId);
		if (mapper == null) {
			mapper = new MapperImpl(crawlspaceId);
			mappers.put(crawlspaceId, mapper);
		}
		mapper.addMapping(nativeName, fieldName, isImplicit);
	}

	/**
	 * Remove a field mapping rule from a crawlspace
	 * @param crawlspaceId crawlspace id
	 * @param nativeName native name
	 * @param isImplicit implicit mapping
	 */
	public void removeMapping(String crawlspaceId, String nativeName, boolean isImplicit)
	{
		// Removing from an unknown or null crawlspace does nothing.
		MapperImpl mapper = (crawlspaceId != null) ? mappers.get(crawlspaceId) : null;
		if (mapper != null) {
			mapper.removeMapping(nativeName, isImplicit);
		}
	}

	/** Remove the mapping rules for a crawlspace
	 * 
	 * @param crawlspaceId crawlspace id
	 */
	public void removeCrawlspace(String crawlspaceId) {
		// A null id throws from the TreeMap here.
		mappers.remove(crawlspaceId);
	}

	/** Get the crawlspace metadata for a crawlspace
	 * 
	 * @param crawlspaceId crawlspace id
	 * @return crawlspace metadata
	 */
	public Metadata getCrawlspaceMetadata(String crawlspaceId) {
		MapperImpl mapper = (crawlspaceId != null) ? mappers.get(crawlspaceId) : null;
		// The caller gets a copy, so changing it does not alter the stored metadata or the cached
		// mapped result.
		return (mapper != null) ? mapper.getMetadata() : null; 
	}

	/** Set the crawlspace metadata for a crawlspace
	 * 
	 * @param crawlspaceId crawlspace id
	 * @param metadata crawlspace metadata (where index fields names are metadata names)
	 */
	public void setCrawlspaceMetadata(String crawlspaceId, Metadata metadata) {
		// The metadata object is stored as given and not copied, so later changes by the caller
		// reach this crawlspace.
		MapperImpl mapper = mappers.get(crawlspaceId);
		if (mapper == null) {
			mapper = new MapperImpl(crawlspaceId);
			mappers.put(crawlspaceId, mapper);
		}
		mapper.setMetadata(metadata);
	}

	/**
	 * Convenience class for parsing the field mapping XML.
	 */
	public static class ParseTreeHandler
	{
		private FieldMappingManager manager;
		private MapperImpl currentMapper;
		private boolean isCurrentImplicit;

		/**
		 * Static method called to prepare the parse tree components for the field mappings XML.
		 * @param parentPath Parse tree path prefix.
		 * @param tree Parse tree to update.
		 */
		protected static void prepareParseTree(
				String parentPath,
				ParseTree tree)
		{
			// The leading "/" is not checked here, so the path passed in must not already end with
			// one.
			parentPath += "/" + ELEM_CRAWLSPACE;

			// the metadata //
			tree.addSetSubcomponent(parentPath + "/" + "metadata", "createMetadata");
			Metadata.prepareParseTree(parentPath, tree);

			// CrawlSpace //
			tree.addCallMethod(parentPath, "parseCrawlSpace", new String[] { ATTR_ID }, new String[] { null });

			// field mappings //
			parentPath += "/" + ELEM_FIELD_MAPPINGS + "/" + ELEM_MAPPING_RULES;
			// Any type other than "implicit", including a missing attribute, is treated as the
			// fields rule group.
			tree.addCallMethod(parentPath, "parseRules", new String[] { ATTR_TYPE }, new String[] { null });

			// mappings //
			parentPath += "/" + ELEM_FIELD_MAPPING;
			tree.addCallMethod(parentPath, "parseMapping", new String[] { ATTR_NATIVE, ATTR_FIELD }, new String[] {null, null});
		}

		/**
		 * Create the parse tree handler for a field mappings object.
		 * @param manager Field mappings object for which to create a parse tree handler.
		 */
		public ParseTreeHandler(FieldMappingManager manager)
		{
			this.manager = manager;
		}

		/**
		 * Parse the crawlspace id
		 * @param id Crawlspace id.
		 */
		public void parseCrawlSpace(String id)
		{
			// A repeated crawlspace id replaces the earlier mapper and drops its rules.
			currentMapper = new MapperImpl(id);
			manager.mappers.put(id, currentMapper);
		}

		/**
		 * Parse the mapping rules type.
		 * @param type Mapping rules type.
		 */
		public void parseRules(String type)
		{
			// The flag is kept until the next rules element and applies to every mapping parsed
			// below it.
			isCurrentImplicit = TYPE_IMPLICIT.equals(type);
		}

		/**
		 * Parse a field mapping rule.
		 * @param nativeName Input field name.
		 * @param fieldName Output field name.
		 */
		public void parseMapping(
				String nativeName, 
				String fieldName)
		{
			// This throws if a mapping is parsed before any crawlspace element has set
			// currentMapper.
			currentMapper.addMapping(nativeName, fieldName, isCurrentImplicit);
		}

		/**
		 * Create the metadata for the current crawlspace.
		 * @return crawlspace metadata
		 */
		public Metadata createMetadata() {
			Metadata metadata = new Metadata();
			currentMapper.setMetadata(metadata);
			return metadata;
		}
	} /* end ParseTreeHandler */

	/**
	 * Holds one crawlspace's two rule groups and its metadata; mappedMetadata caches that metadata
	 * after mapping and is cleared on every change.
	 */
	private static class MapperImpl implements FieldMapper, Serializable
	{
		private static final long serialVersionUID = 7L;		

		private String crawlspaceId;
		// map of native name to field name for fields
		private Map<String, MapRule> fieldMappings;
		// map of native name to field name for implicit mapping
		private Map<String, MapRule> implicitFieldMappings;
		// metadata for crawlspace
		private Metadata metadata;
		// mapped metadata
		private Metadata mappedMetadata;

		public String toString() {
			StringBuilder sb = new StringBuilder(256);
		    String newline = System.getProperty("line.separator");
			sb.append("----- Mapping Rules for ").append(crawlspaceId).append(" -----").append(newline).append("FieldMappingRules : ").append(fieldMappings.values()).append(newline).append("ImplicitFieldMappingRules : ").append(implicitFieldMappings.values()).append(newline).append("##### CrawlspaceMetadata #####").append(newline).append(metadata).append(newline).append("##############################").append(newline);
			return sb.toString();
		}
	    
		/**
		 * TreeMaps keep the rules sorted by native name, which fixes the order of the rules in
		 * writeTo, toString and the dump methods.
		 */
		MapperImpl(String crawlspaceId) {
			this.crawlspaceId = crawlspaceId;
			this.fieldMappings = new TreeMap<String, MapRule>();
			this.implicitFieldMappings = new TreeMap<String, MapRule>();
		}

		/* (non-Javadoc)
		 * @see com.ibm.es.nuvo.configuration.FieldMapper#map(com.ibm.es.nuvo.common.Metadata)
		 */
		public Metadata map(Metadata metadata) {
			// The crawlspace metadata is mapped once and cached, then copied first so that values
			// from the document are added after it.
			Metadata ret = new Metadata();
			// copy crawl space metadata to target document (if any)
			if (this.metadata != null) {
				// The cache is filled lazily and rebuilt after addMapping, removeMapping or
				// setMetadata clears it.
				if (mappedMetadata == null) {
				    mappedMetadata = new Metadata();
				    map(this.metadata, mappedMetadata);
				}
				// Only the crawler metadata and implicit parts are taken from the cache;
				// crawlspace field and parser values are not carried into documents.
				ret.getMetadataPart(Metadata.Type.CrawlerMetadata).putAll(mappedMetadata.getMetadataPart(Metadata.Type.CrawlerMetadata));
				ret.getMetadataPart(Metadata.Type.CrawlerImplicit).putAll(mappedMetadata.getMetadataPart(Metadata.Type.CrawlerImplicit));
			}
			map(metadata, ret);
			return ret;
		}

		/**
		 * Write the XML for the current object to the provided tagger.
		 * @param tagger XML tagger to which to write the XML.
		 */
		void writeTo(XMLTagger tagger)
		{
			// The id attribute is written as given, and parseCrawlSpace reads it back as the map
			// key.
			tagger.openStartElement(ELEM_CRAWLSPACE);
			tagger.writeAttr(ATTR_ID, crawlspaceId);
			tagger.closeTag();
			tagger.startElement(ELEM_FIELD_MAPPINGS);

			// Empty rule groups are left out, and reading back restores them as empty maps through
			// the constructor.
			if (fieldMappings.size() > 0) {
				tagger.openStartElement(ELEM_MAPPING_RULES);
				tagger.writeAttr(ATTR_TYPE, TYPE_FIELDS);
				tagger.closeTag();
				for (MapRule rule : fieldMappings.values()) {
					rule.writeTo(tagger);
				}
				tagger.endElement(ELEM_MAPPING_RULES);
			}
			if (implicitFieldMappings.size() > 0) {
				tagger.openStartElement(ELEM_MAPPING_RULES);
				tagger.writeAttr(ATTR_TYPE, TYPE_IMPLICIT);
				tagger.closeTag();
				for (MapRule rule : implicitFieldMappings.values()) {
					rule.writeTo(tagger);
				}
				tagger.endElement(ELEM_MAPPING_RULES);
			}

			tagger.endElement(ELEM_FIELD_MAPPINGS);

            if (metadata != null) {
            	metadata.writeTo(tagger);
            }

            tagger.endElement(ELEM_CRAWLSPACE);
		}

		void addMapping(String nativeName, String fieldName, boolean isImplicit)
		{
			// Any rule change clears the cached mapped metadata, since that result depends on the
			// rules.
			mappedMetadata = null;
			(isImplicit ? implicitFieldMappings : fieldMappings).put(nativeName, new MapRule(nativeName, fieldName, isImplicit));
		}

		void removeMapping(String nativeName, boolean isImplicit) {
			mappedMetadata = null;
			(isImplicit ? implicitFieldMappings : fieldMappings).remove(nativeName);
		}

		Metadata getMetadata() {
			// A copy is returned; a later map() call still uses the stored instance.
			return (metadata != null) ? new Metadata(metadata) : null;
		}

		void setMetadata(Metadata metadata) {
			this.metadata = metadata;
			mappedMetadata = null;
		}

		/**
		 * Implicit matches come first, and a null fieldName throws.
		 */
		void dumpFieldSources(Collection<FieldSource> list, String fieldName) {
			for (MapRule rule : implicitFieldMappings.values()) {
				if (fieldName.equals(rule.getFieldName())) {
					list.add(rule);
				}
			}
			for (MapRule rule : fieldMappings.values()) {
				if (fieldName.equals(rule.getFieldName())) {
					list.add(rule);
				}
			}
		}

		void dumpMappingRules(Collection<FieldMapping> list) {
			list.addAll(implicitFieldMappings.values());
			list.addAll(fieldMappings.values());
		}

		/**
		 * Crawler metadata and parser parts are copied unchanged; only the implicit and field
		 * parts pass through the rules.
		 */
		private void map(Metadata src, Metadata dest) {
			// copy crawler name and type values to destination metadata
			dest.getMetadataPart(Metadata.Type.CrawlerMetadata).putAll(src.getMetadataPart(Metadata.Type.CrawlerMetadata));
			// map crawler implicit values to destination metadata
			map(src.getMetadataPart(Metadata.Type.CrawlerImplicit), dest.getMetadataPart(Metadata.Type.CrawlerImplicit), implicitFieldMappings);
			// map crawler fields values to destination metadata
			map(src.getMetadataPart(Metadata.Type.CrawlerFields), dest.getMetadataPart(Metadata.Type.CrawlerFields), fieldMappings);
			// put all parser values into destination metadata
			dest.getMetadataPart(Metadata.Type.ParserMetadata).putAll(src.getMetadataPart(Metadata.Type.ParserMetadata));
		}

		/**
		 * Keys without a rule keep their native name, so with the rule "a->b" the key "a" lands as
		 * "b" and the key "c" stays "c".
		 */
		private void map(MetadataPart src, MetadataPart dest, Map<String, MapRule> rules) {
			for (Map.Entry<String, MetadataPart.Value> entry : src.keyValues()) {
				String key = entry.getKey();
				MapRule rule = rules.get(key);
				if (rule != null) {
					// apply mapping to destination
					dest.add(rule.getFieldName(), entry.getValue());
				}
				else {
					// native name and field name are the same
					dest.add(key, entry.getValue());
				}
			}
		}

	    /**
	     * Inner, not static, so getId can read the owning mapper's crawlspace id.
	     */
	    private class MapRule implements FieldMapping, Serializable
	    {
			private static final long serialVersionUID = -2120540344039477852L;
			private String nativeName;
	    	private String fieldName;
	        private boolean isImplicit;

	        MapRule(String nativeName, String fieldName, boolean isImplicit) {
	    		this.nativeName = nativeName;
	    		this.fieldName = fieldName;
	            this.isImplicit = isImplicit;
	    	}

			/* (non-Javadoc)
			 * @see com.ibm.es.nuvo.configuration.FieldMappingManager.FieldSource#getId()
			 */
			public String getId() {
				return crawlspaceId;
			}
			
			/* (non-Javadoc)
			 * @see com.ibm.es.nuvo.configuration.FieldMappingManager.FieldSource#getNativeName()
			 */
			public String getNativeName() {
				return nativeName;
			}

			/* (non-Javadoc)
			 * @see com.ibm.es.nuvo.configuration.FieldMappingManager.FieldSource#getType()
			 */
			public SourceType getType() {
				return SourceType.Crawler;
			}

	        /* (non-Javadoc)
			 * @see com.ibm.es.nuvo.configuration.FieldMappingManager.FieldMapping#getFieldName()
			 */
			public String getFieldName() {
	    		return fieldName;
	    	}

	        /* (non-Javadoc)
			 * @see com.ibm.es.nuvo.configuration.FieldMappingManager.FieldSource#isImplicit()
			 */
			public boolean isImplicit() {
	            return isImplicit;
	        }

	    	void writeTo(XMLTagger tagger)
	    	{
	    		tagger.openStartElement(ELEM_FIELD_MAPPING);
	    		tagger.writeAttr(ATTR_NATIVE, nativeName);
	    		tagger.writeAttr(ATTR_FIELD, fieldName);
	    		// The element is written as a self-closing tag with its native and field
	    		// attributes.
	    		tagger.closeEndElementTag();
	    	}

			public String toString() {
				return "[" + nativeName + "->" + fieldName + "]";
			}
	    }
    }
}
