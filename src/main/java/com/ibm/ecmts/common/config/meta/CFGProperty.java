/*
 * Carries one configuration property, made of its key, value, default value, Boolean flags, type,
 * scope and subsystem, and converts it to and from a text form. toString writes every key in one
 * fixed order and writes absent values as the word null. fromString accepts the keys in any order,
 * so text from toString rebuilds the same fields except description and inherited, which the text
 * never holds. PropertyMetadata and SearchCriteria call fromString from their constructors, and
 * other packages reach the package-private reset and inherited-scope methods through
 * PropertyFactory. Flags are Boolean objects so an unknown flag can stay null.
 */
package com.ibm.ecmts.common.config.meta;

import com.ibm.ecmts.common.config.meta.CFGAnnotation.PropertyType;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.Scope;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.SubSystem;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Holder for one property's value and metadata with a text form of the shape Name#x^Value#y^...;
 * compareTo orders by property name.
 */
public class CFGProperty implements Comparable {

    // Name of the property
    protected Property name = null;

    // Value of the name of the property
    protected Object value = null;

    // Default value for the name of the property
    protected Object defaultValue = null;

    // Description string of the property
    protected String description = null;

    // Indicating if property is editable or not
    protected Boolean editable = null;

    // Indicating if property require restart or not
    protected Boolean restart = null;

    // Indicating if property cascading to the collections or not
    protected Boolean cascading = null;

    // Indicating if property is advanced so dont show it in GUI Advanced button
    protected Boolean advanced = null;

    // Indicating if property is hidden so dont show it in GUI
    protected Boolean hidden = null;

    // Range: Object, Path, Link, XML
    protected PropertyType type = null;

    /**
     * Level at which the property applies (ALL, SYSTEM or COLLECTION). It is part of both equals
     * and hashCode.
     */
    protected Scope scope = null;

    /**
     * Subsystem the property belongs to. equals compares it, but hashCode leaves it out.
     */
    protected SubSystem subSystem = null;

    /**
     * Scope the value is taken from. It starts as SYSTEM, changes only through markInherited, and
     * is not part of equals, hashCode or the text form.
     */
    private Scope inherited = Scope.SYSTEM;

    /**
     * Sets only the key, the flags and the classification, storing internal as advanced. The
     * value, default value, description and hidden stay null.
     */
    public CFGProperty(Property name, boolean editable, boolean restart, boolean cascading, boolean internal,
                    PropertyType type, Scope scope, SubSystem subSystem) {

        this.name = name;
        this.editable = editable;
        this.restart = restart;
        this.cascading = cascading;
        this.advanced = internal;
        this.type = type;
        this.scope = scope;
        this.subSystem = subSystem;
    }

    /**
     * Leaves every field null except inherited, so fromString or setters must fill in the flags
     * before the boolean getters are used.
     */
    public CFGProperty() {

    }

    public CFGProperty(Property name) {

        this.name = name;
    }

    /**
     * The only constructor that sets hidden and the default value. internal is stored as advanced.
     */
    public CFGProperty(Property name, Object value, boolean editable, boolean restart, boolean cascading,
                    boolean internal, boolean hidden, PropertyType type, Scope scope, SubSystem subSystem,
                    String description, Object defaultVal) {

        this.name = name;
        this.value = value;
        this.description = description;
        this.editable = editable;
        this.restart = restart;
        this.cascading = cascading;
        this.advanced = internal;
        this.hidden = hidden;
        this.type = type;
        this.scope = scope;
        this.subSystem = subSystem;
        this.defaultValue = defaultVal;
    }

    /**
     * Like the full constructor, but hidden and the default value stay null.
     */
    public CFGProperty(Property name, Object value, boolean editable, boolean restart, boolean cascading,
                    boolean internal, PropertyType type, Scope scope, SubSystem subSystem, String description) {

        this.name = name;
        this.value = value;
        this.description = description;
        this.editable = editable;
        this.restart = restart;
        this.cascading = cascading;
        this.advanced = internal;
        this.type = type;
        this.scope = scope;
        this.subSystem = subSystem;
    }

    public Property getName() {
        return name;
    }

