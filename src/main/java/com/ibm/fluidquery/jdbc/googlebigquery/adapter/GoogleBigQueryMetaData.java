/*
 * Builds the catalog of BigQuery projects, datasets and tables from REST list calls, then turns
 * each table's JSON schema into metadata objects grouped in packages. loadFrom drives the work:
 * getMatchingSchemaObjects takes the filter from populateProjectNames, pages through the project,
 * dataset and table lists with getList, and keeps the names that isMatch accepts. buildMetaObject
 * then fetches each table, and addField maps its fields recursively into columns, lists and
 * records. The varchar length is read once in the constructor. The class also supplies per-type
 * literal quoting and the identifier separator.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MemberContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPackage;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.KeyBuilder;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The GoogleBigQueryMetaData class handles retrieval of meta-data. It models datasets
 * as packages named after their project.
 */
public class GoogleBigQueryMetaData extends XmlConnectionMetadata
{
	final static String baseUrl = "https://www.googleapis.com/bigquery";
	/**
	 * Joins project and dataset in package names, and is the identifier separator for the non-zero
	 * Syntax setting.
	 */
	final static Character colonSeparator = ':';
	final static Character dotSeparator = '.';

	final KeyBuilder keyBuilder = new KeyBuilder();

	/**
	 * Read once from the VarcharLength option and passed to addField as the size of STRING and
	 * GEOGRAPHY columns.
	 */
	final int varcharLength;
	final int binaryLength;

	public GoogleBigQueryMetaData(MetaDatabase database, AbstractSqlDriver driver, ConnectionProperties2 options)
	{
		super(database, driver, options);
		varcharLength = options.getInteger("VarcharLength");
		binaryLength = options.getInteger("BinaryLength");
	}

	@Override
	protected void loadFrom(RequestContext context)
	{
		// Maps project to dataset to table names in insertion order, so packages follow the order
		// the API listed them.
		LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> matches = getMatchingSchemaObjects(context);

		ArrayList<MetaPackage> packages = new ArrayList<MetaPackage>();

		// A package named after the upper-cased driver URL starts as the default, and keeps that
		// flag only if no dataset matches the session's Project and Dataset options.
		MetaPackage daPackage = createPackage();
		daPackage.setName(getDriver().getUrl().toUpperCase());
		packages.add(daPackage);
		daPackage.setDefault(true);

		MetaPackage defaultPackage = daPackage;

		String projectName = context.getSessionOptions().getString("Project");
		String datasetName = context.getSessionOptions().getString("Dataset");

		for(Map.Entry<String, LinkedHashMap<String, LinkedList<String>>> entry0 : matches.entrySet())
		{
			LinkedHashMap<String, LinkedList<String>> map = entry0.getValue();
			for(Map.Entry<String, LinkedList<String>> entry1 : map.entrySet())
			{
				daPackage = createPackage();
				// The package name joins project and dataset with a colon, e.g. "p1:d1".
				daPackage.setName(entry0.getKey() + colonSeparator + entry1.getKey());
				// defaultPackage is set to null on the first match, so only one package can take
				// over the default flag; e.g. Project "p1" and Dataset "d1" make "p1:d1" the
				// default.
				if(defaultPackage != null
						&& entry0.getKey().equals(projectName)
						&& entry1.getKey().equals(datasetName))
				{
					defaultPackage.setDefault(false);
					daPackage.setDefault(true);
					defaultPackage = null;
				}
				packages.add(daPackage);
				ArrayList<MetaObject> objects = new ArrayList<MetaObject>();
				for(String table : entry1.getValue())
				{
					MetaObject object = buildMetaObject(context, entry0.getKey(), entry1.getKey(), table, daPackage);
					// Tables whose schema has no fields yield null and are left out, but their
					// dataset still gets a package, possibly an empty one.
					if(object != null)
						objects.add(object);
				}
				if(!objects.isEmpty())
					daPackage.addObjects(objects);
			}
		}
		setPackages(packages);
	}

	@Override
	protected MetaPackage createPackage()
	{
		return new ObjectRegistry(this)
		{
			@Override
			public ColumnFactory createFactory()
			{
				return new GoogleBigQueryMetaObject(this);
			}

			@Override
			public MetaObject createObject()
			{
				return createFactory();
			}
		};
	}

