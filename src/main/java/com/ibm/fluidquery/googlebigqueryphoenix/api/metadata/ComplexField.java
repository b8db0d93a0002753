package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/** Field with nested member fields. */
public class ComplexField extends MetaItem implements MemberContainer
{
	/**
	 * Flags bits used here: 0x8000 marks JSONIFY, 0x4000 marks RAWDATA and 0x100000 marks
	 * send-if-empty.
	 */
	public ComplexKind kind;
	public String nativeTypeName = null;

	/** Ordered list of fields in the complex field. */
	private final ArrayList<MetaItem> members;

	/** Lookup of members by name. */
	private final HashMap<String, MetaItem> membersByName;

	/** Fixed number of elements in the complex field. */
	private int arraySize;

	/**
	 * Creates a complex field.
	 * 
	 * @param parent
	 *            database entity that this entity applies to
	 * @param type
	 *            complex data type
	 */
	public ComplexField( MemberContainer parent, ComplexKind type, int arraySize )
	{
		super( parent.getTable() );
		if( parent instanceof ComplexField )
		{
			// scope is set only when nested in another complex field; getParent falls back to the
			// table otherwise.
			this.scope = ( ComplexField )parent;
		}
		this.kind = type;
		this.arraySize = arraySize;
		this.members = new ArrayList<MetaItem>();
		this.membersByName = new HashMap<String, MetaItem>();
	}

	/** Nested mode of this field */
	private NestedMode unwindMode = null;
	private int unwindDepth = 0;
	private boolean modeResolved = false; // Whether unwindMode has been resolved

	/**
	 * Resets resolution so the next resolveMode call recomputes the mode with this setting.
	 */
	public void setUnwindMode( NestedMode mode, int depth )
	{
		this.unwindMode = mode;
		this.unwindDepth = depth;
		this.modeResolved = false; // Re-resolve on next resolveMode call

		if( unwindMode == NestedMode.JSONIFY )
			flags |= 0x8000;
	}

	/**
	 * A subtree can be flattened only if it holds no SET, no MAP and no unbounded LIST (array size
	 * 0) at any depth.
	 */
	private boolean isFlattenable( ComplexField complex )
	{
		for( MetaItem item : complex.getMemberList() )
		{
			if( !item.isLeaf() )
			{
				ComplexField memberCmx = ( ComplexField )item;
				if( memberCmx.kind == ComplexKind.SET || memberCmx.kind == ComplexKind.MAP )
				{
					return false;
				}
				else if( memberCmx.kind == ComplexKind.LIST && memberCmx.getArraySize() == 0 )
				{
					return false;
				}
				else if( !isFlattenable( memberCmx ) )
				{
					return false;
				}
			}
		}
		return true;
	}

	// True if this field or it's ancestor demands JSONification
	private boolean shouldJsonify( boolean context )
	{
		// An explicit JSONIFY or RAWDATA mode always wins over the kind of the field.
		if( unwindMode == NestedMode.JSONIFY || unwindMode == NestedMode.RAWDATA )
		{
			return true;
		}
		else if( kind == ComplexKind.TUPLE || kind == ComplexKind.UDT || kind == ComplexKind.VARIANT )
		{
			return false;
		}
		else if( kind == ComplexKind.LIST && getArraySize() > 0 )
		{
			return false;
		}
		else if( unwindMode == NestedMode.NORMALIZE )
		{
			// A normalized field follows the caller's context flag.
			return context;
		}
		else
		{
			assert kind == ComplexKind.LIST || kind == ComplexKind.SET
					|| kind == ComplexKind.MAP : "Must be non-flattenable complex type here";
			if( !context )
			{
				return false;
			}

			// Jsonify unless the whole subtree can be flattened
			return !isFlattenable( this );
		}
	}

