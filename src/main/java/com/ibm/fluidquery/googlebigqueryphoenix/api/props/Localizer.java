/*
 * Declares one mapping call that takes a bundle name and a string and returns a string.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

public interface Localizer {

	String mapProperty(String bundleName, String string);

}
