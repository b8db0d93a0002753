/*
 * Carries an indexing error message with two optional extras, a logging level and a locale name.
 * Each constructor that takes a level first chains to the matching constructor without a level,
 * then stores the level, so isLevelSet reports whether a level was supplied. getLocale turns the
 * stored locale name into a Locale through InyoUtil, or falls back to the JVM default when no name
 * was kept.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.util.Locale;
import java.util.logging.Level;

public class InyoException extends ExtendedException
{

    private static final String copyright = "Example Confidential OCO Source Materials " +
                                            "\u00A9 Copyright Example Corp. 2006, 2012.   " +
                                            "US Government Users Restricted Rights - " +
                                            "Use, duplication or disclosure restricted " +
                                            "by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Try not to set any levels here, if need occurs move levels into
     * constructors for specific error types
     */
    private Level level = null;

	private static final long serialVersionUID = -2324240053718228317L;
	/**
	 * Locale name kept as a string; it stays null unless a locale-taking constructor or setLocale
	 * sets it.
	 */
	private String locale;

    public InyoException(Message messageIn)
    {
        super(messageIn);
    }
	public InyoException(Level level, Message messageIn) {
		this (messageIn);
		this.level = level;
	}

    public InyoException(Message messageIn, Throwable cause)
    {
        super(messageIn, cause);
    }
	public InyoException(Level level, Message messageIn, Throwable cause) {
		this (messageIn, cause);
		this.level = level;
	}
	/**
	 * Chains through the level-and-cause constructor, then adds the locale name, so all three
	 * extras end up set.
	 */
	public InyoException(Level level, Message messageIn, String locale, Throwable cause) {
		this (level, messageIn, cause);
		this.locale = locale;
	}
	/**
	 * True only when a constructor taking a Level was given a non-null one; the constructors
	 * without a level leave it null and nothing else assigns it.
	 */
	public boolean isLevelSet (){
		return level != null;
	}
	public Level getLevel() {
		return level;
	}

    public InyoException(Message messageIn, String locale)
    {
        super(messageIn);
        this.locale = locale;
    }	
	public InyoException(Level level, Message messageIn, String locale) {
		this (messageIn, locale);
		this.level = level;
	}

    public InyoException(String messageStr, Throwable cause)
    {
        super(messageStr, cause);
        locale = null;
    }

	public InyoException(Level level, String messageStr, Throwable cause) {
		this (messageStr, cause);
		this.level = level;
	}
	
    public InyoException(String messageStr, Throwable cause, String locale)
    {
        super(messageStr, cause);
        this.locale = locale;
    }
	public InyoException(Level level, String messageStr, Throwable cause, String locale) {
		this (messageStr, cause, locale);
		this.level = level;
	}

    public InyoException(String messageStr)
    {
        super(messageStr);
    }	
	public InyoException(Level level, String messageStr) {
		super (messageStr);
		this.level = level;
	}

    /**
     * Keeps only the other exception's non-localized message and cause; no level or locale is set
     * here.
     */
    public InyoException(ExtendedException ex)
    {
        super(ex.getNonLocalizedMessage(), ex.getCause());
    }

    
	public InyoException(Level level, ExtendedException ex) {
		this (ex);
		this.level = level;
	}

    public InyoException(Throwable cause)
    {
        super(cause);
    }	
	public InyoException(Level level, Throwable cause) {
		this (cause);
		this.level = level;
	}
    
    public void setLocale(String locale){
        this.locale=locale;
    }
    public Locale getLocale()
    {
        // With a stored name, for example "fr", the Locale comes from InyoUtil.getLocale; with
        // none, Locale.getDefault is returned, so a missing name gives the default locale rather
        // than null.
        Locale ret=null;
        if ( locale != null )
        {
            ret = InyoUtil.getLocale(locale);
        }
        else
        {
            ret = Locale.getDefault();
        }
        return ret;
    }
    /**
     * <p>Tester method</p>
     * @param args java.lang.String[]
     */
    public static void main(String[] args)
    {
    }
}