	/**
	 * The result is cached until setUnwindMode resets modeResolved, so later context values are
	 * ignored.
	 */
	protected NestedMode resolveMode( boolean context )
	{
		if( !modeResolved )
		{
			if( unwindMode == null )
			{
				switch( kind )
				{
					case SET :
					case MAP :
						unwindMode = isUnwindable( true ) ? NestedMode.UNWIND : NestedMode.NORMALIZE;
						break;
					case LIST :
						// An unset depth takes the array size as depth; a fixed list of size 0
						// then cannot be flattened.
						if( unwindDepth == 0 )
						{
							setUnwindMode( isUnwindable( true ) ? NestedMode.UNWIND : NestedMode.NORMALIZE,
									getArraySize() );
						}
						else
							unwindMode = NestedMode.FLATTEN;

						// FLATTEN needs a positive depth, so a flattened list of depth 0 or less
						// is rejected.
						if( unwindMode == NestedMode.FLATTEN && unwindDepth <= 0 )
						{
							throw PhoenixError.createErrorByCodeWithArgs(
									9280, new Object[]
									{
											"Field '" + getPath() + "' cannot be flattened"
									} );
						}
						break;
					case UDT :
					case TUPLE :
					case VARIANT :
						unwindMode = NestedMode.FLATTEN;
						break;
					default :
						unwindMode = NestedMode.JSONIFY;
						flags |= 0x8000;
						break;
				}
			}
			else if( kind == ComplexKind.UDT && scope != null && scope.unwindMode == NestedMode.NORMALIZE
					&& unwindMode == NestedMode.NORMALIZE )
			{
				// A normalized UDT under a normalized map value or list is flattened
				if( scope.kind == ComplexKind.MAP && scope.getMemberAt( 1 ) == this )
				{
					unwindMode = NestedMode.FLATTEN;
				}
				else if( scope.kind == ComplexKind.LIST )
				{
					unwindMode = NestedMode.FLATTEN;
				}
			}
			else if( unwindMode == NestedMode.UNWIND && !isUnwindable( false ) )
			{
				throw PhoenixError.createErrorByCodeWithArgs( 9280,
						new Object[]
						{
								"Field [" + getPath() + "] cannot be unwound"
						} );
			}

			// Override if this field or it's ancestor demands JSONification
			if( shouldJsonify( context ) )
			{
				if( unwindMode == NestedMode.RAWDATA )
				{
					flags |= 0x4000; // Turn on rawdata
				}
				else
				{
					unwindMode = NestedMode.JSONIFY;
					flags |= 0x8000;
				}
			}
			modeResolved = true;
		}
		return unwindMode;
	}

	public boolean isUnwindable( boolean checkDepth )
	{
		// Unwinding is allowed only when exactly one unbounded collection sits among the flattened
		// siblings; any other count, including -1 for a loose leaf, blocks it.
		if( checkDepth && countFlattenedLeaves( getParent(), 0 ) != 1 )
		{
			return false;
		}

		if( getParent() == getTable() )
		{
			return true; // top level
		}

		ComplexField cmx = this;
		ComplexField parent = cmx.scope;
		// Climbs through record-like and flattened-list ancestors; a SET or a MAP key blocks
		// unwinding, while a plain LIST allows it.
		while( parent != null )
		{
			if( parent.kind == ComplexKind.TUPLE || parent.kind == ComplexKind.VARIANT
					|| parent.kind == ComplexKind.UDT
					|| parent.kind == ComplexKind.LIST && parent.unwindMode == NestedMode.FLATTEN )
			{
				cmx = parent;
				parent = parent.scope;
			}
			else if( parent.kind == ComplexKind.LIST )
			{
				return true;
			}
			else if( parent.kind == ComplexKind.SET )
			{
				return false;
			}
			else if( parent.kind == ComplexKind.MAP && parent.members.get( 0 ) == cmx )
			{
				return false;
			}
			else
				break;
		}
		return true;
	}

	private int countFlattenedLeaves( MemberContainer container, int count )
	{
		int memberNum = -1;
		// For a MAP, member 0 is the key and is skipped when counting.
		int keyFieldNum = ( container instanceof ComplexField
				&& ( ( ComplexField )container ).kind == ComplexKind.MAP ) ? 1 : 0;

		for( MetaItem item : container.getMembers() )
		{
			memberNum++;
			// Only members with a negative position are counted.
			if( item.position < 0 && ( memberNum != 0 || keyFieldNum == 0 ) )
			{
				if( item.isLeaf() )
				{
					return -1;
				}
				ComplexField lower = ( ComplexField )item;
				// Fixed-size arrays and JSON or raw members do not add an unwind level.
				if( lower.getArraySize() > 0 || lower.unwindMode == NestedMode.JSONIFY
						|| lower.unwindMode == NestedMode.RAWDATA )
				{
					continue;
				}
				switch( lower.kind )
				{
					case SET :
					case LIST :
					case MAP :
						count++;
						break;
					case UDT :
					case TUPLE :
					case VARIANT :
						count = countFlattenedLeaves( lower, count );
						if( count == -1 )
							return -1;
						break;
					default :
						break;
				}
				// Stops early once two levels are found, since any count above one already rules
				// out unwinding.
				if( count > 1 )
					break;
			}
		}
		return count;
	}

