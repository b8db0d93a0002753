/*
 * Stand-in for the BigQuery service, which can't be had here: one field of a table or result
 * schema, made from the column type H2 reports, with the encodings the service uses for its
 * values (REST rows of {"f":[{"v":...}]} cells, AVRO rows of the Storage Read API).
 */
package com.ibm.fluidquery.stubs.bigquery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Turns an H2 column type string into a BigQuery-style schema field, and converts that column's
 * JDBC values into REST cells and Storage Read API AVRO data. of() parses the type text
 * recursively: ROW(...) becomes a RECORD whose quoted field names are lowercased, and a trailing
 * ARRAY makes the field REPEATED. The parse position is passed along in a one-element int array.
 * readColumn and read turn raw JDBC values into a small set of Java types. cell, text and
 * avroValue then cast to those types, so they expect values that have already gone through read.
 */
final class TableField
{
    static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    /** Scale of the service's NUMERIC values. */
    static final int NUMERIC_SCALE = 9;

    final String name;
    /** Type as the REST schema names it: INTEGER, FLOAT, NUMERIC, BOOLEAN, STRING, BYTES, DATE, TIME, DATETIME, TIMESTAMP, RECORD. */
    final String type;
    /** NULLABLE, REQUIRED or REPEATED. */
    final String mode;
    /** The fields of a RECORD. */
    final List<TableField> fields;

    TableField(String name, String type, String mode, List<TableField> fields)
    {
        this.name = name;
        this.type = type;
        this.mode = mode;
        this.fields = fields;
    }

    /**
     * The field of a column whose H2 type is written as typeName, e.g. "BIGINT",
     * "CHARACTER VARYING ARRAY" or ROW("X" BIGINT, "Y" CHARACTER VARYING).
     */
    static TableField of(String name, String typeName, boolean nullable)
    {
        int[] at = { 0 };
        return parse(name, typeName, at, nullable ? "NULLABLE" : "REQUIRED");
    }

    private static TableField parse(String name, String text, int[] at, String mode)
    {
        skipSpace(text, at);
        TableField base;
        if (text.startsWith("ROW(", at[0]))
        {
            at[0] += 4;
            List<TableField> fields = new ArrayList<>();
            while (true)
            {
                skipSpace(text, at);
                StringBuilder fieldName = new StringBuilder();
                // field names are quoted, a doubled quote stands for one
                for (int i = at[0] + 1; i < text.length(); i++)
                {
                    if (text.charAt(i) == '"' && (i + 1 >= text.length() || text.charAt(i + 1) != '"'))
                    {
                        at[0] = i + 1;
                        break;
                    }
                    if (text.charAt(i) == '"')
                        i++;
                    fieldName.append(text.charAt(i));
                }
                fields.add(parse(fieldName.toString().toLowerCase(), text, at, "NULLABLE"));
                skipSpace(text, at);
                if (at[0] >= text.length() || text.charAt(at[0]++) == ')')
                    break;
            }
            base = new TableField(name, "RECORD", mode, fields);
        }
        else
        {
            int depth = 0;
            int start = at[0];
            while (at[0] < text.length())
            {
                char c = text.charAt(at[0]);
                if (depth == 0 && (c == ',' || c == ')'))
                    break;
                if (c == '(')
                    depth++;
                else if (c == ')')
                    depth--;
                at[0]++;
            }
            String scalar = text.substring(start, at[0]).replaceAll("\\([^)]*\\)", "").trim();
            boolean array = scalar.matches(".*\\bARRAY(\\s*\\[\\d+\\])?$");
            scalar = scalar.replaceAll("\\s*\\bARRAY(\\s*\\[\\d+\\])?$", "");
            base = new TableField(name, typeOf(scalar), array ? "REPEATED" : mode, Collections.emptyList());
            return base;
        }
        skipSpace(text, at);
        if (text.startsWith("ARRAY", at[0]))
        {
            at[0] += 5;
            skipSpace(text, at);
            if (text.startsWith("[", at[0]))
                at[0] = text.indexOf(']', at[0]) + 1;
            return new TableField(name, base.type, "REPEATED", base.fields);
        }
        return base;
    }

