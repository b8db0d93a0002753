/*
 * Parses dotted version strings into integer arrays, compares them, and reads version attributes
 * from a JAR manifest on the classpath. Version drops any "-build" suffix and "FP" part before
 * splitting. compareTo orders versions part by part, and isUsePermitted decides whether a
 * collection version may run on a server version. The manifest is located once and cached;
 * getServerVersion builds its string from the Implementation-Version attribute.
 */
package com.ibm.es.nuvo.util;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

public class VersionUtils {

	public static class Version implements Comparable<Version>{
		private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(
				Version.class.getName());

		/**
		 * If a part fails to parse, it and every later part stay 0; for example "5.x.1" gives
		 * [5,0,0].
		 */
		private int versionArray[] = null;
		private String versionString = null;

		public enum versionEnum {
			MAJOR, MINOR, MODIFICATION, FIXPACK
		}

		/**
		 * Reference versions for the special case in isUsePermitted.
		 */
		private static final Version ECMTS_5210 = new Version("5.2.1.0");
		private static final Version ECMTS_5200 = new Version("5.2.0.0");

		public Version(String ver) {
			try {
				int buildSeparatorIndex = ver.indexOf("-");
				if (buildSeparatorIndex < 0)
					versionString = ver;
				else
					versionString = ver.substring(0, buildSeparatorIndex); // drop the build suffix
				if (versionString != null) {
					int fpPos = versionString.toUpperCase().indexOf("FP");
					if (fpPos != -1)
						versionString = versionString.substring(0, fpPos);
				}
				String[] arr = versionString.split("\\.");
				this.versionArray = new int[arr.length];
				try {
					for (int i = 0; i < arr.length; i++) {
						versionArray[i] = Integer.valueOf(arr[i]);
					}
				} catch (NumberFormatException e) {
					// the version string is still kept
					s_logger.log(Level.WARNING, "Version string [" + ver
							+ "] cannot be parsed as an integer");
				}
			} catch (Exception e) {
				s_logger.log(Level.WARNING, "Version create failed for string ["
						+ ver + "]");
			}
		}

