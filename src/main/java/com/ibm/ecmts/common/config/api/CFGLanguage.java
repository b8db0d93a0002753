package com.ibm.ecmts.common.config.api;

import java.io.File;

/**
 * Language specific config for a collection
 */
public class CFGLanguage extends CFGCollection implements Repository {
	
	// the default name of the language configuration file
	protected static final String REPOSITORY_NAME = "lang.xml";
	
	private String language;
	
	/**
	 * Constructor
	 * @param repositoryPath config file full path
	 */
	public CFGLanguage(File repositoryPath, String language) {
		// the file name gets the language inserted before its extension
		super(new File(repositoryPath, REPOSITORY_NAME.replace(".", "_" + language + ".")), null, null);
		
		this.language = language;
	}
	
	/**
	 * Constructor
	 * @param repositoryFullPath config file full path and name
	 * @param defaultRepositoryFullPath default config file full path and name
	 * @param legacyconfig 
	 */
	public CFGLanguage(File repositoryFullPath, File defaultRepositoryFullPath, Repository legacyconfig) {
		super(repositoryFullPath, defaultRepositoryFullPath, legacyconfig);
	}
	
	public String getLang() {
		return language;
	}

}