    private static void skipSpace(String text, int[] at)
    {
        while (at[0] < text.length() && text.charAt(at[0]) == ' ')
            at[0]++;
    }

    private static String typeOf(String h2Type)
    {
        switch (h2Type)
        {
            case "BIGINT":
            case "INTEGER":
            case "SMALLINT":
            case "TINYINT":
                return "INTEGER";
            case "DOUBLE PRECISION":
            case "REAL":
            case "FLOAT":
                return "FLOAT";
            case "NUMERIC":
            case "DECIMAL":
            case "DECFLOAT":
                return "NUMERIC";
            case "BOOLEAN":
                return "BOOLEAN";
            case "BINARY":
            case "BINARY VARYING":
            case "BINARY LARGE OBJECT":
                return "BYTES";
            case "DATE":
                return "DATE";
            case "TIME":
            case "TIME WITH TIME ZONE":
                return "TIME";
            case "TIMESTAMP":
                return "DATETIME";
            case "TIMESTAMP WITH TIME ZONE":
                return "TIMESTAMP";
            // Only the eleven REST types listed on the type field can come out of this method, and
            // any other H2 type becomes STRING. The real service also has types such as
            // BIGNUMERIC, GEOGRAPHY and JSON, which this stub never reports.
            default:
                return "STRING";
        }
    }

    boolean isRepeated()
    {
        return "REPEATED".equals(mode);
    }

    /** The type's name in standard SQL, as query parameter types are given. */
    String standardType()
    {
        switch (type)
        {
            case "INTEGER":
                return "INT64";
            case "FLOAT":
                return "FLOAT64";
            case "BOOLEAN":
                return "BOOL";
            case "RECORD":
                return "STRUCT";
            default:
                return type;
        }
    }

    /** The field as the REST schema gives it. */
    ObjectNode toJson()
    {
        ObjectNode node = JSON.objectNode();
        node.put("name", name);
        node.put("type", type);
        node.put("mode", mode);
        if (!fields.isEmpty())
        {
            ArrayNode list = node.putArray("fields");
            for (TableField f : fields)
                list.add(f.toJson());
        }
        return node;
    }

    static ObjectNode schemaJson(List<TableField> schema)
    {
        ObjectNode node = JSON.objectNode();
        ArrayNode list = node.putArray("fields");
        for (TableField f : schema)
            list.add(f.toJson());
        return node;
    }

    /** The value of the column at index of the row, in the form {@link #read(Object)} gives. */
    Object readColumn(ResultSet row, int index) throws SQLException
    {
        if (!isRepeated())
        {
            switch (type)
            {
                case "DATE":
                    return row.getObject(index, LocalDate.class);
                case "TIME":
                    return row.getObject(index, LocalTime.class);
                case "DATETIME":
                    return row.getObject(index, LocalDateTime.class);
                case "TIMESTAMP":
                    OffsetDateTime t = row.getObject(index, OffsetDateTime.class);
                    return t == null ? null : t.toInstant();
                default:
                    break;
            }
        }
        return read(row.getObject(index));
    }

    /**
     * A JDBC value as Long, Double, BigDecimal, Boolean, String, byte[], LocalDate, LocalTime,
     * LocalDateTime, Instant, Object[] (RECORD) or List (REPEATED).
     */
    Object read(Object raw) throws SQLException
    {
        // a NULL array is an empty one, as with the service
        if (raw == null)
            return isRepeated() ? Collections.emptyList() : null;
        if (isRepeated())
        {
            Object[] items = raw instanceof java.sql.Array ? (Object[]) ((java.sql.Array) raw).getArray() : (Object[]) raw;
            List<Object> list = new ArrayList<>(items.length);
            for (Object item : items)
                list.add(readOne(item));
            return list;
        }
        return readOne(raw);
    }