	/**
	 * Returns the literal prefix written before a value of the given column type: a plain quote
	 * for binary, varchar and code 61, and a keyword plus quote for date, time and timestamp,
	 * where timestamp uses DATETIME. Other types get null.
	 */
	@Override
	public String getTableName(int columnType)
	{
		switch(getColumnType(columnType))
		{
			case Types.BINARY:
			case Types.VARCHAR:
			case 61:
				return "'";
			case Types.DATE:
				return "DATE '";
			case Types.TIME:
				return "TIME '";
			case Types.TIMESTAMP:
				return "DATETIME '";
		}
		return null;
	}

	/**
	 * Returns the closing suffix for the same types as getTableName, always a single quote, and
	 * null for any other type.
	 */
	@Override
	public String getCatalogName(int columnType)
	{
		switch(getColumnType(columnType))
		{
			case Types.BINARY:
			case Types.VARCHAR:
			case 61:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return "'";
		}
		return null;
	}

	private LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> getMatchingSchemaObjects(RequestContext context)
	{
		String sorted = populateProjectNames(context);

		// No filter gives null patterns, which accept everything; otherwise entries are "project"
		// or "project:dataset", e.g. "p1:d1, p2" splits into "p1:d1" and " p2", and the entries
		// are trimmed when used.
		String[] patterns = TextUtils.isEmpty(sorted) ? null : TextUtils.splitChars((CharSequence) sorted, ',');
		LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> map =
				new LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>>();

		// getList follows page tokens, so this holds every visible project, not just the first
		// page.
		List<String> projectList = getList(context, "/v2/projects", "projects", "id", "getProjectList");
		//
		// If a comma separated list was provided, that list may refer to projects which are not yet visible
		// in the default project list. Merge it into our project list.
		//
		if(patterns != null)
		{
			String project;
			for(String name : patterns)
			{
				int colon = name.indexOf(':');
				project = colon > -1 ? name.substring(0, colon) : name;
				project = project.trim();
				if(!project.isEmpty() && !projectList.contains(project))
					projectList.add(project);
			}
		}
		for(String projectName : projectList)
		{
			// The dataset is passed as null here, so only the project part of each pattern is
			// tested at this level.
			if (!isMatch(projectName, null, patterns))
				continue;

			List<String> datasetList =
					getList(context, "/v2/projects/" + projectName + "/datasets", "datasets", "datasetReference/datasetId", "getDatasetList");
			for (String datasetName : datasetList)
			{
				if (!isMatch(projectName, datasetName, patterns))
					continue;

				List<String> tableList =
						getList(context, "/v2/projects/" + projectName + "/datasets/" + datasetName + "/tables", "tables", "tableReference/tableId", "getTableList");

				// The inner maps are created lazily, and a matching dataset is recorded even when
				// its table list is empty.
				LinkedHashMap<String, LinkedList<String>> datasetMap = map.get(projectName);
				if (datasetMap == null)
				{
					datasetMap = new LinkedHashMap<String, LinkedList<String>>();
					map.put(projectName, datasetMap);
				}
				LinkedList<String> tables = datasetMap.get(datasetName);
				if (tables == null)
				{
					tables = new LinkedList<String>();
					datasetMap.put(datasetName, tables);
				}
				for (String table : tableList)
				{
					tables.add(table);
				}
			}
		}
		// If nothing matched and SchemaView is 1, error 10600 is raised with the filter text;
		// otherwise an empty map is returned.
		if(map.isEmpty() && context.getSessionOptions().getInteger("SchemaView") == 1)
			throw PhoenixError.createErrorByCodeWithArgs(10600, new Object []{sorted});
		return map;
	}

	/**
	 * The SchemaSet config option takes precedence, and "*" becomes null, meaning no filter. When
	 * SchemaSet is empty, the filter is built from the session options: Project "p1" and Dataset
	 * "d1" give "p1:d1", while Dataset "d1" alone gives ":d1", whose empty project part matches
	 * any project in isMatch.
	 */
	private String populateProjectNames(RequestContext context) {
		String sorted = context.getConfigOptions().getString("SchemaSet");
		if(TextUtils.isEmpty(sorted))
		{
			StringBuilder sb = new StringBuilder();
			// Check if Project filter is set
			String projectName = context.getSessionOptions().getString("Project");
			// Check if Dataset filter is set
			String datasetName = context.getSessionOptions().getString("Dataset");

			// A null Project option leaves the project part empty, which matches every project.
			if(projectName != null)
				sb.append(projectName);
			if(datasetName != null)
			{
				sb.append(':');
				sb.append(datasetName);
			}
			sorted = sb.toString();
		}
		else if(sorted.equals("*"))
		{
			sorted = null;
		}
		return sorted;
	}

