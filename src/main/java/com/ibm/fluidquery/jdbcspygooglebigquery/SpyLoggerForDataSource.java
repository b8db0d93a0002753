package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Logger that writes to the log writer taken from a DataSource, or to the one from the
 * configuration once applyConfig has run.
 */
public class SpyLoggerForDataSource extends SpyLogger {
	private static String footprint = "$Revision$";

	/** Holds the log writer for this class. */
	private PrintWriter logWriter;

	/** Has this object been initialized? */
	public boolean initialized;

	// constructors

	/**
	 * Constructs an uninitialized logger: You MUST call init() explicitly!
	 * 
	 */
	public SpyLoggerForDataSource() {
	}

	/** Constructs an initialized logger: No need for you to call init(). */
	public SpyLoggerForDataSource(DataSource dataSource) {
		// If getLogWriter throws, initialized stays false and the logger has no writer, so nothing
		// is logged.
		init(dataSource);
	}

	/**
	 * Takes the log writer from the datasource and sets default options.
	 */
	public void init(DataSource dataSource) {
		try {
			logWriter = dataSource.getLogWriter();
			// The defaults are set only after the writer has been obtained; if that call fails,
			// the fields keep their Java defaults.
			maxMessageLength = 0; // 0 means unlimited length
			logThreadName = true;
			wrapStreams = false;
			wrapLobs = false;
			wrapStreamsReadOnly = false;
			initialized = true;
		} catch (SQLException e) {
			// ignore exception
		}
	}

	// configuration

	@Override
	protected void applyConfig(SpyConfigInterface sci) {
		// the log writer in sci may be null
		logWriter = sci.getLogWriter();

		// The class is instantiated only for the side effects of loading it. The instance is
		// discarded and any failure is ignored.
		String className = sci.getLoad();
		if (className != null) {
			try {
				Class.forName(className).newInstance();
			} catch (Exception e) {
				// do nothing
			}
		}

		// Values read this way (timestamp, thread name) are always overwritten, whereas null
		// options leave the current settings unchanged.
		this.logTimestamp = sci.isTimestamp();

		Integer logIS = sci.getLogIS();
		if (logIS != null) {
			// Stream mode 1 logs reads only, 3 logs fully and 2 disables logging; any other value
			// keeps the current setting.
			switch (logIS.intValue()) {
			case 1:
				this.wrapStreams = true;
				this.wrapStreamsReadOnly = true;
				break;
			case 2:
				this.wrapStreams = false;
				this.wrapStreamsReadOnly = false;
				break;
			case 3:
				this.wrapStreams = true;
				this.wrapStreamsReadOnly = false;
				break;
			default:
				// no action
			}
		}
		Integer logLobs = sci.getLogLobs();
		if (logLobs != null) {
			// LOB mode 1 enables wrapping and 2 disables it; any other value keeps the current
			// setting.
			switch (logLobs.intValue()) {
			case 1:
				this.wrapLobs = true;
				break;
			case 2:
				this.wrapLobs = false;
				break;
			default:
				// no action
			}
		}
		this.logThreadName = sci.isLogTName();
		Integer lineLimit = sci.getLineLimit();
		if (lineLimit != null) {
			maxMessageLength = lineLimit.intValue();
		}
		// A negative limit is clamped to 0, which println treats as unlimited.
		if (maxMessageLength < 0) {
			maxMessageLength = 0;
		}
	}

	@Override
	protected final PrintWriter getLogWriter() {
		return logWriter;
	}

	// called on entry to spy code initiated by interception of a JDBC call.
	@Override
	final void enter() {
	}

	// called on exit from spy code initiated by interception of a JDBC call.
	@Override
	final void leave() {
	}

	// transactional methods

	/**
	 * Logs a throwable and returns it as an XAException. RuntimeExceptions and
	 * Errors are logged and rethrown.
	 * 
	 * @param e
	 *            the throwable to log.
	 * @return the XAException passed in, or a new one wrapping e.
	 */
	public final XAException toXAException(Throwable e) {
		// Same contract as sqlException, but for XA calls: XAExceptions are returned so the caller
		// can throw them.
		if (e instanceof XAException) {
			XAException x = (XAException) e;
			logXAException(x);
			logStackTrace(e);
			return (XAException) e.fillInStackTrace();
		} else if (e instanceof RuntimeException) {
			println("***" + e.toString() + "***");
			logStackTrace(e);
			RuntimeException re = (RuntimeException) e.fillInStackTrace();
			throw re;
		} else if (e instanceof Error) {
			println("***" + e.toString() + "***");
			logStackTrace(e);
			Error err = (Error) e.fillInStackTrace();
			throw err;
		} else {
			// A non-XA checked throwable becomes an XAException with error code XAER_RMERR,
			// because the message-only constructor would otherwise leave the code at 0.
			XAException x = new XAException(e.toString());
			x.errorCode = XAException.XAER_RMERR;
			logXAException(x);
			logStackTrace(e);
			return x;
		}
	}

	/** Write an XAException to the current log writer. */
	private void logXAException(XAException x) {
		println("*** XAException " + x + " " + errorCodeToString(x.errorCode) + " ***");
	}

