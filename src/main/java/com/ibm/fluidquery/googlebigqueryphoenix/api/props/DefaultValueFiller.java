/*
 * Fills unset numeric connection properties from their descriptors while properties are prepared.
 * For a DOUBLE, INTEGER or LONG descriptor, a value that is missing or zero is replaced by the
 * descriptor's value. Descriptors of any other type fall through the switch untouched, and
 * validate checks nothing.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;

public class DefaultValueFiller implements PropertyHook {

	public static final DefaultValueFiller INSTANCE = new DefaultValueFiller();

	@Override
	public void prepare(AbstractSqlDriver driver,
			PropertyDescriptor desc,
			ConnectionProperties2 properties) {
		switch (desc.getType()) {
		case DOUBLE:
			final Double doubleValue = properties.getDouble(desc.getName());
			// The null test must come first, because comparing a null Double with 0.0d would unbox
			// it and throw. Zero counts as unset, so a stored 0 with a descriptor value of 500
			// becomes 500, and a caller cannot keep an explicit zero here.
			if (doubleValue == null || doubleValue == 0.0d) {
				properties.setValue(desc.getName(), desc.getValue());
			}
			break;
		case INTEGER:
			final Integer intValue = properties.getInteger(desc.getName());
			if (intValue == null || intValue == 0) {
				properties.setValue(desc.getName(), desc.getValue());
			}
			break;
		case LONG:
			final Long longValue = properties.getLong(desc.getName());
			if (longValue == null || longValue == 0L) {
				properties.setValue(desc.getName(), desc.getValue());
			}
			break;
		}
	}

	@Override
	public void validate(AbstractSqlDriver driver,
			PropertyDescriptor desc,
			ConnectionProperties2 properties) {
		
	}
}
