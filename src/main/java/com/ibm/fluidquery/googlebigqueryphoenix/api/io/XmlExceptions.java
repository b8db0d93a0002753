package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Error factory for the I/O layer. Each method builds the exception for one
 * error code.
 *
 *
 * @version $Revision$
 */
public abstract class XmlExceptions extends ErrorFactory
{
	static String footprint = "$Revision$";

	/**
	 * The base log builder
	 */
	public final AsyncLogBuilder logBuilder;

	/**
	 * Construct an instance with a log builder
	 *
	 * @param lb a log builder
	 */
	public XmlExceptions(AsyncLogBuilder lb)
	{
		this.logBuilder = lb;
	}

	/**
	 * Construct an instance with a logger
	 *
	 * @param logger a logger
	 */
	public XmlExceptions(Logger logger)
	{
		this.logBuilder = new AsyncLogBuilder(logger);
	}

	/**
	 * Convenience method to construct an exception from an error code.
	 *
	 * @param code an error code
	 * @return the corresponding error
	 */
	public PhoenixException errorWithCode(int code)
	{
		// No cause, no sub code and no arguments, so the message is formatted from the code alone.
		return buildError(null, code, 0, null);
	}

	/**
	 * Constructs an exception from an error code and context info.
	 *
	 * @param code an error code
	 * @param cause a causal error
	 * @param sub a code from the bundle, or 0
	 * @param args error-specific arguments
	 * @return the corresponding error
	 */
	public PhoenixException buildError(Throwable cause, int code, int sub,
		Object[] args)
	{
		// The formatted message must be at least six characters long, because the substrings below
		// assume it.
		String message = formatMessage(code, sub, args);
		// a sub code of 11 or more is reported instead of the code
		int errorCode = sub < 11 ? code : sub;
		// Logging is skipped entirely when no builder is present or CONFIG is disabled. The
		// exception is built either way.
		if (logBuilder != null && logBuilder.isEnabledFor(Level.CONFIG))
		{
			// The builder is shared by the instance, so this name setting is visible to concurrent
			// callers.
			logBuilder.withName(message);
			if (cause != null)
			{
				logBuilder.log(Level.CONFIG, "PhoenixError.error", cause);
			}
			else
			{
				logBuilder.log(Level.CONFIG, "PhoenixError.error");
			}
		}
		// the message starts with the five-character state and a separator
		return new ProtocolException(cause, message.substring(6),
			message.substring(0, 5), -errorCode);
	}
	/**
	 * A parsing problem: index:offset
	 *
	 * Error code 9518, args: (index, offset)
	 *
	 * @param index
	 * @param offset
	 * @return an exception
	 */
	public PhoenixException positionError(int index, int offset)
	{
		// These factories only build exceptions. The caller decides whether to throw them.
		return SqlErrors.create(9518, new Object[]
			{
				index, offset
			});
	}

	/**
	 * Unknown index
	 *
	 * Error code 9501, args: (index)
	 *
	 * @param i an index
	 * @return an exception
	 */
	public PhoenixException unknownIndexError(int i)
	{
		return SqlErrors.create(9501, new Object[]
			{
				i
			});
	}

	/**
	 * Missing value for name
	 *
	 * Error code 9502, args: (name)
	 *
	 * @param s name
	 * @return an exception
	 */
	public PhoenixException missingName(String s)
	{
		return SqlErrors.create(9502, new Object[]
			{
				s
			});
	}

	/**
	 * Missing/bad value for identifier
	 *
	 * Error code 9503, args: (value)
	 *
	 * @param s value or name
	 * @return an exception
	 */
	public PhoenixException invalidName(String s)
	{
		return SqlErrors.create(9503, new Object[]
			{
				s
			});
	}

	/**
	 * Name-value mismatch
	 *
	 * Error code 9551, args: (name, value)
	 *
	 * @param name
	 * @param value
	 * @return an exception
	 */
	public PhoenixException pairError(String name, String value)
	{
		return SqlErrors.create(9551, new Object[]
			{
				name, value
			});
	}

	/**
	 * Value error
	 *
	 * Error code 9514, args: (type, index, defValue)
	 *
	 * @param type the type
	 * @param index
	 * @param defValue
	 * @return an exception
	 */
	public PhoenixException valueError(String type, int index, int defValue)
	{
		return SqlErrors.create(9514, new Object[]
			{
				type, index, defValue
			});
	}

	/**
	 * Exception. Message = exception
	 *
	 * Error code 9513, args: (message)
	 *
	 * @param e an exception
	 * @return an exception
	 */
	public PhoenixException wrapError(Exception e)
	{
		// A null message from the exception is passed through as the argument unchanged.
		String message = e.getMessage();
		return SqlErrors.create(9513, new Object[]
			{
				message
			});
	}

	/**
	 * Wraps an XMLStreamException
	 * Error code 9517, args: (message)
	 *
	 * @param e the causal error
	 * @return an XML stream error
	 */
	public static PhoenixException xmlError(XMLStreamException e)
	{
		String message = e.getMessage();
		// Unlike the other factories, this one keeps the stream exception as the cause.
		return ErrorFactory.create(e, 9517, 0, new Object[]
			{
				message
			});
	}

	/**
	 * Index error
	 *
	 * Error code 9509, args: (max )
	 *
	 * @param max the limit
	 * @return an exception
	 */
	public PhoenixException indexError(int max)
	{
		return SqlErrors.create(9509, new Object[]
			{
				max
			});
	}

	/**
	 * Invalid string
	 *
	 * Error code 9510, args: (string )
	 *
	 * @param s the string
	 * @return an exception
	 */
	public PhoenixException stringError(String s)
	{
		// Passes the string directly, not wrapped in an argument array.
		return ErrorFactory.create(9510, s);
	}

