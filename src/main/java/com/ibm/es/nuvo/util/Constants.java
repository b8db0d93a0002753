package com.ibm.es.nuvo.util;

/**
 * class that represents Whitney constants
 */
public class Constants {


    /**
     * The property name and its placeholder form have to stay in step.
     */
    protected static final String WHITNEY_HOME = "whitney.home";
    protected static final String PARAM_WHITNEY_HOME = "${whitney.home}";


    /**
     * Crawler types
     */    
    public enum CrawlerType {
       Web
    };
}
