/*
 * Named time-of-day value that wraps the api.type TimeValue, writes it to JSON as a quoted
 * formatted string and serializes it as the tag 't' followed by two ints.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

/**
 * A named time value.
 */
public class TimeValue extends DataValue implements ValueColumn {

	/**
	 * Fully qualified because this class has the same simple name, TimeValue.
	 */
	private com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue time;

	TimeValue(final String name,com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue time) {
		super(name);
		this.time= time;
	}

	@Override
	public SqlType getType() {
		return SqlType.Time;
	}

	public com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue getTime() {
		return time;
	}

	@Override
	public StringBuilder appendJson(final StringBuilder sb,final boolean alwaysName) {
		// Without alwaysName only the quoted time is appended.
		if (alwaysName) {
			this.appendNamedJson(sb);
		}
		sb.append('"').append(ValueFormatter.formatTime(time)).append('"');
		return sb;
	}

	@Override
	public String toString() {
		return name + ":Time:" + time;
	}

	/**
	 * writes the tag 't' followed by the two int parts of the time.
	 */
	public static final void writeTime(final ByteBuilder builder,com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue value) {
		// Being static, it encodes a time without a wrapping named value, and writeTo delegates to
		// it; the second of day is written before the nanoseconds.
		builder.appendByte((byte)'t');
		builder.appendInt(value.getSecondOfDay());
		builder.appendInt(value.getNanos());
	}

	@Override
	public void writeTo(final ByteBuilder builder) {
		writeTime(builder,time);
	}

    @Override
    public Object getValue() {
	    // Returns the same object as getTime, so ValueColumn callers see the wrapped time.
	    return getTime();
    }

}