		/**
		 * Returns -1 when the version has fewer parts than the position asks for; for example
		 * MODIFICATION of "5.2" is -1.
		 */
		public int getVersionDetails(versionEnum v) {
			int retVal = -1;
			try {
				switch (v) {
				case MAJOR:
					retVal = versionArray[0];
					break;
				case MINOR:
					retVal = versionArray[1];
					break;
				case MODIFICATION:
					retVal = versionArray[2];
					break;
				case FIXPACK:
					retVal = versionArray[3];
					break;
				default:
					s_logger.log(Level.SEVERE,
							"Unexpected version position passed");
					break;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// do nothing ,return default
			}
			return retVal;
		}

		/*
		 * Method :isModReleaseVersionCompetiable
		 * 
		 * Input Parameters :Version collectionVersion, Version serverVersion
		 * @Return type boolean If the major,minor and mod/release match then
		 * they are compatible
		 */
		public static boolean isModReleaseVersionCompetiable(
				Version collectionVersion, Version serverVersion) {
			// Missing parts read as -1, so "5.2" and "5.2.0" are not compatible.
			if (collectionVersion.getVersionDetails(versionEnum.MAJOR) == serverVersion
					.getVersionDetails(versionEnum.MAJOR)
					&& collectionVersion.getVersionDetails(versionEnum.MINOR) == serverVersion
							.getVersionDetails(versionEnum.MINOR)
					&& collectionVersion
							.getVersionDetails(versionEnum.MODIFICATION) == serverVersion
							.getVersionDetails(versionEnum.MODIFICATION)) {
				return true;
			} else {
				return false;
			}
		}

		/*
		 * If the server version is lower than the collection version, the
		 * collection is newer than the server and its use is not permitted.
		 * Only major, minor and modification are compared. A 5.2.1.0
		 * collection is permitted on a 5.2.0.0 or later server.
		 */
		public static boolean isUsePermitted(Version collectionVersion,
				Version serverVersion) {
			versionEnum vers[] = versionEnum.values();

			// if collection is 5210 and server is at least 5.2.0.0 then return true
			if (collectionVersion.equals(ECMTS_5210)
					&& serverVersion.compareTo(ECMTS_5200) >= 0) {
				return true;
			}

			// The first differing part among major, minor and modification decides: 5.3.0 on
			// server 5.2.9 is refused, and 5.2.0 on 5.3.0 is permitted. Fixpack is never compared.
			// A missing part counts as -1, so collection "5.2" is permitted on server "5.2.0".
			for (int i = 0; i < 3; i++) {
				int ver1 = collectionVersion.getVersionDetails(vers[i]);
				int ver2 = serverVersion.getVersionDetails(vers[i]);
				if (ver1 > ver2) {
					return false;
				} else if (ver1 < ver2) {
					return true;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return this.versionString;
		}

		@Override
		public int compareTo(Version o) {
			for (int i = 0; i < Math.min(this.versionArray.length, o.versionArray.length); i++) { 
			int diff =	this.versionArray[i] - o.versionArray[i];
			if ( diff != 0)
				return diff;
			}
			int diff =	this.versionArray.length - o.versionArray.length;
			return diff;			
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(versionArray);
			result = prime * result
					+ ((versionString == null) ? 0 : versionString.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal means compareTo returns 0, so the number of parts must match as well as their
			// values.
			return obj instanceof Version && this.compareTo((Version)obj) == 0;
		}
	}

	/**
	 * Filled on the first getManifestAttributeValue call and reused afterwards.
	 */
	private static Manifest serverManifest = null;
	
	/**
	 * Checks every META-INF/MANIFEST.MF visible to clazz's loader for an entry section named
	 * "com/ibm/es/nuvo". A section that also has Supported-Client-Versions is returned at once;
	 * otherwise the last manifest with that section is used. If no manifest has it, reads
	 * MANIFEST_core.MF relative to the system loader's root resource.
	 */
	private static Manifest readMANIFEST(Class clazz)
			throws MalformedURLException, IOException {
		Enumeration<URL> resources = clazz.getClassLoader().getResources(
				"META-INF/MANIFEST.MF");
		
		Manifest sManifest = null;
		while (resources.hasMoreElements()) {
			Manifest manifest = new Manifest(resources.nextElement().openStream());
			if( manifest == null ) { continue; }

			Map<String, Attributes> entries = manifest.getEntries();
			
			for ( Iterator it = entries.keySet().iterator(); it.hasNext(); ) {
				String entryName = (String) it.next();
				boolean clientSupportedListFound = false;
				Attributes attrs;
				if (entryName.equals("com/ibm/es/nuvo") ){
					sManifest = manifest;
					attrs = entries.get(entryName);
					for ( Iterator it2 = attrs.keySet().iterator(); it2.hasNext(); ) {
						Attributes.Name attrName = (Attributes.Name) it2.next();
						if( attrName.toString().equals("Supported-Client-Versions" ) ){
							clientSupportedListFound = true;
						}
					}
					if( clientSupportedListFound ){
						return manifest;
					}
				}
			}
		}
		if( sManifest != null ){
			return sManifest;
		}
		String pathToManifest = "";	
		String workingDir = ClassLoader.getSystemResource("").toString();
		pathToManifest += workingDir + "../../build/manifests/MANIFEST_core.MF";
		URL url = new URL(pathToManifest);
		return new Manifest(url.openStream());
	}

	/**
	 * Only per-entry sections are searched, not the main attributes. The first section in map
	 * order that defines the attribute supplies the value.
	 */
	public static String getManifestAttributeValue(String attribute) throws MalformedURLException, IOException {
		if ( serverManifest == null ) {
			serverManifest = readMANIFEST(VersionUtils.class);
		}
		if( serverManifest == null ) {
			return null;
		}
		Attributes.Name name = new Attributes.Name(attribute);
		Map<String, Attributes> entries = serverManifest.getEntries();
		for ( String entry : entries.keySet() ) {
			Attributes attrs = entries.get(entry);
			if( attrs.keySet().contains(name) ) {				
				return attrs.getValue(attribute);
			}
		}
		return null;
	}

	
	public static String getServerVersion() throws MalformedURLException, IOException {
		String manifestImplementationVersion = getManifestAttributeValue("Implementation-Version");
		if( manifestImplementationVersion == null || manifestImplementationVersion.length()==0 ) {
			return "";
		}
		String[] attrValues = manifestImplementationVersion.split(",");
		if( attrValues.length < 2 ) { return ""; }
		StringBuilder version = new StringBuilder();
		version.append(attrValues[0].trim()).append("-");
		version.append("1.1").append("-");
		version.append(attrValues[1].trim());
		return version.toString();
	}
	
	/**
	 * Prints permission, ordering and equality for a collection/server pair.
	 */
	private static void testCompare(Version v1, Version v2) {
		System.out.println("collection=" + v1);
		System.out.println("server=" + v2);
		System.out.println("Permitted="
				+ Version.isUsePermitted(v1, v2));
		System.out.println("Compare=" + v1.compareTo(v2));
		System.out.println("Equals=" + v1.equals(v2));		
	}

	public static void main(String[] args){
		Version v1 = new Version("5.2.2.0");
		Version v2 = new Version("5.2.2.1");
		Version v3 = new Version("5.2.3.0");
		
		testCompare(v1,v1);
		testCompare(v1,v2);
		testCompare(v2,v1);
		testCompare(v2,v2);

		testCompare(v1,v3);
		testCompare(v3,v1);
		testCompare(v3,v3);
		
		testCompare(v2,v3);
		testCompare(v3,v2);

		Version v4 = new Version("5.2.2");
		Version v5 = new Version("5.2.3");
		testCompare(v4,v4);
		testCompare(v5,v5);
		testCompare(v4,v5);
		testCompare(v5,v4);

		testCompare(v1,v5);
		testCompare(v5,v1);
		testCompare(v2,v4);
		testCompare(v4,v2);
		testCompare(v3,v4);
		testCompare(v4,v3);
		testCompare(v1,v4);
		testCompare(v4,v1);
	}
}
