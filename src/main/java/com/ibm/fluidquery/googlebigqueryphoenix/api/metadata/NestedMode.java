package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Controls how drivers deal with complex types in the metadata.
 */
public enum NestedMode
{
	NORMALIZE
	{
		@Override
		protected boolean supports(ComplexKind kind)
		{
			// Each mode lists the complex kinds it can present; any kind not listed is
			// unsupported.
			switch (kind)
			{
			case LIST:
			case MAP:
			case SET:
			case UDT:
				return true;
			default:
				return false;
			}
		}
	},

	FLATTEN
	{
		@Override
		protected boolean supports(ComplexKind kind)
		{
			switch (kind)
			{
			case LIST:
			case UDT:
			case TUPLE:
			case VARIANT:
				return true;
			default:
				return false;
			}
		}
	},

	UNWIND
	{
		@Override
		protected boolean supports(ComplexKind kind)
		{
			switch (kind)
			{
			case LIST:
			case MAP:
			case SET:
				return true;
			default:
				return false;
			}
		}
	},

	/**
	 * JSONIFY and RAWDATA accept every kind.
	 */
	JSONIFY
	{
		@Override
		protected boolean supports(ComplexKind kind)
		{
			// Everything works here.
			return true;
		}
	},

	RAWDATA
	{
		@Override
		protected boolean supports(ComplexKind kind)
		{
			// Everything works here.
			return true;
		}
	},

	NATIVE
	{
		@Override
		protected boolean supports(ComplexKind kind)
		{
			// NATIVE reports no kind as supported.
			return false;
		}
	};

	/**
	 * Determine if the given type nesting is supported by this mode.
	 */
	protected abstract boolean supports(ComplexKind complexKind);

	/**
	 * Whether the tables joined below a table of this mode are read with it: in NORMALIZE mode
	 * they hold the nested values of the same records, so their conditions join the parent's query.
	 */
	public boolean isDeferred()
	{
		return this == NORMALIZE;
	}
}
