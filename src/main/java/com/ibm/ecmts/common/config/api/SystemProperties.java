/*
 * Joins the collection-level and base system property operations, adding no members.
 */
package com.ibm.ecmts.common.config.api;

public interface SystemProperties extends CollectionProperties, BaseSystemProperties {

}
