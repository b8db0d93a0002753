/*
 * Extends TypeValidator so that zero is accepted for Integer, Long and Float properties. The
 * parent checks run first, and only when they fail is a numeric OBJECT value re-checked against a
 * bound of zero inclusive. Failures of the XML or Boolean checks are rethrown unchanged.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class TypeValidatorZeroValueAllowed extends TypeValidator {
	private static final Logger logger = Logger.getLogger(TypeValidatorZeroValueAllowed.class.getName());

	/**
	 * Because this override is dynamically dispatched, messages thrown by the parent checks also
	 * carry this zero-allowed text.
	 */
	@Override
	public String getDescription() {
		Message m = new com.ibm.es.nuvo.common.Message("D0128E.TYPE_INVALID_VAL_ZERO_ALLOWED");
		return m.getFormattedText();	
	}
	
	@Override
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		try {
			//first, run through the standard type validator.
			super.validate(annotations, repository, value, method);
		}
		catch (ValidationException e) {
			//if that fails, check >= 0
			if (annotations.type() == CFGAnnotation.PropertyType.OBJECT && value!=null
					&& (method.getReturnType().equals(Integer.class) || method.getReturnType().equals(Long.class)
							|| method.getReturnType().equals(Float.class))) {
				// Integer 0 fails the parent's positive test but passes here; -1 fails both and is
				// rejected with a new exception.
				if (method.getReturnType().equals(Integer.class) && (!(value instanceof Integer) || ((Integer)value)< 0))
					throw new ValidationException(new com.ibm.es.nuvo.common.Message(
							"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
									getDescription() }), CFG.getLocale());
				if (method.getReturnType().equals(Long.class) && (!(value instanceof Long)  || ((Long)value)< 0l))
					throw new ValidationException(new com.ibm.es.nuvo.common.Message(
							"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
									getDescription() }), CFG.getLocale());
				if (method.getReturnType().equals(Float.class) && (!(value instanceof Float) || ((Float)value)< 0f))
					throw new ValidationException(new com.ibm.es.nuvo.common.Message(
							"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
									getDescription() }), CFG.getLocale());
			}
			else {
				// Non-numeric or non-OBJECT failures propagate as the parent raised them.
				throw e;
			}
		}
	}
}
