/*
 * Checks a String DirectoryTypeForSearch value against the LuceneDirectoryForSearch enum names and
 * against the current operating system. The value is lowercased and parsed with valueOf. After
 * that, niofs and niofswithcache are refused on any Windows, and mmap is refused on 32-bit Windows
 * or 32-bit Linux. Every refusal carries getDescription's help text in the message.
 */
package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.PropertyFactory;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class DirectoryTypeForSearchValidator implements Validator {
	private static final Logger logger = Logger.getLogger(DirectoryTypeForSearchValidator.class.getName());

	@Override
	public String getDescription()
	{
		// Static help text, shown as the last message argument on every rejection.
		return "An invalid value was specified for the DirectoryTypeForSearch property. Specify one of the following values: "+
				"mmap - stores shared indexes by using memory mapped files (default for AIX, Linux zSeries, Linux64, Solaris, and Windows64 systems. Invalid on Windows32 or Linux32). "+
				"simplewithcache - for standard file input/output with buffer cache.  "+
				"simple - for standard file input/output (default for Windows32 systems). "+
				"niofs - stores shared indexes by using NIO (default for Linux32 systems. Invalid on Windows32/64 OS). "+
				"niofswithcache - stores shared indexes to buffer cache by using NIO.";
	}
	
	/**
	 * Non-String properties, null values and empty values pass untouched.
	 */
	@Override
	public void validate(CFGAnnotation annotation, Repository repository, Object value,
			Method method) throws ValidationException {
		
		//Only string values needs to be validated...
		if ( !method.getReturnType().equals(String.class) ||
			 (value == null) ||
			 (value.toString().isEmpty())	 
		   )
			return;
		
		// Lowercasing lets inputs such as MMAP or Simple match the lowercase enum constants.
		String dirForSearch = value.toString().toLowerCase();
		
		//Try to get enum obj from input string,exception if not present
		try {
		   // Any exception from valueOf, as for an unknown name like xyz, becomes the
		   // invalid-value error.
		   PropertyFactory.LuceneDirectoryForSearch.valueOf(dirForSearch);
		} catch(Exception e){
			throw new ValidationException(
        				new Message("D0119E.INVALID_VAL", new String[] { dirForSearch,
        						"DirectoryTypeForSearch", getDescription()
        						}),
        						CFG.getLocale());
		}
		
		//This condition shall not hold good for windows ... 
		//niofs or niofswithcache params
		if((PropertyFactory.LuceneDirectoryForSearch.valueOf(dirForSearch) == PropertyFactory.LuceneDirectoryForSearch.niofs ||
				PropertyFactory.LuceneDirectoryForSearch.valueOf(dirForSearch) == PropertyFactory.LuceneDirectoryForSearch.niofswithcache) && 
				InyoUtil.isWindows()){
			// Both NIO variants are refused on 32-bit and 64-bit Windows alike.
			throw new ValidationException(
    				new Message("D0119E.INVALID_VAL", new String[] { dirForSearch,
    						"DirectoryTypeForSearch", getDescription()
    						}),
    						CFG.getLocale());
		}else if(PropertyFactory.LuceneDirectoryForSearch.valueOf(dirForSearch) == PropertyFactory.LuceneDirectoryForSearch.mmap &&  //mmap param
					((InyoUtil.isWindows() && !InyoUtil.isWindows64()) || //mmap on win32
					 (InyoUtil.isLinux() && !InyoUtil.isLinux64()))){	  //mmap on linux32	
			// mmap passes on 64-bit Windows, on 64-bit Linux and on other systems; simple and
			// simplewithcache are never refused here.
			throw new ValidationException(
    				new Message("D0119E.INVALID_VAL", new String[] { dirForSearch,
    						"DirectoryTypeForSearch", getDescription()
    						}),
    						CFG.getLocale());
		}
		
	}
	
}
