package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.border.LineBorder;

/**
 * Entry in a ListMapNode
 */
public class MapLinkTerminal extends RectObject implements LinkTerminalObject {
	private ObjectWithTerminals obj;

	private int maxOut, maxIn;

	private int side;

	private Object key;

	public static final int EAST = 1;

	public static final int WEST = 2;

	private int inLinks = 0;

	private int outLinks = 0;

	/**
	 * Equals 65535, a cap large enough to count as no limit.
	 */
	public static final int MAX_LINKS_UNLIMITED = (1 << 16) - 1;

	/**
	 * Create a new MapLinkTerminal
	 * @param parent The ObjectWithTerminals that this terminal lives in
	 * @param size The dimension of the terminal
	 * @param maxin Can I have an incoming link to this terminal?
	 * @param maxout Can I have an outgoing link from this terminal?
	 * @param side The side of the parent that the terminal is on
	 * @param key An object which identifies the terminal
	 */
	public MapLinkTerminal(ObjectWithTerminals parent, Dimension size,
			boolean maxin, boolean maxout, int side, Object key) {

		// True allows one link and false none, so the boolean form never gives more than one.
		this(parent, size, maxin ? 1 : 0, maxout ? 1 : 0, side, key);

	}

	public MapLinkTerminal(ObjectWithTerminals parent, Dimension size,
			int maxin, int maxout, int side, Object key) {
		super(null, size);
		obj = parent;
		maxOut = maxout;
		maxIn = maxin;
		this.side = side;
		this.key = key;
		setFill(SOLID);
		setColor(Color.white);
		setBorder(new LineBorder(Color.red));
	}

	/**
	 * This is the object that the terminal lives in
	 */
	public ObjectWithTerminals getLinkEndObject() {
		return obj;
	}

	/**
	 * Can I have an outgoing link from this terminal?
	 */
	public boolean isOutTerminal() {
		return maxOut != 0;
	}

	/**
	 * Can I have an incoming link to this terminal?
	 */
	public boolean isInTerminal() {
		return maxIn != 0;
	}

	/**
	 * The side of the parent that the terminal is on
	 */
	public int getSide() {
		return side;
	}

	/**
	 * This is an object which can identify the terminal. In a listMapNode, this
	 * would be the list element for the corresponding row
	 */
	public Object getKey() {
		return key;
	}

	public int getMaximumOutputLinks() {
		return maxOut;
	}

	public int getMaximumInputLinks() {
		return maxIn;
	}

	public void setMaximumOutputLinks(int i) {
		maxOut = i;
	}

	public void setMaximumInputLinks(int i) {
		maxIn = i;
	}

	/**
	 * The counters are not bounds checked, so each removal must match an earlier add or they go
	 * below zero.
	 */
	public void outputLinkRemoved()
	{
		outLinks--;	
	}

	public void inputLinkRemoved()
	{
		inLinks--;
	}
	public void outputLinkAdded()
	{
		outLinks++;
	}
	public void inputLinkAdded()
	{
		inLinks++;
	}

	public int getInLinks()
	{
		return inLinks;		
	}

	public int getOutLinks()
	{
		return outLinks;		
	}

	/**
	 * Adding is allowed while the count is below the maximum; a maximum of 0 never allows a link.
	 */
	public boolean canAddOutputLink()
	{
		return maxOut > outLinks;  
	}

	public boolean canAddInputLink()
	{
		return maxIn > inLinks;				 
	}
	
}
