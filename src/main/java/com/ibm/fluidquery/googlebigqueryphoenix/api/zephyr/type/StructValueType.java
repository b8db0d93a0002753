/*
 * Exposes one shared instance, INSTANCE, of this ObjectSubtype subclass, which adds no members.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

public class StructValueType extends ObjectSubtype {

  public final static StructValueType INSTANCE = new StructValueType();

}
