/*
 * Validates a String holding several directory paths joined by the platform path separator,
 * rejecting the first entry that is empty, missing, not a directory or not absolute. isPathValid
 * records the reason in the description field, and getDescription then supplies that text to the
 * error message. A description is therefore only meaningful after a failed check.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.io.File;
import java.lang.reflect.Method;

public class PathListValidator implements Validator {

	private String description;

	public String getDescription() {
		return description;
	}

	@Override
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		
		if (value == null)
			return;
		
		if (value instanceof String) {
			String v = (String) value;
			// On Unix, a:b:c yields three entries, and the empty middle entry from a::b fails as
			// an empty path.
			String[] paths = v.split(File.pathSeparator);
			for (String path : paths)
				if (!isPathValid(path))
					throw new ValidationException(new com.ibm.es.nuvo.common.Message(
							"D0119E.INVALID_VAL",
							new String[] { path, method.getName().substring(3),
									getDescription() }), CFG.getLocale());
		} else
			throw new ValidationException(new com.ibm.es.nuvo.common.Message(
					"D0119E.INVALID_VAL", new String[] {
							value.getClass().getName(),
							method.getName().substring(3),
							"Wrong object type is accepted by PathListValidator method (expected String)" }),
					CFG.getLocale());

	}

	private boolean isPathValid(String path) {
		// Strips one pair of surrounding quotes, so '/data' becomes /data; a bare '' has nothing
		// inside and is kept as is.
		if (path.matches("'.+'|\".+\""))
			path = path.substring(1,path.length()-1);
		if (path == null || path.length() == 0) {
			description = "Empty path is not supported";
			return false;
		}
		if( path.equals("*") )
			return true;

		File directory = new File(path);
		if (!directory.isDirectory() || !directory.exists()) {
			description = "The target path not exists or it's not a directory";
			return false;
		} else if (!directory.isAbsolute()) {
			description = "Provided directory \"" + directory + "\" is either not absolute path or not in canonical form";
			return false;
		}

		return true;
	}

}
