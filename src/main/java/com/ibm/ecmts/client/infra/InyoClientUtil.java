package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.IndexableDocument;
import com.ibm.ecmts.common.Metadata;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Utility methods controlling InyoClients - multiplexing
 *
 */
public class InyoClientUtil {
	private static final String copyright = "Northwind Confidential OCO Source Materials " + "\u00a9 Copyright Northwind Systems 2006, 2012. "
	+ "  US Government Users Restricted Rights "
	+ "- Use, duplication or disclosure restricted by GSA ADP Schedule "
	+ "Contract with Northwind Systems.";

	/*
	 * Holds a set of all collections that got delete request (per collection
	 * to the server) and may have fragmented add requests still in progress for
	 * them. This list is used to discard these fragmented requests.
	 */
	private static final Set<String> collectionsSentToDelete = Collections.synchronizedSet(new HashSet<String>());
	/*
	 * Holds a set of all the ids for the collections that have work in progress
	 * towards the server (batches). This is used to make sure we finish this work
	 * before sending a collection delete.
	 */
	private static final Hashtable<String, Integer> activeBatchesPerCollection = new Hashtable<String, Integer>();
	
	/**
	 * True from the moment addCollectionBeingDeleted is called until removeCollectionBeingDeleted;
	 * callers use it to drop fragmented add requests for a collection already sent to delete.
	 */
	public static boolean collectionIsBeingDeleted(String colId) {
		return collectionsSentToDelete.contains(colId);
	}
	
	public static void addCollectionBeingDeleted(String colId) {
		collectionsSentToDelete.add(colId);
	}
	
	public static void removeCollectionBeingDeleted(String colId) {
		collectionsSentToDelete.remove(colId);
	}

	/**
	 * Relies on removeCollectionBatch deleting the key rather than storing zero; a present key
	 * always means at least one batch.
	 */
	public static boolean hasActiveBatchesPerCollection(String colId) {
		return activeBatchesPerCollection.containsKey(colId) ;
	}
	
	/**
	 * Counts batches in flight per collection. The whole read-then-put runs under the table's lock
	 * so two concurrent adds cannot both read the same count and lose an increment.
	 */
	public static void addCollectionBatch(String colId) {
		synchronized (activeBatchesPerCollection) {
			if (!activeBatchesPerCollection.containsKey(colId))  
				activeBatchesPerCollection.put(colId, 1);
			else
				activeBatchesPerCollection.put(colId, activeBatchesPerCollection.get(colId) + 1);
		}
	}
	
	/**
	 * Decrements the batch count and drops the key when it reaches one or below, so
	 * hasActiveBatchesPerCollection turns false only after the last batch ends. An unknown id is
	 * ignored, so an extra remove never goes negative.
	 */
	public static void removeCollectionBatch(String colId) {
		synchronized (activeBatchesPerCollection) {
			if (activeBatchesPerCollection.containsKey(colId)) {
				if (activeBatchesPerCollection.get(colId) <= 1) 
					activeBatchesPerCollection.remove(colId);
				else
					activeBatchesPerCollection.put(colId, activeBatchesPerCollection.get(colId) - 1);
			}
		}
	}
	
	private static Manifest clientManifest = null;
	
	/**
	 * Reads two big-endian bytes starting at position. The char cast keeps the result in 0..65535,
	 * e.g. bytes 0xFF,0xFE give 65534 rather than a negative value.
	 */
	public static int unsignedShortToInt(byte[] shortBytes, int position) {

	      int firstByte = 0xFF & ((int)shortBytes[position]);
	      int secondByte = 0xFF & ((int)shortBytes[position + 1]);
	      return (char)((firstByte << 8 | secondByte));
	}

	public static int unsignedShortToInt(short value) {

		      // Splits the short high byte first so the byte reader sees the same big-endian
		      // order; a short of -2 gives 65534.
		      return unsignedShortToInt(new byte[] {(byte)(value >>> 8), (byte)value }, 0);
		}
	   
	public static long unsignedIntToLong(int value) {

		return unsignedIntToLong(new byte[] {(byte)(value >>> 24), (byte)(value >>> 16),(byte)(value >>> 8), (byte)value }, 0);
	}
	