	public int getUnwindDepth()
	{
		return unwindDepth;
	}

	protected ComplexField( ComplexField source )
	{
		super( source.parent );
		this.arraySize = source.arraySize;
		this.flags = source.flags;
		this.label = source.label;
		this.alias = source.alias;
		this.nativeTypeName = source.nativeTypeName;
		this.scope = source.scope;
		this.dataType = source.dataType;
		this.position = source.position;
		this.kind = source.kind;
		this.members = new ArrayList<MetaItem>();
		this.membersByName = new HashMap<String, MetaItem>();
	}

	/**
	 * Creates a copy of a field. Used when copying items and subtypes
	 * 
	 * @param map
	 *            map of the original item to its copy
	 * @param idx
	 *            array element index of this member
	 * @param shallow
	 *            true if a shallow copy is requested
	 * @return a newly constructed item
	 */
	protected ComplexField copyWithIndex( Map<FieldKey, String> map, boolean shallow, int idx )
	{
		// Index 0 keeps the original path; other indexes build an element path under the scope's
		// metadata, so scope must not be null then.
		MetaPath objtype = ( idx == 0 ) ? this.dataType : new MetaPath( this.scope.getMetadata(), idx, this.kind.getValueOrdinal() );
		return this.copyWithPath( map, shallow, objtype );
	}

	/**
	 * Creates a copy of a field. Used when copying items and subtypes
	 * 
	 * @param map
	 *            map of the original item to its copy
	 * @param objtype
	 *            path of this member
	 * @param shallow
	 *            true if a shallow copy is requested
	 * @return a newly constructed item
	 */
	protected ComplexField copyWithPath( Map<FieldKey, String> map, boolean shallow, MetaPath objtype )
	{
		ComplexField member = new ComplexField( this );
		return this.copyInto( member, map, shallow, objtype );
	}

	// Does actual copying for copyWithPath and copyWithIndex
	protected final ComplexField copyInto( ComplexField replacement, Map<FieldKey, String> map, boolean shallow, MetaPath objtype )
	{
		replacement.dataType = objtype;
		if( shallow )
		{
			// A shallow copy clears the name, and assignName with a null lookup gives it a new
			// one.
			replacement.name = "";
			assignName( replacement, null );
		}
		else
		{
			replacement.name = this.name;
		}
		map.put( replacement, replacement.name );

		for( MetaItem member : this.members )
		{
			MetaItem child = member.copy( map, false, 0 );
			child.scope = this;
			// Each member path is rebased from this field's path onto the replacement's path; a
			// null replacement path clears it.
			child.dataType = ( replacement.dataType == null ) ? null : new MetaPath( this.dataType, replacement.dataType, child.dataType );
			replacement.addMember( child );
		}

		return replacement;
	}

	/**
	 * Gets the enclosing database object.
	 * 
	 * @return the table or child table that this object is part of
	 */
	@Override
	public MetaObject getTable()
	{
		return this.parent;
	}

	/**
	 * Adds a member to the complex field.
	 * 
	 * @param member
	 *            data member field; may not be null
	 */
	@Override
	public void addMember( MetaItem member )
	{
		member.setScope( this );
		// Members share the container's position.
		member.setPosition( getPosition() );
		this.members.add( member );
		assignName( member, this.membersByName );
		checkMemberCount();
	}

	/** Fixed number of elements in the complex field. */
	public int getArraySize()
	{
		return arraySize;
	}

	/**
	 * Replaces all members of the complex field with a new list.
	 * 
	 * @param fields
	 *            the list of fields
	 */
	public void replaceMembers( ArrayList<MetaItem> fields )
	{
		this.members.clear();
		this.membersByName.clear();
		addMembers( fields );
	}

	/**
	 * Adds members to the complex field.
	 * 
	 * @param fields
	 *            the list of fields
	 */
	@Override
	public void addMembers( ArrayList<MetaItem> fields )
	{
		this.members.ensureCapacity( this.members.size() + fields.size() );
		for( MetaItem member : fields )
		{
			member.setScope( this );
			member.setPosition( getPosition() );
			assignName( member, this.membersByName );
			this.members.add( member );
		}
		checkMemberCount();
	}

