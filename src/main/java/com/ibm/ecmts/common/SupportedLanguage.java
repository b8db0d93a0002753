package com.ibm.ecmts.common;

/**
 * One language the server supports, as a code and a display name, for example "en" and "English".
 */
public class SupportedLanguage {

	private String code;
	private String name;

	/**
	 * Neither value is checked, so either may be null.
	 */
	public SupportedLanguage(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
