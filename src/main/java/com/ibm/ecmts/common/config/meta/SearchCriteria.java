/*
 * A CFGProperty that callers in any package can build and change. Public constructors cover empty,
 * key-only, flags-only, full and parsed-text creation, and public setters replace single fields.
 */
package com.ibm.ecmts.common.config.meta;

import com.ibm.ecmts.common.config.meta.CFGAnnotation.PropertyType;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.Scope;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.SubSystem;

public class SearchCriteria extends CFGProperty {

    public SearchCriteria(Property property, boolean editable, boolean restart, boolean cascading, boolean internal, PropertyType type, Scope scope,
                          SubSystem subSystem) {
        super(property, editable, restart, cascading, internal, type, scope, subSystem);
    }

    /**
     * All fields start null, so the boolean getters throw until the flags are set.
     */
    public SearchCriteria() {

    }

    /**
     * Parses the same text form as PropertyMetadata, with system selecting SystemProperty instead
     * of CollectionProperty for the key.
     */
    public SearchCriteria(String cfg, boolean system) {

        fromString(cfg, system);
    }

    public SearchCriteria(Property property) {
        super(property);
    }

    public SearchCriteria(Property property, Object value, boolean editable, boolean restart, boolean cascading, boolean internal, PropertyType type,
                          Scope scope, SubSystem subSystem, String description) {

        super(property, value, editable, restart, cascading, internal, type, scope, subSystem, description);
    }

    public void setName(Property property) {

        this.name = property;
    }

    public void setValue(Object value) {

        this.value = value;
    }

    public void setDefaultValue(Object defaultValue) {

        this.defaultValue = defaultValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Accepts null to clear the flag. isEditable then throws until the flag is set again.
     */
    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setRestart(Boolean restart) {
        this.restart = restart;
    }

    public void setCascading(Boolean cascading) {
        this.cascading = cascading;
    }

    /**
     * Sets the flag that toString writes as Internal and isAdvanced reads.
     */
    public void setAdvanced(Boolean internal) {
        this.advanced = internal;
    }

    public void setType(PropertyType type) {
        this.type = type;
    }

    /**
     * There is no setter for hidden or subSystem, so those come only from constructors or parsed
     * text.
     */
    public void setScope(Scope scope) {
        this.scope = scope;
    }
}
