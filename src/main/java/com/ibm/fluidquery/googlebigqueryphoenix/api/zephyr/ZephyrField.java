package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * A field of a table that the service describes, made from its native type name; adapters
 * override {@link #prepareField(RequestContext)} to adapt the field to the session's options.
 */
public class ZephyrField extends TypedColumn {

   public ZephyrField(ZephyrTable table, String nativeType) {
      super(table, nativeType);
   }

   /**
    * Readies the field for the session: a field nested in a complex field gets the path below
    * that field's path.
    */
   public void prepareField(RequestContext context) {
      // A type is set only when none is there yet and the field sits in a scope, so calling this
      // again keeps a type already assigned.
      if (dataType == null && getScope() != null) {
         // The type is a path under the scope's metadata, named by this field's name, with the
         // simple ordinal.
         dataType = new MetaPath(getScope().getMetadata(), name, SqlType.simpleOrdinal);
      }
   }
}