	/**
	 * Returns a string like formatId-globalTransactionIdAsHex-branchQualifierAsHex.
	 * This avoids relying on the toString impl of the Xid.
	 * 
	 * @return a string like formatId-globalTransactionIdAsHex-branchQualifierAsHex.
	 */
	final String xidToString(Xid xid) {
		// A null Xid is not handled here. Null id arrays appear as "null", and long ids are
		// shortened by bytesToString under the line limit.
		StringBuilder s = new StringBuilder();
		s.append(xid.getFormatId());
		s.append("-");
		s.append(bytesToString(xid.getGlobalTransactionId()));
		s.append("-");
		s.append(bytesToString(xid.getBranchQualifier()));
		return s.toString();
	}

	/**
	 * Returns a string like "TMSTARTRSCAN,TMENDRSCAN" for a flag-set; if no
	 * flag is set returns "TMNOFLAGS". The string is prefixed with the value.
	 * 
	 * @return a string like "TMSTARTRSCAN,TMENDRSCAN" for a flag-set.
	 */
	final String flagsToString(int flags) {
		// The output always starts with the raw value. For example, 0x1800000 gives
		// "25165824=TMSTARTRSCAN,TMENDRSCAN".
		StringBuilder f = new StringBuilder(flags + "=");
		if (flags == XAResource.TMNOFLAGS) {
			f.append("TMNOFLAGS");
			return f.toString();
		}
		// first suppresses the comma before the first name found; the names are listed in the
		// fixed order of these checks.
		boolean first = true;
		if ((flags & 0x1) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMREGISTER");
		}
		if ((flags & 0x2) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMNOMIGRATE");
		}
		if ((flags & 0x4) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMUSEASYNC");
		}
		if ((flags & 0x80000000) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMASYNC");
		}
		if ((flags & XAResource.TMONEPHASE) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMONEPHASE");
		}
		if ((flags & XAResource.TMFAIL) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMFAIL");
		}
		if ((flags & 0x10000000) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMNOWAIT");
		}
		if ((flags & XAResource.TMRESUME) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMRESUME");
		}
		if ((flags & XAResource.TMSUCCESS) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMSUCCESS");
		}
		if ((flags & XAResource.TMSUSPEND) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMSUSPEND");
		}
		if ((flags & XAResource.TMSTARTRSCAN) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMSTARTRSCAN");
		}
		if ((flags & XAResource.TMENDRSCAN) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMENDRSCAN");
		}
		if ((flags & 0x400000) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMMULTIPLE");
		}
		if ((flags & XAResource.TMJOIN) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMJOIN");
		}
		if ((flags & 0x100000) != 0) {
			if (first)
				first = false; else
				f.append(',');
			f.append("TMMIGRATE");
		}
		return f.toString();
	}

	/**
	 * Returns a string like "-2=XAER_ASYNC" for an errorCode.
	 * 
	 * @return a string like "-2=XAER_ASYNC" for an errorCode.
	 */
	final String errorCodeToString(int errorCode) {
		// Codes not listed here give "<code>=Unknown".
		switch (errorCode) {
		case XAException.XA_HEURCOM:
			return errorCode + "=XA_HEURCOM";
		case XAException.XA_HEURHAZ:
			return errorCode + "=XA_HEURHAZ";
		case XAException.XA_HEURMIX:
			return errorCode + "=XA_HEURMIX";
		case XAException.XA_HEURRB:
			return errorCode + "=XA_HEURRB";
		case XAException.XA_NOMIGRATE:
			return errorCode + "=XA_NOMIGRATE";
		case XAResource.XA_OK:
			return errorCode + "=XA_OK";
		case XAException.XA_RBCOMMFAIL:
			return errorCode + "=XA_RBCOMMFAIL";
		case XAException.XA_RBDEADLOCK:
			return errorCode + "=XA_RBDEADLOCK";
		case XAException.XA_RBOTHER:
			return errorCode + "=XA_RBOTHER";
		case XAException.XA_RBPROTO:
			return errorCode + "=XA_RBPROTO";
		case XAException.XA_RBROLLBACK:
			return errorCode + "=XA_RBROLLBACK";
		case XAException.XA_RBTIMEOUT:
			return errorCode + "=XA_RBTIMEOUT";
		case XAException.XA_RDONLY:
			return errorCode + "=XA_RDONLY";
		case XAException.XA_RETRY:
			return errorCode + "=XA_RETRY";
		case XAException.XAER_ASYNC:
			return errorCode + "=XAER_ASYNC";
		case XAException.XAER_DUPID:
			return errorCode + "=XAER_DUPID";
		case XAException.XAER_INVAL:
			return errorCode + "=XAER_INVAL";
		case XAException.XAER_NOTA:
			return errorCode + "=XAER_NOTA";
		case XAException.XAER_OUTSIDE:
			return errorCode + "=XAER_OUTSIDE";
		case XAException.XAER_PROTO:
			return errorCode + "=XAER_PROTO";
		case XAException.XAER_RMERR:
			return errorCode + "=XAER_RMERR";
		case XAException.XAER_RMFAIL:
			return errorCode + "=XAER_RMFAIL";
		case XAException.XA_RBINTEGRITY:
			return errorCode + "=XA_RBINTEGRITY";
		case XAException.XA_RBTRANSIENT:
			return errorCode + "=XA_RBTRANSIENT";
		}
		return errorCode + "=Unknown";
	}
}
