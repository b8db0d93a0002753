/*
 * Checks that an Integer-returning property value lies between the min and max given at
 * construction, both bounds inclusive; subclasses fix these bounds in their constructors. validate
 * performs the check, and getDescription supplies the range text placed in the error message.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class RangeValidator implements Validator {
	private static final Logger logger = Logger.getLogger(RangeValidator.class.getName());


	/**
	 * Inclusive lower bound: with min 20, a value of 20 passes and 19 is rejected.
	 */
	private int min;
	private int max;
	
	public RangeValidator(int min, int max)
	{
		this.min=min;
		this.max=max;
	}
	
	@Override
	public String getDescription() {
		Message m = new com.ibm.es.nuvo.common.Message("D0124E.RANGE_INVALID_VAL", min, max);
		return m.getFormattedText();	
	}
	
	@Override
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		
		// Properties whose annotation type is not OBJECT are rejected outright; for OBJECT
		// properties, null values and non-Integer return types pass.
		if (annotations.type() == CFGAnnotation.PropertyType.OBJECT) {
			if (method.getReturnType().equals(Integer.class) 
					&& value!=null 
					&& (!(value instanceof Integer) || ((Integer)value).intValue()<min || ((Integer)value).intValue()> max))
				throw new ValidationException(new com.ibm.es.nuvo.common.Message(
						"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
								getDescription() }), CFG.getLocale());
		}
		else
			throw new ValidationException(new com.ibm.es.nuvo.common.Message(
					"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
							getDescription() }), CFG.getLocale());
	}

}
