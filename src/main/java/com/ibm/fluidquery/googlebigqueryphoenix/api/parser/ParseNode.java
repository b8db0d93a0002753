package com.ibm.fluidquery.googlebigqueryphoenix.api.parser;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NullableValue;

/** A node in an expression tree. */
public interface ParseNode
{
    /** Convenient constant for when your node can have no children. */
    public static final int KIND_ZERO = 0;
    /** Convenient constant for when your node can have one child. */
    public static final int KIND_ONE = 1;
    /**
     * Same value as KIND_ONE, so either name compares equal to a getKind() result of 1.
     */
    public static final int kind_one = 1;
    /** Convenient constant for when your node can have two children. */
    public static final int KIND_TWO = 2;
    /** Convenient constant for when your node can have three children. */
    public static final int KIND_THREE = 3;

    /** Returns the name of this node. */
    public	String	getName();
    /** Returns true if this node is equal to another. */
    public	boolean	matches( ParseNode that );
    /** Returns true if this node is equal to another. */
    @Override
    public	boolean	equals( Object that );
    /**
     * Returns the kind of nodes that may be added as children; one of the
     * KIND_ constants.
     */
    public int	getKind();
    /**
     * Returns an array of children.
     */
    public ParseNode[]	getChildren();
    /**
     * Returns the number of children this node has.
     */
    public int	getArity();
    
    /**
     * Returns data type of this parse node
     */
    public	DataType getDataType();
    /**
     * Called to determine if this node can be evaluated at parse time.
     */
    public	boolean	isConstant();
    
    /** Returns the boolean value which tells if this node has NULL values */
    public boolean isNullable();
    /**
     * Returns true if this node has been resolved.
     */
    public boolean isResolved();
    /**
     * Resolves this node.
     */
    public void resolve();
    /**
     * Returns the parent of this node, or null if it has none.
     */
    public	ParseNode	getParent();
    /**
     * Returns the next sibling of this node, or null if it has none.
     */
    public	ParseNode	getNext();

    /**
     * Returns true if this is an aggregate expression
     */
    public boolean isAggregate();
    /**
     * Adds a child to this node.
     */
    public	void	addChild( ParseNode theChild );
    /**
     * Sets the target value of this node.
     */
    public	void	setTarget( NullableValue theTarget );
    /**
     * Evaluates this node as the required type.
     */
    public	Object	evaluate( BaseAdapter dpc, DataType requiredType );
    /**
     * Array counterpart of evaluate(), taking the same adapter and required type.
     */
    public Object[] evaluateAll( BaseAdapter dpc, DataType requiredType );

    /**
     * The int argument is tested as a flag against this node's own settings; what each flag means
     * is left to the implementing node.
     */
    public boolean	isFlagSet( int predicateType );
    
    /**
     * Unlike evaluate(), this takes no required type and may throw the checked PhoenixException,
     * so callers must handle it.
     */
    public Object evaluateValue(BaseAdapter dpc) throws PhoenixException;
    
    /**
     * Returns the result type of this parse node
     */
    public DataType getResultType();
    
    /**
     * Array counterpart of evaluateValue(); it can fail with PhoenixException the same way.
     */
    public Object[] evaluateValues(BaseAdapter dpc) throws PhoenixException;
}