	/**
	 * Reads four big-endian bytes. The int shift result can be negative, so the mask with
	 * 0xFFFFFFFFL keeps the value in 0..4294967295; bytes FF FF FF FE give 4294967294.
	 */
	public static long unsignedIntToLong(byte[] intBytes, int position) {

	      int firstByte = 0xFF & ((int)intBytes[position]);
	      int secondByte = 0xFF & ((int)intBytes[position + 1]);
	      int thirdByte = 0xFF & ((int)intBytes[position + 2]);
	      int fourthByte = 0xFF & ((int)intBytes[position + 3]);

	      return ((firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte)) & 0xFFFFFFFFL;
	}
	
	public static byte[] constructPropartyParam(String name, String value) {
		byte[] paramToSet = null;
		try {
			// Builds a "name:value\n" line in UTF-8. If the encoding were unsupported the result
			// would stay null.
			paramToSet = new String(name + ":" + value + "\n").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return paramToSet;
	}
	
	/**
	 * Writes the UTF-8 bytes of "name:" followed by the raw value with no newline. The array is
	 * sized from name.length() plus two, so a name with non-ASCII characters yields more UTF-8
	 * bytes than the room reserved for it.
	 */
	public static byte[] constructPropartyParam(String name, byte[] value) {
		byte[] paramToSet = new byte[name.length() + value.length + 2];
		byte[] nameBytes = null;
		try {
			nameBytes = new String(name + ":").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		for (int i=0; i<nameBytes.length; i++) {
			paramToSet[i] = nameBytes[i];
		}
		
		for(int i=0; i<value.length; i++) {
			paramToSet[i + nameBytes.length] = value[i];
		}
		
		return paramToSet;
	}

	/**
	 * This method constructs constructor configuration data request body.
	 */
	public static byte[] buildConstructorConfigurationDataReguest(String name, byte[] config) {

		// The message will be structured in the following way
		// a DWORD that has the length of first parameter key name
		// paramter key name first parameter.
		// a DWORD that has the length of first parameter value
		// parameter value first parameter.
		// ......
		// a DWORD that has the length of last parameter key name
		// paramter key name last parameter.
		// a DWORD that has the length of last parameter value
		// paramter value last parameter.

		int destinationBufferLength = 4 + 4 + 4 + "ctor.name".length() + 4 + name.length() + 4 + "ctor.config".length() + 4 + config.length;

		// Layout is 4 zero bytes, then a 4-byte big-endian body length, then key/value records,
		// each as a 4-byte key length, the key, a 4-byte value length and the value.
		int byteIndex = 0;

		byte[] buf = new byte[destinationBufferLength];
		byte[] header = new byte[] { 0, 0, 0, 0 };
		// copy the header to the buf
		byteIndex = copyToBuffer(buf, header, byteIndex);
		// skip the header in the beginning - it will be updated at the end of the function
		byteIndex = copyToBuffer(buf, header, byteIndex);

		byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_CONSTRUCTOR_NAME, name, byteIndex);
		byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_CONSTRUCTOR_RT_CONFIG, config, byteIndex);
		
		// The length excludes the 8-byte header: a 40-byte buffer stores 32 at offset 4.
		int length = buf.length - 8;
		copyToBuffer(buf, intToByteArray(length), 4);

		return buf;
	}
	/**
	 * This method constructs document data and indexable metadata request's body.
	 *
	 * @throws IOException
	 */
	public static byte[] buildDataRequest(IndexableDocument doc) throws IOException {

		// A null document or a first chunk with no data both produce null rather than a request
		// body.
		if (doc == null) {
			return null;
		}

				// The message will be structured in the following way
		// a DWORD that has the length of first parameter key name
		// paramter key name first parameter.
		// a DWORD that has the length of first parameter value
		// parameter value first parameter.
		// ......
		// a DWORD that has the length of last parameter key name
		// paramter key name last parameter.
		// a DWORD that has the length of last parameter value
		// paramter value last parameter.

		byte[] rowId = doc.getDocId();
		// Consumes the first chunk from the document, so later calls to getNextDataChunk continue
		// after it.
		IndexableDocument.DataAndLength dataNLength = doc.getNextData();

		byte[] data = dataNLength.getData();
		int dataLength = 0;
		int currentDataLength = 0;
		if (data != null) {
			dataLength = doc.getDataLength();
			currentDataLength = dataNLength.getLength();

			String type = doc.getContentTypeasString();
			String encoding = doc.getEncoding();
			String mimeType = doc.getMimeType();
			String extension = doc.getExtension();
			String defaultLanguage = doc.getDefaultLanguage();
			String[] langaugesArray = doc.getPossibleLanguages();

			// Joins the non-blank languages with a trailing ";" each, e.g. {"en"," ","fr"} gives
			// "en;fr;". The entry is sent only when the result is non-empty.
			String langauges = "";
			if (langaugesArray != null && langaugesArray.length > 0) {
				for (String lang : langaugesArray) {
					if (lang != null && !lang.trim().equals("")) {
						langauges += lang + ";";
					}
				}
			}

			String constructorName = doc.getConstructorName();

			int summarylength = doc.getSummaryLength();
			String summaryLengthAsString = new Integer(summarylength).toString();

			boolean highlightingSupported = doc.isHighlightingSupported();
			String highlightingSupportedAsString = new Boolean(highlightingSupported).toString();

			int numOfCharactersForHighlighting = doc.getNumOfCharactersForHighlighting();
			String numOfCharactersForHighlightingAsString = new Integer(numOfCharactersForHighlighting).toString();

			byte[] constructedDocumentData = doc.getConstructedDocumentData();

			List<Metadata> metadata = doc.getMetadata();

			int destinationBufferLength;

			// calculate the buffer length that will be needed for data request
			destinationBufferLength = 4 + 4 + 4 + Constants.PARAM_KNOWN_CONTENT_TYPE.length + 4 + type.length() + 4 + Constants.PARAM_KNOWN_CHARSET.length + 4 + encoding.length() + 4 + Constants.PARAM_ROWID.length + 4 + rowId.length + 4 + Constants.PARAM_KNOWN_MIME_TYPE.length + 4
							+ mimeType.length() + 4 + ((!doc.isDocumentLengthKnown() && !doc.isDocumentReadComplete()) ? Constants.PARAM_DATA_CHUNK.length : Constants.PARAM_DATA.length) + 4 + currentDataLength;
			// Each optional block here must use the same condition as the matching write below, or
			// the precomputed buffer size and the bytes written will disagree.
			if (langauges != null && langauges.length() > 0)
				destinationBufferLength += 4 + Constants.PARAM_KNOWN_LANGUAGE.length + 4 + langauges.length();
			if (defaultLanguage != null && defaultLanguage.length() > 0)
				destinationBufferLength += 4 + Constants.PARAM_DEFAULT_LANGUAGE.length + 4 + defaultLanguage.length();
			if (constructorName != null && constructorName.length() > 0)
				destinationBufferLength += 4 + "ctor.name".length() + 4 + constructorName.length();
			if (constructedDocumentData != null && constructedDocumentData.length > 0)
				destinationBufferLength += 4 + "ctor.doc.data".length() + 4 + constructedDocumentData.length;
			if (extension != null && extension.length() > 0)
				destinationBufferLength += 4 + "extension".length() + 4 + extension.length();
			if (summarylength > 0)
				destinationBufferLength += 4 + "summaryLength".length() + 4 + summaryLengthAsString.length();
			if (highlightingSupported) {
				destinationBufferLength += 4 + "highlightingSupported".length() + 4 + highlightingSupportedAsString.length();
				destinationBufferLength += 4 + "numOfCharactersForHighlighting".length() + 4 + numOfCharactersForHighlightingAsString.length();
			}
			if (metadata != null && metadata.size() > 0) {
				Iterator<Metadata> it = metadata.iterator();
				while (it.hasNext()) {
					Metadata entry = it.next();
					boolean sortable = entry.isSortable();
					// Metadata is sized in UTF-8 bytes plus the "Indexable:" or
					// "Indexable:[sortable]" prefix, matching the key built when it is written.
					int keyLength = entry.getKey().getBytes("UTF-8").length;
					int valueLength = entry.getValue().getBytes("UTF-8").length;
					int prefixLength = "Indexable:".length();
					if (sortable)
						prefixLength += "[sortable]".length();
					
					destinationBufferLength += 4 + keyLength + prefixLength + 4 + valueLength;
				}
			}

			// The buffer holds the first chunk only; when the whole document is larger, the
			// remaining bytes follow in later fragments.
			int byteIndex = 0;
			byte[] buf = new byte[destinationBufferLength];
			byte[] header = new byte[] { 0, 0, 0, 0 };
			// copy the header to the buf
			byteIndex = copyToBuffer(buf, header, byteIndex);
			// skip the header in the beginning - it will be updated at the end of the function
			byteIndex += 4;

			if (langauges != null && langauges.length() > 0)
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_KNOWN_LANGUAGE, langauges, byteIndex);
			
			if (defaultLanguage != null && defaultLanguage.length() > 0)
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_DEFAULT_LANGUAGE, defaultLanguage, byteIndex);

