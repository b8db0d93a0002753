package com.ibm.es.nuvo.normalizer;

/**
 * The file extension of a MIME type, after the MIME type table (see {@link MimetypeNormalizer}).
 */
public final class ExtensionMimetypeMap {

	private ExtensionMimetypeMap() {
	}

	/**
	 * @return the first extension the table gives for the type, with its dot, or null
	 */
	public static String getExtesionFromMimetype(String mimetype) {
		// Returns null for null, for an unknown type and for a type whose table entry lists no
		// extensions.
		return MimetypeNormalizer.getExtension(mimetype);
	}
}
