/*
 * Marks a result type as an XmlElement without adding members.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.XmlElement;

public interface ColumnarResult extends XmlElement {
}