    public Object getValue() {
        return this.value;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Unboxes the Boolean field, so calling this while the flag is null throws
     * NullPointerException. The same holds for isRestart, isCascading, isHidden and isAdvanced.
     */
    public boolean isEditable() {
        return this.editable;
    }

    public boolean isRestart() {
        return this.restart;
    }

    public boolean isCascading() {
        return this.cascading;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isAdvanced() {
        return this.advanced;
    }

    public PropertyType getType() {
        return this.type;
    }

    public Scope getScope() {
        return this.scope;
    }

    public SubSystem getSubSystem() {
        return this.subSystem;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Package-private, like the three mutators below. Other packages reach them through
     * PropertyFactory.
     */
    Scope getInherited() {
        return this.inherited;
    }

    /**
     * Replaces the value without any check. PropertyFactory.resetPropertyMetadata calls
     * resetDefaultValue first and this second.
     */
    void resetValue(Object value) {
        this.value = value;
    }

    void resetDefaultValue(Object value) {
        this.defaultValue = value;
    }

    void markInherited(Scope inherited) {
        this.inherited = inherited;
    }

    /**
     * Mixes name, value, type and scope with the multiplier 31, counting a null field as 0. With
     * all four null, 1 is multiplied by 31 four times, giving 923521.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((this.name != null) ? this.name.hashCode() : 0);
        result = PRIME * result + ((this.value != null) ? this.value.hashCode() : 0);
        result = PRIME * result + ((this.type != null) ? this.type.hashCode() : 0);
        result = PRIME * result + ((this.scope != null) ? this.scope.hashCode() : 0);
        return result;
    }

    /**
     * Compares name, value, type, scope, subsystem and the five flags, but not description,
     * default value or inherited. For each field a mismatch is reported only when this side is
     * null and the other is not, or when both are set and differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof CFGProperty)) return false;
        final CFGProperty other = (CFGProperty) obj;
        if (this.name == null && other.name != null) return false;
        // Names are compared by their toString text, so a SystemProperty and a CollectionProperty
        // with the same name string count as the same name here.
        if (this.name != null && other.name != null && !this.name.toString().equals(other.name.toString())) return false;
        if (this.value == null && other.value != null) return false;
        if (this.value != null && other.value != null && !this.value.equals(other.value)) return false;
        if (this.type == null && other.type != null) return false;
        if (this.type != null && other.type != null && !this.type.equals(other.type)) return false;
        if (this.scope == null && other.scope != null) return false;
        if (this.scope != null && other.scope != null && !this.scope.equals(other.scope)) return false;
        if (this.subSystem == null && other.subSystem != null) return false;
        if (this.subSystem != null && other.subSystem != null && !this.subSystem.equals(other.subSystem)) return false;
        if (this.editable == null && other.editable != null) return false;
        if (this.editable != null && other.editable != null && !this.editable.equals(other.editable)) return false;
        if (this.restart == null && other.restart != null) return false;
        if (this.restart != null && other.restart != null && !this.restart.equals(other.restart)) return false;
        if (this.cascading == null && other.cascading != null) return false;
        if (this.cascading != null && other.cascading != null && !this.cascading.equals(other.cascading)) return false;
        if (this.advanced == null && other.advanced != null) return false;
        if (this.advanced != null && other.advanced != null && !this.advanced.equals(other.advanced)) return false;
        if (this.hidden == null && other.hidden != null) return false;
        if (this.hidden != null && other.hidden != null && !this.hidden.equals(other.hidden)) return false;
        return true;
    }

    @Override
    public String toString() {
        // Each flag is tested for null before its boolean getter is called, because the getter
        // would unbox the null. A null flag is written as the text null.
        StringBuilder sb = new StringBuilder();
        // name
        sb.append("Name#" + getName());
        // value
        sb.append("^Value#" + getValue());
        // default value
        sb.append("^DefaultValue#" + getDefaultValue());
        // editable
        sb.append(this.editable == null ? "^Editable#null" : "^Editable#" + isEditable());
        // restart
        sb.append(this.restart == null ? "^Restart#null" : "^Restart#" + isRestart());
        // internal
        sb.append(this.advanced == null ? "^Internal#null" : "^Internal#" + isAdvanced());
        // hidden
        sb.append(this.hidden == null ? "^Hidden#null" : "^Hidden#" + isHidden());
        // cascading
        sb.append(this.cascading == null ? "^Cascading#null" : "^Cascading#" + isCascading());
        // scope
        if (getScope() != null) {
            sb.append("^Scope#" + getScope().name());
        } else {
            // Appends the text null, which fromString reads back as a null field.
            sb.append("^Scope#" + (Object) null);
        }
        // subsystem
        if (getSubSystem() != null) {
            sb.append("^SubSystem#" + getSubSystem().name());
        } else {
            sb.append("^SubSystem#" + (Object) null);
        }
        // type
        if (getType() != null) {
            sb.append("^Type#" + getType().name());
        } else {
            sb.append("^Type#" + (Object) null);
        }
        // With only the key and value set, the output looks like
        // Name#port^Value#8080^DefaultValue#null^Editable#null^Restart#null^Internal#null^Hidden#null^Cascading#null^Scope#null^SubSystem#null^Type#null.
        return sb.toString();
    }

    /**
     * Parses the text form into this object's fields and replaces only those whose keys appear.
     * system picks a SystemProperty key instead of a CollectionProperty key for Name. Values are
     * kept as String, flags go through Boolean.valueOf, enum fields go through valueOf, and the
     * text null sets a field to null.
     */
    protected void fromString(String cfg, boolean system) {
        // The outer split on ^ gives one key#value segment per field. StringTokenizer skips empty
        // segments, so ^^ is harmless.
        StringTokenizer stringTokenizer = new StringTokenizer(cfg, "^");
        while (stringTokenizer.hasMoreTokens()) {
            String nameValueToken = stringTokenizer.nextToken();
            StringTokenizer valueTokenizer = new StringTokenizer(nameValueToken, "#");
            // Reads a key and then its value. A value is only the text up to the next # or ^, so
            // Value#a#b stores a and then treats b as an unknown key.
            while (valueTokenizer.hasMoreTokens()) {
                String token = valueTokenizer.nextToken();
                // A key with no following value, such as Value# at the end, makes nextToken throw
                // NoSuchElementException. That exception is caught, so the field keeps its earlier
                // value.
                try {
                    if (token.equals("Name")) {
                        token = valueTokenizer.nextToken();
                        // Fix property name for lower case
                        if (token != null && Character.isUpperCase(token.charAt(0))) {
                            // For example, MaxTextSize becomes maxTextSize, matching the constant
                            // Properties.maxTextSize.
                            token = token.substring(0, 1).toLowerCase() + token.substring(1);
                        }
                        // Set property name
                        this.name = (token == null || token.equals("null")) ? null : system ? PropertyFactory.systemProperty(token) : PropertyFactory
                                        .collectionProperty(token);
                    }
                    if (token.equals("Value")) {
                        token = valueTokenizer.nextToken();
                        // The value is stored as a String whatever its original type, so toString
                        // followed by fromString turns an Integer 100 into the String 100.
                        this.value = (token == null || token.equals("null")) ? null : token;
                    }
                    if (token.equals("DefaultValue")) {
                        token = valueTokenizer.nextToken();
                        this.defaultValue = (token == null || token.equals("null")) ? null : token;
                    }
                    if (token.equals("Editable")) {
                        token = valueTokenizer.nextToken();
                        // Boolean.valueOf gives true only for the word true in any letter case.
                        // Any other text, such as yes, gives false.
                        this.editable = (token == null || token.equals("null")) ? null : Boolean.valueOf(token);
                    }
                    if (token.equals("Restart")) {
                        token = valueTokenizer.nextToken();
                        this.restart = (token == null || token.equals("null")) ? null : Boolean.valueOf(token);
                    }
                    if (token.equals("Internal")) {
                        token = valueTokenizer.nextToken();
                        this.advanced = (token == null || token.equals("null")) ? null : Boolean.valueOf(token);
                    }
                    if (token.equals("Hidden")) {
                        token = valueTokenizer.nextToken();
                        this.hidden = (token == null || token.equals("null")) ? null : Boolean.valueOf(token);
                    }
                    if (token.equals("Cascading")) {
                        token = valueTokenizer.nextToken();
                        this.cascading = (token == null || token.equals("null")) ? null : Boolean.valueOf(token);
                    }
                    if (token.equals("Scope")) {
                        token = valueTokenizer.nextToken();
                        // Enum valueOf needs the exact constant name. Any other text throws
                        // IllegalArgumentException, which the NoSuchElementException handler does
                        // not catch.
                        this.scope = (token == null || token.equals("null")) ? null : Scope.valueOf(token);
                    }
                    if (token.equals("SubSystem")) {
                        token = valueTokenizer.nextToken();
                        this.subSystem = (token == null || token.equals("null")) ? null : SubSystem.valueOf(token);
                    }
                    if (token.equals("Type")) {
                        token = valueTokenizer.nextToken();
                        this.type = (token == null || token.equals("null")) ? null : PropertyType.valueOf(token);
                    }
                } catch (NoSuchElementException e) {

                }
            }
        }
    }

    /**
     * Compares the two String names case-sensitively, so IPV6 sorts before bufferSize because
     * uppercase letters come first. An argument that is not a CFGProperty throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        // Orders properties by the name of their property.
        return this.name.name().compareTo(((CFGProperty) o).name.name());
    }
}
