package com.ibm.fluidquery.jdbc.googlebigquery.storageapi;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.core.io.JsonStringEncoder;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.Conversions;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.LogicalType;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.LogicalTypes;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.Schema;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.generic.GenericArray;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.generic.GenericRecord;
import com.ibm.fluidquery.externals.org.apache.avro_1_10_1.generic.IndexedRecord;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Rows read from AVRO records that a background thread pushes to a queue.
 *
 */
public class StorageApiRows extends PagedCursor {

	/** AVRO schema */
	private Schema schema = null;
	/** Result metadata */
	private Result result = null;
	/** Holds current row values */
	private List<Object> values = new ArrayList<Object>();
	/**
	 * background thread responsible for reading Avro records and push to a blocking
	 * queue
	 */
	private AvroRecordPump reader = null;
	/** Future of AvroRecordPump background thread */
	private Future<?> future = null;
	/** Row counter */
	int rowIndex = 0;
	/** Whether the record of the current row has been taken from the queue */
	private boolean rowRead = true;

	public StorageApiRows(RequestContext l) {
		super(l);
	}

	/**
	 * Waits until a row is queued or the reader has finished.
	 *
	 * @return true, if a row is available
	 */
	@Override
	public boolean nextRow() {
		// Spins until the pump has queued a row or has finished. reader and future must both be
		// set before next is called.
		// The record of a row whose values were never read is dropped first.
		if (!rowRead)
			reader.nextRecord();
		while (reader.getQueue().isEmpty() && !future.isDone()) {
		}
		values.clear();
		// Returns false only when the pump is done and nothing is left in the queue.
		if (reader.getQueue().isEmpty()) {
			if (!future.isCancelled()) {
				try {
					future.get();
				} catch (ExecutionException e) {
					// A failed pump is reported, not taken for the end of the rows.
					if (e.getCause() instanceof PhoenixException)
						throw (PhoenixException) e.getCause();
					throw PhoenixError.createErrorByCodeWithArgs(10617, new Object[] { e.getCause().getMessage() });
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return false;
		}
		rowIndex++;
		rowRead = false;
		return true;
	}

	/**
	 * Reads from the blocking queue.
	 * 
	 * @param oi Column ordinal number to get value from.
	 * @return Column value from positioned row.
	 */
	@Override
	public Object getValue(int oi) {
		GenericRecord record = null;
		// The first getValue call after next takes one record and converts every column. Later
		// calls for the same row read from values.
		if (values.isEmpty() && !reader.getQueue().isEmpty()) {
			record = reader.nextRecord();
			rowRead = true;
			if (record != null) {
				// Convert each column of the record
				for (int col = 0; col < result.metadata.getColumnCount(); col++) {
					Schema.Field field = schema.getField(result.metadata.columnNames[col]);
					// The Avro record is read by column position, while the field schema is looked
					// up by column name.
					values.add(convertValue(record.get(col), result.metadata.columnTypes[col], field));
				}
			}
		}
		return values.get(oi);
	}

	@Override
	public void close() {
		closed = true;
		// Stops the pump, which may wait for room in a full queue
		if (future != null)
			future.cancel(true);
	}

	@Override
	public int getColumnCount() {
		return result.metadata.getColumnCount();
	}

	@Override
	public long getRowId() {
		return rowIndex;
	}

	/** Every queued record is decoded, so no row is flagged. */
	@Override
	public boolean isFlagged() {
		return false;
	}

	/** A row is read whole from its record, so no value is left pending. */
	@Override
	public boolean hasPending() {
		return false;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public void setReader(AvroRecordPump reader) {
		this.reader = reader;
	}

	public void setFuture(Future<?> future) {
		this.future = future;
	}

	/**
	 * Converts an Avro value to the driver value of the column type.
	 *
	 * @param gbr Avro value
	 * @param gbt Google BigQuery type
	 * @param f   AVRO field
	 * @return Converted value.
	 */
	public Object convertValue(Object gbr, SqlDataType gbt, Schema.Field f) {
		Object value = null;
		if (gbr == null)
			return value;
		// Handle ARRAY and STRUCT manually, known by the Avro type of the field (a REPEATED
		// field is an array, a RECORD a record)
		Schema.Type avroType = valueSchema(f.schema()).getType();
		if (avroType == Schema.Type.ARRAY) {
			// ARRAY and STRUCT are returned as JSON text, with each value wrapped as {"v":...}.
			// The column's value itself is not wrapped, as in the REST result.
			return arrayToJson(gbr, new StringBuilder());
		} else if (avroType == Schema.Type.RECORD) {
			return recordToJson((IndexedRecord) gbr, new StringBuilder());
		}
		switch (gbt.getSqlType()) {
		// Bytes
		case Types.BINARY:
		case Types.VARBINARY: {
			value = new BinaryData(((ByteBuffer) gbr).array(), false);
			break;
		}
		// FLOAT, FLOAT64 and REAL
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE: {
			value = Double.valueOf(gbr.toString());
			break;
		}
		// BIGINT and INTEGER
		case Types.BIGINT: {
			value = Long.valueOf(gbr.toString());
			break;
		}

		// BOOLEAN (16)
		case Types.BOOLEAN:
			value = Boolean.valueOf(gbr.toString());
			break;

		// DECIMAL and NUMERIC
		case Types.DECIMAL:
		case Types.NUMERIC: {
			Conversions.DecimalConversion bdc = new Conversions.DecimalConversion();
			LogicalType logicalType = LogicalTypes.decimal(gbt.getPrecision(), gbt.getScale());
			ByteBuffer decimalBuffer = ((ByteBuffer) gbr);
			// The buffer is rewound so that the full unscaled decimal bytes get decoded.
			decimalBuffer.position(0);
			BigDecimal bd = bdc.fromBytes(decimalBuffer, f.schema(), logicalType);
			value = bd;
			break;
		}

		// DATE
		case Types.DATE:
			// The value is a count of days since the epoch. For example, 2 becomes 172800000 ms.
			value = ValueFactory.fromMillis(Long.valueOf(gbr.toString()) * 86400000);
			break;

		// TIME
		case Types.TIME:
			// The value is in microseconds and is divided down to milliseconds.
			value = ValueFactory.millisToTimeValue(Long.parseLong(gbr.toString()) / 1000);
			break;

		// DATETIME, TIMESTAMP
		case Types.TIMESTAMP:
			// DATETIME: Avro text
			if (avroType == Schema.Type.STRING) {
				// The date and time are taken in the driver's default time zone (UTC), to the
				// microsecond
				LocalDateTime date = LocalDateTime.parse(gbr.toString());
				value = ValueFactory.create(date.atZone(CoreUtil.DEFAULT_TIME_ZONE.toZoneId()).toEpochSecond(), date.getNano(), 0);
			} else {
				// TIMESTAMP: microseconds since the epoch
				long micros = Long.parseLong(gbr.toString());
				long seconds = Math.floorDiv(micros, 1000000L);
				int offset = 0;
				Connection2 cc = Connection2.current();
				if (cc != null) {
					// The offset is looked up but not applied
					TimeZone tz = cc.getCalendar().getTimeZone();
					tz.getOffset(micros / 1000);
				}

				// offset is always 0 here.
				value = new LongIntPair(seconds, (int) Math.floorMod(micros, 1000000L) * 1000, offset / 1000);
			}
			break;

		default:
			value = gbr.toString();
			break;
		}
		return value;
	}

	/** The schema of a field's values: the branch of a nullable union that is not NULL. */
	private static Schema valueSchema(Schema schema) {
		if (schema.getType() == Schema.Type.UNION)
			for (Schema branch : schema.getTypes())
				if (branch.getType() != Schema.Type.NULL)
					return branch;
		return schema;
	}

	/** Decodes a byte buffer value: a decimal to its plain text as REST gives it, other bytes to Base64. */
	private static Object decodeBytes(Object obj, Schema schema) {
		if (!(obj instanceof ByteBuffer))
			return obj;
		ByteBuffer buf = ((ByteBuffer) obj).duplicate();
		if (schema.getLogicalType() instanceof LogicalTypes.Decimal)
			return new Conversions.DecimalConversion().fromBytes(buf, schema, schema.getLogicalType()).stripTrailingZeros().toPlainString();
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}

	private String toJsonValue(Object obj, Schema.Type type, StringBuilder sb) {
		sb.append("{\"v\":");
		if (obj == null) {
			sb.append("null");
		} else if (type == Schema.Type.ARRAY) {
			arrayToJson((GenericArray<?>) obj, sb);
		} else if (type == Schema.Type.RECORD) {
			recordToJson((IndexedRecord) obj, sb);
		} else {
			if (obj != null) {
				// The value is escaped as a JSON string and placed in quotes.
				sb.append('"').append(JsonStringEncoder.getInstance().quoteAsString(obj.toString())).append('"');
			} else {
				sb.append("null");
			}
		}
		sb.append('}');
		return sb.toString();
	}

	private String arrayToJson(Object obj, StringBuilder sb) {
		GenericArray<?> ga = (GenericArray<?>) obj;
		sb.append('[');
		int i = 0;
		Schema.Type type = ga.getSchema().getElementType().getType();
		for (Object array_element : ga) {
			// A null element writes nothing, but a comma is still added after it.
			if (array_element != null)
				toJsonValue(decodeBytes(array_element, ga.getSchema().getElementType()), type, sb);
			i++;
			if (i < ga.size())
				sb.append(',');
		}
		sb.append(']');
		return sb.toString();
	}

	private String recordToJson(IndexedRecord record, StringBuilder sb) {
		sb.append("{\"f\":[");
		Schema.Field field;
		Schema schema;
		int len = record.getSchema().getFields().size();
		int i = 0;
		while (i < len) {
			field = record.getSchema().getFields().get(i);
			schema = field.schema();
			if (schema.getType() == Schema.Type.UNION) {
				// For a nullable union, every non-null branch type writes its own value.
				for (Schema es2 : schema.getTypes()) {
					Schema.Type ft2 = es2.getType();
					if (ft2 != Schema.Type.NULL) {
						Object v = record.get(i);
						toJsonValue(decodeBytes(v, es2), ft2, sb);
					}
				}
			} else {
				toJsonValue(decodeBytes(record.get(i), schema), schema.getType(), sb);
			}
			if (i < len - 1)
				sb.append(',');
			i++;
		}
		sb.append("]}");
		return sb.toString();
	}

}
