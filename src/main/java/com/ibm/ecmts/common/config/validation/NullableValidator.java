/*
 * Rejects a null property value unless the current call stack shows a clear operation in progress.
 * The message names the setter without its first three characters.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class NullableValidator implements Validator {
	private static final Logger logger = Logger.getLogger(NullableValidator.class.getName());
	@Override
	public String getDescription() {
		Message m = new com.ibm.es.nuvo.common.Message("D0120E.NULL_INVALID_VAL");
		return m.getFormattedText();	
	}

	@Override
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		// For a method named setHost, the message names Host.
		if (value==null && !isClearCall())
			throw new ValidationException(new com.ibm.es.nuvo.common.Message(
					"D0119E.INVALID_VAL", new String[] { "null", method.getName().substring(3),
							getDescription() }), CFG.getLocale());
	}
	
	/**
	 * Scans every frame of the current thread's stack; any method name containing clear, such as
	 * clearAll, counts, and null is then accepted.
	 */
	private boolean isClearCall()
	{
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (int i=0; i<trace.length; i++) {
			StackTraceElement stackTraceElement = trace[i];
			if (stackTraceElement.getMethodName().indexOf("clear")>=0)
				return true;
		}
		return false;
	}

}