	/**
	 * A MAP holds at most key and value (2 members) and a SET at most one; extra members raise
	 * error 9281.
	 */
	private void checkMemberCount()
	{
		// Validate the member count
		switch( kind )
		{
			case MAP :
				if( this.members.size() > 2 )
				{
					throw PhoenixError.createErrorByCodeWithArgs( 9281,
							new Object[]{ kind.toString(), Integer.valueOf( 2 ), Integer.valueOf( this.members.size() ) } );
				}
				break;
			case SET :
				if( this.members.size() > 1 )
				{
					throw PhoenixError.createErrorByCodeWithArgs( 9281,
							new Object[]{ kind.toString(), Integer.valueOf( 1 ), Integer.valueOf( this.members.size() ) } );
				}
				break;
			default :
				break;
		}
	}

	public MetaItem getVariantMember( int typeOrdinal )
	{
		if( this.kind != ComplexKind.VARIANT )
		{
			return null;
		}

		for( MetaItem field : members )
		{
			if( field.isLeaf() )
			{
				if( typeOrdinal == SqlType.simpleOrdinal )
					return field;
			}
			else
			{
				ComplexField mmbr = ( ComplexField )field;
				if( typeOrdinal == mmbr.kind.getValueOrdinal() )
				{
					return field;
				}
			}
		}
		return null;
	}

	// Get the parent MemberContainer
	@Override
	public MemberContainer getParent()
	{
		return ( this.scope == null ) ? this.parent : this.scope;
	}

	@Override
	public List<MetaItem> getMembers()
	{
		return members;
	}

	public ArrayList<MetaItem> getMemberList()
	{
		return members;
	}

	public int getMemberCount()
	{
		return this.members.size();
	}

	/** Returns a member by index */
	public MetaItem getMemberAt( int idx )
	{
		return this.members.get( idx );
	}

	/** Returns a member by index */
	@Override
	public MetaItem getMember( int idx )
	{
		return this.members.get( idx );
	}

	// Replace a member from the members list and maintain name lookup list
	@Override
	public void replaceMember( MetaItem removedMember, MetaItem replacedMember )
	{
		for( int i = 0; i < members.size(); i++ )
		{
			if( members.get( i ) == removedMember )
			{
				members.set( i, replacedMember );
				// The lookup is updated only when the removed member is found by identity;
				// otherwise nothing changes.
				membersByName.remove( removedMember.name );
				assignName( replacedMember, membersByName );
				break;
			}
		}
	}

	@Override
	public MetaItem getMemberByName( String name )
	{
		return this.findMemberByName( name );
	}

	/** Returns a member by name */
	public MetaItem findMemberByName( String name )
	{
		return this.membersByName.get( name );
	}

	public String getNativeTypeName()
	{
		return nativeTypeName;
	}

	public void setNativeTypeName( String nativeTypeName )
	{
		this.nativeTypeName = nativeTypeName;
	}

	/** Determines the complexity type of the field. */
	public ComplexKind getKind()
	{
		return kind;
	}

	/**
	 * Sets if the member should be sent to the database if the complex value is null or an empty collection
	 * 
	 * @param flag
	 *            true if it should be sent anyway
	 */
	public void setSendIfEmpty( boolean flag )
	{
		flags = flags & ~0x100000 | ( flag ? 0x100000 : 0 );
	}

	/**
	 * Determines if the member should be sent to the database if the complex value is null or an empty collection
	 * 
	 * @return true if it should be sent anyway
	 */
	public boolean isSendIfEmpty()
	{
		return ( flags & 0x100000 ) != 0;
	}

	@Override
	protected final void readXml( XMLStreamReader reader ) throws XMLStreamException
	{
		// XML attribute names do not match the flags they set; read and write must keep the same
		// pairing to round-trip.
		this.flags &= ~0x40;
		name = reader.getAttributeValue( null, "name" );
		label = reader.getAttributeValue( null, "label" );
		alias = reader.getAttributeValue( null, "remark" );
		setReadOnly( readBooleanAttribute( reader, null, "nullable", false ) );
		setSynthetic( readBooleanAttribute( reader, null, "unique", false ) );
		setIndexed( readBooleanAttribute( reader, null, "generated", false ) );
		setNullable( readBooleanAttribute( reader, null, "computed", false ) );
		setSendIfEmpty( readBooleanAttribute( reader, null, "sendIfEmpty", false ) );
		setEnabled( readBooleanAttribute( reader, null, "updateable", false ) );
		setVisible( readBooleanAttribute( reader, null, "createable", false ) );
		// A missing arraySize reads as 0, meaning the collection has no fixed size.
		arraySize = readIntAttribute( reader, null, "arraySize", 0 );

		readExtras( reader );

		int type = reader.next();
		while( type != XMLStreamReader.END_ELEMENT )
		{
			if( type == XMLStreamReader.START_ELEMENT )
			{
				if( reader.getLocalName().equals( "Members" ) )
				{
					getTable().readFields( reader, this );
				}
			}
			type = reader.next();
		}
	}

