/*
 * Checks the shape of a property value by its annotation type. XML values must contain an XML
 * declaration. OBJECT values must match an Integer, Long, Float or Boolean return type, and the
 * numeric ones must be strictly positive. Null values pass every check, and other return types are
 * not examined.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class TypeValidator implements Validator {
	private static final Logger logger = Logger.getLogger(TypeValidator.class.getName());
	@Override
	public String getDescription() {
		Message m = new com.ibm.es.nuvo.common.Message("D0122E.TYPE_INVALID_VAL");
		return m.getFormattedText();	
	}
	
	@Override
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		// Unlike the numeric checks, this message names the full method rather than dropping its
		// first three characters.
		if (annotations.type() == CFGAnnotation.PropertyType.XML && value!=null && !isXML(value.toString())) {
			throw new ValidationException(new com.ibm.es.nuvo.common.Message(
					"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName(),
							getDescription() }), CFG.getLocale());
		}
		if (annotations.type() == CFGAnnotation.PropertyType.OBJECT && value!=null) {
			// Zero is rejected as well: Integer 0 and -3 fail, 1 passes, and a Long given for an
			// Integer property fails the type test.
			if (method.getReturnType().equals(Integer.class) && (!(value instanceof Integer) || ((Integer)value)<=0))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());
			if (method.getReturnType().equals(Long.class) && (!(value instanceof Long)  || ((Long)value)<=0l))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());
			if (method.getReturnType().equals(Float.class) && (!(value instanceof Float) || ((Float)value)<=0f))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());
			// Booleans have no range, so only the type is checked.
			if (method.getReturnType().equals(Boolean.class) && (!(value instanceof Boolean)))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());

		}
	}

	/**
	 * A substring test anywhere in the text, so leading content or a missing root element still
	 * passes.
	 */
	private boolean isXML(String xml) {
		//TODO improve the obscure handled formatting of the xml string
		return xml.indexOf("<?xml version=")>=0;
	}

}