	/**
	 * Fetches one table resource and returns null when schema/fields is missing or empty. The type
	 * is VIEW only when the resource's type is "VIEW" and TABLE otherwise, and the label prefers
	 * friendlyName over description.
	 */
	private MetaObject buildMetaObject(RequestContext context, String projectName, String datasetName, String tableName, MetaPackage dataset)
	{
		HttpGet get = new HttpGet(baseUrl + "/v2/projects/" + projectName + "/datasets/" + datasetName + "/tables/" + tableName);
		get.setHeader("User-Agent", "Acme Labs GoogleBigQuery Driver (gzip)");

		JsonNode tree = context.execute(get, OperationType.API, null, ResultFormat.JSON, "getFields").getBody();

		JsonNode fields = TextUtils.getNode(tree, "schema/fields");
		if(fields == null || fields.size() == 0)
			return null;

		MetaObject mo = dataset.createObject();
		mo.setName(tableName);
		mo.setTableType("VIEW".equals(TextUtils.getText(tree, "type")) ? TableType.VIEW : TableType.TABLE);
		String label = TextUtils.getText(tree, "friendlyName");
		if(label == null)
			label = TextUtils.getText(tree, "description");
		if(label != null)
			mo.setLabel(label);
		addFields(mo, fields, null, varcharLength);
		mo.getFieldAt(0).setPosition(0);
		return mo;
	}

	/**
	 * Each field is added with its index, and addField uses that index to decide whether a comma
	 * precedes it in a shared alias.
	 */
	private static void addFields(MemberContainer toMe, JsonNode fields, StringBuilder aliasBuilder, int varcharLength)
	{
		for(int idx = 0; idx < fields.size(); ++idx)
			addField(toMe, fields.get(idx), idx, aliasBuilder, varcharLength);
	}

	/**
	 * Maps one schema field to metadata and builds its type text as the alias. REPEATED wraps the
	 * field in a LIST holding an unnamed element, and RECORD or STRUCT become a UDT whose children
	 * append to the same builder. The alias keeps the type as sent, while the column uses INT64,
	 * FLOAT64 or BOOL for INTEGER, FLOAT or BOOLEAN. For example, a REPEATED RECORD with children
	 * a STRING and b INTEGER gets the alias "ARRAY[RECORD(a STRING,b INTEGER)]".
	 */
	static MetaItem addField(MemberContainer toMe, JsonNode field, int fieldIndex, StringBuilder aliasBuilder, int varcharLength)
	{
		String fieldName;
		String mode;
		String fieldType;
		MetaItem result = null;
		String description;
		fieldName = TextUtils.getText(field, "name");
		mode = TextUtils.getText(field, "mode");
		fieldType = TextUtils.getText(field, "type");
		description = TextUtils.getText(field, "description");

		boolean repeated = "REPEATED".equals(mode);

		// A top-level field starts its own builder and omits its own name, while nested fields
		// append "name type" to the parent's builder so the whole structure ends up as one string.
		StringBuilder alias = aliasBuilder == null ? new StringBuilder() : aliasBuilder;
		if(aliasBuilder != null)
		{
			if(fieldIndex > 0)
				alias.append(',');
			alias.append(fieldName);
			alias.append(' ');
		}

		MemberContainer container = toMe;
		if(repeated)
		{
			ComplexField cf = new ComplexField(toMe, ComplexKind.LIST, 0);
			container = cf;
			result = cf;
			cf.setName(fieldName);
			cf.setReadOnly(false);
			toMe.addMember(cf);
			// The element inside the list is unnamed, so the record or column added next takes the
			// empty name.
			fieldName = "";
			alias.append("ARRAY[");
		}
		alias.append(fieldType);
		if ("INTEGER".equals(fieldType))
			fieldType = "INT64";
		else if ("FLOAT".equals(fieldType))
			fieldType = "FLOAT64";
		else if ("BOOLEAN".equals(fieldType))
			fieldType = "BOOL";

		boolean addSimpleField = true;
		switch(fieldType)
		{
			case "RECORD":
			case "STRUCT":
				{
					addSimpleField = false;
					alias.append('(');
					ComplexField cf2 = new ComplexField(container, ComplexKind.UDT, 0);
					cf2.setName(fieldName);
					cf2.setReadOnly("NULLABLE".equals(mode));
					if(description != null)
						cf2.setLabel(description);
					container.addMember(cf2);
					// result is the member added directly to toMe: the LIST wrapper for repeated
					// fields, otherwise this record.
					if(container == toMe)
					{
						result = cf2;
					}
					addFields(cf2, field.get("fields"), alias, varcharLength);
					alias.append(')');
				}
				break;
		}

		if(addSimpleField)
		{
			TypedColumn column = new TypedColumn(container, fieldType);

			column.setName(fieldName);
			column.setReadOnly("NULLABLE".equals(mode) || "REPEATED".equals(mode));
			if(fieldType.equals("STRING") || fieldType.equals("GEOGRAPHY"))
			{
				// STRING and GEOGRAPHY are sized with the configured varchar length, and other
				// types keep the size that TypedColumn gives them.
				column.setTypeAndSize(fieldType, varcharLength, 0);
			}

			if(description != null)
				column.setLabel(description);
			container.addMember(column);
			if(container == toMe)
			{
				result = column;
			}
		}
		if(repeated)
			alias.append(']');
		// Only the outermost call sets the alias, on the member it returns, after all nested text
		// is appended.
		if(aliasBuilder == null) {
			// Top level field: add its whole alias as text
			result.setAlias(alias.toString());
		}
		return result;
	}

