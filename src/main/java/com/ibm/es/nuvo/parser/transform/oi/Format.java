package com.ibm.es.nuvo.parser.transform.oi;

/**
 * The output formats the outside-in text extractor produces; the name is the value of the
 * "format" property of a transformation request.
 */
public enum Format {
	/** SearchML 3 (XML), extractor command 3. */
	SEARCH_ML3("searchml3"),
	/** SearchML in HTML form, extractor command 4. */
	SEARCH_HTML("searchhtml"),
	/** HTML, extractor command 5. */
	HTML("html");

	private final String name;

	private Format(String name) {
		this.name = name;
	}

	/**
	 * This is the request property value, not the constant name: SEARCH_ML3 gives "searchml3".
	 */
	public String getName() {
		return name;
	}
}
