/*
 * Builds a graph node around a Swing list, giving each row a link terminal on the west side, the
 * east side, or both, as chosen by the terminalSide bit mask. setup wraps the list in a scroll
 * pane, so a subclass must assign list first; createTerminals then sizes the terminals from the
 * first row's height.
 */
package com.ibm.jgraph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public abstract class ListMapNode extends MapNode {
	private JScrollPane sp;
	protected JList list;
	protected int terminalSide;
	Dimension size;

	public ListMapNode(Point p) {
		setModelLocation(p);
		// With no side bits set, createTerminals builds no terminals until a subclass sets the
		// mask.
		terminalSide = 0;
	}


	public void setup() {
		// The scroll pane is created before the superclass setup, so getCoreComponent returns it
		// rather than null.
		sp = new JScrollPane(list);
		super.setup();

	}

	public JComponent getCoreComponent()
	{
		return sp;
	}

	public MapLinkTerminal[][] createTerminals() {
		MapLinkTerminal[][] terminals = new MapLinkTerminal[2][];
		// Height is the first row's cell height minus one, or 0 for an empty list; 17-pixel rows
		// give 10x16 terminals.
		size = new Dimension(10, list.getModel().getSize() > 0 ? list.getCellBounds(0, 0).height - 1 : 0);
		// The mask value 3 (EAST|WEST) builds both arrays.
		if ((terminalSide&MapLinkTerminal.WEST)==MapLinkTerminal.WEST) {
			terminals[0] = new MapLinkTerminal[list.getModel().getSize()];
		} else {
			terminals[0] = new MapLinkTerminal[0];
		}
		if ((terminalSide&MapLinkTerminal.EAST)==MapLinkTerminal.EAST) {
			terminals[1] = new MapLinkTerminal[list.getModel().getSize()];
		} else {
			terminals[1] = new MapLinkTerminal[0];
		}
		// the side passed to each terminal is the index of its array
		for (int i = 0; i < terminals[0].length; i++)
			terminals[0][i] = createTerminal(i, 0);
		for (int i = 0; i < terminals[1].length; i++)
			terminals[1][i] = createTerminal(i, 1);
		return terminals;
	}

	protected MapLinkTerminal createTerminal(int row, int position) {
		// Each terminal allows one incoming and one outgoing link and is keyed by its row's list
		// element.
		return new MapLinkTerminal(this, size, 1, 1, position, list.getModel().getElementAt(row));
	}

	public Rectangle getRectangleAt(int i, Component x, Component y) {
		if (x == null)
			x = list;
		if (y == null)
			y = core;
		// A null source means list coordinates, and a null target means the core component's
		// coordinates.
		return SwingUtilities.convertRectangle(x, list.getCellBounds(i, i), y);
	}

	protected void addAdjustmentListener(AdjustmentListener l) {
		sp.getVerticalScrollBar().addAdjustmentListener(l);
	}

}