	/**
	 * Requests pages of up to 1000 items and collects the value at the path name from each element
	 * of the array node, until a response has no nextPageToken. A missing array yields an empty
	 * Jackson path node, so that page adds nothing. For later pages the label what gets the token
	 * appended.
	 */
	private List<String> getList(RequestContext context, String pathSegment, String node, String name, String what)
	{
		List<String> names = new LinkedList<String>();
		HttpGet get = new HttpGet(baseUrl + pathSegment + "?maxResults=1000");
		get.setHeader("User-Agent", "Acme Labs GoogleBigQuery Driver (gzip)");
		JsonNode tree = context.execute(get, OperationType.API, null, ResultFormat.JSON, what).getBody();
		while(true)
		{
			JsonNode list = tree.path(node);
			for(int idx = 0; idx < list.size(); ++idx)
				names.add(TextUtils.getText(list.get(idx), name));
			String token0 = TextUtils.getText(tree, "nextPageToken");
			if(token0 == null)
				break;
			get = new HttpGet(baseUrl + pathSegment + "?maxResults=1000&pageToken=" + token0);
			get.setHeader("User-Agent", "Acme Labs GoogleBigQuery Driver (gzip)");
			tree = context.execute(get, OperationType.API, null, ResultFormat.JSON, what + '/' + token0).getBody();
		}
		return names;
	}

	/**
	 * Entries without a colon match on the project alone, where an empty entry or "*" matches any
	 * project. With a colon, the project part must match first, and then the dataset part must be
	 * empty, "*", equal to the dataset, or the dataset must be null. For example, "p1:d1" accepts
	 * (p1, null) and (p1, d1) but rejects (p1, d2) and (p2, null).
	 */
	private boolean isMatch(String project, String dataset, String[] patterns)
	{
		if(patterns == null)
			return true;


		int colon;
		for(String entry : patterns)
		{
			String tmp;
			colon = entry.indexOf(':');
			if(colon == -1)
			{
				tmp = entry.trim();
				if(tmp.isEmpty() || "*".equals(tmp) || tmp.equals(project))
					return true;
			}
			else
			{
				tmp = entry.substring(0, colon).trim();
				if(tmp.isEmpty() || "*".equals(tmp) || tmp.equals(project))
				{
					tmp = entry.substring(colon + 1).trim();
					if(tmp.isEmpty() || "*".equals(tmp) || tmp.equals(dataset) || dataset == null)
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getNativeVersion()
	{
		return 1;
	}

	@Override
	public String getRowIdColumnName()
	{
		return null;
	}

	@Override
	public String getDefaultCatalog()
	{
		return null;
	}

	@Override
	public String getDefaultSchema()
	{
		return null;
	}

	/**
	 * Returns null unless EnableCatalogSupport is on; then it is '.' when Syntax is 0 and ':'
	 * otherwise.
	 */
	@Override
	public Character getIdentifierQuote()
	{
		return connectionProps.getBoolean("EnableCatalogSupport") ?
				connectionProps.getInteger("Syntax") == 0 ? dotSeparator : colonSeparator :
				null;
	}
}
