/*
 * Loads an API description document and turns it into a Jackson tree, then expands "$ref" and
 * "$call" nodes in place. load either reads JSON through the request context's library handle or
 * goes through fetch. fetch does an HTTP GET through the context, or, with no context, reads a
 * file, a "res:" resource or a URL and picks JSON or YAML by the leading bytes. YAML goes through
 * parseYaml and the fillObject/fillArray pair, which copy the parsed maps and lists into Jackson
 * nodes. resolveRefs walks the tree depth-first and shares one path stack across the whole walk to
 * detect reference cycles.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ArrayNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.ProtocolVersion;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.externals.org.yaml.snakeyaml_1_28.Yaml;
import com.ibm.fluidquery.externals.org.yaml.snakeyaml_1_28.constructor.SafeConstructor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.JsonHttpResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.LoggingHttpClient;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ResultWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;

public class SwaggerReader {
	private static final byte BOM_BYTE_1 = (byte) 0xFE;
	private static final byte BOM_BYTE_2 = (byte) 0xFF;
	/**
	 * isJson compares the start of the content with each of these byte sequences; content matching
	 * none of them is parsed as YAML.
	 */
	private static final byte[][] magicPrefixes = new byte[][] { { 0x00, 0x00, BOM_BYTE_1, BOM_BYTE_2, 0x00, 0x00, 0x00, '{' }, { BOM_BYTE_2, BOM_BYTE_1, 0x00, 0x00, '{', 0x00, 0x00, 0x00 }, { 0x00, 0x00, BOM_BYTE_2, BOM_BYTE_1, 0x00, 0x00, '{', 0x00 }, { BOM_BYTE_1, BOM_BYTE_2, 0x00, 0x00, 0x00, '{', 0x00, 0x00 }, { BOM_BYTE_1, BOM_BYTE_2, 0x00, '{' }, { BOM_BYTE_2, BOM_BYTE_1, '{', 0x00 }, { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '{' }, { '{' } };
	/**
	 * Gives dates a fixed ISO-style text with milliseconds and a zone offset; SimpleDateFormat
	 * keeps mutable state, which is why formatDate is synchronized.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public SwaggerReader() {
	}

	/**
	 * When the context reports a JDBC URL, the location is opened through the context's library
	 * handle and must hold JSON; an empty location is rejected before any stream is opened. Any
	 * other case goes through fetch, and only the parsed node of the result is returned.
	 */
	public JsonNode load(RequestContext context, String location) throws IOException {
		if (context.isJdbcUrl()) {
			if (TextUtils.isEmpty(location))
				throw new IOException("REST Config file name cannot be null when cloud persistence info is set");
			InputStream input = context.getLibraryHandle().openStream(location);
			try {
				return TextUtils.JSON_MAPPER.readValue(input, JsonNode.class);
			} finally {
				TextUtils.closeQuietly(input);
			}
		}
		LoadedSwagger response = this.fetch(context, location);
		return response.node;
	}

	/**
	 * A null context means no HTTP client is available, so the location is read directly.
	 * Otherwise the Accept header ranks JSON first, YAML types next and XML last, and the
	 * context's response supplies both the body and its format.
	 */
	private LoadedSwagger fetch(RequestContext context, String location) throws IOException {
		if (context == null)
			return this.loadFromLocation(location);
		HttpGet get = new HttpGet(location);
		get.setHeader("Accept", "application/json;q=1.0,application/yaml;q=0.5,text/yaml;q=0.5,application/x-yaml;q=0.5,text/x-yaml;q=0.5,application/xml;q=0.3");
		get.setHeader(TextUtils.ACCEPT_CHARSET_UTF8);
		ApiResponse response = context.execute(get, OperationType.API, null, ResultFormat.AUTO, "readSwagger");
		return new LoadedSwagger(response);
	}

	/**
	 * Sources are tried in a fixed order: an existing local file wins, then a "res:" prefix
	 * selects a bundled resource, and anything else must parse as a URL. The finally block closes
	 * the stream on every path, including the early JSON return.
	 */
	private LoadedSwagger loadFromLocation(String location) throws IOException {
		InputStream input = null;

		LoadedSwagger result;
		try {
			byte[] bytes;
			boolean isJson;
			try {
				File file = new File(location);
				if (file.exists()) {
					input = new FileInputStream(file);
				} else if (location.startsWith("res:")) {
					input = RequestContext.findResourceStream((AbstractSqlDriver) null, (AsyncLogBuilder) null, location);
				} else {
					input = (new URL(location)).openStream();
				}

				bytes = TextUtils.readBytes(input, null);
				isJson = isJson(bytes);
				LoadedSwagger loaded = new LoadedSwagger();
				if (isJson) {
					loaded.node = TextUtils.JSON_MAPPER.readValue(bytes, JsonNode.class);
					loaded.format = ResultFormat.JSON;
					return loaded;
				}

				loaded.node = parseYaml(new ByteArrayInputStream(bytes));
				loaded.format = ResultFormat.YAML;
				result = loaded;
			} catch (MalformedURLException e) {
				// A location that is neither an existing file nor a "res:" name nor a valid URL
				// ends up here and is reported with the location text.
				throw PhoenixError.malformedUrlError(e, (Object) location);
			}
		} finally {
			TextUtils.closeQuietly(input);
		}

		return result;
	}

	/**
	 * Returns true as soon as any prefix in magicPrefixes matches, so the first match decides and
	 * the order of entries does not matter.
	 */
	private static boolean isJson(byte[] bytes) {
		byte[][] prefixes = magicPrefixes;
		int count = prefixes.length;

		for (int i = 0; i < count; ++i) {
			byte[] prefix = prefixes[i];
			if (startsWith(bytes, prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A prefix longer than the data can never match, so short or empty input returns false rather
	 * than indexing past its end.
	 */
	private static final boolean startsWith(byte[] _begin, byte[] prefix) {
		if (prefix.length > _begin.length) {
			return false;
		} else {
			for (int i = 0; i < prefix.length; ++i) {
				if (_begin[i] != prefix[i]) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * SafeConstructor limits parsing to standard YAML types, which keeps the values within what
	 * fillObject handles. The top-level value is cast to Map, so the document must be a mapping.
	 */
	public static JsonNode parseYaml(InputStream input) throws IOException {
		Yaml yaml = new Yaml(new SafeConstructor());
		Object object = yaml.load(input);
		ObjectNode objectNode = TextUtils.JSON_MAPPER.createObjectNode();
		fillObject(objectNode, (Map) object);
		return objectNode;
	}

	/**
	 * Keys are converted with toString, so a YAML key of 200 becomes the field "200". Strings,
	 * integers, booleans, longs, doubles and byte arrays are stored as they are, and null becomes
	 * a JSON null. A Date is stored as text through formatDate, and a BigInteger as its decimal
	 * text. Maps recurse through fillObject, and Lists and Sets recurse through fillArray. Any
	 * other type raises error 9946 with the class name.
	 */
	private static void fillObject(ObjectNode node, Map<Object, Object> source) {
		Iterator entries = source.entrySet().iterator();

		while (true) {
			while (true) {
				while (true) {
					while (true) {
						if (!entries.hasNext()) {
							return;
						}

						Entry<Object, Object> item = (Entry) entries.next();
						String key = item.getKey().toString();
						Object value = item.getValue();
						if (value instanceof String) {
							node.put(key, (String) value);
						} else if (value instanceof Integer) {
							node.put(key, (Integer) value);
						} else if (value instanceof Boolean) {
							node.put(key, (Boolean) value);
						} else if (value instanceof Map) {
							ObjectNode childNode = TextUtils.JSON_MAPPER.createObjectNode();
							Map<Object, Object> childValue = (Map) value;
							node.set(key, childNode);
							fillObject(childNode, childValue);
						} else if (!(value instanceof List) && !(value instanceof Set)) {
							if (value == null) {
								node.putNull(key);
							} else if (value instanceof Long) {
								node.put(key, (Long) value);
							} else if (value instanceof Double) {
								node.put(key, (Double) value);
							} else if (value instanceof Date) {
								node.put(key, formatDate(value));
							} else if (value instanceof byte[]) {
								node.put(key, (byte[]) value);
							} else {
								if (!(value instanceof BigInteger)) {
									throw PhoenixError.createErrorByCodeWithArgs(9946, new Object[] { value.getClass().toString() });
								}

								node.put(key, ((BigInteger) value).toString());
							}
						} else {
							ArrayNode childNode = TextUtils.JSON_MAPPER.createArrayNode();
							Collection<Object> childValue = (Collection) value;
							node.set(key, childNode);
							fillArray(childNode, childValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the same type mapping as fillObject to each element, in iteration order, appending
	 * to the array. Nested maps and collections recurse through fillObject and fillArray.
	 */
	private static void fillArray(ArrayNode node, Collection<Object> source) {
		Iterator items = source.iterator();

		while (true) {
			while (true) {
				while (true) {
					while (true) {
						if (!items.hasNext()) {
							return;
						}

						Object item = items.next();
						if (item instanceof String) {
							node.add((String) item);
						} else if (item instanceof Integer) {
							node.add((Integer) item);
						} else if (item instanceof Boolean) {
							node.add((Boolean) item);
						} else if (item instanceof Map) {
							ObjectNode childNode = TextUtils.JSON_MAPPER.createObjectNode();
							Map<Object, Object> childValue = (Map) item;
							node.add(childNode);
							fillObject(childNode, childValue);
						} else if (!(item instanceof List) && !(item instanceof Set)) {
							if (item == null) {
								node.addNull();
							} else if (item instanceof Long) {
								node.add((Long) item);
							} else if (item instanceof Double) {
								node.add((Double) item);
							} else if (item instanceof Date) {
								node.add(formatDate(item));
							} else if (item instanceof BigInteger) {
								node.add(((BigInteger) item).toString());
							} else {
								if (!(item instanceof byte[])) {
									throw PhoenixError.createErrorByCodeWithArgs(9946, new Object[] { item.getClass().toString() });
								}

								node.add((byte[]) item);
							}
						} else {
							ArrayNode childNode = TextUtils.JSON_MAPPER.createArrayNode();
							Collection<Object> childValue = (Collection) item;
							node.add(childNode);
							fillArray(childNode, childValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Callers pass only values already checked to be a Date.
	 */
	private static final synchronized String formatDate(Object value) {
		return ISO_DATE_FORMAT.format((Date) value);
	}

	/**
	 * Starts the walk with an empty path stack and the document as both the lookup source and the
	 * current node. Returns false if a reference cycle stops the walk.
	 */
	public boolean resolveRefs(RequestContext context, com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata connection, String catalog, JsonNode metadata, Map<String, Class<? extends ResultWriter>> customWriters) throws IOException {
		Stack<String> path = new Stack();
		return this.resolveRefsAt(context, connection, catalog, metadata, metadata, path, customWriters);
	}

	/**
	 * At each node, "$ref" is handled before "$call", and "$call" is only considered when a
	 * context exists. The loop repeats because merged fields can bring in a new "$ref" or "$call".
	 * After that, the walk descends into array elements or object fields with the metadata that is
	 * current at that point.
	 */
	private boolean resolveRefsAt(RequestContext context, com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata connection, String catalog, JsonNode metadata, JsonNode _root, Stack<String> path, Map<String, Class<? extends ResultWriter>> customWriters) throws IOException {
		JsonNode refNode = _root.get("$ref");
		JsonNode callNode;
		if (refNode == null && context != null) {
			callNode = _root.get("$call");
		} else {
			callNode = refNode;
		}

		String _scheme = null;
		int pushed = 0;

		ObjectNode node = _root.isObject() ? (ObjectNode) _root : null;
		// Recomputes both markers after each merge. The loop ends only once the node carries
		// neither marker.
		for (; refNode != null || callNode != null; refNode = _root.get("$ref"), callNode = refNode == null && context != null ? _root.get("$call") : refNode) {
			ObjectNode ref;
			if (refNode != null) {
				String _name = refNode.asText();
				// Character 35 is '#'. substring(inx + 2) skips the '#' and the character after
				// it, so "#/definitions/Pet" looks up "definitions/Pet". "other.json#/defs/X"
				// first fetches other.json relative to the catalog URL, then looks up "defs/X" in
				// it.
				int inx = _name.indexOf(35);
				if (inx > 0) {
					URL relsource = new URL(catalog);
					URL source = new URL(relsource, _name.substring(0, inx));
					// Replacing metadata means that later local references, both in this loop and
					// in descendants, resolve against the fetched document.
					metadata = this.fetch(context, source.toString()).node;
					_scheme = source.toString() + _name;
					ref = this.lookupNode(metadata, _name.substring(inx + 2));
				} else if (inx == 0) {
					_scheme = catalog + _name;
					ref = this.lookupNode(metadata, _name.substring(inx + 2));
				} else {
					URL relsource = new URL(catalog);
					URL source = new URL(relsource, _name);
					metadata = this.fetch(context, source.toString()).node;
					_scheme = source.toString();
					// A reference with no '#' takes the whole fetched document as the target.
					ref = (ObjectNode) metadata;
				}

				// A scheme already on the path means the walk is inside its own expansion. The
				// whole resolution returns false instead of looping forever.
				if (_scheme != null && path.contains(_scheme)) {
					return false;
				}
				path.push(_scheme);
				++pushed;

				node.remove("$ref");
			} else {
				StringWriter writer = new StringWriter();

				try {
					// A writer registered under the "$call" text takes precedence; otherwise the
					// text is treated as a class name. Any failure, from class loading through
					// JSON parsing, is reported as error 9954 with the call text.
					Class<? extends ResultWriter> custom = customWriters == null ? null : (Class) customWriters.get(callNode.asText());
					if (custom == null) {
						custom = loadClass(callNode.asText());
					}

					ResultWriter instance = (ResultWriter) custom.newInstance();
					// The writer receives a RequestorAdapter, so its HTTP calls and logging go
					// through this request's context and connection.
					instance.initialize(new RequestorAdapter(context, connection));
					instance.writeTo(writer);
					byte[] bytes = writer.toString().getBytes(TextUtils.UTF8);
					ref = (ObjectNode) TextUtils.JSON_MAPPER.readValue(bytes, JsonNode.class);
				} catch (Exception e) {
					throw PhoenixError.buildError(null, e, 9954, new Object[] { callNode.asText() });
				}

				node.remove("$call");
			}

			// Fields of the target are deep-copied over the current node and replace keys with the
			// same name. Copying keeps the shared target untouched when the merged content is
			// later edited by further resolution.
			if (ref != null) {
				Iterator<Entry<String, JsonNode>> fields = ref.fields();

				while (fields.hasNext()) {
					Entry<String, JsonNode> entry = fields.next();
					node.set(entry.getKey(), entry.getValue().deepCopy());
				}
			}
		}

		if (_root.isArray()) {
			for (int i = 0; i < _root.size(); ++i) {
				if (!this.resolveRefsAt(context, connection, catalog, metadata, _root.get(i), path, customWriters)) {
					return false;
				}
			}
		} else if (_root.isObject()) {
			// Field names are copied first, so the loop walks a fixed list rather than the live
			// field iterator while descendants are changed.
			LinkedList<String> names = new LinkedList();
			Iterator iterator = _root.fieldNames();

			while (iterator.hasNext()) {
				String name1 = (String) iterator.next();
				names.add(name1);
			}

			iterator = names.iterator();

			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (!this.resolveRefsAt(context, connection, catalog, metadata, _root.get(name), path, customWriters)) {
					return false;
				}
			}
		}

		// Pops exactly the schemes this call pushed, so siblings can reuse the same reference
		// without being taken for a cycle.
		for (; pushed > 0; --pushed) {
			path.pop();
		}
		return true;
	}

	private static Class<? extends ResultWriter> loadClass(String className) throws ClassNotFoundException {
		// Only a ResultWriter is taken, checked before the class is initialized.
		Class<?> clazz = Class.forName(className, false, SwaggerReader.class.getClassLoader());
		// asSubclass throws when the class is not a ResultWriter. resolveRefsAt catches that and
		// reports it as error 9954.
		return clazz.asSubclass(ResultWriter.class);
	}

	/**
	 * Tries the name as given, then the same name with a leading '#' toggled. For example,
	 * "definitions/Pet" is retried as "#definitions/Pet", and "#x" is retried as "x".
	 */
	private ObjectNode lookupNode(JsonNode source, String name) {
		ObjectNode result = (ObjectNode) TextUtils.getNode(source, name);
		if (result == null) {
			if (name.startsWith("#")) {
				result = (ObjectNode) TextUtils.getNode(source, name.substring(1));
			} else {
				result = (ObjectNode) TextUtils.getNode(source, '#' + name);
			}
		}

		return result;
	}

	/**
	 * Lets a custom ResultWriter make JSON requests and write log entries through the request
	 * context, using the connection for URL building.
	 */
	private static final class RequestorAdapter implements LoggingHttpClient {
		private final RequestContext context;
		private final com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata connection;

		private RequestorAdapter(RequestContext context, com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata connection) {
			this.context = context;
			this.connection = connection;
		}

		@Override
		public final JsonHttpResponse execute(HttpRequestBase request) {
			ApiResponse response = null;

			String uri = request.toString();
			request.setHeader(TextUtils.ACCEPT_JSON);
			request.setHeader(TextUtils.ACCEPT_CHARSET_UTF8);
			request.setHeader(TextUtils.CONTENT_TYPE_JSON);
			try {
				response = this.context.execute(request, OperationType.API, null, ResultFormat.JSON, "Requestor");
			} finally {
				this.context.rowTracer.newEntry();
				this.context.rowTracer.withPair("uri", uri);
				if (response != null) {
					this.context.rowTracer.withField("code", Integer.valueOf(response.getStatusCode()));
				}

				this.context.rowTracer.log(Level.CONFIG, "requestJSON");
			}

			return new SwaggerReader.ResponseAdapter(response);
		}

		@Override
		public String resolveUrl(String url) {
			try {
				return this.context.buildUri(url, null, this.connection).build().toString();
			} catch (URISyntaxException e) {
				throw PhoenixError.uriSyntaxError(e);
			}
		}

		@Override
		public void log(Level level, String msg) {
			this.context.rowTracer.newEntry().withText(msg).log(level, "MetaSwagger.requestor");
		}

		@Override
		public boolean isLoggable(Level level) {
			return this.context.rowTracer.isEnabledFor(level);
		}
	}

	/**
	 * Presents an ApiResponse through the JsonHttpResponse interface by delegating each accessor.
	 */
	private static class ResponseAdapter implements JsonHttpResponse {
		private final ApiResponse response;

		private ResponseAdapter(ApiResponse response) {
			this.response = response;
		}

		@Override
		public final ProtocolVersion getProtocolVersion() {
			return this.response.getProtocolVersion();
		}

		@Override
		public final int getStatusCode() {
			return this.response.getStatusCode();
		}

		@Override
		public final String getReasonPhrase() {
			return this.response.getReasonPhrase();
		}

		@Override
		public JsonNode getJsonBody() {
			return this.response.getBody();
		}
	}

	/**
	 * Pairs the parsed tree with the format it was read in. Local reads set JSON or YAML
	 * themselves, while HTTP reads take both values from the response.
	 */
	private static class LoadedSwagger {
		JsonNode node;
		ResultFormat format;

		public LoadedSwagger() {
		}

		public LoadedSwagger(ApiResponse response) {
			this.node = response.getBody();
			this.format = response.getFormat();
		}
	}
}
