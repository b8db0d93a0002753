package com.ibm.es.nuvo.normalizer;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.util.XMLDOMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gives MIME types their canonical form and finds the MIME type of a file extension, after the
 * MIME type table mimetypes.xml of the configuration folder (or, without a configuration, the
 * one shipped in the install template):
 * <pre>
 * &lt;mimetypes&gt;
 *   &lt;mimetype type="application/pdf" extensions="pdf" aliases="application/x-pdf"/&gt;
 * &lt;/mimetypes&gt;
 * </pre>
 * Extensions and aliases are lists separated by spaces; the first extension is the one
 * {@link ExtensionMimetypeMap} gives for the type.
 */
public final class MimetypeNormalizer {

	private static final String s_className = MimetypeNormalizer.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	static final String FILE_NAME = "mimetypes.xml";
	private static final String TEMPLATE = "/com/ibm/es/nuvo/install/config/" + FILE_NAME;

	/** canonical type by extension (".pdf" and "pdf"), type and alias, all in lower case */
	private static Map<String, String> canonical = null;
	/** extension (".pdf") by canonical type and alias */
	private static Map<String, String> extensions = null;

	private MimetypeNormalizer() {
	}

	/**
	 * @param extensionOrType a file extension, with or without its dot, or a MIME type
	 * @return the canonical MIME type, or null if the table does not know the name
	 */
	public static String normalize(String extensionOrType) {
		if (extensionOrType == null) {
			return null;
		}
		// Extensions match with or without their dot: ".PDF", "pdf" and "application/x-pdf" all
		// give "application/pdf" with the table in the class comment.
		return table().get(extensionOrType.trim().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * @return the extension (with its dot) of a MIME type, or null
	 */
	static String getExtension(String type) {
		// Loads the table first, so that extensions is set before it is read.
		table();
		return (type == null) ? null : extensions.get(type.trim().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Loads the table once, on first use. If reading fails, the entries read up to the failure
	 * stay, and the read is never tried again.
	 */
	private static synchronized Map<String, String> table() {
		if (canonical == null) {
			Map<String, String> names = new HashMap<String, String>();
			Map<String, String> exts = new HashMap<String, String>();
			try {
				InputStream in = open();
				try {
					NodeList types = XMLDOMUtils.readAsNonValidatingDOM(in).getElementsByTagName("mimetype");
					for (int i = 0; i < types.getLength(); i++) {
						Element element = (Element) types.item(i);
						// Types, aliases and extensions are all keyed in lower case, so lookups
						// lower-case their input the same way.
						String type = element.getAttribute("type").trim().toLowerCase(Locale.ENGLISH);
						String[] aliases = split(element.getAttribute("aliases"));
						String[] typeExtensions = split(element.getAttribute("extensions"));
						// An alias or extension named by several mimetype elements maps to the one
						// that comes last.
						names.put(type, type);
						for (String alias : aliases) {
							names.put(alias, type);
						}
						for (String extension : typeExtensions) {
							String bare = extension.startsWith(".") ? extension.substring(1) : extension;
							names.put(bare, type);
							names.put("." + bare, type);
							// Only the first extension of a type is kept for the reverse lookup.
							// If a type is listed twice, the extension of its first listing stays.
							if (!exts.containsKey(type)) {
								exts.put(type, "." + bare);
								for (String alias : aliases) {
									exts.put(alias, "." + bare);
								}
							}
						}
					}
				} finally {
					in.close();
				}
			} catch (Exception e) {
				s_logger.log(Level.SEVERE, "Cannot read the MIME type table " + FILE_NAME, e);
			}
			// canonical is set last because it is the flag that marks the table as loaded.
			extensions = exts;
			canonical = names;
		}
		return canonical;
	}

	private static InputStream open() throws Exception {
		File file = null;
		try {
			// The config folder wins over the template only when it holds a regular file of that
			// name.
			file = new File(CFG.System().getConfigPath(), FILE_NAME);
		} catch (Exception e) {
			// no configuration: the template below
		}
		if (file != null && file.isFile()) {
			return new FileInputStream(file);
		}
		return MimetypeNormalizer.class.getResourceAsStream(TEMPLATE);
	}

	private static String[] split(String list) {
		String trimmed = list.trim().toLowerCase(Locale.ENGLISH);
		// Splitting an empty string would give one empty name, so an empty attribute gives no
		// names at all.
		return (trimmed.length() == 0) ? new String[0] : trimmed.split("\\s+");
	}
}
