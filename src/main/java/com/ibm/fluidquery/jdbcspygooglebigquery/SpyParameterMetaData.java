package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Spy for ParameterMetaData. Every call is logged before and after it is delegated, and failures
 * are logged and rethrown as SQLExceptions.
 */
public class SpyParameterMetaData implements ParameterMetaData {

	private static String footprint = "$Revision$";

	/** The logger to which we're logging JDBC calls. */
	private SpyLogger logger;

	/** The ParameterMetaData we are spying on. */
	private ParameterMetaData delegate;

	/** Unique identifier for this ParameterMetaData. */
	private int id;

	/** The id of the last created ParameterMetaData (used to generate unique ids). */
	private static int lastId;

	// constructors

	/**
	 * Constructs an uninitialized instance; call init() before use.
	 */
	public SpyParameterMetaData() {
	}

	/**
	 * Constructor which initialized the ParameterMetaData.
	 * 
	 */
	public SpyParameterMetaData(ParameterMetaData parameterMetaData,
			SpyLogger logger) {
		init(parameterMetaData, logger);
	}

	/**
	 * Reinitializes the ParameterMetaData for reuse.
	 * 
	 */
	public void init(ParameterMetaData parameterMetaData, SpyLogger logger) {
		this.delegate = parameterMetaData;
		this.logger = logger;
		// The static counter is not synchronized, so instances created concurrently may get the
		// same id. Each call to init assigns a new id.
		this.id = ++lastId;
	}

	// java.sql.ParameterMetaData interface

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @return {@link java.sql.ParameterMetaData#getParameterCount()}
	 */
	public final int getParameterCount() throws SQLException {
		logger.println("\n" + this + ".getParameterCount()");
		logger.enter();
		int count;
		// Catching Throwable routes every failure through sqlException, which returns
		// SQLExceptions to throw here and rethrows unchecked ones itself. leave() is called on
		// both paths.
		try {
			count = delegate.getParameterCount();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + count + ")");
		return count;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#isNullable(int param)}
	 */
	public final int isNullable(int param) throws SQLException {
		logger.println("\n" + this + ".isNullable(int param)");
		logger.println("param = " + param);
		logger.enter();
		int n;
		try {
			n = delegate.isNullable(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + n + ")");
		return n;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#isSigned(int param)}
	 */
	public final boolean isSigned(int param) throws SQLException {
		logger.println("\n" + this + ".isSigned(int param)");
		logger.println("param = " + param);
		logger.enter();
		boolean signed;
		try {
			signed = delegate.isSigned(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + signed + ")");
		return signed;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#getPrecision(int param)}
	 */
	public final int getPrecision(int param) throws SQLException {
		logger.println("\n" + this + ".getPrecision(int param)");
		logger.println("param = " + param);
		logger.enter();
		int precision;
		try {
			precision = delegate.getPrecision(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + precision + ")");
		return precision;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#getScale(int param)}
	 */
	public final int getScale(int param) throws SQLException {
		logger.println("\n" + this + ".getScale(int param)");
		logger.println("param = " + param);
		logger.enter();
		int scale;
		try {
			scale = delegate.getScale(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + scale + ")");
		return scale;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#getParameterType(int param)}
	 */
	public final int getParameterType(int param) throws SQLException {
		logger.println("\n" + this + ".getParameterType(int param)");
		logger.println("param = " + param);
		logger.enter();
		int type;
		try {
			type = delegate.getParameterType(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + type + ")");
		return type;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#getParameterTypeName(int param)}
	 */
	public final String getParameterTypeName(int param) throws SQLException {
		logger.println("\n" + this + ".getParameterTypeName(int param)");
		logger.println("param = " + param);
		logger.enter();
		String typeName;
		try {
			typeName = delegate.getParameterTypeName(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + typeName + ")");
		return typeName;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#getParameterClassName(int param)}
	 */
	public final String getParameterClassName(int param) throws SQLException {
		logger.println("\n" + this + ".getParameterClassName(int param)");
		logger.println("param = " + param);
		logger.enter();
		String className;
		try {
			className = delegate.getParameterClassName(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + className + ")");
		return className;
	}

	/**
	 * Delegates to <code>delegate</code>, wrapping SQLExceptions.
	 * @param param
	 *            The parameter to inspect (1-based like JDBC calls).
	 * @return {@link java.sql.ParameterMetaData#getParameterMode(int param)}
	 */
	public final int getParameterMode(int param) throws SQLException {
		logger.println("\n" + this + ".getParameterMode(int param)");
		logger.println("param = " + param);
		logger.enter();
		int mode;
		try {
			mode = delegate.getParameterMode(param);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + mode + ")");
		return mode;
	}

	// other methods

	/** Returns a string naming this ParameterMetaData by its id. */
	public final String toString() {
		return "ParameterMetaData[" + id + "]";
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		logger.println("\n" + this + ".isWrapperFor(Class<?> iface)");
		logger.println("iface = " + iface);
		// This checks only whether this spy can be cast to iface; the delegate is not consulted
		// and no exception is logged.
		boolean ok = WrapperSupport.canCast(iface, this);
		logger.println("OK (" + ok + ")");
		return ok;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		logger.println("\n" + this + ".unwrap(Class<T> iface)");
		logger.println("iface = " + iface);
		logger.enter();
		Object anInterface;
		try {
			anInterface = WrapperSupport.castOrNull(iface, this);
			// Because this is inside the try, the thrown SQLException is caught below, so leave()
			// runs twice for this path before the exception is logged and rethrown.
			if (anInterface == null) {
				logger.leave();
				throw new SQLException("Cannot unwrap object to class "
						+ iface.getCanonicalName(), "HY000");
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + anInterface + ")");
		return (T) anInterface;
	}
}
