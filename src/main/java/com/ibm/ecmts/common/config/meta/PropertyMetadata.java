/*
 * Metadata type that only this package can construct, as PropertyFactory does. It is built either
 * by parsing the text form or from explicit values that include hidden and the default value.
 */
package com.ibm.ecmts.common.config.meta;

import com.ibm.ecmts.common.config.meta.CFGAnnotation.PropertyType;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.Scope;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.SubSystem;

public class PropertyMetadata extends CFGProperty {

    /**
     * Fields missing from cfg stay null, and inherited stays SYSTEM.
     */
    PropertyMetadata(String cfg, boolean system) {

        fromString(cfg, system);
    }

    PropertyMetadata(Property property, Object value, boolean editable, boolean restart, boolean cascading, boolean internal,
                     boolean hidden, PropertyType type, Scope scope, SubSystem subSystem, String description, Object defaultVal) {
        super(property, value, editable, restart, cascading, internal, hidden, type, scope, subSystem, description, defaultVal);
    }
}