    private Object readOne(Object raw) throws SQLException
    {
        if (raw == null)
            return null;
        switch (type)
        {
            case "INTEGER":
                return ((Number) raw).longValue();
            case "FLOAT":
                return ((Number) raw).doubleValue();
            case "NUMERIC":
                return raw instanceof BigDecimal ? raw : new BigDecimal(raw.toString());
            case "BOOLEAN":
                return raw;
            case "BYTES":
                return raw instanceof Blob ? ((Blob) raw).getBytes(1, (int) ((Blob) raw).length()) : raw;
            case "DATE":
                return raw instanceof java.sql.Date ? ((java.sql.Date) raw).toLocalDate() : raw;
            case "TIME":
                if (raw instanceof java.sql.Time)
                    return ((java.sql.Time) raw).toLocalTime();
                return raw instanceof OffsetTime ? ((OffsetTime) raw).toLocalTime() : raw;
            case "DATETIME":
                return raw instanceof java.sql.Timestamp ? ((java.sql.Timestamp) raw).toLocalDateTime() : raw;
            case "TIMESTAMP":
                if (raw instanceof OffsetDateTime)
                    return ((OffsetDateTime) raw).toInstant();
                if (raw instanceof ZonedDateTime)
                    return ((ZonedDateTime) raw).toInstant();
                return raw instanceof java.sql.Timestamp ? ((java.sql.Timestamp) raw).toInstant() : raw;
            case "RECORD":
                Object[] values = new Object[fields.size()];
                if (raw instanceof ResultSet)
                {
                    ResultSet record = (ResultSet) raw;
                    if (!record.next())
                        return null;
                    for (int i = 0; i < values.length; i++)
                        values[i] = fields.get(i).read(record.getObject(i + 1));
                }
                else
                {
                    Object[] parts = (Object[]) raw;
                    for (int i = 0; i < values.length; i++)
                        values[i] = fields.get(i).read(parts[i]);
                }
                return values;
            default:
                return raw instanceof Clob ? ((Clob) raw).getSubString(1, (int) ((Clob) raw).length()) : raw.toString();
        }
    }

    /** The REST cell of a value: {"v": text}, {"v": [cells]} or {"v": {"f": [cells]}}. */
    ObjectNode cell(Object value)
    {
        ObjectNode cell = JSON.objectNode();
        if (value == null)
            cell.putNull("v");
        else if (isRepeated())
        {
            ArrayNode items = cell.putArray("v");
            for (Object item : (List<?>) value)
                items.addObject().set("v", one(item));
        }
        else
            cell.set("v", one(value));
        return cell;
    }

    private JsonNode one(Object value)
    {
        if (value == null)
            return JSON.nullNode();
        if ("RECORD".equals(type))
        {
            ObjectNode record = JSON.objectNode();
            ArrayNode cells = record.putArray("f");
            Object[] values = (Object[]) value;
            for (int i = 0; i < values.length; i++)
                cells.add(fields.get(i).cell(values[i]));
            return record;
        }
        return JSON.textNode(text(value));
    }