	/**
	 * Name/value error
	 *
	 * Error code 9511, args: (name, value)
	 *
	 * @param s name
	 * @param value
	 * @return an exception
	 */
	public PhoenixException namePairError(String s, String value)
	{
		return SqlErrors.create(9511, new Object[]
			{
				s, value
			});
	}

	/**
	 * Conflict error
	 *
	 * Error code 9523, args: (message, target)
	 *
	 * @param s description
	 * @param target
	 * @return an exception
	 */
	public PhoenixException conflictError(String s, String target)
	{
		return SqlErrors.create(9523, new Object[]
			{
				s, target
			});
	}

	/**
	 * Mismatch
	 *
	 * Error code 9524, args: (target, source)
	 *
	 * @param target expected value
	 * @param source actual value
	 * @return an exception
	 */
	public PhoenixException mismatchError(String target, String source)
	{
		return SqlErrors.create(9524, new Object[]
			{
				target, source
			});
	}

	/**
	 * Size error
	 *
	 * Error code 9525, args: (message, size, limit)
	 *
	 * @param message description
	 * @param size bad size
	 * @param limit maximum size
	 * @return an exception
	 */
	public static PhoenixException sizeError(String message, int size, int limit)
	{
		return SqlErrors.create(9525, new Object[]
			{
				message, size, limit
			});
	}

	/**
	 * Invalid object error.
	 *
	 * Error code 9526, args: (object)
	 *
	 * @param o some object
	 * @return an exception
	 */
	public static PhoenixException objectError(Object o)
	{
		return SqlErrors.create(9526, new Object[]
			{
				o
			});
	}

	/**
	 * Invalid value pair error.
	 *
	 * Error code 9527, args: (object,value)
	 *
	 * @param o some object
	 * @param value
	 * @return an exception
	 */
	public PhoenixException valuePairError(Object o, Object value)
	{
		return SqlErrors.create(9527, new Object[]
			{
				o, value
			});
	}

	/**
	 * Type error.
	 *
	 * Error code 9537, args: (object, value)
	 *
	 * @param o some object
	 * @param value
	 * @return an exception
	 */
	public static PhoenixException typeError(String o, String value)
	{
		return SqlErrors.create(9537, new Object[]
			{
				o, value
			});
	}

	/**
	 * Unexpected count.
	 *
	 * Error code 9532, args: (value)
	 *
	 * @param value count
	 * @return an exception
	 */
	public PhoenixException countError(int value)
	{
		return SqlErrors.create(9532, new Object[]
			{
				value
			});
	}

	/**
	 * Limit exceeded, expected &lt;=
	 *
	 * Error code 9534, args: (limit)
	 *
	 * @param limit number
	 * @return an exception
	 */
	public PhoenixException limitError(int limit)
	{
		return SqlErrors.create(9534, new Object[]
			{
				limit
			});
	}

	/**
	 * Bad field value
	 *
	 * Error code 9536, args: (name)
	 *
	 * @param name some name
	 * @return an exception
	 */
	public PhoenixException fieldError(String name)
	{
		return SqlErrors.create(9536, new Object[]
			{
				name
			});
	}

	/**
	 * Tag error.
	 *
	 * Error code 9540, args: (Tag)
	 *
	 * @param name some value or name
	 * @return an exception
	 */
	public PhoenixException tagError(String name)
	{
		return SqlErrors.create(9540, new Object[]
			{
				name
			});
	}

	/**
	 * Element error.
	 *
	 * Error code 9541, args: (element )
	 *
	 * @param o the element
	 * @return an exception
	 */
	public static PhoenixException elementError(String o)
	{
		return SqlErrors.create(9541, new Object[]
			{
				o
			});
	}

	/**
	 * Bad attribute.
	 *
	 * Error code 9270, args: (name, "")
	 *
	 * @param name name
	 * @return an exception
	 */
	public static PhoenixException attributeError(String name)
	{
		// Both this and textError use code 9270, with an empty second argument.
		return SqlErrors.create(9270, new String[]
			{
				name, ""
			});
	}

	/**
	 * Invalid text.
	 *
	 * Error code 9270, args: (text, "")
	 *
	 * @param s text
	 * @return an exception
	 */
	public PhoenixException textError(String s)
	{
		return SqlErrors.create(9270, new String[]
			{
				s, ""
			});
	}

	/**
	 * Size error.
	 *
	 * Error code 9545, args: (max, length)
	 *
	 * @param max
	 * @param length
	 * @return an exception
	 */
	public static PhoenixException lengthError(int max, int length)
	{
		return SqlErrors.create(9545, new Object[]
			{
				max, length
			});
	}

	/**
	 * Empty
	 *
	 * Error code 9552
	 *
	 * @return an exception
	 */
	public static PhoenixException emptyError()
	{
  		// Takes no arguments, so the message cannot include context.
  		return ErrorFactory.create(9552);
	}

	/**
	 * Format error.
	 *
	 * Error code 9554, args: (fmt, arg, fmt, e)
	 *
	 * @param fmt a format specifier
	 * @param arg an argument
	 * @param e the Java exception
	 * @return DB error
	 */
	public static PhoenixException formatError(String fmt, Object arg, Object e)
	{
		// The format string is passed twice, in the first and third argument slots.
		return SqlErrors.create(9554, new Object[]
			{
				fmt, arg, fmt, e
			});
	}

	/**
	 * Forwards an exception
	 *
	 * @param cause a causal error
	 * @return never returns; always throws
	 */
	@Deprecated()
	public PhoenixException rethrow(Throwable cause, String sql, String state, int code)
	{
		// Always throws, so the declared return type is only there for call sites of the form
		// "throw rethrow(...)".
		throw new ProtocolException(cause, sql, state, code);
	}
}
