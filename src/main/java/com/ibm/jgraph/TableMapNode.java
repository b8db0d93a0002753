package com.ibm.jgraph;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 *  A map node that contains a table.
 */
public abstract class TableMapNode extends MapNode {
    /** Scroll pane holding the table. */
    private JScrollPane sp;

    /**
     * Subclasses must assign the table before setup() is called; setup and createTerminals use it
     * directly.
     */
    protected JTable table;

    // Bit mask of the sides that get terminals: 2 for index 0, 1 for index 1.
    protected int           terminalSide;

    // core is the component that will be set into the node.
    // It is the scroll pane itself if there is no bottom component,
    // otherwise a panel holding the scroll pane and the bottom component.
    protected JComponent    core;

    // If the bottomComponent is set, then the core will be set with a 
    // JPanel with a layout manager
    protected JComponent    bottomComponent;

    /**
     * This is the terminal size, set in setup() from the first row's height.
     */
    protected Dimension size;

    //-----------------------------------------------------------------------------
    public TableMapNode(Point p) {
        setModelLocation(p);
        // No terminals are created by default; a subclass sets terminalSide before terminals are
        // created.
        terminalSide = 0;
    }
    //-----------------------------------------------------------------------------
    public void setBottomComponent(JComponent c) {
        this.bottomComponent = c;
    }

    public void setup() {
        sp = new JScrollPane(table);
        if (bottomComponent == null)
            core = sp;
        else {
            core = new JPanel();
            core.setLayout(new BorderLayout());
            core.add(sp, BorderLayout.CENTER);
            core.add(bottomComponent, BorderLayout.SOUTH);
        }

        // Compute the height of the first row as size for terminals
        size = new Dimension(10, table.getCellRect(0, 0, true).height - 1);

        // super.setup() is called last because the core component and terminal size have to exist
        // first.
        super.setup();
    }
    //-----------------------------------------------------------------------------
    public JComponent getCoreComponent() {
        return core;
    }
    //-----------------------------------------------------------------------------
    public MapLinkTerminal[][] createTerminals() {
        // Each side gets one terminal per model row, in row order, so a terminal's index is its
        // row.
        MapLinkTerminal[][] terms = new MapLinkTerminal[2][];
        if ((terminalSide & MapLinkTerminal.WEST) == MapLinkTerminal.WEST)
            terms[0] = new MapLinkTerminal[(table.getModel().getRowCount())];
        else 
            terms[0] = new MapLinkTerminal[0];  
        if ((terminalSide & MapLinkTerminal.EAST) == MapLinkTerminal.EAST)
            terms[1] = new MapLinkTerminal[(table.getModel().getRowCount())];
        else 
            terms[1] = new MapLinkTerminal[0];  

        int endIdx = terms[0].length;
        for (int i = 0; i < endIdx; i++)
            terms[0][i] = createTerminal(i, 0);
        endIdx = terms[1].length;
        for (int i = 0; i < endIdx; i++)
            terms[1][i] = createTerminal(i, 1);
        return terms;
    }
    //-----------------------------------------------------------------------------
    public java.awt.Rectangle getRectangleAt(int index, Component source, Component target) {
        if ( source == null )
            source = table ;
        if ( target == null )
            target = core ;
        // The rectangle of row index is converted from the table's coordinates into the target's
        // coordinates. A null source defaults to the table and a null target to the core.
        return SwingUtilities.convertRectangle(source, table.getCellRect(index, 0, true), target);
    }
    //-----------------------------------------------------------------------------
    protected void addAdjustmentListener(java.awt.event.AdjustmentListener l) {
        sp.getVerticalScrollBar().addAdjustmentListener(l);
    }
    //-----------------------------------------------------------------------------
    protected MapLinkTerminal createTerminal(int idx, int which) {
        MapLinkTerminal term = new MapLinkTerminal(this, size, 1, 1,
                which, table.getValueAt(idx, 0));
        return term;
    }
    //-----------------------------------------------------------------------------
    protected void paintChildren(Graphics g) {
        // Keep the table font in sync with the canvas font.
        GraphCanvas	c	= getGraphCanvas() ;
        if ( c != null )
        {
            // The font is synced only when it differs, because setFont below changes the row
            // height and relayouts.
            if ( !getFont().equals(c.getFont()) )
                setFont(c.getFont()) ;
        }
        
        super.paintChildren(g) ;
    }
    public void	setFont(Font newFont)
    {
        // table is null until a subclass creates it, so this call can come earlier, during
        // construction.
        if ( table != null && !table.getFont().equals(newFont))
        {
            table.setFont(newFont) ;
            table.getTableHeader().setFont(newFont) ;
            FontMetrics	fm = getFontMetrics(newFont) ;
            // The row height is the font height plus 3 pixels, and never less than 16.
            table.setRowHeight( Math.max(fm.getHeight() + 3, 16) );
            
        }
        super.setFont(newFont) ;
    }
    //-----------------------------------------------------------------------------
    public void selectItemWithTerminal(MapLinkTerminal terminal) {
        int idx = getTerminalIndex(terminal);
        if (idx != -1)
            table.getSelectionModel().setSelectionInterval(idx, idx);
    }
    //-----------------------------------------------------------------------------
    public JScrollPane getScrollPane() {
        return sp;
    }
}
//-----------------------------------------------------------------------------
