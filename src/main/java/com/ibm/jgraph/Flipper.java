/*
 * Shows one of two components, an expanded one and a collapsed one, as cards of a CardLayout, and
 * tracks which is showing in state (1 expanded, 0 collapsed). The preferred size follows the
 * current card. showCollapsed stores the panel size so that validate can restore it once the panel
 * is expanded again.
 */
package com.ibm.jgraph;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A Flipper switches between one JComponent and another. It can be used
 * to implement user-defined expand and collapse buttons.
 * The state is 1 when expanded and 0 when collapsed.
 */
class Flipper extends JPanel
{
	private CardLayout layout = new CardLayout();
	private JComponent expanded;
	private JComponent collapsed;
	private int state;
	private static final String EXPANDED  = "EXPANDED";
	private static final String COLLAPSED = "COLLAPSED";
	private Dimension expandedDimension;

	public Flipper(JComponent expanded, JComponent collapsed, int state)
	{
		setLayout(layout);
		this.expanded  = expanded;
		this.collapsed = collapsed;
		collapsed.setOpaque(true);
		collapsed.setBackground(Color.white);

		add(expanded, EXPANDED);
		add(collapsed, COLLAPSED);

		this.state = state;
	}

	public Flipper(JComponent expanded, JComponent collapsed)
	{
		this(expanded, collapsed, 1);
	}

	public void showExpanded()
	{
		layout.show(this, EXPANDED);
		state = 1;
	}

	public void showCollapsed()
	{
		// Saved before flipping, while the expanded card still sets the size; invalidateDimension
		// clears it.
		expandedDimension = getSize();
		layout.show(this, COLLAPSED);
		state = 0;
	}

	public Dimension getPreferredSize()
	{
		if (state == 1)
			return expanded.getPreferredSize();
		else
			return collapsed.getPreferredSize();
	}

	public void invalidateDimension()
	{
		expandedDimension = null;
	}

	public void validate()
	{
		// Collapsed panels shrink to the collapsed card's preferred size; expanded panels regain
		// the saved size, or keep their current size when none is saved.
		if (state == 0)
		{
			setSize(getPreferredSize());
		}
		else if (expandedDimension != null)
		{
			setSize(expandedDimension);
		}

		super.validate();
	}

	public int getState()
	{
		return state;
	}

	public void prepareForPrint(boolean value)
	{
		if (value)
		{
			// For printing, a collapsed panel drops its expanded card; afterwards a count of one
			// shows it was dropped, so it is added back under its card name.
			if (getState() == 0)
				remove(expanded);
		}
		else if (getComponentCount() == 1)
			add(expanded, EXPANDED);
	}
}