	/**
	 * Override allows subtypes to parse additional attributes
	 * 
	 * @param reader
	 *            source of the XML stream
	 * @throws XMLStreamException
	 */
	protected void readExtras( XMLStreamReader reader ) throws XMLStreamException
	{
	}

	@Override
	protected void writeXml( XMLStreamWriter writer ) throws XMLStreamException
	{
		writer.writeStartElement( "Field" );
		writer.writeAttribute( "name", this.name );
		writer.writeAttribute( "nativeType", '*' + kind.toString() );
		if( arraySize > 0 )
		{
			writer.writeAttribute( "arraySize", Integer.toString( arraySize ) );
		}
		if( getNativeTypeName() != null )
			writer.writeAttribute( "nativeTypeName", getNativeTypeName() );
		if( isReadOnly() )
		{
			writer.writeAttribute( "nullable", "true" );
		}
		if( isSynthetic() )
		{
			writer.writeAttribute( "unique", "true" );
		}
		if( isIndexed() )
		{
			writer.writeAttribute( "generated", "true" );
		}
		if( isNullable() )
		{
			writer.writeAttribute( "computed", "true" );
		}
		if( isSendIfEmpty() )
		{
			writer.writeAttribute( "sendIfEmpty", "true" );
		}
		if( isVisible() )
		{
			writer.writeAttribute( "createable", "true" );
		}
		if( isEnabled() )
		{
			writer.writeAttribute( "updateable", "true" );
		}
		if( this.label != null )
		{
			writer.writeAttribute( "label", this.label );
		}
		if( this.alias != null )
		{
			writer.writeAttribute( "remark", this.alias );
		}

		writeExtras( writer );

		// Write out the members
		writer.writeStartElement( "Members" );
		for( MetaItem member : this.members )
		{
			member.writeXml( writer );
		}
		writer.writeEndElement();

		writer.writeEndElement();
	}

	/**
	 * Override allows subtypes to write
	 * 
	 * @param writer
	 *            target of the stream
	 * @throws XMLStreamException
	 */
	protected void writeExtras( XMLStreamWriter writer ) throws XMLStreamException
	{
	}

	@Override
	protected void validate( RequestContext context )
	{
		// Assign missing member paths and validate the members
		int idx = 0;
		for( MetaItem member : this.members )
		{
			int fieldtype = ( member instanceof ComplexField ) ? ( ( ComplexField )member ).kind.getValueOrdinal()
					: SqlType.simpleOrdinal;
			if( member.dataType == null )
			{
				// SET and VARIANT members get index -1, UDT members are addressed by name, and
				// others by position, for example idx 2 for the third list member.
				switch( this.kind )
				{
					case SET :
					case VARIANT :
						member.dataType = new MetaPath( this.dataType, -1, fieldtype );
						break;
					case UDT :
						member.dataType = new MetaPath( this.dataType, member.name, fieldtype );
						break;
					default :
						member.dataType = new MetaPath( this.dataType, idx, fieldtype );
				}
			}
			member.validate( context );
			idx++;
		}
	}

	@Override
	public String toString()
	{
		return getPath() + " (" + kind + ')';
	}

	@Override
	public String getPath()
	{
		StringBuilder buf = new StringBuilder();
		if( getTable().name != null )
		{
			MetaPath.appendEscapedTo( buf, getTable().name, true );
		}
		// The dot is always added, so a field with no name or path gives "table." or just ".".
		buf.append( '.' );
		if( this.dataType == null )
		{
			if( name != null )
				MetaPath.appendEscapedTo( buf, name, true );
		}
		else
		{
			this.dataType.format( buf );
		}
		return buf.toString();
	}

	@Override
	protected MetaItem copy( Map map, boolean shallow, MetaPath objtype )
	{
		return copyWithPath( map, shallow, objtype );
	}
	
	@Override
	protected MetaItem copy( Map map, boolean shallow, int idx )
	{
		return copyWithIndex( map, shallow, idx );
	}
}
