/*
 * A value source backed by a HashSet, so duplicate adds collapse into one entry and the values
 * come out in no fixed order. readRowValues returns the stored values unchanged when asked for the
 * set's own type object. Otherwise it converts each non-null value and keeps or drops it depending
 * on how conversion fails.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Assertions;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A set of distinct values used as a ValueSource.
 */
public class ValueSet implements ValueSource {
	static String footprint = "$Revision$";
	
	public final int arity;

	private final SqlDataType type;
	private final HashSet<Object> values = new HashSet<Object>();

	public ValueSet(int arity, DataType type) {
		super();
		this.arity = arity;
		// The given DataType must be a SqlDataType, or construction throws ClassCastException.
		this.type = (SqlDataType) type;
	}

	@Override
	public Object readValue(BaseAdapter c, DataType castTo) throws ProtocolException {
		Assertions.check(false);
		return readRowValues(c, castTo);
	}

	@Override
	public Object readRowValue(BaseAdapter c) throws ProtocolException {
		Assertions.check(false);
		return readColumns(c);
	}

	@Override
	public Object[] readRowValues(BaseAdapter c, DataType castTo) throws ProtocolException {
		// Types are compared by identity, so an equal but distinct type object still takes the
		// conversion path. On that path null values are skipped, although readColumns returns
		// them.
		if (castTo != type) {
			ArrayList<Object> newvalues = new ArrayList<Object>();
			for (Object v : values) {
				if (v != null)
					try {
						// If castTo is not a SqlDataType, this cast fails inside the try and the
						// generic catch drops the value.
						v = ((SqlDataType) castTo).convertValue(c.getSessionParams(), v, (SqlDataType) castTo);
						newvalues.add(v);
					} catch (ProtocolException e) {
						if (e.getErrorCode() == -3401)
							// The value does not fit the target type: keep it unconverted
							newvalues.add(v);
						// Otherwise the value is dropped
					} catch (Exception e) {
						// Any other conversion failure drops the value
					}
			}

			return newvalues.toArray(new Object[newvalues.size()]);
		} else
			return readColumns(c);
	}

	@Override
	public Object[] readColumns(BaseAdapter c) throws ProtocolException {
		// Returns a fresh array sized to the set, so callers can change it without touching the
		// set.
		Object[] result = new Object[values.size()];
		values.toArray(result);
		return result;
	}

	public SqlDataType getType() {
		return type;
	}

	public void add(Object v) {
		values.add(v);
	}

	public void clear() {
		values.clear();
	}

	public int size() {
		return values.size();
	}

	@Override
	public boolean isNullable(int index) {
		// Every position is reported as non-nullable, whatever the index.
		return false;
	}

	public DataType getValueType() {
		return getType();
	}
}
