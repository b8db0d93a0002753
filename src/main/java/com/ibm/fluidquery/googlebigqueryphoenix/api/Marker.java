/*
 * Declares no methods; implementing it adds no behaviour or contract.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

public interface Marker {

}
