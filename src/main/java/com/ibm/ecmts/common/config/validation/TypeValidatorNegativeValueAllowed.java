/*
 * Applies the same XML and OBJECT type checks as TypeValidator but with no sign test, so any value
 * of the matching wrapper type passes, including 0 and negatives. Null passes, and return types
 * other than Integer, Long, Float and Boolean are not examined.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class TypeValidatorNegativeValueAllowed implements Validator {
	private static final Logger logger = Logger.getLogger(TypeValidatorNegativeValueAllowed.class.getName());
	@Override
	public String getDescription() {
		Message m = new com.ibm.es.nuvo.common.Message("D0122E.TYPE_INVALID_VAL");
		return m.getFormattedText();	
	}
	
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		// The XML message carries the full method name, while the OBJECT messages drop its first
		// three characters.
		if (annotations.type() == CFGAnnotation.PropertyType.XML && value!=null && !isXML(value.toString())) {
			throw new ValidationException(new com.ibm.es.nuvo.common.Message(
					"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName(),
							getDescription() }), CFG.getLocale());
		}
		if (annotations.type() == CFGAnnotation.PropertyType.OBJECT) {
			// Integer -5 passes; the String "-5" fails because only the wrapper type is tested.
			if (method.getReturnType().equals(Integer.class) && value!=null && !(value instanceof Integer))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());
			if (method.getReturnType().equals(Long.class) && value!=null && !(value instanceof Long))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());
			// A Double given for a Float property fails, since no numeric widening is attempted.
			if (method.getReturnType().equals(Float.class) && value!=null && !(value instanceof Float))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());
			// Boolean checks only the type, as in TypeValidator.
			if (method.getReturnType().equals(Boolean.class) && value!=null && (!(value instanceof Boolean)))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());

		}
	}

	/**
	 * Same substring test as TypeValidator, matching the declaration anywhere in the text.
	 */
	private boolean isXML(String xml) {
		return xml.contains("<?xml version=");
	}

}
