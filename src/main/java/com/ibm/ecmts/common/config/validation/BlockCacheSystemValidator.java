package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.PropertyFactory.LuceneDirectoryForSearch;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockCacheSystemValidator implements Validator {
	private static final Logger logger = Logger.getLogger(BlockCacheSystemValidator.class.getName());
	@Override
	public void validate(CFGAnnotation annotations, Repository repository, Object value, Method method) throws ValidationException {
		if (value==null)
			return;

		// The value must be a String naming a LuceneDirectoryForSearch constant. Matching ignores
		// case, and an unknown name throws IllegalArgumentException.
		LuceneDirectoryForSearch dir = LuceneDirectoryForSearch.valueOf(((String)value).toLowerCase());
		// The block cache is treated as unsupported only on 32-bit Windows and 32-bit Linux. All
		// other platforms pass.
		boolean isWin32 = (InyoUtil.isWindows() && !InyoUtil.isWindows64());
		boolean isUnix32 = (InyoUtil.isLinux() && !InyoUtil.isLinux64());
		boolean isSupported = !(isWin32 || isUnix32);
		
		// we're only interested in this feature if the (tuned) directory checked further down is in use
		// we will not print an error for the regular directories as those are valid defaults on windows32/linux32
		// and hence should not be made to fail at this point.
		boolean useBlockCache = (dir==LuceneDirectoryForSearch.niofswithcache ||
								 dir==LuceneDirectoryForSearch.simplewithcache);
		// The plain directories are valid defaults on 32-bit systems, so only the two cache
		// variants are checked.
		if (!useBlockCache) {
			return;
		}
		
		if (isSupported) {
			return;
		}
		
		// we know for sure now that a user is trying to use the tuned directories on a platform
		// which doesn't support this. From the configuration tool an exception is thrown,
		// otherwise there's only a message in the log file.
		boolean isConfigTool = false;
		// A config tool run is recognised from its class name on the JVM command line. If the
		// variable is missing, the run counts as runtime.
		String cmd = System.getenv("IBM_JAVA_COMMAND_LINE");
		if (cmd != null && cmd.contains("com.ibm.es.nuvo.configuration.tool.ConfigurationTool"))
			isConfigTool = true;
		
		// now figure out the best overall directory to switch to....
		String systemToUse = LuceneDirectoryForSearch.niofs.toString();
		
		// This is the fallback directory named in the runtime warning. Windows 32-bit gets simple
		// and Linux 32-bit gets niofs.
		if (isWin32)
			systemToUse = LuceneDirectoryForSearch.simple.toString();
		
		Message msg = null;
		if (isConfigTool) {
			// reject the value so the configuration tool reports the error
			msg = new Message("D0130E.BUFFERCACHE_INVALID_SYSTEM_CONFIG");
			throw new ValidationException(msg); 
		}
		else {
			// At runtime the value is not rejected. A warning names the requested directory and
			// the suggested replacement.
			msg = new Message("D0129E.BUFFERCACHE_INVALID_SYSTEM_RUNTIME", 
					new String[]{(String)value ,
					systemToUse});
			logger.log(Level.WARNING,msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
		}
	}
	
	public String getDescription()
	{
		return "System Validator for Block Cache";
	}

}
