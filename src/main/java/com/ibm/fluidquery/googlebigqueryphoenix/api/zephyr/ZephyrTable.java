/*
 * Describes a table: its columns, row-read paths, optional insert, delete and update paths,
 * filter, field list, bulk and CSV-header settings, paging settings and extended attributes. The
 * constructors fill these in one of two ways. Some read connection settings keyed
 * "<prefix>*<option>" and column entries keyed "<prefix>.<column>"; another copies another table.
 * readXml and writeExtras store the values as namespaced XML attributes, so a table can be saved
 * and restored. The settings-based constructors enable a write operation when the connection
 * exists and is writable and that operation's option is not a false value.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OrderedProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MemberContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ZephyrTable extends ColumnFactory {

	private String singularName;
	private String pluralName;
	/**
	 * Row-read paths in order; readXml sets this to null when no paths are stored.
	 */
	private ExpressionSpec[] paths;
	private String insertPath, deletePath;
	private String updatePath;
	private String fieldList;
	private String filter;
	private String bulkable;
	private boolean csvHeaders;
	/**
	 * Set by the name and properties constructors, by the copy constructor and by readXml; the
	 * registry-only constructor leaves it null until readXml runs.
	 */
	private PagingInfo pagingInfo;
	private Map<String,String/*@notnull*/> extendedAttributes;

	public ZephyrTable(ObjectRegistry tmb/*@notnull*/) {
		super(tmb);
		AbstractSqlDriver conn = tmb.getConnection();
		// Uses the registry's connection; a missing or read-only connection disables all writes.
		if(conn == null || conn.isReadOnly()) {
			setInsertable(false);
			setUpdatable(false);
			setDeletable(false);
		}
	}

	public ZephyrTable(ObjectRegistry tmb/*@notnull*/, String tableName/*@notnull*/,
		final ExpressionSpec[] metaPaths/*@notnull*/)
	{
		super(tmb);
		setName(tableName);
		this.singularName = tableName;
		this.pluralName = tableName;
		paths = metaPaths;
		// Options here are keyed by the table name, e.g. "orders*filter"; with no connection the
		// filter stays null.
		filter = connection == null ? null : connection.getSettings().get(tableName+"*filter");
		fieldList = readFieldList(tableName);
		bulkable = readBulkable(tableName);
		csvHeaders = readCsvHeaders(tableName);
		pagingInfo = new ZephyrPagingParams(connection, tableName);
		// readOption returns null to disable a write, an empty string to enable it without a path,
		// or the path itself; e.g. "orders*insert=true" makes the table insertable with a null
		// insertPath.
		String ins = readOption(tableName,"insert");
		setInsertable(ins != null);
		insertPath = (ins == null || ins.equals(""))?null:ins;
		String del = readOption(tableName,"delete");
		setDeletable(del != null);
		deletePath = (del == null || del.equals(""))?null:del;
		String upd = readOption(tableName,"update");
		setUpdatable(upd != null);
		updatePath = (upd == null || upd.equals(""))?null:upd;
		extendedAttributes = parseExtendedAttributes(connection == null ? null : connection.getSettings().get(tableName + "*extendedprops"));
	}

	public ZephyrTable(ObjectRegistry tmb/*@notnull*/, OrderedProperties props/*@notnull*/, String tableName/*@notnull*/)
	{
		super(tmb);
		setName(tableName);

		String pfx = tableName;
		// A view definition "base:..." makes the text before its first colon the prefix for all
		// other lookups, so the view reads the base table's settings; the definition must contain
		// a colon, or substring throws.
		String viewDef = props.getProperty(tableName+"*view",(String)null);
		if (viewDef != null)
			pfx = viewDef.substring(0, viewDef.indexOf(':'));

		ArrayList<ZephyrColumn> cols = new ArrayList<ZephyrColumn>();
		Set<String> fields = new HashSet<String>();
		String identity = null;
		// scan for all keys starting with the table prefix and a dot:
		for(Map.Entry<String, String> entry:props.entrySet()) {
			// Keys look like "orders.id": the text after the prefix and dot becomes the column
			// name, and the value is passed to the new column.
			if(!entry.getKey().startsWith(pfx+'.'))
				continue; // only get metadata about current table
			String columnName = entry.getKey().substring(pfx.length()+1);
			fields.add(columnName);
			ZephyrColumn cm = new ZephyrColumn(this, columnName, entry.getValue());
			cols.add(cm);
			// If several columns are row ids, the last one seen sets the identity token, such as
			// "{id}".
			if(cm.isRowId()) {
				identity = '{'+cm.getName()+'}';
			}
		}
		appendFields(cols);

		ArrayList<ExpressionSpec> egg = new ArrayList<ExpressionSpec>();
		if(connection != null) {
			String metaPath;
			// Paths are read as "<prefix>*path1", "<prefix>*path2" and so on, stopping at the
			// first missing number, so a gap hides all later paths.
			for(int i = 1; (metaPath = props.get(pfx+"*path"+i)) != null; i++) {
				boolean isListPath = false;
				// A path whose first space-separated token ends with the identity token is marked
				// as a list path, e.g. "/orders/{id}" when the token is "{id}".
				if(identity != null) {
					int q = metaPath.indexOf(' ');
					if(q == -1) q = metaPath.length();
					isListPath = metaPath.substring(0, q).endsWith(identity); 
				}
				// Expansion happens after the identity test, so that test sees the unexpanded
				// "{id}" form.
				metaPath = expandPathTemplate(metaPath, fields);

				egg.add(new ExpressionSpec(connection, metaPath, isListPath));
			}
		}

		paths = egg.toArray(new ExpressionSpec[egg.size()]);
		filter = props.get(pfx+"*filter");
		fieldList = readFieldList(pfx);
		bulkable = readBulkable(pfx);
		csvHeaders = readCsvHeaders(pfx);
		extendedAttributes = parseExtendedAttributes(props.getProperty(tableName + "*extendedprops",tableName));
		String insertPath = readOption(pfx,"insert");
		setInsertable(insertPath != null);
		this.insertPath = (insertPath == null || insertPath.equals(""))?null:insertPath;
		String deletePath = readOption(pfx,"delete");
		setDeletable(deletePath != null);
		this.deletePath = (deletePath == null || deletePath.equals(""))?null:deletePath;
		String updatePath = readOption(pfx,"update");
		setUpdatable(updatePath != null);
		this.updatePath = (updatePath == null || updatePath.equals(""))?null:updatePath;
		// Absent singular or plural names stay null, so the getters fall back to the table name.
		singularName = props.get(pfx+"*singular");
		pluralName = props.get(pfx+"*plural");
		// Paging settings also come from the prefix, so a view pages like its base table.
		pagingInfo = new ZephyrPagingParams(connection, pfx);
	}

	private String expandPathTemplate(String pathTemplate/*@notnull*/, Set<String> fields/*@notnull*/) {
		String metaPath = pathTemplate;
		int p, q;
		p = metaPath.indexOf('{');
		q = metaPath.indexOf('}', p+1);
		while(p > -1 &&
				q > -1) {
			String fieldIdentifier = metaPath.substring(p+1, q);
			if(fieldIdentifier.endsWith("/*"))
				fieldIdentifier = fieldIdentifier.substring(0, fieldIdentifier.length()-2);
			else {
				metaPath = metaPath.substring(0,p+1)+fieldIdentifier+"/*"+
					metaPath.substring(q);
				// The insert shifts the closing brace two places right, so q is moved to keep
				// pointing at it before the next search; in "/a/{id}" it moves from 6 to 8.
				q += 2;
			}
			if(!fields.contains(fieldIdentifier)) {
				throw PhoenixError.createErrorByCodeWithArgs(9936,
						new Object[]{"Unknown field \""+fieldIdentifier+
							"\" in path \""+pathTemplate+
							"\" in table \""+name+'"'}
						);
			}
			// An unclosed '{' or a lone '}' ends the loop and leaves the rest of the text
			// unexpanded.
			p = metaPath.indexOf('{', q+1);
			q = metaPath.indexOf('}', p+1);
		}
		pathTemplate = metaPath;
		return pathTemplate;
	}

	@Override
	public PagingInfo getOwner() {
		return pagingInfo;
	}

	@Override
	public void appendFields(ArrayList<? extends MetaItem> mlist) {
		// Items at position -1 keep that position; the rest are renumbered from 0 in list order,
		// so positions 3, -1, 7 become 0, -1, 1.
		int i = 0;
		for(MetaItem mi:mlist) {
			if(mi.getPosition() != -1)
				mi.setPosition(i++);
		}
		super.appendFields(mlist);
	}

	/**
	 * Copies another table's settings into a new registry. Extended attributes and paging settings
	 * get their own copies. The paths array is new but shares its elements. Each column is
	 * re-created with this table as its owner. src.paths must not be null.
	 */
	ZephyrTable(ObjectRegistry tmb, ZephyrTable src) {
		super(tmb);
		setName(src.getName());
		singularName = src.singularName;
		pluralName = src.pluralName;
		fieldList = src.fieldList;
		filter = src.filter;
		bulkable = src.bulkable;
		csvHeaders = src.csvHeaders;
		setInsertable(src.isInsertable());
		setUpdatable(src.isUpdatable());
		setDeletable(src.isDeletable());
		insertPath = src.insertPath;
		updatePath = src.updatePath;
		deletePath = src.deletePath;
		paths = new ExpressionSpec[src.paths.length];
		extendedAttributes = src.extendedAttributes == null ? null : new LinkedHashMap<String,String>(src.extendedAttributes);
		System.arraycopy(src.paths, 0, paths, 0, paths.length);
		this.pagingInfo = src.pagingInfo.copy();
		ArrayList<MetaItem> mlist = new ArrayList<MetaItem>(src.getFieldCount());
		for(MetaItem mi:src.getMembers()) {
			mlist.add(new ZephyrColumn(this, (ZephyrColumn)mi));
		}
		appendFields(mlist);
	}

	public ZephyrDriver getConnector() {
		// Returns null when the connection is absent or is another driver type, so callers fall
		// back to defaults.
		return connection instanceof ZephyrDriver ? (ZephyrDriver)connection : null;
	}

	/**
	 * A missing or read-only connection disables the operation whatever the option says.
	 */
	private String readOption(String pfx, String opt) {
		if(getConnection() == null || getConnection().isReadOnly())
			return null;
		String option = getConnection().getSettings().get(pfx+'*'+opt);
		if(StringUtils.isFalseValue(option))
			return null;
		if(TextUtils.isEmpty(option) || StringUtils.isTrueValue(option))
			return "";
		return option;
	}

	/**
	 * A missing value gives the default, but an empty value gives null, so a blank setting turns
	 * the default off; e.g. "orders*fields=" yields no field list even if the driver has one.
	 */
	private static String nonBlankOrDefault(String b, String deflt) {
		if(b == null)
			return deflt;
		if(TextUtils.isEmpty(b))
    		return null;
  	return b;
  }

	/**
	 * Bulk is kept only when the option is set and the driver, if it is a ZephyrDriver, allows
	 * bulk.
	 */
	private String readBulkable(String pfx) {
		if(getConnection() == null)
			return null;
		String bulkable = getConnection().getSettings().get(pfx+"*bulk");
		if(TextUtils.isEmpty(bulkable))
			return null;
		if(getConnector() != null && !getConnector().isBulkable())
			return null;
		return bulkable;
	}

	/**
	 * An explicit setting is read as a true or false value; otherwise the driver's default
	 * applies, or false when there is no ZephyrDriver.
	 */
	private boolean readCsvHeaders(String pfx) {
		if(getConnection() == null)
			return false;
		String csvHeaders = getConnection().getSettings().get(pfx+"*csvheaders");
		if(TextUtils.isEmpty(csvHeaders))
			return getConnector() == null ? false : getConnector().isCsvHeaders();
		return StringUtils.isTrueValue(csvHeaders);
	}

	private String readFieldList(String pfx) {
	  if(getConnection() == null)
			return null;
		return nonBlankOrDefault(getConnection().getSettings().get(pfx+"*fields"),
		  getConnector() == null ? null : getConnector().getFieldsUrl());
	}


	/**
	 * expSimple has the form "table:col1,col2". Columns of the named registry table whose names
	 * are comma segments of the list are copied with their aliases and added. An unknown table
	 * adds nothing, and a string without ':' makes substring throw.
	 */
	public void copyMembersFrom(ObjectRegistry tmb/*@notnull*/, ZephyrDriver conn/*@notnull*/,
			String expSimple/*@notnull*/)
	{
		int ep = expSimple.indexOf(':');
		ZephyrTable source = (ZephyrTable)tmb.findObject(expSimple.substring(0,ep));
		if(source == null)
			return;

		String fieldList = expSimple.substring(ep+1);
		ArrayList<MetaItem> mlist = new ArrayList<MetaItem>(source.getFieldCount());
		for(MetaItem mi:source.getMembers()) {
			if(TextUtils.indexOfSegment(fieldList, mi.getName(), ',') > -1) {
				ZephyrColumn xc = new ZephyrColumn(this, (ZephyrColumn)mi);
				xc.setAlias(mi.getAlias());
				mlist.add(xc);
			}
		}
		addMembers(mlist);
	}

	@Override
	public TypedColumn createColumn(MemberContainer md/*@notnull*/, String name/*@notnull*/) {
		return new ZephyrColumn(this, name);
	}

	/**
	 * Produces "k1=v1,k2=v2" in insertion order, or null for a missing or empty map; keys or
	 * values that contain ',' or '=' will not parse back the same.
	 */
	private String joinAttributes(Map<String,String> map) {
		if(map == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> entry:map.entrySet()) {
			if(sb.length() > 0) sb.append(',');
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private Map<String, String> parseExtendedAttributes(String extendedAttrs) {
		if(extendedAttrs == null)
			return null;
		// Each comma item is trimmed and kept only if it splits into exactly two parts on '=';
		// e.g. "a=1, b, c=2=3" keeps only a=1, and spaces around '=' stay in the key and value.
		String[] ee = extendedAttrs.trim().split(",");
		Map<String,String> map = new LinkedHashMap<String,String>();
		for(String attrs:ee) {
			String[] ss = attrs.trim().split("=");
			if(ss.length == 2)
				map.put(ss[0], ss[1]);
		}
		// Returns null rather than an empty map, matching the null-when-empty rule of
		// setExtendedAttribute.
		return map.size() == 0 ? null : map;
	}

	@Override
	protected void readXml(XMLStreamReader reader) throws XMLStreamException {
		AbstractSqlDriver conn = ((ObjectRegistry)getPackage()).getConnection();
		// XMLStreamReader gives attributes only at a start element, so all of them are read here
		// before super.readXml handles the rest.
		singularName = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "singular");
		pluralName = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "plural");

		ArrayList<ExpressionSpec> egg = new ArrayList<ExpressionSpec>();
		int i = 1;
		String metaPath;
		while(true) {
			// Paths are numbered from 1 and reading stops at the first missing number;
			// identityPathN marks list paths.
			metaPath = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "paths"+i);
			if(metaPath == null)
				break;
			boolean isListPath = StringUtils.isTrueValue(
				reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "identityPath"+i));
			egg.add(new ExpressionSpec(conn,metaPath,isListPath));
			i++;
		}
		paths = egg.isEmpty() ? null :
			egg.toArray(new ExpressionSpec[egg.size()]);

		insertPath = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsi");
		deletePath = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsd");
		updatePath = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsu");
		fieldList = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "fieldList");
		bulkable = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "bulkable");
		// An absent attribute means true, matching writeExtras, which writes the attribute only
		// when it is false.
		csvHeaders = !StringUtils.isFalseValue(reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "csvHeaders"));
		extendedAttributes = parseExtendedAttributes(reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "extendedAttributes"));
		filter = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "filter");
		// Paging settings come from the XML alone, with no connection options.
		pagingInfo = new PagingInfo(null, PagingInfo.readXml(reader));
		super.readXml(reader);
	}

	/**
	 * StAX accepts attributes only before child content; MetaObject.writeXml calls this before the fields.
	 */
	@Override
	protected void writeExtras(XMLStreamWriter writer) throws XMLStreamException {
		// Names equal to the table name are left out, since the getters fall back to the name.
		if(singularName != null && !getName().equals(singularName))
			writeStringAttribute(writer, "singular", singularName);
		if(pluralName != null && !getName().equals(pluralName))
			writeStringAttribute(writer, "plural", pluralName);
		writeStringAttribute(writer, "fieldList", getFieldList());
		if(pagingInfo != null)
			pagingInfo.writeXml(writer);
		if(!TextUtils.isEmpty(getFilter()))
			writeStringAttribute(writer, "filter", getFilter());
		if(getBulkable() != null)
			writeStringAttribute(writer, "bulkable", getBulkable());
		if(!isCsvHeaders())
			writeStringAttribute(writer, "csvHeaders", "false");
		if(getPaths() != null) {
			// Attribute names are 1-based, e.g. paths1 and identityPath1 for the first path, as
			// readXml expects.
			for(int i=1; i<=getPaths().length; i++) {
				writeStringAttribute(writer, "paths"+i, getPaths()[i-1].toString());
				if(getPaths()[i-1].isIdentity())
					writeStringAttribute(writer, "identityPath"+i, "true");
			}
		}
		if(insertPath != null)
			writeStringAttribute(writer, "pathsi", getInsertPath());
		if(deletePath != null)
			writeStringAttribute(writer, "pathsd", getDeletePath());
		if(updatePath != null)
			writeStringAttribute(writer, "pathsu", getUpdatePath());
		writeStringAttribute(writer, "extendedAttributes", joinAttributes(extendedAttributes));
		super.writeExtras(writer);
	}

	/**
	 * Null or empty values are skipped, so absent settings leave no attribute.
	 */
	private void writeStringAttribute(XMLStreamWriter writer, String attrName, String value)
			throws XMLStreamException {
		if(TextUtils.isEmpty(value))
			return;
		writer.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", attrName, value);
	}

	/**
	 * Throws NullPointerException if pagingInfo was never set.
	 */
	public PagingMode getPagingMetadata() {
		return pagingInfo.getMode();
	}

	public void setSingularName(String singularName) {
		// Storing null when the value equals the name keeps the fallback in getSingularName.
		this.singularName = getName().equals(singularName) ? null : singularName;
	}

  @Override
  public String getSingularName()
	{
		return singularName == null ? getName() : singularName;
	}

	public void setPluralName(String pluralName) {
		this.pluralName = getName().equals(pluralName) ? null : pluralName;
	}

	public String getPluralName() {
		return pluralName == null ? getName() : pluralName;
	}

	@Override
	public ExpressionSpec[] getPaths() {
		return paths;
	}

	public void setDeletePath(String deletePath) {
		this.deletePath = deletePath;
	}

	public String getDeletePath() {
		return deletePath;
	}

	public void setInsertPath(String insertPath) {
		this.insertPath = insertPath;
	}

	public String getInsertPath() {
		return insertPath;
	}

	public void setUpdatePath(String updatePath) {
		this.updatePath = updatePath;
	}

	public String getUpdatePath() {
		return updatePath;
	}

	public void setFieldList(String fieldList) {
		this.fieldList = fieldList;
	}

	public String getFieldList() {
		return fieldList;
	}

	public String getFilter() {
		return filter;
	}

	public String getNextParamName()
	{
		return pagingInfo.getRowOffsetParameter();
	}

	public String getTotalResultsParamName()
	{
		return pagingInfo.getNextPageParameter();
	}

	public String getStartRowParamName()
	{
		return pagingInfo.getPageSizeParameter();
	}

	public String getTotalPagesParamName()
	{
		return pagingInfo.getTotalRowsElement();
	}

	public String getPerPageParamName()
	{
		return pagingInfo.getPageNumberParameter();
	}

	public String getPageNumberParamName()
	{
		return pagingInfo.getNextPageElement();
	}

	public String getHasMoreParamName()
	{
		return pagingInfo.getHasMoreElement();
	}

	public void setBulkable(String bulkable) {
		this.bulkable = bulkable;
	}

	public String getBulkable() {
		return bulkable;
	}

	public boolean isCsvHeaders() {
		return csvHeaders;
	}

	/**
	 * Both path helpers copy into an array one element longer; paths must not be null here.
	 */
	public void prependPath(ExpressionSpec spec) {
		 ExpressionSpec[] tmp = new ExpressionSpec[paths.length+1];
		 tmp[0] = spec;
		 System.arraycopy(paths, 0, tmp, 1, paths.length);
		 paths = tmp;
	}

	public void appendPath(ExpressionSpec spec) {
		 ExpressionSpec[] tmp = new ExpressionSpec[paths.length+1];
		 System.arraycopy(paths, 0, tmp, 0, paths.length);
		 tmp[paths.length] = spec;
		 paths = tmp;
	}

	public String getExtendedAttribute(String attrName) {
		return extendedAttributes == null ? null : extendedAttributes.get(attrName);
	}

	public void setExtendedAttribute(String attrName, String value) {
		// Removing from an absent map does nothing; setting a value creates the map on demand.
		if(extendedAttributes == null && value == null)
			return;
		if(value == null) {
			extendedAttributes.remove(attrName);
			// An emptied map is dropped to null, the form that joinAttributes and
			// parseExtendedAttributes use for no attributes.
			if(extendedAttributes.size() == 0)
				extendedAttributes = null;
		}
		else {
			if(extendedAttributes == null)
				extendedAttributes = new LinkedHashMap<String,String>();
			extendedAttributes.put(attrName, value);
		}
	}

	public String serializeExtendedAttributes() {
		return joinAttributes(extendedAttributes);
	}

	public void loadExtendedAttributes(String strAttr) {
		extendedAttributes = parseExtendedAttributes(strAttr);
	}

	@Override
	public AbstractField createSimpleField(MemberContainer owner, String fieldName)
	{
		// Delegates to createColumn, which ignores the owner argument and makes a column of this
		// table.
		return createColumn(owner,fieldName);
	}
}
