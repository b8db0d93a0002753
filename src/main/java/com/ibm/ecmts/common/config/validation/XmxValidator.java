package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.es.nuvo.common.Message;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Validator for Xmx entries. <br>
 * Accepts for example:
 *  <ol>
 *  <li><b>1024k</b></li>
 *  <li><b>750m</b></li>
 *  <li><b>1g</b></li>
 *  <li><b>2048M</b> (capital units work as well)</li>
 *  <li><b>1200000</b> (no unit)</li>
 *  <li><b>null</b> (not checked)</li>
 *  </ol>
 * and rejects for example:
 * <ol>
 * <li>1.1g</li>
 * <li>1000mm</li>
 * <li>gm</li>
 * </ol>
 */
public class XmxValidator implements Validator {

	@Override
	public String getDescription() {
		return new Message("D0123E.MEM_INVALID_VAL").getFormattedText();
	}

	@Override
	public void validate(CFGAnnotation annotation, Repository repository, Object value, Method getter) throws ValidationException {
		// The outer group repeats, so a digit run and optional unit may appear several times:
		// "1g2m" matches, while "1000mm" and "1.1g" do not. The '|' inside the brackets is a
		// literal character, so "1|" also matches.
		Pattern regex = Pattern.compile("((\\d)+[m|g|k|M|G|K]?)+");
		// A null value is never checked; any other value is checked through its toString().
		if (value != null && !regex.matcher(value.toString()).matches()) {
			// substring(3) strips the "get" prefix, so getMaxHeap yields "MaxHeap"; it assumes the
			// getter name has at least three characters.
			throw new ValidationException(
					new Message("D0119E.INVALID_VAL", value.toString(), 
							getter.getName().substring(3), getDescription()), CFG.getLocale());
		}
	}

}
