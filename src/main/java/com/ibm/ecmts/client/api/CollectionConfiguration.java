/*
 * Holds the identifying values and paths of one collection for the client API, such as
 * Configuration, which reads getId() to address the collection on the server. The id and name
 * start out equal. setPhysicalPath and setConfigurationPath build their stored paths from the name
 * current at the time of the call, so the name should be set first.
 */
package com.ibm.ecmts.client.api;

/**
 * <pre>
 * Contains information of a collection, to be used when adding a new 
 * collection to the search and text analytics server.
 * </pre>
 */
public class CollectionConfiguration 
{

	private static final String className = CollectionConfiguration.class.getName();
	private static final String copyright = 
		"IBM Confidential " +                             //$NON-NLS-1$
		"OCO Source Materials " +                         //$NON-NLS-1$
		"\u00A9 Copyright IBM Corp. 2006, 2012." + //$NON-NLS-1$
		"   " +                                           //$NON-NLS-1$
		"US Government Users Restricted Rights - " +      //$NON-NLS-1$
		"Use, duplication or disclosure restricted " +    //$NON-NLS-1$
		"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Both id and name take the given value; setConfigurationPath later replaces the id with the
	 * derived full path.
	 */
	public CollectionConfiguration(String collectionId) 
	{
		this.id = collectionId;
		this.name = collectionId;
	}

	public String getCollectionName() 
	{
		return this.name;
	}

	public String getId() 
	{
		return this.id;
	}
	public void setCollectionName(String name) 
	{
		this.name = name;
	}
	public String getPhysicalPath() 
	{
		return this.physicalPath;
	}

	public void setPhysicalPath(String physicalPath) 
	{
		if(physicalPath!=null && !physicalPath.equals("")) //$NON-NLS-1$
		{
			String separator = "/";  //$NON-NLS-1$

			// Builds base/name/data with forward slashes, e.g. base "/idx" and name "c1" give
			// "/idx/c1/data"; a null or empty argument leaves the earlier value in place.
			this.physicalPath = physicalPath+separator+this.name+separator+"data"; //$NON-NLS-1$
		}		
	}
	
	protected String getConfigurationFullPath() 
	{
		return this.configurationFullPath;
	}
	public String getConfigurationPath() 
	{
		return this.configurationPath;
	}

	public void setConfigurationPath(String configurationPath) 
	{
		this.configurationPath = configurationPath;
		String separator = "/";  //$NON-NLS-1$
		
		// For a non-empty path the id becomes the full path, e.g. "/cfg" with name "c1" sets both
		// configurationFullPath and id to "/cfg/c1"; otherwise the full path copies the argument
		// and the id is kept.
		if(configurationPath!=null && !configurationPath.equals("")) //$NON-NLS-1$			
		{
			if (this.name !=null)
				this.configurationFullPath = configurationPath + separator + this.name;
			this.id = this.configurationFullPath;
		}
		else
		{
			this.configurationFullPath = configurationPath;
		}
	}

	public String getDefaultConstructorName() 
	{
		return this.defaultConstructorName;
	}
	public void setDefaultConstructorName(String constructorName) 
	{
		this.defaultConstructorName = constructorName;
	}

	public String getComment() 
	{
		return this.comment;
	}
	public void setComment(String comment) 
	{
		this.comment = comment;
	}
	
	// Private attributes....
	private String id = null;

	private String physicalPath = null;
	private String configurationFullPath = null;
	private String configurationPath = null;
	private String defaultConstructorName = null;
	private String comment = null;
	private String name = null;
	
}
