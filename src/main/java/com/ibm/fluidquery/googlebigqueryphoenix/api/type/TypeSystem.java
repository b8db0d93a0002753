/*
 * Builds column types through per-kind factory methods and keeps them in a registry searchable by
 * id, by folded name and by SQL type code. Each public newXxxType method fixes or forwards
 * precision, scale, length or charset to one of the private synchronized create methods. That
 * method builds a string key from id, type code and those parameters, and returns the cached type
 * for the key if there is one. Otherwise it builds a TypeDescriptor, wraps it through createType
 * and hands it to register. register always fills the key cache, but adds to the id and name
 * indexes only for a non-negative index not yet taken, so the first type registered for an id owns
 * it. The getDefault…Type methods scan the id index on demand and keep what they pick, so types
 * registered after a pick do not change it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BaseSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BooleanSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.DateTimeSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ExtendedSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.NullSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.PrecisionSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ScaledSqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlTypes;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypeSystem <T extends ColumnMetadata> {

    /**
     * Primary index from each type's getColumnIndex() value to the type, filled only by register;
     * the code-type searches and every default scan walk its values.
     */
    protected final HashMap< Integer, T > typesById; 

    /**
     * Keyed by getTableName() in lower case; a later type whose name folds to the same key
     * replaces the earlier entry.
     */
    private final HashMap< String, T > typesByLowerName;
    /**
     * Keyed by getColumnLabel() in upper case, written at the same moment as the lowercase entry.
     */
    private final HashMap< String, T > typesByUpperName;
    private final HashMap< Integer, Integer > typeCodeMap;

    public TypeSystem() {
        typesById = new HashMap< Integer, T >();
        typesByLowerName = new HashMap< String, T >();
        typesByUpperName = new HashMap< String, T >();
        typeCodeMap = new HashMap< Integer, Integer >();
    }

    /**
     * Returns the map itself rather than a copy, so changes made through the returned reference
     * are seen by this instance.
     */
    Map< Integer, Integer > getTypeCodeMap() {
        return typeCodeMap;
    }

    /**
     * Every create method builds its result through this hook: it wraps the descriptor in a plain
     * ColumnMetadata bound to this system and casts it to T, so a subclass using a richer T can
     * override it to return its own instances.
     */
    public T createType( TypeDescriptor typeDesc) {
        return (T) new ColumnMetadata( this, typeDesc );
    }

    public T findTypeByLowerName( String columnName ) {
        // The argument is folded to lower case before lookup, so matching ignores case; a null
        // argument throws NullPointerException.
        return typesByLowerName.get( columnName.toLowerCase() );
    }

    public T findTypeByUpperName( String columnName ) {
        // Same as the lowercase lookup but against the label index; a null argument throws
        // NullPointerException.
        return typesByUpperName.get( columnName.toUpperCase() );
    }

    public T getTypeById( int columnId ) {
        // Returns null for an index register never added, such as a negative one; for a reused id
        // it returns the first type registered under it.
        return typesById.get( columnId );
    }

	public int getTypeCount() {
		// Counts only indexed types; entries held only in the key cache (negative index, or a
		// second type for a taken id) are not included.
		return typesById.size();
	}

    public List< T > findTypesBySqlType( int sqlType ) {
        List< T > typesByCode = new LinkedList< T >();

        // Linear scan over the id index; results follow HashMap iteration order, not registration
        // order, and an unmatched code yields an empty list rather than null.
        for ( T typeMeta : typesById.values() ) {
            if ( typeMeta.getTypeCode() == sqlType ) {
                typesByCode.add( typeMeta );
            }
        }

        return typesByCode;
    }

    /**
     * The first registered type with the given type code, or null if there is none.
     */
    public T getTypeByCode( int typeCode ) {
        List< T > types = findTypesBySqlType( typeCode );
        // Takes the head of the scan result, so with several matches the pick depends on HashMap
        // iteration order.
        return types.isEmpty() ? null : types.get( 0 );
    }

    public T copyType( int baseTypeId, int newTypeId, Long length, Integer scale, String description ) {
        // An unknown baseTypeId leaves baseType null, and the first dereference below throws
        // NullPointerException. The copy keeps the base's name, label, codec and SQL kind.
        T baseType = typesById.get( baseTypeId );

        // Fill in any missing arguments
        if ( length == null ) {
            // A null length falls back to the base column's default precision, which then serves
            // as the length or precision of the copy.
            length = baseType.sqlColumn.defaultPrecision;
        }
        
        if ( scale == null ) {
            // A null scale falls back to the base column's default scale; date-time copies use it,
            // while boolean and length copies ignore it.
            scale = baseType.sqlColumn.defaultScale;
        }
        
        // Create a new base based type and associate it with the newTypeId (name)
        if ( baseType.sqlColumn.hasScale() ) {
            // Tests run in this order, so a base that reports both scale and precision takes this
            // scaled branch. Example: a scaled base copied as id 500 with length 12 and scale 2
            // yields a type keyed "500/<type code>:12.2", and a second identical call returns that
            // cached object.
            return createScaledType( newTypeId, baseType.getTableName(), baseType.getColumnLabel(), baseType.getConverter(), baseType.getDataType(), length, scale, description );
        } else if ( baseType.sqlColumn.hasLengthType() ) {
            // The base's length type is passed as the charset argument, so the copy's cache key
            // tag and CharSqlDataType follow it.
            return createCharsetType( newTypeId, baseType.getTableName(), baseType.getColumnLabel(), baseType.getConverter(), baseType.getDataType(), baseType.sqlColumn.getLengthType(), length, description );
        } else if ( baseType.sqlColumn.isDateTime() ) {
            return createDateTimeType( newTypeId, baseType.getTableName(), baseType.getColumnLabel(), baseType.getConverter(), baseType.getDataType(), scale, description );
        } else if ( baseType.sqlColumn.isBoolean() ) {
            return createBooleanType( newTypeId, baseType.getTableName(), baseType.getColumnLabel(), baseType.getConverter(), description );
        } else if ( baseType.sqlColumn.hasLength() ) {
            return createLengthType( newTypeId, baseType.getTableName(), baseType.getColumnLabel(), baseType.getConverter(), baseType.getDataType(), length, description );
        } else if ( baseType.sqlColumn.hasPrecision() ) {
            // Uses the same key shape as createScaledType, so if a scaled type already holds this
            // id, kind, precision and scale, that cached object is returned instead of a precision
            // type.
            return createPrecisionType( newTypeId, baseType.getTableName(), baseType.getColumnLabel(), baseType.getConverter(), baseType.getDataType(), length, scale, description );
        } else {
            // None of the six kind tests matched, so there is no create method to copy with;
            // ErrorFactory builds the error with code 201.
            throw ErrorFactory.create( 201, "TypeInfo.copyType no base type " + baseTypeId );
        }
    }

    /**
     * Cached picks of the getDefault…Type methods; for these three, null means no pick yet, so the
     * search is repeated on every call until one succeeds.
     */
    protected T defaultStringType = null;
    protected T defaultIntegerType = null;
    protected T defaultJsonType = null;
    protected T defaultOtherType = null;
    /**
     * Needed because defaultOtherType may stay null after a search; the flag stops
     * getDefaultOtherType from scanning again.
     */
    protected boolean defaultOtherResolved = false;


    public T getDefaultStringType( RequestContext context ) {
        // Picks the widest VARCHAR or NVARCHAR type and falls back to the widest CHAR or ROWID.
        // Only a strictly larger precision replaces the current pick, so ties keep whichever came
        // first in iteration. Example: VARCHAR types of 255 and 65535 give the 65535 one even if a
        // CHAR of 1000000 exists.
        if ( defaultStringType == null ) {
        	T varCharType = null;
            T charType = null;

            for ( T t : typesById.values() ) {
                if ( t.getTypeCode() == java.sql.Types.VARCHAR || t.getTypeCode() == java.sql.Types.NVARCHAR ) {
                    if ( varCharType == null ) {
                        varCharType = t;
                    } else if ( t.getPrecision() > varCharType.getPrecision() ) {
                        varCharType = t;
                    }
                } else if ( t.getTypeCode() == java.sql.Types.CHAR || t.getTypeCode() == java.sql.Types.ROWID ) {
                    if ( charType == null ) {
                        charType = t;
                    } else if ( t.getPrecision() > charType.getPrecision() ) {
                        charType = t;
                    }
                }
            }

            // Only a non-null pick is stored, so while no string type exists the scan runs again
            // on each call.
            if ( varCharType != null ) {
                defaultStringType = varCharType;
            } else if ( charType != null ) {
                defaultStringType = charType;
            }
        }

        // Checked only when assertions are enabled; otherwise null is returned to the caller.
        assert ( defaultStringType != null ) : "PxTypeFactory: No default STRING type is available";

        return defaultStringType;
    }

    public T getDefaultIntegerType( RequestContext context ) {
        if ( defaultIntegerType == null ) {
        	T int32Type = null;

            // An INTEGER type ends the loop at once and is cached, so it wins over code 25
            // regardless of iteration order; among code 25 types, the first one seen is kept as
            // fallback.
            for ( T t : typesById.values() ) {
                if ( t.getTypeCode() == java.sql.Types.INTEGER ) {
                    // Assigns the field and returns in one step, skipping the assertion since a
                    // type was found.
                    return defaultIntegerType = t;
                } else if ( t.getTypeCode() == 25 ) {
                    if ( int32Type == null ) {
                        int32Type = t;
                    }

                }
            }

            // Stores null when neither code is present, so the next call scans again.
            defaultIntegerType = int32Type;
        }

        assert ( defaultIntegerType != null ) : "PxTypeFactory: No default INT64/INT32 type is available";

        return defaultIntegerType;
    }

    public T getDefaultJsonType( RequestContext context ) {
        if ( defaultJsonType == null ) {
        	T unknownType = null;
        	T varCharType = null;
            T charType = null;

            for ( T t : typesById.values() ) {
                // The first type whose isSigned() is true ends the search and is cached at once,
                // ahead of every character-type rule below.
                if ( t.isSigned() ) {
                    defaultJsonType = t;
                    return t;
                }

                // Prefer the first long character type
                if ( t.getTypeCode() == java.sql.Types.LONGVARCHAR || t.getTypeCode() == -10 || t.getTypeCode() == java.sql.Types.LONGVARCHAR ) {
                    // Only the first match is kept; precision is not compared here, unlike the
                    // VARCHAR and CHAR branches.
                    if ( unknownType == null ) {
                        unknownType = t;
                    }
                }
                else if ( t.getTypeCode() == java.sql.Types.VARCHAR || t.getTypeCode() == java.sql.Types.NVARCHAR ) {
                    if ( varCharType == null ) {
                        varCharType = t;
                    } else if ( t.getPrecision() > varCharType.getPrecision() ) {
                        varCharType = t;
                    }
                } else if ( t.getTypeCode() == java.sql.Types.CHAR || t.getTypeCode() == java.sql.Types.ROWID ) {
                    if ( charType == null ) {
                        charType = t;
                    } else if ( t.getPrecision() > charType.getPrecision() ) {
                        charType = t;
                    }
                }
            }

            // Priority: the long type, then the widest VARCHAR or NVARCHAR, then the widest CHAR
            // or ROWID; if nothing matches, the field stays null and the next call scans again.
            if ( unknownType != null ) {
            	defaultJsonType = unknownType;
            } else if ( varCharType != null ) {
            	defaultJsonType = varCharType;
            } else if ( charType != null ) {
            	defaultJsonType = charType;
            }
        }

        assert ( defaultJsonType != null ) : "PxTypeFactory: No default JSON type is available";

        return defaultJsonType;
    }

    public T getDefaultOtherType( RequestContext context ) {
        // The scan runs only once. The flag is set even when nothing matched, so later
        // registrations never change the result, and null may be returned, with no assertion to
        // flag it.
        if ( !defaultOtherResolved ) {
        	T unknownType = null;
        	T nvarCharType = null;
            T ncharType = null;

            for ( T t : typesById.values() ) {
                // Priority: the first LONGVARBINARY type, else the widest with code 61, else the
                // widest with code 60; a strict comparison keeps the earlier of two equal
                // precisions.
                if ( t.getTypeCode() == java.sql.Types.LONGVARBINARY ) {
                    if ( unknownType == null ) {
                        unknownType = t;
                    }
                }
                else if ( t.getTypeCode() == 61 ) {
                    if ( nvarCharType == null ) {
                        nvarCharType = t;
                    } else if ( t.getPrecision() > nvarCharType.getPrecision() ) {
                        nvarCharType = t;
                    }
                }
                else if ( t.getTypeCode() == 60 ) {
                    if ( ncharType == null ) {
                        ncharType = t;
                    } else if ( t.getPrecision() > ncharType.getPrecision() ) {
                    	ncharType = t;
                    }
                }
            }

            if ( unknownType != null ) {
            	defaultOtherType = unknownType;
            } else if ( nvarCharType != null ) {
            	defaultOtherType = nvarCharType;
            } else if ( ncharType != null ) {
            	defaultOtherType = ncharType;
            }

            defaultOtherResolved = true;
        }

        return defaultOtherType;
    }

    public String keyToString( ComplexKind key ) {
        // Uses the kind's own toString; as an instance method it can be overridden by a subclass.
        return key.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // TypeKey
    //
    ////////////////////////////////////////////////////////////////////////////////////////
    
    private static class TypeKey {

		/**
		 * The whole identity of a cache entry: id, a slash and type code, then length after ':',
		 * scale after '.' and charset tag after '$', so keys of different shapes cannot coincide.
		 */
		final String key;

		TypeKey( int typeId, SqlType type ) {
			// Parameterless shape for boolean and null types. Example: id 12 with type code 4
			// gives "12/4".
			this.key = Integer.toString( typeId ) + '/' + Integer.toString( type.getTypeCode() );
		}

		TypeKey( int typeId, SqlType type, long length ) {
			// Used for binary and bit types. Example: id 12, code 4, length 255 gives "12/4:255".
			this.key = Integer.toString( typeId ) + '/' + Integer.toString( type.getTypeCode() ) + ':' + Long.toString( length );
		}

		TypeKey( int typeId, SqlType type, int scale ) {
			// Used by date-time types; a DATE always arrives here with scale 0.
			this.key = Integer.toString( typeId ) + '/' + Integer.toString( type.getTypeCode() ) + '.' + Integer.toString( scale );
		}

		TypeKey( int typeId, SqlType type, long length, int scale ) {
			// Shared by scaled and precision types. Example: precision 10, scale 2, id 12, code 3
			// gives "12/3:10.2".
			this.key = Integer.toString( typeId ) + '/' + Integer.toString( type.getTypeCode() ) + ':' + Long.toString( length ) + '.' + Integer.toString( scale );
		}

		TypeKey( int typeId, SqlType type, long length, NullableValue charset ) {
			// The charset is compared by identity against three SqlTypeMap values, each mapped to
			// a two-letter tag. Any other charset contributes its toString(), and a null charset
			// gives "NL". Example: id 20, code 12, length 36, null charset gives "20/12:36$NL".
			String s = "NL";
			if ( charset != null ) {
				if ( charset == SqlTypeMap.getTypeOne() ) {
					s = "IC";
				} else if ( charset == SqlTypeMap.getDefaultType() ) {
					s = "UN";
				} else if ( charset == SqlTypeMap.getTypeZero() ) {
					s = "DF";
				} else {
					s = charset.toString();
				}
			}
			this.key = Integer.toString( typeId ) + '/' + Integer.toString( type.getTypeCode() ) + ':' + Long.toString( length ) + '$' + s;
		}

        @Override
        public String toString() {
            return key;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // TypeCache
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    private HashMap<String,T> typeCache = new HashMap<String,T>();
    
    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // SQL Type Specific Constructors
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public static final int DOUBLE_PRECISION = 53;
    /**
     * Precision for FLOAT types, while DOUBLE and REAL both use DOUBLE_PRECISION (53).
     */
    public static final int FLOAT_PRECISION = 24;

    public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;

    // BIGINT
    public T newBigIntType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // 19 is the digit count of the largest signed 64-bit value, 9223372036854775807; scale 0
        // keeps the type integral.
        return createScaledType( id, name, tableName, converter, SqlType.BigInt, 19, 0, description );
    }

    // BINARY
    public T newBinaryType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, String description ) {
        return createLengthType( id, name, tableName, converter, SqlType.Binary, length, description );
    }

    // BIT
    public T newBitType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // Plain BIT has length 1, giving the same key as newBitTypeWithLength called with length 1
        // and the same id.
        return createLengthType( id, name, tableName, converter, SqlType.Bit, 1, description );
    }

    public T newBitTypeWithLength( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, String description ) {
        return createLengthType( id, name, tableName, converter, SqlType.Bit, length, description );
    }

    // BOOLEAN
    public T newBooleanType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // Boolean keys carry only id and kind, so every later call with the same id returns the
        // first boolean created for it, whatever name or codec is passed.
        return createBooleanType( id, name, tableName, converter, description );
    }

    // CHAR
    public T newCharType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, NullableValue charset, long length, String description ) {
        return createCharsetType( id, name, tableName, converter, SqlType.Char, charset, length, description );
    }

    // DATE
    public T newDateType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // Passes scale 0, which createDateTimeType would force for dates anyway.
        return createDateTimeType( id, name, tableName, converter, SqlType.Date, 0, description );
    }

    // DECIMAL
    public T newDecimalType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, int scale, String description ) {
        return createScaledType( id, name, tableName, converter, SqlType.Decimal, length, scale, description );
    }

    // DOUBLE
    public T newDoubleType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // 53 is the significand width in bits of an IEEE 754 double.
        return createScaledType( id, name, tableName, converter, SqlType.Double, DOUBLE_PRECISION, 0, description );
    }

    // FLOAT
    public T newFloatType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // 24 is the significand width in bits of an IEEE 754 single.
        return createScaledType( id, name, tableName, converter, SqlType.Float, FLOAT_PRECISION, 0, description );
    }

    // GUID
    public T newGuidType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // 36 is the length of a GUID in hyphenated text form: 32 hex digits plus 4 hyphens.
        return createCharsetType( id, name, tableName, converter, SqlType.GUID, SqlTypes.guidCharset, 36, description );
    }

    public T newGuidType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, String description ) {
        // Same guidCharset as the fixed-length form; each distinct length gets its own cache
        // entry.
        return createCharsetType( id, name, tableName, converter, SqlType.GUID, SqlTypes.guidCharset, length, description );
    }

    // INTEGER
    public T newIntegerType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // 10 digits cover the signed 32-bit maximum 2147483647.
        return createScaledType( id, name, tableName, converter, SqlType.Integer, 10, 0, description );
    }

    public T newIntegerTypeWithLength( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long precision, String description ) {
        // The given precision replaces 10 and is part of the key, so each distinct precision is a
        // separate cached type.
        return createScaledType( id, name, tableName, converter, SqlType.Integer, precision, 0, description );
    }

    // LONGVARBINARY
    public T newLongVarBinaryType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, String description ) {
        return createLengthType( id, name, tableName, converter, SqlType.LongVarBinary, length, description );
    }

    // LONGVARCHAR
    public T newLongVarCharType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, NullableValue charset, long length, String description ) {
        return createCharsetType( id, name, tableName, converter, SqlType.LongVarChar, charset, length, description );
    }

    // NVARCHAR
    public T newNVarCharType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, NullableValue charset, long length, String description ) {
        return createCharsetType( id, name, tableName, converter, SqlType.NVarChar, charset, length, description );
    }

    // NUMERIC
    public T newNumericType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, int scale, String description ) {
        return createScaledType( id, name, tableName, converter, SqlType.Numeric, length, scale, description );
    }

    // REAL
    public T newRealType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // REAL takes DOUBLE_PRECISION (53), not FLOAT_PRECISION.
        return createScaledType( id, name, tableName, converter, SqlType.Real, DOUBLE_PRECISION, 0, description );
    }

    // SMALLINT
    public T newSmallIntType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // 5 digits cover the signed 16-bit maximum 32767.
        return createScaledType( id, name, tableName, converter, SqlType.SmallInt, 5, 0, description );
    }

    // TIME
    public T newTimeType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, int scale, String description ) {
        return createDateTimeType( id, name, tableName, converter, SqlType.Time, scale, description );
    }

    // TIME WITH TIME ZONE
    public T newTimeWithTimeZoneType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, int scale, String description ) {
        return createDateTimeType( id, name, tableName, converter, SqlType.TimeWithTimeZone, scale, description );
    }

    // TIMESTAMP
    public T newTimestampType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, int precision, String description ) {
        // The precision argument becomes the scale argument of createDateTimeType and so becomes
        // part of the cache key.
        return createDateTimeType( id, name, tableName, converter, SqlType.Timestamp, precision, description );
    }

    // TIMESTAMP WITH TIME ZONE
    public T newTimestampWithTimeZoneType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, int precision, String description ) {
        return createDateTimeType( id, name, tableName, converter, SqlType.TimestampWithTimeZone, precision, description );
    }

    // TINYINT
    public T newTinyIntType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // 3 digits cover 8-bit values up to 255.
        return createScaledType( id, name, tableName, converter, SqlType.TinyInt, 3, 0, description );
    }

    // VARBINARY
    public T newVarBinaryType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, String description ) {
        return createLengthType( id, name, tableName, converter, SqlType.VarBinary, length, description );
    }

    // VARCHAR
    public T newVarCharType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, NullableValue charset, long length, String description ) {
        return createCharsetType( id, name, tableName, converter, SqlType.VarChar, charset, length, description );
    }

	// IC Varchar
	public T newVarCharIgnoreCaseType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, long length, String description ) {
		// The charset is fixed to SqlTypeMap.getTypeOne(), which gives the key tag "IC".
		return createCharsetType( id, name, tableName, converter, SqlType.VarCharIgnoreCase, SqlTypeMap.getTypeOne(), length, description );
	}

	// NULL
	public T newNullType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
		return createNullType( id, name, tableName, converter, description );
	}

    /**
     * Shared by binary and bit types: it returns the cached type for (id, kind, length), or builds
     * and registers one. Being synchronized on this instance, the cache check and register happen
     * as one step, so concurrent calls for one key produce a single object.
     */
    private synchronized T createLengthType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, SqlType sqlType, long length, String description ) {
        // Construct the type key
        TypeKey key = new TypeKey( id, sqlType, length );

        // Check the cache
        T cached = typeCache.get( key.toString() );
        if ( cached != null ) {
            return cached;
        }

        // Allocate the underlying SQL data type
        BaseSqlDataType sqlDataType = null;
        // Type code 14 gets an ExtendedSqlDataType; every other code gets the base class.
        switch ( sqlType.getTypeCode() ) {
            case 14:
                sqlDataType = new ExtendedSqlDataType( sqlType.getTypeCode(), length, id );
                break;

            default:
                sqlDataType = new BaseSqlDataType( sqlType.getTypeCode(), length, id );
                break;
        }

        // Assign the type name, if necessary
        if ( tableName == null) {
            // A null tableName falls back to the name, so the descriptor's label is not null
            // unless the name is.
            tableName = name;
        }

        // Reached only on a cache miss; the codec fills the descriptor's baseType slot and the
        // resolved tableName fills its label.
        T result = createType(new TypeDescriptor( id, name, tableName, converter, sqlType, sqlDataType, description ) );

        // Add to the cache and index
        register( key, result );

        return result;
    }

    private synchronized T createBooleanType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
        // Construct the type key
        TypeKey key = new TypeKey( id, SqlType.Boolean );

        // Check the cache
        T cached = typeCache.get( key.toString() );
        if ( cached != null ) {
            return cached;
        }

        // Allocate the underlying SQL data type
        BooleanSqlDataType sqlDataType = new BooleanSqlDataType( id );

        // Assign the type name, if necessary
        if ( tableName == null) {
            tableName = name;
        }

        T result = createType(new TypeDescriptor( id, name, tableName, converter, SqlType.Boolean, sqlDataType, description ) );

        // Add to the cache and index
        register( key, result );

        return result;
    }

    /**
     * Called only from copyType; its data type comes from the PrecisionSqlDataType.create factory
     * rather than a constructor.
     */
    private synchronized T createPrecisionType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, SqlType sqlType, long precision, int scale, String description ) {
        // Construct the type key
        TypeKey key = new TypeKey( id, sqlType, precision, scale );

        // Check the cache
        T cached = typeCache.get( key.toString() );
        if ( cached != null ) {
            return cached;
        }

        // Allocate the underlying SQL data type
        PrecisionSqlDataType sqlDataType = PrecisionSqlDataType.create( sqlType.getTypeCode(), precision, scale, id );

        // Assign the type name, if necessary
        if ( tableName == null) {
            tableName = name;
        }

        T result = createType(new TypeDescriptor( id, name, tableName, converter, sqlType, sqlDataType, description ) );

        // Add to the cache and index
        register( key, result );

        return result;
    }

    /**
     * Backs every integer, decimal and floating factory above; precision and scale both go into
     * the key, so DECIMAL(10,2) and DECIMAL(10,3) under one id are separate cached types.
     */
    private synchronized T createScaledType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, SqlType sqlType, long precision, int scale, String description ) {
        // Construct the type key
        TypeKey key = new TypeKey( id, sqlType, precision, scale );

        // Check the cache
        T cached = typeCache.get( key.toString() );
        if ( cached != null ) {
            return cached;
        }

        // Allocate the underlying SQL data type
        ScaledSqlDataType sqlDataType = new ScaledSqlDataType( sqlType.getTypeCode(), precision, scale, id );

        // Assign the type name, if necessary
        if ( tableName == null) {
            tableName = name;
        }

        T result = createType(new TypeDescriptor( id, name, tableName, converter, sqlType, sqlDataType, description ) );

        // Add to the cache and index
        register( key, result );

        return result;
    }

    private synchronized T createCharsetType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, SqlType sqlType, NullableValue charset, long length, String description ) {
        // Construct the type key
        TypeKey key = new TypeKey( id, sqlType, length, charset );

        // Check the cache
        T cached = typeCache.get( key.toString() );
        if ( cached != null ) {
            return cached;
        }

        // Allocate the underlying SQL data type
        CharSqlDataType sqlDataType = new CharSqlDataType( (SqlTypes) charset, sqlType.getTypeCode(), length, id );

        // Assign the type name, if necessary
        if ( tableName == null) {
            tableName = name;
        }

        T result = createType(new TypeDescriptor( id, name, tableName, converter, sqlType, sqlDataType, description ) );

        // Add to the cache and index
        register( key, result );

        return result;
	}

    private synchronized T createDateTimeType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, SqlType sqlType, int scale, String description ) {
        // Ignore scale for dates
        if ( sqlType.getTypeCode() == java.sql.Types.DATE ) {
            // Forcing this before building the key makes every DATE request for an id share one
            // cached type, whatever scale was passed.
            scale = 0;
        }

        // Construct the type key
        TypeKey key = new TypeKey( id, sqlType, scale );

        // Check the cache
        T cached = typeCache.get( key.toString() );
        if ( cached != null ) {
            return cached;
        }

        int typeMask = 0;
        // Chooses the mask: DATE and TIMESTAMP and code 95 take the TIMESTAMP mask, while TIME and
        // code 94 take the TIME mask.
        switch ( sqlType.getTypeCode() ) {
            case java.sql.Types.DATE:
                typeMask = java.sql.Types.TIMESTAMP;
                break;
            case java.sql.Types.TIME:
            case 94:
                typeMask = java.sql.Types.TIME;
                break;
            case java.sql.Types.TIMESTAMP:
            case 95:
                typeMask = java.sql.Types.TIMESTAMP;
                break;
            default:
                // Thrown after the cache lookup but before register, so an unknown code leaves no
                // cache entry and fails again on every call.
                throw new RuntimeException( "Unknown DateTimeType with SQL Type = " + sqlType.getTypeCode() );
        }

        // Allocate the underlying SQL data type
        DateTimeSqlDataType sqlDataType = new DateTimeSqlDataType( typeMask, sqlType.getTypeCode(), scale, id );

        // Assign the type name, if necessary
        if ( tableName == null) {
            tableName = name;
        }

        T result = createType(new TypeDescriptor( id, name, tableName, converter, sqlType, sqlDataType, description ) );

        // Add to the cache and index
        register( key, result );

        return result;
    }

	private synchronized T createNullType( int id, String name, String tableName, TypeCodec<?, ?, ?> converter, String description ) {
		// Construct the type key
		TypeKey key = new TypeKey( id, SqlType.Null );

		// Check the cache
		T cached = typeCache.get( key.toString() );
		if ( cached != null ) {
			return cached;
		}

		// Assign the type name, if necessary
		if ( tableName == null) {
			tableName = name;
		}

		// The data type comes from NullSqlDataType.create() rather than a constructor.
		T result = createType(new TypeDescriptor( id, name, tableName, converter, SqlType.Null, NullSqlDataType.create(), description ) );

		// Add to the cache and index
		register( key, result );

		return result;
	}

    private void register( TypeKey key, T value ) {
        // Add to the cache and index
        typeCache.put( key.toString(), value );
        int id = value.getColumnIndex();
        // Only a non-negative getColumnIndex() not yet present is indexed; otherwise the type is
        // reachable only by repeating the factory call that made it.
        if ( id >= 0 && !typesById.containsKey( id ) ) {
            typesById.put( id, value );
            // Name entries are written together with the id entry and may overwrite another id's
            // entry with the same folded name.
            typesByLowerName.put( value.getTableName().toLowerCase(), value );
            typesByUpperName.put( value.getColumnLabel().toUpperCase(), value );
        }
    }
}
