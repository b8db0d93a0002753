/*
 * Parses one column's compact text definition into a typed column and keeps that column's extra
 * settings in the XML metadata file. The full constructor matches the definition against
 * COLUMN_PATTERN and takes the parameter, path, type, length and scale, flags, label and key=value
 * attributes from its groups. It then builds a type descriptor sized from those values. readExtras
 * and writeExtras carry the same fields, apart from the definition text, through namespaced
 * attributes, and the copy constructor duplicates them all. matches compares the settings that are
 * specific to this column type on top of the base comparison.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldKey;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BaseType;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ZephyrColumn extends TypedColumn {

   private static String footprint = "$Revision$";

   private String exportName;

   private String path;

   private String parameter;

   private String definition;

   private Map<String, String> extendedAttributes;

   /**
    * Kept in the metadata file: a bound column takes its value from the request (a filter value,
    * a parameter or a default) rather than from the response; the paged reader reads a relative
    * column against the value of the base column in the same row.
    */
   private boolean bound, baseColumn, relativeColumn;

   /**
    * Groups: 1 the optional parameter before '=', 2 the path (may be empty), 3 the type name, 4
    * the length (digits or MAX), 5 the scale after a '.', 6 the flag letters, 7 the label, 8 a run
    * of ",key=value" pairs. For example "p=path,VARCHAR(255),m,Label,x=y" gives p, path, VARCHAR,
    * 255, no scale, m, Label and ",x=y".
    */
   static final Pattern COLUMN_PATTERN = Pattern.compile("(?:([^=,]+)(?:=))?([^,]*),([^,(]+)(?:\\((\\d+|MAX)(?:\\.(\\d+))?\\))?(?:,([^,]*)(?:(?:,)([^,=]+))?)?((?:,[^=]+=[^,]+)*)");

   /**
    * Construct a new ZephyrColumn.
    *
    * @param parent     the parent table metadata.
    * @param name       the column name.
    */
   protected ZephyrColumn(ZephyrTable parent, String name) {
      super(parent, name);
      // The column name itself serves as the type name here; a name with no matching type falls
      // back to the factory's default string type.
      TypeFactory typefactory = (TypeFactory) connection.getTypeSystem();
      ColumnSpec typeSpec = (ColumnSpec) typefactory.findTypeByUpperName(name);
      typeDescriptor = null == typeSpec ? typefactory.getDefaultStringType(null) : typeSpec;
      sqlType = typeDescriptor.getSqlColumn();
      extendedAttributes = null;
      setVisible(parent.isQueryable());
      setEnabled(parent.isUpdatable());
   }

   public ZephyrColumn(ColumnFactory factory, ZephyrColumn toCopy) {
      super(factory, toCopy);
      definition = toCopy.definition;
      exportName = toCopy.exportName;
      typeDescriptor = toCopy.typeDescriptor;
      path = toCopy.path;
      parameter = toCopy.parameter;
      bound = toCopy.bound;
      baseColumn = toCopy.baseColumn;
      relativeColumn = toCopy.relativeColumn;
      // The attributes go into a new map, so changes made through one column's
      // getExtendedAttributes do not affect the other column.
      if( toCopy.extendedAttributes != null ) {
         extendedAttributes = new LinkedHashMap<>(toCopy.extendedAttributes);
      }
      // sqlType is derived again from the copied descriptor rather than taken from the source
      // column.
      sqlType = typeDescriptor.getSqlColumn();
   }

   protected ZephyrColumn copyWith(Map<FieldKey , String> col , boolean flag , int order){
      // With an order of 0 the existing dataType is kept; any other order builds a new MetaPath
      // from the scope's metadata and that order.
      return (ZephyrColumn)copyWithMetaPath( new ZephyrColumn((ColumnFactory)parent , this ) , col , flag ,
            order == 0 ? dataType : new MetaPath(scope.getMetadata(), order, SqlType.simpleOrdinal) );
   }


   /**
    * Construct and populate a new ZephyrColumn object.
    *
    * @param parent     the parent table metadata object.
    * @param name       the column name.
    * @param definition the column definition.
    */
   public ZephyrColumn(ZephyrTable parent, String name, String definition) {
      // The type label is worked out from the definition before the definition is checked. If the
      // definition does not match, lookupTypeName gives null to the base constructor, and the
      // check just below then throws.
      super(parent, lookupTypeName((TypeFactory) parent.getConnection().getTypeSystem(), definition));
      this.definition = definition;
      Matcher matcher = COLUMN_PATTERN.matcher(definition.trim());
      if (!matcher.matches()) {
         /* This is an *internal* error -- metadata is not in the correct format! */
         throw new RuntimeException("Internal error in metadata definition for \"" + parent.getName() + "." + name
                  + "=" + definition + "\"");
      }

      setName(name);
      parameter = (matcher.group(1) == null) ? null : matcher.group(1).trim();
      String path_ = matcher.group(2).trim();
      // An empty path falls back to the column name, so a definition such as ",VARCHAR" gives a
      // path equal to the name.
      path = (path_.length() == 0) ? name : path_;
      final TypeFactory typefactory = (TypeFactory)connection.getTypeSystem();
      ColumnSpec typeSpec = (ColumnSpec) typefactory.findTypeByUpperName(matcher.group(3).trim());
      if (typeSpec == null) {
         typeSpec = (ColumnSpec) typefactory.getDefaultStringType(null);
      }

      setFormatting(typeSpec.getProtocolVersion());

      // With no flags group every flag test below fails. The column is then read-only, its
      // position is -1 and filterable is 1023.
      String flags = "";
      if (matcher.group(6) != null) {
         flags = matcher.group(6).trim();
      }

      /* Each flag is a single letter in the flags group. */
      setContentColumn(flags.contains("b"));
      setIndexed(flags.contains("c"));
      setDeleteFlag(flags.contains("d"));
      setCached(flags.contains("e"));
      setHeaderColumn(flags.contains("h"));
      setIgnoreErrors(flags.contains("g"));
      setMandatory(flags.contains("m"));
      setReadOnly(! flags.contains("n"));
      position = flags.contains("p") ? 0 : -1;
      setEnabled(!flags.contains("r") && ! isHidden() && !flags.contains("o") && parent.isUpdatable());
      setVisible(!flags.contains("r") && ! isHidden() && parent.isQueryable());
      filterable = flags.contains("s") ? 0 : 1023;
      setTimestamp(flags.contains("t"));
      setSynthetic(flags.contains("u"));
      setRowId(flags.contains("w"));

      String label_ = null;
      if (matcher.group(7) != null) {
         label_ = matcher.group(7).trim();
      }

      // Only a backtick-quoted value longer than two characters becomes exportName, so "`Ex`"
      // gives Ex and "``" is kept as a plain name. In the quoted case label is left unchanged.
      if (label_ != null && label_.length() > 2 && label_.charAt(0) == '`' && label_.charAt(label_.length() - 1) == '`') {
         exportName = label_.substring(1, label_.length() - 1);
      }
      else {
         exportName = null;
         label = label_;
      }

      String length_ = null;
      String scale_ = null;
      if (matcher.group(4) != null) {
         length_ = matcher.group(4).trim();
      }

      if (matcher.group(5) != null) {
         scale_ = matcher.group(5).trim();
      }

      int length = typeSpec.getLength();
      int precision = typeSpec.getPrecision();
      int scale = typeSpec.getScale();

      // A type with precision kind 3 ignores any given length and keeps the type's defaults. MAX
      // becomes 16777215. Digits outside the int range make Integer.parseInt throw
      // NumberFormatException.
      if (length_ != null && typeSpec.getDataType().getPrecisionKind() != 3) {
         int quantityUse;
         if (length_.toUpperCase().equals("MAX")) {
            quantityUse = 16777215;
         } else { /* numeric */
            if (TextUtils.isEmpty(scale_)) {
               quantityUse = Integer.parseInt(length_);
            } else {
               quantityUse = Integer.parseInt(length_);
               scale = Integer.parseInt(scale_);
            }
         }
         // For kind 2, "(255)" sets both length and precision to 255. For other kinds, "(10.2)"
         // sets precision 10 and scale 2 and leaves the type's default length.
         if( typeSpec.getDataType().getPrecisionKind() == 2 ){
            length = precision = quantityUse;
         } else {
            precision = quantityUse;
         }
      }

      this.length = length;
      this.precision = precision;
      this.scale = scale;

      // The descriptor is rebuilt from the base type with the parsed precision and scale, and
      // sqlType is then taken from the rebuilt descriptor.
      typeDescriptor = typefactory.copyType(typeSpec.getColumnIndex(), typeSpec.getColumnIndex(), (long) precision, scale, typeSpec.getSqlPrefix());
      sqlType = typeDescriptor.getSqlColumn();

      String attList = null;
      // Group 8 always takes part in a successful match, so it is never null here. With no
      // attributes it is an empty string, and parseAttributes turns that into an empty map rather
      // than null.
      if (matcher.group(8) != null) {
         attList = matcher.group(8);
      }
      extendedAttributes = parseAttributes(attList);
   }


   public ColumnSpec getTypeDefinition() {
      return (ColumnSpec)typeDescriptor;
   }

   public boolean isSearchable() {
      return typeDescriptor.isIndexed();
   }

   /**
    * Returns the label of the type named in group 3, or of the default string type when no type
    * has that name. Returns null when the definition does not match COLUMN_PATTERN.
    */
   private static String lookupTypeName(TypeFactory typefactory, String source) {
      Matcher matcher = COLUMN_PATTERN.matcher(source.trim());
      if (!matcher.matches()) {
         return null;
      }

      ColumnSpec typeSpec = (ColumnSpec) typefactory.findTypeByUpperName(matcher.group(3).trim());
      if (typeSpec == null) {
         typeSpec = (ColumnSpec) typefactory.getDefaultStringType(null);
      }

      return typeSpec.getColumnLabel();
   }

   /**
    * Gives null for both a null map and an empty map, so matches treats these two cases as equal.
    * Entries are joined in the map's insertion order, for example {a=1, b=2} gives "a=1,b=2".
    */
   private String joinAttributes( Map<String, String> extendedAttributes) {
      if( extendedAttributes == null || extendedAttributes.size() == 0 ) {
         return null;
      }
      StringBuilder joinedAttribs = new StringBuilder();
      for( Map.Entry<String,String> e : extendedAttributes.entrySet() ) {
         if( joinedAttribs.length() > 0 ) {
            joinedAttribs.append(',');
         }
         joinedAttribs.append( e.getKey()).append( '=' ).append( e.getValue());
      }
      return joinedAttribs.toString();
   }

   /**
    * Splits on ',' and then on '='. Empty items and items with no '=' or more than one '=' (such
    * as "a=b=c") are dropped. A repeated key keeps its last value. Keys and values are not trimmed
    * around the '='.
    */
   private Map<String, String> parseAttributes( String joinedAttribs ) {
      if( joinedAttribs == null ) {
         return null;
      }
      String[] atts = joinedAttribs.trim().split(",");
      Map<String,String> extendedAtts = new LinkedHashMap<>();
      for( String att : atts ) {
         att = att.trim();
         String[] parts = att.split( "=" );
         if( parts.length == 2 ) {
            extendedAtts.put( parts[0], parts[1] );
         }
      }
      return extendedAtts;
   }

   @Override
   protected void readExtras(XMLStreamReader xr) throws XMLStreamException {
      // These attribute-to-setter pairs must mirror writeExtras: mandatory goes to mandatory,
      // content to contentColumn, header to headerColumn, ignorance to ignoreErrors.
      exportName = xr.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "exportName");
      path = xr.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "path");
      parameter = xr.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "parameter");
      setMandatory(readBooleanAttribute(xr, "http://datadirect.com/cloud/native/zephyr", "mandatory", false));
      setContentColumn(readBooleanAttribute(xr, "http://datadirect.com/cloud/native/zephyr", "content", false));
      setHeaderColumn(readBooleanAttribute(xr, "http://datadirect.com/cloud/native/zephyr", "header", false));
      setIgnoreErrors(readBooleanAttribute(xr, "http://datadirect.com/cloud/native/zephyr", "ignorance", false));
      bound = readBooleanAttribute(xr, "http://datadirect.com/cloud/native/zephyr", "bound", false);
      baseColumn = readBooleanAttribute(xr, "http://datadirect.com/cloud/native/zephyr", "base", false);
      relativeColumn = readBooleanAttribute(xr, "http://datadirect.com/cloud/native/zephyr", "relative", false);
      // getAttributeValue gives null for a missing attribute, so absent strings stay null and
      // absent flags read as false.
      extendedAttributes = parseAttributes( xr.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "extendedAttributes") );

      super.readExtras(xr);

      // This runs after the base class has read its own attributes. A CHAR, VARCHAR or LONGVARCHAR
      // column whose length is still 0 then takes the descriptor's precision as its length.
      int type = typeDescriptor.getTypeCode();
      if( length == 0 ) {
         if( type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR ) {
            length = typeDescriptor.getPrecision();
         }
      }
   }

   @Override
   protected void writeExtras(XMLStreamWriter xw) throws XMLStreamException {
      writeStringAttribute(xw, "exportName", exportName);
      writeStringAttribute(xw, "path", path);
      writeStringAttribute(xw, "parameter", parameter);
      writeBooleanAttribute(xw, "mandatory", isMandatory());
      writeBooleanAttribute(xw, "content", isContentColumn());
      writeBooleanAttribute(xw, "header", isHeaderColumn());
      writeBooleanAttribute(xw, "ignorance", isIgnoreErrors());
      writeBooleanAttribute(xw, "bound", bound);
      writeBooleanAttribute(xw, "base", baseColumn);
      writeBooleanAttribute(xw, "relative", relativeColumn);
      writeStringAttribute(xw, "extendedAttributes", joinAttributes(extendedAttributes));
      super.writeExtras(xw);
   }

   private void writeStringAttribute(XMLStreamWriter xw, String name, String value) throws XMLStreamException {
      // Values that TextUtils.isEmpty rejects are not written. readExtras then reads the missing
      // attribute back as null.
      if (!TextUtils.isEmpty(value)) {
         xw.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", name, value);
      }
   }

   private void writeBooleanAttribute(XMLStreamWriter xw, String name, boolean value) throws XMLStreamException {
      // Boolean settings are always written, as "true" or "false", under the "z" prefix of the
      // same namespace that readExtras reads.
      xw.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", name, value ? "true" : "false");
   }

   /**
    * Determine whether this column definition matches the specified column definition
    *
    * @param col The column definition to compare
    */
   @Override public boolean matches(AbstractField col) {
      // A field that is not a ZephyrColumn never matches. Attribute maps are compared as joined
      // strings, so the same entries in a different order do not match.
      if( col instanceof ZephyrColumn ) {
         ZephyrColumn that = (ZephyrColumn) col;
         return super.matches(col)
                && equalsNullSafe(exportName, that.exportName)
                && equalsNullSafe(path, that.path)
                && equalsNullSafe(parameter, that.parameter)
                && equalsNullSafe(joinAttributes(extendedAttributes), joinAttributes(that.extendedAttributes));
      } else {
         return false;
      }
   }


   public BaseType<?> getDataType() {
      return (BaseType<?>)typeDescriptor.getConverter();
   }


   public String formatValue(Object value, RequestContext context) throws PhoenixException {
      if (value == null) {
         // A null value is formatted as the text "null" and not passed to the type's converter.
         return "null";
      }
      else {
         return ((BaseType)typeDescriptor.getConverter()).formatValue(value, this, context).toString();
      }
   }

   public String getExportName() {
      return exportName;
   }


   boolean isKeyColumn() {
      // Whether this is a key column depends only on the type descriptor's isWritable, not on any
      // flag in the definition.
      return ((ColumnSpec)typeDescriptor).isWritable();
   }

   String getDefaultName() {
      return null;
   }

   public String getPath() {
      return path;
   }

   public String getParameter() {
      return parameter;
   }

   @Override
   public String toString() {
      return name + ' ' + typeDescriptor;
   }


   public boolean isBound() {
      return bound;
   }

   public boolean isBaseColumn() {
      return baseColumn;
   }

   public boolean isRelativeColumn() {
      return relativeColumn;
   }

   public String getDefinition() {
      return definition;
   }

   public Map<String, String> getExtendedAttributes() {
      return extendedAttributes;
   }

   public String getExtendedAttribute( String name ) {
      // Gives null both when the column has no attribute map and when the key is absent.
      return extendedAttributes == null ? null : extendedAttributes.get( name );
   }

   @Override
   public ColumnMetadata getTypeInfo() {
      return getTypeDefinition();
   }

   @Override
   protected TypedColumn copy(Map<FieldKey, String> col, boolean flag, int order) {
      return copyWith( col, flag , order );
   }
   static class ColumnDetails {
      String typeName;
      String sourceText;
   }

}
