/*
 * Exposes one shared instance, INSTANCE, of this ObjectSubtype subclass, which adds no members.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

public class ArrayValueType extends ObjectSubtype {

  public final static ArrayValueType INSTANCE = new ArrayValueType();

}
