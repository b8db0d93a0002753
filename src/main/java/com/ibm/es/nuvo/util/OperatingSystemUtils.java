package com.ibm.es.nuvo.util;

import java.util.Optional;

/**
 * Utilities to retrieve common operating system information.
 * 
 */
public class OperatingSystemUtils {
	/**
	 * Enumerates known operating systems.
	 */
	public enum OperatingSystem {
		Windows("windows"),
		Linux("linux"),
		/**
		 * Identifiers are substrings matched with contains against lower-cased os.name or os.arch,
		 * not exact names.
		 */
		zLinux("390"),
		PowerPCLinux("ppc64le"),
		AIX("aix");
		
		private final String identifier;
		
		private OperatingSystem(final String identifier) {
			this.identifier = identifier;
		}
		
		/**
		 * Retrieves a String identifying this operating system in lower-case.
		 * @return OS identifier.
		 */
		public String getIdentifier() {
			return this.identifier;
		}
	}
	
	/**
	 * Only a recognized result is cached; an unknown OS is detected again on every call.
	 */
	private static Optional<OperatingSystem> cachedOperatingSystem = Optional.empty();
	
	/**
	 * Retrieves system architecture name in lower case
	 * @return System architecture name.
	 */
	public static String getArchitectureLower() {
		return System.getProperty("os.arch").toLowerCase();
	}
	
	/**
	 * Retrieves operating system name in lower case
	 * @return Operating system name.
	 */
	public static String getOperatingSystemNameLower() {
		return System.getProperty("os.name").toLowerCase();
	}
	
	/**
	 * Retrieves what operating system is being used.
	 * @return Operating system being used, or null if the Operating System is unknown.
	 */
	public static OperatingSystem getOperatingSystem() {
		// Return cached object if available.
		if (cachedOperatingSystem.isPresent()) return cachedOperatingSystem.get();
		
		final String arch = getArchitectureLower();
		final String osNameLC = getOperatingSystemNameLower();
		
		// Order matters: the Linux branch checks the architecture for the s390 and ppc64le
		// variants before falling back to plain Linux.
		if (osNameLC.contains(OperatingSystem.Windows.getIdentifier())) {
			cachedOperatingSystem = Optional.of(OperatingSystem.Windows);
		} else if (osNameLC.contains(OperatingSystem.Linux.getIdentifier())) {
			if (arch.contains(OperatingSystem.zLinux.getIdentifier())) {
				cachedOperatingSystem = Optional.of(OperatingSystem.zLinux);
			} else if (arch.contains(OperatingSystem.PowerPCLinux.getIdentifier())) {
				cachedOperatingSystem = Optional.of(OperatingSystem.PowerPCLinux);
			} else {
				cachedOperatingSystem = Optional.of(OperatingSystem.Linux);
			}
		} else if (osNameLC.contains(OperatingSystem.AIX.getIdentifier())) {
			cachedOperatingSystem = Optional.of(OperatingSystem.AIX);
		}
		
		return cachedOperatingSystem.orElse(null);
	}
}
