package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * Link from an owning table to child rows, matched through parallel arrays of key parts and child
 * key paths of one fixed size.
 */
public class ChildLink extends KeyedItem
{
	static String footprint = "$Revision$";

	/** Resolved child container (table or complex field) of the link */
	private MemberContainer owner;

	/** Child object of the link */
	protected String childObject;

	/** Table or Complex field of the link */
	protected MetaPath childComplex;

	/** Child package for the child object */
	protected String childPackage;

	/** Resolved fields of the childObject forming the key */
	private final AbstractField childKeyParts[];

	/** Key value paths of the childObject forming the key */
	protected final MetaPath childKeyPaths[];

	/**
	 * True if deletion of this entity should be cascaded to children through this link.
	 */
	protected boolean cascadeDelete;

	/**
	 * Creates a child link definition.
	 * 
	 * @param scope
	 *            definition object that this entity applies to
	 */
	public ChildLink( MemberContainer scope, int size )
	{
		super( scope, size );
		// Both arrays take the size given at construction, so a link never holds more key parts
		// than that; a larger index throws.
		this.childKeyPaths = new MetaPath[ size ];
		this.childKeyParts = new AbstractField[ size ];
	}

	@Override
	protected void readAttributes( XMLStreamReader reader ) throws XMLStreamException
	{
		super.readAttributes( reader );
		// Attributes are read before the body so that the key parts below can be resolved against
		// a known child.
		this.childComplex = MetaPath.fromString( reader.getAttributeValue( null, "childComplex" ) );
		this.childObject = MetaPath.unescape( reader.getAttributeValue( null, "childObject" ) );
		this.childPackage = MetaPath.unescape( reader.getAttributeValue( null, "childPackage" ) );
		this.cascadeDelete = readBooleanAttribute( reader, null, "cascadeDelete", false );

		// Only KeyPart children are accepted, in document order; any other start element fails the
		// require call.
		int type = reader.next();
		int part = 0;
		while( type != XMLStreamReader.END_ELEMENT )
		{
			if( type == XMLStreamReader.START_ELEMENT )
			{
				reader.require( XMLStreamReader.START_ELEMENT, null, "KeyPart" );
				// Part indexes count up from zero, so more KeyPart elements than the constructed
				// size overflow the arrays.
				loadKeyPart( reader, part++ );
			}
			type = reader.next();
		}
	}

	/**
	 * Reads the contents of a KeyPart element.
	 * 
	 * @param reader
	 *            stream that is positioned on the KeyPart element
	 * @param part
	 *            zero-based index of this key part
	 * @throws XMLStreamException
	 */
	protected void loadKeyPart( XMLStreamReader reader, int part ) throws XMLStreamException
	{
		MetaPath path = MetaPath.fromString( reader.getAttributeValue( null, "path" ) );
		MetaPath childKeyPath = MetaPath.fromString( reader.getAttributeValue( null, "childKeyPath" ) );
		// Key parts resolve against the parent's table at load time, while child key paths stay
		// unresolved until resolveReferences.
		this.keyParts[ part ] = ( AbstractField )path.resolve( parent.getTable(), false );
		this.childKeyPaths[ part ] = childKeyPath;
		// Skips to the KeyPart end element, so the outer loop resumes on the following sibling.
		int type = reader.getEventType();
		while( type != XMLStreamReader.END_ELEMENT )
		{
			type = reader.next();
		}
	}

	@Override
	void writeXml( XMLStreamWriter writer ) throws XMLStreamException
	{
		writer.writeStartElement( "Child" );
		super.writeXml( writer );
		// Writing uses the resolved owner, so resolveReferences must have succeeded first or owner
		// is null.
		writer.writeAttribute( "childObject", MetaPath.escape( owner.getTable().name ) );
		// childComplex is written only when the link ends at a complex field, never at a top-level
		// table.
		if( owner instanceof ComplexField )
		{
			ComplexField complex = ( ComplexField )owner;
			writer.writeAttribute( "childComplex", complex.dataType.toPlainString() );
		}
		writer.writeAttribute( "childPackage", MetaPath.escape( owner.getTable().getPackage().name ) );
		// cascadeDelete is written only when true, matching the read default of false.
		if( cascadeDelete )
		{
			writer.writeAttribute( "cascadeDelete", "true" );
		}

		for( int item = 0; item < keyParts.length; item++ )
		{
			writer.writeEmptyElement( "KeyPart" );
			writer.writeAttribute( "path", keyParts[ item ].dataType.toPlainString() );
			writer.writeAttribute( "childKeyPath", childKeyPaths[ item ].toPlainString() );
		}

		writer.writeEndElement();
	}

