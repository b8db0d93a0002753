package com.ibm.ecmts.common.config.meta;

/**
 * Collection-scoped property name, compared by its text.
 */
public class CollectionProperty implements Property {

    private String property;

    CollectionProperty(String property) {
        this.property = property;
    }

    @Override
    public String name() {
        return property;
    }

    @Override
    public int hashCode() {
        return property.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only another CollectionProperty with the same name is equal;
        // any other argument, including null, is not.
        return obj instanceof CollectionProperty && name().equals(((CollectionProperty) obj).name());
    }

    @Override
    public String toString() {
        return name().toString();
    }
}