			if (constructorName != null && constructorName.length() > 0)
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_CONSTRUCTOR_NAME, constructorName, byteIndex);
			if (constructedDocumentData != null && constructedDocumentData.length > 0)
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_DOC_CONSTRUCTED_DATA, constructedDocumentData, byteIndex);
			if (extension != null && extension.length() > 0)
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_KNOWN_EXTENSION, extension, byteIndex);
			if (summarylength > 0)
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_SUMMARY_LENGTH, summaryLengthAsString, byteIndex);
			if (highlightingSupported) {
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_HIGHLIGHTING_SUPPORTED, highlightingSupportedAsString, byteIndex);
				byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_NUM_OF_CHARACTERS_FOR_HIGHLIGHTING, numOfCharactersForHighlightingAsString, byteIndex);
			}

			if (metadata != null && metadata.size() > 0) {
				Iterator<Metadata> it = metadata.iterator();
				while (it.hasNext()) {
					Metadata entry = it.next();
					boolean sortable = entry.isSortable();
					String key;
				  if (sortable) 
						key = "Indexable:[sortable]" + entry.getKey();
					else 
						key = "Indexable:" + entry.getKey();
					String value = entry.getValue();
					try {
						byte[] valueArray = value.getBytes("UTF-8");
						byteIndex = copyDataKeyValueToBuffer(buf, byteIndex, key.getBytes("UTF-8"), valueArray.length, valueArray, valueArray.length);
					} catch (UnsupportedEncodingException e) {}									
				}
			}

			// The fixed fields are written after the optional ones, and the data record always
			// comes last.
			byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_KNOWN_CONTENT_TYPE, type, byteIndex);
			byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_KNOWN_CHARSET, encoding, byteIndex);
			byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_ROWID, rowId, byteIndex);
			byteIndex = copyKeyValueToBuffer(buf, Constants.PARAM_KNOWN_MIME_TYPE, mimeType, byteIndex);

			if (doc.isDocumentLengthKnown() || doc.isDocumentReadComplete()) {
				// if document length is known copy its data as a data
				byteIndex = copyDataKeyValueToBuffer(buf, byteIndex, Constants.PARAM_DATA, dataLength, data, currentDataLength);
				
				// if want to set wire data length - this means that the document
				// will be sent using several fragments
				int length = buf.length - 8;

				// correctly set the length of wire data if it is not equal to data
				// length (this happens if we know rough length of the document
				// stream)
				if ((data != null) && (data.length < dataLength)) 
					length += (dataLength - data.length);
				
				copyToBuffer(buf, intToByteArray(length), 4);

			} else {
				// if document length is not known copy its data as a data chunk
				byteIndex = copyDataKeyValueToBuffer(buf, byteIndex, Constants.PARAM_DATA_CHUNK, currentDataLength, data, currentDataLength);
				int length = buf.length - 8;
				copyToBuffer(buf, intToByteArray(length), 4);
			}

			return buf;
		}
		return null;
	}

	/**
	 * This method return document data while indicating if this data is last
	 * chunk of document data or not.
	 * 
	 * @throws IOException
	 */
	public static byte[] getNextDataChunk(IndexableDocument doc) throws IOException {

		// For a known length the raw bytes are returned with no framing, since the total size was
		// already announced in the first request.
		IndexableDocument.DataAndLength dataNLength = doc.getNextData();

		if (doc.isDocumentLengthKnown()) {
			// document length is known - return data as is
			return dataNLength.getData();
		}

		// does have more data?
		byte[] key = doc.hasNextData() ? Constants.PARAM_DATA_CHUNK : Constants.PARAM_DATA_LAST_CHUNK;


		int destinationBufferLength = 4 + key.length + 4 + dataNLength.getLength();
		byte[] buf = new byte[destinationBufferLength];
		copyDataKeyValueToBuffer(buf, 0, key, dataNLength.getLength(), dataNLength.getData(), dataNLength.getLength());

		return buf;
	}

	/**
	 * Record format: a 4-byte key length (only the low byte is set, so keys must be under 256
	 * bytes), the key, a 4-byte big-endian dataSize, then lengthToCopyFromData bytes of data.
	 * dataSize may be larger than the bytes copied when the rest follows later. Returns the next
	 * write index.
	 */
	public static int copyDataKeyValueToBuffer(byte[] outputbuffer, int startIndex, byte[] keyValue, int dataSize, byte[] data, int lengthToCopyFromData) {
		byte[] keyLength = new byte[] { 0, 0, 0, (byte) keyValue.length };
		startIndex = copyToBuffer(outputbuffer, keyLength, startIndex);
		startIndex = copyToBuffer(outputbuffer, keyValue, startIndex);

		byte[] dataTotalLength = intToByteArray(dataSize);
		startIndex = copyToBuffer(outputbuffer, dataTotalLength, startIndex);

		System.arraycopy(data, 0, outputbuffer, startIndex, lengthToCopyFromData);
		startIndex += lengthToCopyFromData;

		return startIndex;
	}

	/**
	 * Copies the whole source at byteIndex and returns the index just past it; it throws if the
	 * target lacks room.
	 */
	public static int copyToBuffer(byte[] buf1, byte[] header, int byteIndex) {
		System.arraycopy(header, 0, buf1, byteIndex, header.length);
		byteIndex = byteIndex + header.length;
		return byteIndex;
	}

	/**
	 * Key and value lengths use only the low byte, so lengths of 256 or more wrap. The value
	 * length counts chars while the value itself is written as UTF-8 bytes, so the two match only
	 * for ASCII values.
	 */
	public static int copyKeyValueToBuffer(byte[] buf1, byte[] key, String valueString, int byteIndex) {
		byte[] keyLength = new byte[] { 0, 0, 0, (byte) key.length };
		byteIndex = copyToBuffer(buf1, keyLength, byteIndex);
		byteIndex = copyToBuffer(buf1, key, byteIndex);

		byte[] valLength = new byte[] { 0, 0, 0, (byte) valueString.length() };
		byteIndex = copyToBuffer(buf1, valLength, byteIndex);

		try {
			byteIndex = copyToBuffer(buf1, valueString.getBytes("UTF-8"), byteIndex);
		} catch (UnsupportedEncodingException e) {}

		return byteIndex;
	}

	/**
	 * The byte[] value gets a full 4-byte big-endian length, so it has no 255 limit; the key
	 * length still uses one byte.
	 */
	private static int copyKeyValueToBuffer(byte[] buf1, byte[] key, byte[] valueString, int byteIndex) {
		byte[] keyLength = new byte[] { 0, 0, 0, (byte) key.length };
		byteIndex = copyToBuffer(buf1, keyLength, byteIndex);
		byteIndex = copyToBuffer(buf1, key, byteIndex);

		byte[] valLength = intToByteArray(valueString.length);
		byteIndex = copyToBuffer(buf1, valLength, byteIndex);
		byteIndex = copyToBuffer(buf1, valueString, byteIndex);

		return byteIndex;
	}

	/**
	 * Big-endian encoding: 258 gives 0,0,1,2.
	 */
	public final static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * This method reads the client manifest (cached after the first call) and
	 * builds the version string from its Implementation-Version attribute.
	 */
	public static String getVersion(Class clazz) throws MalformedURLException, IOException {
		// The manifest is cached in a static field without locking, so concurrent first calls may
		// each read it. The first manifest read wins for every later class passed in.
		if (clientManifest == null)
			clientManifest = readMANIFEST(clazz);

		if (clientManifest == null)
			return null;
		
		StringBuilder version = new StringBuilder();

		Map<String, Attributes> entries = clientManifest.getEntries();

		// iterate each entry in the manifest to find the one that is related to us
		for (Iterator it = entries.keySet().iterator(); it.hasNext(); ) {
			String entryName = (String)it.next();

			// Pick up the implementation-version of the client at the caller.
			Attributes attrs = entries.get(entryName);
			for (Iterator it2 = attrs.keySet().iterator(); it2.hasNext(); ) {
				Attributes.Name attrName = (Attributes.Name)it2.next();
				if (attrName.toString().equals("Implementation-Version")) {

					// The attribute must hold at least two comma-separated parts. "5.0, 12" gives
					// "5.0-1.1-12".
					String[] attrValues = attrs.getValue(attrName).split(",");

					// Format the version string as <first version part>-1.1-
					// <second version part>
					version.append(attrValues[0].trim());
					version.append("-");
					version.append("1.1");
					version.append("-");
					version.append(attrValues[1].trim());
					
					return version.toString();
				}
			}
		}		

		return null;
	}

	private static Manifest readMANIFEST(Class clazz) throws MalformedURLException, IOException {
		ClassLoader cl = clazz.getClassLoader();

		// Returns the first manifest on the class path that has a section named for the client or
		// nuvo packages. Manifests that fail to open are skipped.
		Enumeration<URL> resources = cl.getResources("META-INF/MANIFEST.MF");

		while (resources.hasMoreElements()) {
			try {
				URL manifestURL = resources.nextElement();
				Manifest manifest = new Manifest(manifestURL.openStream());
				if (manifest != null) {
					Map<String, Attributes> entries = manifest.getEntries();
					for (Iterator it = entries.keySet().iterator(); it.hasNext(); ) {
						String entryName = (String)it.next();

						if (entryName.equals("com/ibm/ecmts/client") || entryName.equals("com/ibm/es/nuvo")) {
							// Got the right manifest file.
							return manifest;
						}
					}
				}
			} catch (IOException ioe) {
			}
		}
		
		// We get here only if no matching manifest file was found on the class
		// path - in this case get the file from the build directory
		// so that we may analyze version information during a development/build process
		String pathToManifest = "";
		// Fallback for runs outside a packaged jar: resolves a build-tree manifest relative to the
		// class path root, and throws if that file is absent.
		String workingDir = ClassLoader.getSystemResource("").toString();
		pathToManifest += workingDir + "../../build/manifests/MANIFEST_client.MF";

		URL url = new URL(pathToManifest);
		return new Manifest(url.openStream());	
	}

	/**
	 * The method returns the list of server versions supported by this client.
	 */
	public static String[] getSupportedServerVersions(Class clazz) throws MalformedURLException, IOException {
		// Reads the manifest fresh each call rather than using the version cache. The result is
		// split on commas with no trimming.
		Manifest manifest = readMANIFEST(clazz);

		if (manifest == null) {
			return null;
		}
		
		Map<String, Attributes> entries = manifest.getEntries();

		// iterate each entry in the manifest to find the one that is related to us
		for (Iterator it = entries.keySet().iterator(); it.hasNext(); ) {
			String entryName = (String)it.next();

			// Pick up the supported server versions of the client at the caller.
			Attributes attrs = entries.get(entryName);
			
			for (Iterator it2 = attrs.keySet().iterator(); it2.hasNext(); ) {
				Attributes.Name attrName = (Attributes.Name)it2.next();
				if (attrName.toString().equals("Supported-Server-Versions")) {
					String attrValue = attrs.getValue(attrName);
					return attrValue.split(",");
				}
			}
		}		

		return null;

	}
}