	/**
	 * Gets the child complex of the link.
	 * 
	 * @return the child complex; null if the link ends at a top-level table
	 */
	public ComplexField getChildComplex()
	{
		// Null for a table owner, because only a ComplexField owner carries a complex path.
		return ( owner instanceof ComplexField ) ? ( ( ComplexField )owner ) : null;
	}

	/**
	 * Gets the child object of the link.
	 * 
	 * @return the child object
	 */
	public MetaObject getChildObject()
	{
		return owner.getTable();
	}

	/**
	 * Gets the package for the child object of the link.
	 * 
	 * @return the child object package
	 */
	public MetaPackage getChildPackage()
	{
		return owner.getTable().schema;
	}

	/**
	 * Gets the first key part of the link.
	 * 
	 * @return the key field
	 */
	public AbstractField getFirstKeyPart()
	{
		// Throws if the link was built with size zero.
		return childKeyParts[ 0 ];
	}

	/**
	 * Gets a key part of the link.
	 * 
	 * @param index
	 *            0-based index of the part element desired
	 * @return the key field
	 */
	public AbstractField getKeyPart( int index )
	{
		return childKeyParts[ index ];
	}

	/**
	 * Determines if deletion of children through this link should be cascaded.
	 * 
	 * @return true if owning record deletion should be cascaded to children through this link
	 */
	public boolean isCascadeDelete()
	{
		return this.cascadeDelete;
	}

	/**
	 * Sets if child instances using this link should be cascade deleted.
	 * 
	 * @param value
	 *            true if children should be cascade-deleted when records owning them are deleted
	 */
	public void setCascadeDelete( boolean value )
	{
		this.cascadeDelete = value;
	}

	/**
	 * Sets the child object and complex of the link.
	 * 
	 * @param name
	 *            name of the child object
	 * @param complex
	 *            path to the child complex field
	 */
	public void setChildObjectAndComplex( String name, MetaPath complex )
	{
		this.childComplex = complex;
		this.childObject = name;
	}

	/**
	 * Sets the name of the child object of the link.
	 * 
	 * @param name
	 *            name of the child object
	 */
	public void setChildObjectName( String name )
	{
		// Naming a plain object clears any complex path, so the link ends at the top-level table.
		this.childComplex = null;
		this.childObject = name;
	}

	/**
	 * Sets the name of the child package for the link.
	 * 
	 * @param name
	 *            name of the child package object
	 */
	public void setChildPackage( String name )
	{
		this.childPackage = name;
	}

	/**
	 * Sets a key part of the childObject field that forms the child relationship.
	 * 
	 * @param part
	 *            0-based index of the part
	 * @param key
	 *            relative reference to the child key path of the link
	 */
	public void setChildKeyPath( int part, MetaPath key )
	{
		this.childKeyPaths[ part ] = key;
	}

	/**
	 * Sets a key part of the childObject field that forms the child relationship.
	 * 
	 * @param part
	 *            0-based index of the part
	 * @param name
	 *            relative name of the child key path of the link
	 */
	public void setChildKeyPathName( int part, String name )
	{
		this.childKeyPaths[ part ] = new MetaPath( name, SqlType.simpleOrdinal );
	}

	/**
	 * Sets the owner of the link.
	 * 
	 * @param member
	 *            container to set as the owner
	 */
	public void setOwner( MemberContainer member )
	{
		this.owner = member;
	}

	/** Sets a key part of the link. */
	public void setKeyPart( int index, AbstractField field )
	{
		this.childKeyParts[ index ] = field;
	}

	/**
	 * Resolves package and object names to references.
	 * 
	 * @param adapter
	 *            API instance
	 * @return true if resolved, false if the link was unresolved
	 */
	boolean resolveReferences( BaseAdapter adapter )
	{
		// Find the child package
		AbstractMetaDatabase dbmeta = parent.getTable().getDatabase();
		MetaPackage schema = ( childPackage == null ) ? parent.getTable().schema : dbmeta.findPackage( childPackage );
		if( schema == null )
		{
			return false;
		}

		// Find the child object and, if given, its complex field
		MetaObject table;
		if( childComplex == null )
		{
			table = schema.findObject( childObject );
			this.owner = table;
		}
		else
		{
			// With a complex path the owner is the resolved field inside the table; if the table
			// is missing, the path resolves against null.
			table = schema.findObject( childObject );
			owner = ( MemberContainer )childComplex.resolve( table, false );
		}
		// Fails when either the object or its complex field cannot be found.
		if( this.owner == null )
		{
			return false;
		}

		// Resolve the references in the link
		for( int item = 0; item < childKeyPaths.length; item++ )
		{
			this.childKeyParts[ item ] = ( AbstractField )childKeyPaths[ item ].resolve( table, false );
			// An unresolved child key only fails the link when canNavigate is set; otherwise the
			// slot stays null.
			if( this.childKeyParts[ item ] == null && canNavigate )
			{
				return false;
			}
		}
		return true;
	}
}
