/*
 * Answers per-column metadata questions for this connection, mostly by switching on the column's
 * JDBC type code. Many answers are a fixed value for numeric types and null, meaning unknown, for
 * the rest. loadFrom builds the metadata registry, lets the connection fill and prepare it, and
 * then records the service version. The version's parts feed getPositions and its text becomes the
 * default catalog. Those accessors therefore depend on loadFrom having run first; before that,
 * positions is null.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;

import java.net.URI;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;

public class ZephyrResource extends XmlConnectionMetadata {

   public static final String PATH = "path";

   public static final String PATHS = "paths";

   public static final String IDENTITY_PATH = "identityPath";

   public static final String FIELD_LIST = "fieldList";

   public static final String FILTER = "filter";

   public static final String PAGE_SIZE = "pageSize";

   public static final String START_ROW = "startRow";

   public static final String PAGE_NUMBER = "pageNumber";

   public static final String PAGE_ROWS = "pageRows";

   public static final String NEXT_PAGE = "nextPage";

   public static final String NEXT_PARAM = "nextParam";

   public static final String TOTAL_RESULTS = "totalResults";

   public static final String HAS_MORE = "hasMore";

   public static final String CAN_RETRIEVE = "canRetrieve";

   public static final String NAME = "name";

   public static final String SINGULAR = "singular";

   public static final String PLURAL = "plural";

   public static final String DATABASE_VERSION_NUMBER = "databaseVersionNumber";

   public static final String EXPORT_NAME = "exportName";

   public static final String BULKABLE = "bulkable";

   public static final String CSV_HEADERS = "csvHeaders";

   public static final String PARAMETER = "parameter";

   public static final String MANDATORY = "mandatory";

   public static final String CONTENT = "content";

   public static final String IGNORANCE = "ignorance";

   public static final String EXTENDED_ATTRIBUTES = "extendedAttributes";

   public final static String NO_SERVER = "noserver";

   public static final int DEPTH = 2;

   private String description;

   private int[] positions;

   public ZephyrResource(MetaDatabase database, AbstractSqlDriver driver, ConnectionProperties2 props) {
      super(database, driver, props);
   }

   private ColumnSpec lookupTypeDefinition(int column) {
      // The int passed in is used as a type id in the connection's type system, not as a result
      // column index.
      return (ColumnSpec) connection.getTypeSystem().getTypeById(column);
   }

   @Override
   public Boolean isCaseSensitive(int column) {
      // Numeric types and type code 25 are reported as case-insensitive. Every other type gives
      // null rather than true.
      switch (getColumnType(column)) {
         case Types.TINYINT:
         case Types.DECIMAL:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.FLOAT:
         case Types.DOUBLE:
         case 25:
            return Boolean.FALSE;
         default:
            return null;
      }
   }

   @Override
   public Boolean isSearchable(int column) {
      return Boolean.FALSE;
   }

   @Override
   public Boolean isReadOnly(int column) {
      return false;
   }

   @Override
   public String getSchemaName(int column) {
      return lookupTypeDefinition(column).getColumnLabel();
   }

   @Override
   public Integer getDisplaySize(int column) {
      // Numeric types, type code 25 and TIMESTAMP report a display size of 0; other types give
      // null.
      switch (getColumnType(column)) {
         case Types.TINYINT:
         case Types.DECIMAL:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.FLOAT:
         case Types.DOUBLE:
         case 25:
         case Types.TIMESTAMP:
            return 0;
         default:
            return null;
      }
   }

   @Override
   public Integer getNumericScale(int column) {
      return lookupTypeDefinition(column).getDecimalDigits();
   }

   @Override
   public Integer getNumericPrecision(int column) {
      // Numeric types and type code 25 report 10, type code 60 reports 2, and all others give
      // null.
      switch (getColumnType(column)) {
         case Types.TINYINT:
         case Types.DECIMAL:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.FLOAT:
         case Types.DOUBLE:
         case 25:
            return 10;
         case 60:
            return 2;
         default:
            return null;
      }
   }
   @Override
   public Integer getOrdinal(AbstractField field) {
      int columnType = field.getTypeCode();
      // A type whose display width is 1 takes the field's own precision, width 2 takes the field's
      // length, and any other width takes the default precision of the type.
      switch (lookupTypeDefinition(columnType).getDisplayWidth()) {
         case 1:
            return field.getPrecision();
         case 2:
            return field.getLength();
         default:
            return lookupTypeDefinition(columnType).getPrecision();
      }
   }

   @Override
   public Integer getPosition(AbstractField field) {
      // The field's type code is passed where getColumnType expects a column. For the numeric and
      // TIMESTAMP cases the field's scale is returned, otherwise null.
      switch (getColumnType(field.getTypeCode())) {
         case Types.TINYINT:
         case Types.DECIMAL:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.FLOAT:
         case Types.DOUBLE:
         case 25:
         case Types.TIMESTAMP:
            return field.getScale();
         default:
            return null;
      }
   }

   @Override
   public int getNativeVersion() {
      return DEPTH;
   }

   @Override
   public String getRowIdColumnName() {
      // The row id column is named "ROWID" when MapSystemColumnNames is set, and "id" otherwise.
      boolean mapSystemColumns = connectionProps.isTrue("MapSystemColumnNames");
      return mapSystemColumns ? "ROWID" : "id";
   }

   /** The host of the service: that of the metadata's base URI, else that of the driver's. */
   public String getHost() {
      String base = getBaseUri() != null ? getBaseUri() : ((ZephyrDriver) connection).getBaseUrl();
      // URI.create throws IllegalArgumentException for a malformed base. A base with no host part
      // gives null.
      return base == null ? null : URI.create(base).getHost();
   }

   /**
    * The views whose columns are still to be copied from their source tables: the definition of
    * each ("source:field1,field2"), by the name of the view's table, as the settings "*view" give
    * them when the metadata is built; null when there are none.
    */
   public Map<String, String> getPendingViews() {
      return getExtraAttributes();
   }

   public int[] getPositions() {
      return positions;
   }
   public int getFirstPosition() {
      // These four getters read fixed indexes. They throw NullPointerException before loadFrom has
      // run, and ArrayIndexOutOfBoundsException when the version has fewer parts than the index
      // read.
      return positions[0];
   }

   public int getSecondPosition() {
      return positions[1];
   }

   public int getThirdPosition() {
      return positions[2];
   }

   public int getFourthPosition() {
      return positions[3];
   }

   @Override
   protected void loadFrom(RequestContext context) {
      ArrayList dbs = new ArrayList<>();
      ObjectRegistry result = buildMetadata();
      ((ZephyrConnection)context).populate(result);
      dbs.add(result);
      prepare(dbs);
      Version version = ((ZephyrConnection)context).getVersionStatus();
      // The version's parts and its text are stored only after the metadata is prepared.
      // getDefaultCatalog returns that text and is null until this has run.
      positions = version.getParts();
      description = version.toString();
   }

   @Override
   public String getDefaultCatalog() {
      return description;
   }

   @Override
   public String getDefaultSchema() {
      // The schema reported is the connection's JDBC URL, not a name taken from the metadata.
      return connection.getJdbcUrl();
   }

   public boolean supportsExtendedFeatures() {
      return false;
   }

}
