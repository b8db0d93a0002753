package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;

import java.lang.reflect.Method;

/**
 * Contract for checking one configuration value in the context of the whole repository.
 */
public interface Validator {
	
	/**
	 * This method should validate the passed value.<br> 
	 * All relevant info is passed to the method so that a value can be validated in its context.<br> 
	 * <b>Don't remove anything from the method signature</b>
	 * <ol>
	 * <li>annotation should contain any additional params (like in/out range values) you might need for checking.</li>
	 * <li>repository is the entire configuration, so a value can be checked against other values.<br>
	 * getter method of the property is passed as well, useful for your description if you choose to echo the value in an exception</li>
	 * </ol> 
	 * @param annotation
	 * @param repository The entire configuration which holds the value you are currently validating. 
	 * @param value the value you are currently checking
	 * @param getter the getter of the parent object containing this value. Valuable to a developer when you want to echo something like: 'the value you selected for parameter myFoo which is on our object Bar.Bazz is not valid, because....'
	 * @throws ValidationException if the value is not valid
	 */
	public void validate(CFGAnnotation annotation, Repository repository, Object value, Method getter) throws ValidationException;
	
	/**
	 * Returns a human-readable description of what this validator accepts, used when building
	 * error messages.
	 */
	public String getDescription();

}
