package com.ibm.ecmts.client.api;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.util.Locale;

/**
 * <pre>
 * General exception thrown if an internal error or the back-end server threw an exception.
 * This class extends <code>ExtendedException</code>. See
 * <code>getMainErrorCode</code> and <code>getSubErrorCode</code> for information on how to obtain
 * an error code from the exception.
 * </pre>
 */
public class GeneralClientException extends ExtendedException {

	private static final String copyright = 
		"IBM Confidential " +                             //$NON-NLS-1$
		"OCO Source Materials " +                         //$NON-NLS-1$
		"\u00A9 Copyright IBM Corp. 2006, 2012." + //$NON-NLS-1$
		"   " +                                           //$NON-NLS-1$
		"US Government Users Restricted Rights - " +      //$NON-NLS-1$
		"Use, duplication or disclosure restricted " +    //$NON-NLS-1$
		"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	

    private String locale = null; 

	/**
	 * Changing this breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = -2324240053718228317L;
	
	private String mainErrorCode = ""; //$NON-NLS-1$ 
	public String subErrorCode = ""; //$NON-NLS-1$ 
	private String localizedText; 
	
	/**
	 * Neither sub code nor parseCause is used here, so subErrorCode stays "".
	 */
	public GeneralClientException(Message messageIn, String locale, Throwable cause) {
		super(messageIn, cause);
		mainErrorCode = messageIn.getKey();
		this.locale = locale;
	    localizedText = messageIn.getFormattedTextWithDisplayKey(InyoUtil.getLocale(this.locale));
	}
	public GeneralClientException(Throwable cause) {
		super(cause);
	}
	
	public GeneralClientException(Message msg, String locale) {
		super(msg);
		mainErrorCode = msg.getKey();
		this.locale = locale;
	    localizedText = msg.getFormattedTextWithDisplayKey(InyoUtil.getLocale(this.locale));
	    // A Message-based exception reports its key as both the main and the sub code.
	    subErrorCode = mainErrorCode; 
	}
	public GeneralClientException(String key, String locale) {
		super(new Message(key));
		mainErrorCode = key;
        localizedText = message.getFormattedTextWithDisplayKey(InyoUtil.getLocale(locale));
        // This must be set before parseCause, which reads this.locale to localize the marker text.
        this.locale = locale; 
        subErrorCode = parseCause(key);
	}
	
	public GeneralClientException(String key, String val, String locale) {
		super(new Message(key));
		mainErrorCode = key;
		// The caller's text is used verbatim as the message, and it is also scanned for the sub
		// code.
		localizedText = val;
		this.locale = locale; 
        subErrorCode = parseCause(val);
	}
	
	/**
	 * Takes the first "IQQ" code after the localized nested-exception marker, up to the next
	 * space. For example, "...IQQ31403 failed" gives "IQQ31403".
	 */
	private String parseCause(String errorText){
		// Locate the nested exception string
		Message ProblemCauseText = new Message("A1741I.nested.exceptions");
		Locale localeObj = null; 
		if ( locale != null ) 
			localeObj = InyoUtil.getLocale(locale);
		
		int indexOfCause = errorText.indexOf(ProblemCauseText.getText(localeObj));
		// Search the rest of the text for an IQQ error code
		int indexOfProduct = errorText.indexOf( "IQQ", indexOfCause ); //$NON-NLS-1$ 
		int indexOfSpace = errorText.indexOf( " ", indexOfProduct ); //$NON-NLS-1$ 
        // The result is "" when no IQQ code is found or when no space follows it.
        if ( indexOfProduct >= 0 && indexOfSpace > 0 ) {
        	return errorText.substring( indexOfProduct, indexOfSpace );
        } else {
        	return ""; //$NON-NLS-1$ 
        } 
    }
	
	/**
	 * Localized text wins whenever a constructor set it. Otherwise the superclass message is used.
	 */
	public String getLocalizedMessage() {
		if( localizedText != null){
			return localizedText;
		}
		else
			return super.getMessage(); 
	}
	
	public String getMessage() {
		if( localizedText != null){
			return localizedText;
		}
		else
			return super.getMessage(); 
	}
	
	/**
	 * Main error code, e.g. A1700E.
	 * @return main error code
	 */
	public String getMainErrorCode(){
		return this.mainErrorCode;
	}
	
	/**
	 * Sub error code, e.g. IQQ31403
	 * @return sub error code 
	 */
	public String getSubErrorCode(){
		return this.subErrorCode;
	}
}
