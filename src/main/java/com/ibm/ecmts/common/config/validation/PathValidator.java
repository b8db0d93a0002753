/*
 * Accepts a path value that already exists; otherwise it tries to create the path with all parent
 * directories and rejects the value only if it still does not exist afterwards. Null passes.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.io.File;
import java.lang.reflect.Method;

public class PathValidator implements Validator {
	
	@Override
	public String getDescription() {
		Message m = new Message("D0121E.PATH_INVALID_VAL");
		return m.getFormattedText();	
	}
	
	@Override
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		if (value==null)
			return;
		
		if ( value instanceof String ) {
			File path = new File((String)value);
			if (path.exists())
				return;
		}
		
		// the path doesn't exist yet: try to create it
		File path = new File((String)value);

		// The result of mkdirs is not used; the exists check that follows decides, so a directory
		// created concurrently still passes.
		path.mkdirs();
		if (!path.exists())
			throw new ValidationException(new com.ibm.es.nuvo.common.Message(
					"D0119E.INVALID_VAL", new String[] { value.toString(), method.getName().substring(3),
							getDescription() }), CFG.getLocale());
	}

}
