/*
 * Key for a system property, identified only by its name string, which also supplies its hashCode
 * and toString. Outside this package, instances come from PropertyFactory.systemProperty, because
 * the constructor is package-private.
 */
package com.ibm.ecmts.common.config.meta;

public class SystemProperty implements Property {

    private String property;

    SystemProperty(String property) {
        this.property = property;
    }

    public String name() {
        return property;
    }

    @Override
    public int hashCode() {
        return property.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return name().equals(((SystemProperty) obj).name());
    }

    @Override
    public String toString() {
        return name().toString();
    }
}