    /** A scalar value as REST rows give it. */
    String text(Object value)
    {
        switch (type)
        {
            case "NUMERIC":
                return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            case "BYTES":
                return Base64.getEncoder().encodeToString((byte[]) value);
            case "TIME":
                return DateTimeFormatter.ISO_LOCAL_TIME.format((LocalTime) value);
            case "DATETIME":
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) value);
            case "TIMESTAMP":
                // seconds since the epoch in floating point notation, e.g. 1.5778368E9
                Instant t = (Instant) value;
                BigDecimal seconds = BigDecimal.valueOf(t.getEpochSecond()).add(BigDecimal.valueOf(t.getNano() / 1000, 6));
                if (seconds.signum() == 0)
                    return "0.0E0";
                seconds = seconds.stripTrailingZeros();
                int exponent = seconds.precision() - seconds.scale() - 1;
                String mantissa = seconds.movePointLeft(exponent).toPlainString();
                return (mantissa.indexOf('.') < 0 ? mantissa + ".0" : mantissa) + 'E' + exponent;
            default:
                return value.toString();
        }
    }

    /** The AVRO schema of the field, as the Storage Read API gives it. */
    Schema avroSchema(String namespace)
    {
        Schema base;
        switch (type)
        {
            case "INTEGER":
                base = Schema.create(Schema.Type.LONG);
                break;
            case "FLOAT":
                base = Schema.create(Schema.Type.DOUBLE);
                break;
            case "BOOLEAN":
                base = Schema.create(Schema.Type.BOOLEAN);
                break;
            case "BYTES":
                base = Schema.create(Schema.Type.BYTES);
                break;
            case "NUMERIC":
                base = LogicalTypes.decimal(38, NUMERIC_SCALE).addToSchema(Schema.create(Schema.Type.BYTES));
                break;
            case "DATE":
                base = LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
                break;
            case "TIME":
                base = LogicalTypes.timeMicros().addToSchema(Schema.create(Schema.Type.LONG));
                break;
            case "TIMESTAMP":
                base = LogicalTypes.timestampMicros().addToSchema(Schema.create(Schema.Type.LONG));
                break;
            case "DATETIME":
                base = Schema.create(Schema.Type.STRING);
                base.addProp("sqlType", "DATETIME");
                break;
            case "RECORD":
                base = recordSchema(name, namespace, fields);
                break;
            default:
                base = Schema.create(Schema.Type.STRING);
                break;
        }
        if (isRepeated())
            return Schema.createArray(base);
        if ("NULLABLE".equals(mode))
            return Schema.createUnion(Schema.create(Schema.Type.NULL), base);
        return base;
    }

    static Schema recordSchema(String name, String namespace, List<TableField> fields)
    {
        List<Schema.Field> avroFields = new ArrayList<>();
        for (TableField f : fields)
            avroFields.add(new Schema.Field(f.name, f.avroSchema(namespace + '.' + name), null,
                    "NULLABLE".equals(f.mode) ? JsonProperties.NULL_VALUE : null));
        return Schema.createRecord(name, null, namespace, false, avroFields);
    }

    /** The AVRO datum of a value of this field; schema is the field's AVRO schema. */
    Object avroValue(Object value, Schema schema)
    {
        if (value == null)
            return null;
        Schema base = schema.getType() == Schema.Type.UNION ? schema.getTypes().get(1) : schema;
        if (isRepeated())
        {
            List<?> items = (List<?>) value;
            GenericData.Array<Object> array = new GenericData.Array<>(items.size(), base);
            for (Object item : items)
                array.add(avroOne(item, base.getElementType()));
            return array;
        }
        return avroOne(value, base);
    }

    private Object avroOne(Object value, Schema base)
    {
        switch (type)
        {
            case "BYTES":
                return ByteBuffer.wrap((byte[]) value);
            case "NUMERIC":
                return ByteBuffer.wrap(((BigDecimal) value).setScale(NUMERIC_SCALE, RoundingMode.HALF_UP).unscaledValue().toByteArray());
            case "DATE":
                return (int) ((LocalDate) value).toEpochDay();
            case "TIME":
                return ((LocalTime) value).toNanoOfDay() / 1000;
            case "TIMESTAMP":
                Instant t = (Instant) value;
                return t.getEpochSecond() * 1000000 + t.getNano() / 1000;
            case "DATETIME":
                return text(value);
            case "RECORD":
                GenericData.Record record = new GenericData.Record(base);
                Object[] values = (Object[]) value;
                for (int i = 0; i < values.length; i++)
                    record.put(i, fields.get(i).avroValue(values[i], base.getFields().get(i).schema()));
                return record;
            default:
                return value;
        }
    }
}
