/*
 * Exposes one shared instance, INSTANCE, of this ScalarSubtype subclass, which adds no members.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

public class ObjectValueType extends ScalarSubtype {

  public final static ObjectValueType INSTANCE = new ObjectValueType();
}
