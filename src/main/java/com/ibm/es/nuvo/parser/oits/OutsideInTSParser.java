/*
 * Subclass that adds no members and inherits all behaviour from OutsideInParser.
 */
package com.ibm.es.nuvo.parser.oits;

import com.ibm.es.nuvo.parser.transform.oi.OutsideInParser;

public class OutsideInTSParser extends OutsideInParser {
}
