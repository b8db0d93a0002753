/*
 * Creates DataValues from Java objects through one shared INSTANCE. The typed methods turn a null
 * argument into a NullValue with the same name, and forceValue picks the subclass from an SqlType.
 * Null, true, false and unnamed string values come from WeakHashMap caches, so repeated calls with
 * the same name or text return the same object. wrap turns an arbitrary object into an unnamed
 * value, and createContainer builds an empty List, Map or UDT container from metadata.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath.MetaEntry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.WeakHashMap;

public class ValueFactory {
	public static final ValueFactory INSTANCE = new ValueFactory();
	
	// Various small read only objects
	private final Map<String, DataValue> nullCache = new WeakHashMap<>();
	/**
	 * Caches BooleanData by name for true values; forceValue's Simple case shares it.
	 */
	private final Map<String, DataValue> simpleCache = new WeakHashMap<>();
	/**
	 * Caches the false BooleanValue by name; forceValue's Boolean case shares it.
	 */
	private final Map<String, DataValue> booleanCache = new WeakHashMap<>();
	/**
	 * Keyed by string content rather than name, for values with an empty name.
	 */
	private final Map<String, DataValue> stringCache = new WeakHashMap<>();
	
	private ValueFactory() {
		
	}
	
	/**
	 * Each name maps to one shared NullValue, created on first request.
	 */
	public DataValue nullValue(String name) {
		DataValue nv = nullCache.get(name);
		if (nv == null) {
			nv = new NullValue(name);
			nullCache.put(name, nv);
		}
		return nv;
	}
	
	public DataValue booleanValue(String name, Boolean value) {
		if (value == null) {
			return nullValue(name);
		} 		
		// true maps to the cached BooleanData from simpleValue, and false to the cached
		// BooleanValue from falseValue.
		return value ? simpleValue(name) : falseValue(name);
	}
	
	public DataValue simpleValue(String name) {
		DataValue bv = simpleCache.get(name);
		if (bv == null) {
			bv = new BooleanData(name);
			simpleCache.put(name, bv);
		}
		return bv;
	}
	
	public DataValue falseValue(String name) {
		DataValue bv = booleanCache.get(name);
		if (bv == null) {
			bv = new BooleanValue(name);
			booleanCache.put(name, bv);
		}
		return bv;
	}
	
	public DataValue guidValue(String name, String value) {
		if (value == null)
			return nullValue(name);
		return new GuidValue(name, value);
	}
	
	public DataValue doubleValue(String name, Double value) {
		if (value == null)
			return nullValue(name);
		return new DoubleData(name, value);
		
	}
	
	public DataValue intValue(String name, Integer value) {
		if (value == null)
			return nullValue(name);
		return new IntegerValue(name, value);		
	}
	
	public DataValue longValue(String name, Long value) {
		if (value == null)
			return nullValue(name);
		return new BigIntValue(name, value);		
	}
	
	public DataValue decimalValue(String name, BigDecimal value) {
		if (value == null)
			return nullValue(name);
		return new DecimalData(name, value);		
	}

	public DataValue stringValue(String name, CharSequence value) {
		if (value == null) {
			return nullValue(name);
		} 
		
		// Values with a null or empty name are shared through the content-keyed cache, while named
		// strings get a new VarCharData on each call.
		if (name == null || name.isEmpty()) {
			return anonymousString(value);
		}
		
		return new VarCharData(name,value.toString());
	}
	
	public DataValue anonymousString(CharSequence value) {
		if (value == null) {
			return nullValue(DataValue.EMPTY_NAME);
		}
		
		String strval = value.toString();
		
		DataValue bv = stringCache.get(strval);
		if (bv == null) {
			// The cached value gets the name "" and a distinct String object with the same
			// content.
			bv = new VarCharData("",new String(strval));
			stringCache.put(strval,bv);
		}
		return bv;
	}
	
	public DataValue binaryValue(String name, com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData value) {
		if (value == null) {
			return nullValue(name);
		} 
		
		return new RawColumn(name,value);		
	}

	public DataValue rawValue(String name, CharSequence value) {
		if (value == null) {
			return nullValue(name);
		} 
		
		return new RawValue(name,value.toString());		
	}

	public DataValue forceValue(String name, SqlType type, Object value) {
		// A null value always becomes SqlType.Null, whatever type was given, and true Booleans
		// become SqlType.Simple, so the Boolean case below only sees false.
		if (value == null) {
			type = SqlType.Null;
		} else if (type == SqlType.Boolean && ((Boolean) value).booleanValue()) {
			type = SqlType.Simple;
		}
		
		// A null type throws NullPointerException at this switch, and each case casts value, so a
		// mismatched object throws ClassCastException, for example BigInt given an Integer.
		switch (type) {
			case BigInt :  return new BigIntValue(name, (Long) value);
			case Integer :
			case SmallInt :
			// Any Number is accepted here and narrowed to int by IntegerValue.
			case TinyInt :  return new IntegerValue(name, (Number) value);
			case Position :  return new PositionColumn(name,(Integer) value);
			case Hierarchy :   return new HierarchyValue(name,(String) value);
			// Shares nullCache with nullValue, so both return the same NullValue for a given name.
			case Null :   return nullCache.computeIfAbsent(name, k -> new NullValue(name));
			case VarChar :   return new VarCharData(name,(String) value);
			case GUID :   return new GuidValue(name,(String) value);
			
			case Binary:
			case Bit:
			case Blob:
			case LongVarBinary:
			case VarBinary:  return new BinaryData(name, type, (BinaryValue)value);
			
			case Boolean :  return booleanCache.computeIfAbsent(name, k -> new BooleanValue(name));
			case Simple :   return simpleCache.computeIfAbsent(name, k -> new BooleanData(name));
			
			case Char:
			case Clob:
			case LongVarChar:
			case NVarChar:
			case VarCharIgnoreCase:  return new TypedValue<String>(name, type, (String) value);
			
			case Date:  return new DateData(name,(TimestampValue) value);
			case Timestamp:  return new TimestampData(name,(TimestampValue) value);
			case TimestampWithTimeZone:  return new TypedValue<TimestampValue>(name,type,(TimestampValue) value);
			// Fully qualified because the imported TimeValue is the type-package class, used here
			// as the payload.
			case Time:  return new com.ibm.fluidquery.googlebigqueryphoenix.api.data.TimeValue(name, (TimeValue) value);			
			case TimeWithTimeZone:  return new TypedValue<TimeValue>(name,type,(TimeValue) value);
			
			case Decimal:
			case Numeric:  return new DecimalData(name,(BigDecimal) value);
			
			case Double :
			case Float :
			case Real:  return new DoubleData(name,(Double) value);
			
			// Any SqlType not listed above throws.
			default:
				throw new RuntimeException("Cannot force value " + type + " into a primitive type");
		}
	}
	
	
	/**
	 * The checks run in this order; an unmatched object such as a Float 1.5f becomes the anonymous
	 * string "1.5", and a DataValue is returned unchanged with its own name, while every other
	 * result is unnamed.
	 */
	public DataValue wrap(Object jsonObj) {
		if (jsonObj == null) {
			return INSTANCE.nullValue("");
		}
		if (jsonObj instanceof String) {
			return INSTANCE.stringValue("",(String) jsonObj);
		} else if (jsonObj instanceof Integer) {
			return INSTANCE.intValue("", (Integer) jsonObj);
		} else if (jsonObj instanceof Boolean) {
			return INSTANCE.booleanValue("", (Boolean) jsonObj);
		} else if (jsonObj instanceof BigDecimal) {
			return INSTANCE.decimalValue("", (BigDecimal) jsonObj);
		} else if (jsonObj instanceof Double) {
			return INSTANCE.doubleValue("", (Double) jsonObj);
		} else if (jsonObj instanceof Long) {
			return INSTANCE.longValue("", (Long) jsonObj);
		} else if (jsonObj instanceof TimestampValue) {
			// This branch and the next two go through forceValue with the fixed types Timestamp,
			// Time and VarBinary.
			return INSTANCE.forceValue("", SqlType.Timestamp, jsonObj);
		} else if (jsonObj instanceof TimeValue) {
			return INSTANCE.forceValue("", SqlType.Time, jsonObj);
		} else if (jsonObj instanceof BinaryValue) {
			return INSTANCE.forceValue("", SqlType.VarBinary, jsonObj);
		} else if (jsonObj instanceof DataValue) {
			return (DataValue) jsonObj;
			
		} else {
			return INSTANCE.stringValue("", jsonObj.toString());
		}
	}
	
	public DataValue createContainer(MetaEntry entry) {
		DataValue dv = null;
		
		// Only List, Map and UDT entries produce a container; any other type asserts when
		// assertions are enabled and otherwise yields null.
		switch (entry.type) {
			case List:   
				dv = new ListValue(entry.name);
				break;
			case Map:  
				dv = new MapValue(entry.name);
				break;
			case UDT:   
				dv = new UdtData(entry.name);
				break;
			default: 
				assert (false); // Should never get here
				break;
		}
		
		return dv;
	}



}
