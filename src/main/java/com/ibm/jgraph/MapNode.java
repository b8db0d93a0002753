package com.ibm.jgraph;

import com.ibm.db2.tools.common.UIButtonbarLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.RepaintManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
  A node with an arbitrary core, top and bottom labels, and terminals on the left and right.
  */
public abstract class MapNode extends JComponentNode implements ObjectWithTerminals, AdjustmentListener, ActionListener 
{
    private PropertyChangeSupport changeSupport;
    private static Object DUMMY = new Object();


    /**
      The array of side terminals.<p>
      terminals[0] contains the left terminals; terminals[1] contains the right terminals.
      */
    private MapLinkTerminal[][] terminals;

    /**
      Spacers around the core used to position terminals.
      */
    private JLabel	top;
    private JLabel	bottom;
    private Box.Filler left;
    private Box.Filler right;


    private Rectangle	topRect;
    private Rectangle	bottomRect;
    private Rectangle	leftRect;
    private Rectangle	rightRect;
    private Rectangle	oldCoreRect;

    private Insets	theInsets;

    private boolean	isValid;
    private Flipper	flipper;
    private Dimension	oldExpandedSize = null;
    protected Hashtable savedTerminals;

    public static final int MAX_PREF_HEIGHT = 200;
    public static final int MAX_PREF_WIDTH = 150;

    public static final int COLLAPSED = 0;
    public static final int EXPANDED = 1;
    public static final String EXPAND_COMMAND  = "EXPAND";

    public static final int NO_TITLE_BUTTON = 0;
    public static final int MINIMIZE_TITLE_BUTTON = 2;

    private String		title;
    private Icon		icon;
    private Icon		frameIcon;
    private int			buttons;
    private FrameTitlePanel	frameTitlePanel;

    /**
     * Creates a node with empty top and bottom labels.
     */
    public MapNode() {
	this(null, null);
    }

    public MapNode(String title, Icon frameIcon, Icon icon, Point location) {
	this(null, null);

	this.title = title;
	this.icon = icon;
	this.frameIcon = frameIcon;
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) {
	changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
	changeSupport.removePropertyChangeListener(listener);
    }

    public void setButtons(int buttons) {
        this.buttons = buttons;
    }

    /**
     * Creates a node with the given text above and below the core.
     */
    public MapNode(String topText, String bottomText) 
    {
	// The insets are captured once here, before any border is set, and are not refreshed later.
	theInsets = this.getInsets();

	// Set up the NORTH and SOUTH labels used to position terminals 
	this.setLayout(new BorderLayout());
        ((BorderLayout)this.getLayout()).setHgap(1);

	this.top = new JLabel("", JLabel.CENTER);
	this.bottom = new JLabel("", JLabel.CENTER);

	// top and bottom must exist before this call, since setLabels writes into them.
	setLabels(topText, bottomText);

	isValid = false;

	// changeSupport is created last, so a property change fired during construction would meet a
	// null field.
	this.changeSupport = new PropertyChangeSupport(this);
    }


    public void setTitle(String title) {
	this.title = title;
    }

    public String getTitle() {
	return(title);
    }

    public void setFrameIcon(Icon icon){
	this.frameIcon = icon;
    }

    public void setIcon(Icon icon){
	this.icon = icon;
    }

    public void setup(){
	// The expanded and icon views read title, icons and buttons now, so set them before setup;
	// later setters do not rebuild the views.
	flipper = new Flipper(buildExpandedView(), buildIconView(), EXPANDED);
	flipper.setOpaque(false);
	setComponent(flipper);

	// Scrolling must reposition terminals, so this node listens to the subclass's scrollbar.
	addAdjustmentListener(this);

	// Add the CENTER component
	add( this.core, BorderLayout.CENTER);

	// Terminals are added before the spacers because createSpace sizes the spacers from the first
	// terminal on each side.
	this.insertTerminals();
	this.createSpace();
    }

    protected void minimize(){
	BoxDecoration selectionDecoration = (BoxDecoration)getSelectionDecoration();
	if(selectionDecoration != null){
	    selectionDecoration.setWidthResizingEnabled(false);
	    selectionDecoration.setHeightResizingEnabled(false);
	}
	// The expanded size is remembered so restore can return to it; minimizing twice would
	// overwrite it with the collapsed size.
	oldExpandedSize = getModelSize();
	flipper.showCollapsed();
	hideAllTerminals();
	setModelSize(getPreferredSize());

    }

    protected void restore(){
	BoxDecoration selectionDecoration = (BoxDecoration)getSelectionDecoration();
	if(selectionDecoration != null){
	    selectionDecoration.setWidthResizingEnabled(true);
	    selectionDecoration.setHeightResizingEnabled(true);
	}
	flipper.showExpanded();
	// With no remembered size, restore falls back to the preferred size.
	if(oldExpandedSize != null) {
	    setModelSize(oldExpandedSize);
	}else {
	    setModelSize(getPreferredSize());
	}
	showAllTerminals();
    }

    public void setOldExpandedSize(Dimension d){
	oldExpandedSize = d;
    }

    public int getState(){
	if(flipper != null)
	    return flipper.getState();
	// -1 means setup has not run yet, so there is no flipper.
	return -1;
    }

    public void setState(int newState){
	if(flipper != null) {
	    if (newState == EXPANDED) {
		if (getState() != EXPANDED) restore();
		// Clearing the valid flag and forcing a reposition is needed because terminals were not
		// placed while collapsed.
		setValid(false);
		positionTerminals(true);
	    }else if (newState == COLLAPSED && getState() != COLLAPSED) {
		minimize();
	    }
	}
    }

    private JComponent buildIconView(){
	JPanel iconPanel = new JPanel();
	iconPanel.setLayout(new BorderLayout());

	JButton button = new NoFocusButton((Icon)UIManager.get("InternalFrame.maximizeIcon"));
	button.putClientProperty("paintActive",Boolean.TRUE);
	button.setFocusPainted(false);
	button.setBorder(new EmptyBorder(0,0,0,0));
	button.setOpaque(false);
	button.addActionListener(this);
	button.setActionCommand(EXPAND_COMMAND);

	JPanel bPanel = new JPanel();
	bPanel.setLayout(new UIButtonbarLayout());
	bPanel.add(button);
	bPanel.setOpaque(false);

	JLabel iconLabel = new JLabel(icon);
	iconLabel.setOpaque(false);

	JPanel northPanel = new JPanel();
	northPanel.setLayout(new BorderLayout());
	northPanel.add(bPanel, BorderLayout.NORTH);
	northPanel.add(iconLabel, BorderLayout.SOUTH);
	northPanel.setOpaque(false);

	JLabel titleLabel = new JLabel(title, JLabel.CENTER);

	iconPanel.add(northPanel, BorderLayout.NORTH);
	iconPanel.add(titleLabel, BorderLayout.SOUTH);
	iconPanel.setOpaque(false);

	return iconPanel;
    }

    private JComponent buildExpandedView(){
	JPanel panel = new JPanel();
	panel.setLayout(new BorderLayout());
	panel.add(getCoreComponent(), BorderLayout.CENTER);

	frameTitlePanel = new FrameTitlePanel(title, frameIcon, buttons);
	frameTitlePanel.addActionListener(this);
	panel.add(frameTitlePanel, BorderLayout.NORTH);

	panel.setBorder(BorderFactory.createEtchedBorder());
	return panel;
    }



    /**
      * Returns the component shown in the center of the node.
      */
    abstract public JComponent getCoreComponent();

    // Registers a listener for scrollbar movement.
    abstract protected void addAdjustmentListener(AdjustmentListener l);


    /**
      Creates the array of side terminals.<p>
      The result's [0] contains the left terminals; [1] contains the right terminals.
      @see ObjectWithTerminals
      */
    public abstract MapLinkTerminal[][] createTerminals();

    /**
      Returns the bounds of the row with the given index, used to place the terminals.
      */
    public abstract Rectangle getRectangleAt(int index, Component c1, Component c2);


    /**
     Insert the MapLinkTerminal in the components lists and add it to panel.<p>
     Calls createTerminals(), and inserts the terminals returned using add().
     */
    public void insertTerminals() {
	terminals = createTerminals();
	// terminals[0] must be the left column and terminals[1] the right one; every other method here
	// relies on that order.
	for (int n = 0; n < terminals[0].length; ++n) {
	    this.add( terminals[0][n], BorderLayout.WEST );
	}
	for (int n = 0; n < terminals[1].length; ++n) {
	    this.add( terminals[1][n], BorderLayout.EAST );
	}
    }

    /**
      Sets the size of the NORTH, SOUTH, WEST and EAST spacers.
      */
    public void createSpace()
    {
	Dimension leftSize, 
		  rightSize, 
		  newSpace;

	int leftCnt = terminals[0].length;
	int rightCnt = terminals[1].length;

	// An empty side gets a zero-sized spacer, and its terminal size is never read.
	if (leftCnt == 0)
	    leftSize = new Dimension(0,0);
	else
	    leftSize = terminals[0][0].getModelSize();

	if (rightCnt == 0)
	    rightSize = new Dimension(0,0);
	else 
	    rightSize = terminals[1][0].getModelSize();

	// Only the first terminal of each side is measured, so all terminals on one side are assumed
	// to share one size.
	if (rightSize.height > leftSize.height)
	    newSpace = rightSize;
	else
	    newSpace = leftSize;

	// Top and bottom are given the taller side's size, so scrolled-off terminals have room above
	// and below the core.
	top.setMinimumSize(newSpace);
	bottom.setMinimumSize(newSpace);

	left = new Box.Filler(leftSize, leftSize, leftSize); 
	right = new Box.Filler(rightSize, rightSize, rightSize); 

	this.add( top, BorderLayout.NORTH );
	this.add( bottom, BorderLayout.SOUTH );
	this.add( left, BorderLayout.WEST );
	this.add( right, BorderLayout.EAST );
	
	// The cached rectangles are cleared and only refilled by the next positionTerminals call.
	topRect = null;
	bottomRect = null;
	leftRect = null;
	rightRect = null;
    }

    /**
      Reset the NORTH and SOUTH labels.

      @param topText	text shown above the core
      @param bottomText	text shown below the core
      */
    public void setLabels(String topText, String bottomText) {
	// Empty text becomes a single space so the label keeps a text height and its terminal space
	// does not collapse.
	if (topText == null || "".equals(topText)) { topText = " "; }
	top.setText(topText);
	if (bottomText == null || "".equals(bottomText)) { bottomText = " "; }
	bottom.setText(bottomText);
    }

    /**
     * Called when scrollbar moves.
     * Reposition the terminals when the scrollbar moves.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
	int i;
	Vector tmpLinks = getLinks();

	// Nothing is repositioned while the thumb is being dragged; the work happens once when the
	// value settles.
	if ( ((JScrollBar)e.getSource()).getValueIsAdjusting() ) return;

	positionTerminals(true);

	// Invalidate any link caches.
	Rectangle dr = new Rectangle();
	// The dirty region starts at the first link's bounds so the union covers only links, not the
	// origin.
	if(tmpLinks.size() > 0){
	    dr = ((LinkObject)tmpLinks.elementAt(0)).getBounds();
	}
	for(i=0; i < tmpLinks.size(); i++) {
	    LinkObject curLink = (LinkObject)tmpLinks.elementAt(i);
	    dr.add(curLink.getBounds());
	    curLink.setCacheValid(false);
	    curLink.updateCache();
	}

	GraphCanvas canvas = getGraphCanvas();
	RepaintManager currentManager = RepaintManager.currentManager(canvas);
	currentManager.addDirtyRegion(canvas, dr.x, dr.y, dr.width, dr.height);

	this.repaint();
    }

    /**
     * Each gap is added twice because BorderLayout puts one gap on each side of the center.
     */
    public Dimension getPreferredSize(){
	int width = left.getPreferredSize().width + 
	    core.getPreferredSize().width +
	    right.getPreferredSize().width + 
	    2 * ((BorderLayout)getLayout()).getHgap();

	int height = top.getPreferredSize().height +
	    core.getPreferredSize().height +
	    bottom.getPreferredSize().height +
	    2 * ((BorderLayout)getLayout()).getVgap();

	// Add the size of the border.
	Border b = getBorder();
	if(b != null) {
	    Insets borderInsets = b.getBorderInsets(this);
	    if(borderInsets != null) {
		width += borderInsets.left + borderInsets.right;
		height += borderInsets.top + borderInsets.bottom;
	    }
	}

	// Keep the looks reasonable.
	if(width > MAX_PREF_WIDTH) {
	    width = MAX_PREF_WIDTH;
	}

	if(height > MAX_PREF_HEIGHT) {
	    height = MAX_PREF_HEIGHT;
	}

	return(new Dimension (width,height));
    }


    /**
     * Adjust the viewport size after the user has resized the node.
     */
    public void endResizing(Point p) {
	// The flipper's cached size is cleared before the base class applies the new size.
	flipper.invalidateDimension();
	super.endResizing(p);
	setValid(false);
	positionTerminals(true);

	// Clear the caches of all connected links.
	Vector links = getLinks();
	for(int i=0; i < links.size(); i++){
	    LinkObject link = (LinkObject)links.elementAt(i);
	    link.setCacheValid(false);
	}
    }


    /**
      Compares our X to our peer's X, determines which terminal to use.
      @return	true if our X is less than our peer's X; false otherwise
      */
    public boolean leftOf(MapNode n) { 
	if (getModelX() < n.getModelX()) return true;
	return false;
    }


    /**
     * Gets the terminals attached to the edges for this node.
     * 
     * @return	a Vector of MapLinkTerminal objects
     * @see ObjectWithTerminals
     */
    public Vector getTerminals() {
        Vector v = new Vector();
        for(int n = 0; n < terminals[0].length; ++n) {
            v.addElement(terminals[0][n]);
        }
        for(int n = 0; n < terminals[1].length; ++n) {
            v.addElement(terminals[1][n]);
        }
        return v;
    }

    /**
     * Returns the terminal at the given position.
     *
     * @param p the position in the canvas
     * @return the terminal at that position, else null
     * @see GraphicObject#getPartsAt
     */
    public GraphicObject getTerminalAt(Point p) {		
	GraphicObject rc = null;
	GraphicObject cur = null;

	Vector v = getPartsAt(p);
	for (int i = 0; i<v.size() ; ++i) {
            cur = (GraphicObject)v.elementAt(i);
            if (cur instanceof LinkTerminalObject) {
                rc = cur;
                break;
            }
	}
	return rc;
    }

    // EAST is the right side, WEST the left side.
    public MapLinkTerminal getTerminalAt(int i, int side) {
	// Side numbering here is EAST for right and WEST for left, unlike the array order 0 left and 1
	// right; a negative i is not checked.
	if(side == MapLinkTerminal.EAST && i < terminals[1].length){
	    return( terminals[1][i] );
	}else if(side == MapLinkTerminal.WEST && i < terminals[0].length) {
	    return( terminals[0][i] );
	}
	return null;
    }

    /**
     * Return the terminal whose key equals the given key, if it exists.
     *
     * @param key the terminal key, or null for no comparison
     * @return the corresponding terminal, else null
     * @see ObjectWithTerminals
     * @see LinkTerminalObject
     */
    public MapLinkTerminal getTerminal(Object key) {
	if(key != null){
	    for(int side=0; side < terminals.length; side++){
		for(int i=0; i < terminals[side].length; i++){
		    if(key.equals(terminals[side][i].getKey())) {
			return terminals[side][i];
		    }
		}
	    }
	}
	return null;
    }

    protected int getTerminalIndex(MapLinkTerminal term){
	if(term != null){
	    for(int side=0; side < terminals.length; side++){
		for(int i=0; i < terminals[side].length; i++){
		    if(term == terminals[side][i]) {
			// Only the index within its side is returned, so the same index can come from either
			// side.
			return i;
		    }
		}
	    }
	}
	return -1;
    }


    // WEST looks up the left terminals, any other side the right ones.
    public MapLinkTerminal getTerminal(Object keyName, int side){
	if (keyName != null) {
	    // Any side but WEST maps to the right column.
	    if (side == MapLinkTerminal.WEST) {
		return getTerminalHelper(keyName, 0);
	    }
	    return getTerminalHelper(keyName, 1);
	}
	return null;
    }

    public MapLinkTerminal getTerminalHelper(Object keyName, int side){
	// No null check is made here, so keyName must not be null.
	for (int i=0; i < terminals[side].length; i++) {
	    if (keyName.equals(terminals[side][i].getKey())) {
		return terminals[side][i];
	    }
	}
	return null;
    }

    /**
     * Checks if the graphic object is a terminal
     *
     * @return true iff o is a terminal on this object
     * @see ObjectWithTerminals
     */
    public boolean isTerminal(GraphicObject o) {
	int i;
	for (i=0; i < terminals[0].length; ++i) {
	    if (o.equals(terminals[0][i])) { 
		return true;
	    }
	}
	for (i=0; i < terminals[1].length; ++i) {
	    if (o.equals(terminals[1][i])) { 
		return true;
	    }
	}
	return false;
    }


    /**
      Sets the valid flag of this node.
      @param newValid	whether the node is current
      */
    public void setValid(boolean newValid) {
	isValid = newValid;
    }

    /**
     * Places each terminal beside the row of the core it belongs to.
     * Terminals of rows scrolled above or below the core are moved to the
     * top or bottom edge; those further away are hidden.
     */
    public void positionTerminals(boolean force) {
	int i;

	try{
	    Point p = new Point();

	    if(getCoreComponent() == null) return;

	    Rectangle coreRect = getCoreComponent().getBounds();
	    Rectangle jRect;

	    // Without force, an unchanged core rectangle skips all work, which keeps cache updates
	    // cheap.
	    if(oldCoreRect != null && coreRect.equals(oldCoreRect) && !force){
		return;
	    }

	    // A collapsed node has no rows to follow; its terminals stay hidden.
	    if(getState() == COLLAPSED) return;
	   
	    oldCoreRect = coreRect;

	    topRect = top.getBounds();
	    bottomRect = bottom.getBounds();
	    leftRect = left.getBounds();
	    rightRect = right.getBounds();

	    jRect = getBounds();

	    int y1, y2;
	    // Row 0 gives the row height used for the off-screen positions y1 and y2.
	    jRect = getRectangleAt(0, null, this);

	    // y1 is one row plus a pixel above the core, clamped at 0, for example core y 10 with rows
	    // 20 tall gives 0.
	    y1 = coreRect.y - jRect.height - 1;
	    if(y1 < 0) y1 = 0;

	    y2 = coreRect.y + coreRect.height + 1;
	    for (int side = 0; side < terminals.length; side++){
		for (i=0; i < terminals[side].length; i++) {
		    if ( terminals[side][i] != null ) {
			jRect = getRectangleAt(i, null, this);
			int labelCenterY = jRect.y + (jRect.height >> 1);

			// Row lies above the core.
			if(jRect.y + (jRect.height) < coreRect.y){
			    Rectangle terminalRect = terminals[side][i].getModelBounds();

			    // Row lies more than one row above the core.
			    if(jRect.y + 2*(jRect.height) < coreRect.y){
			        if(terminals[side][i].getModelOriginY() != y1) {
				    terminals[side][i].setModelOriginY(y1);
			        }
			        terminals[side][i].setVisible(false);
				if(terminalRect.x == 0) continue;
			    }

			    int xVal;
			    if(side == 1){
				xVal = rightRect.x;
			    }else {
				xVal = leftRect.x;
			    }
			    p.x = xVal;
			    // A row just above the core keeps its terminal visible, pinned so its bottom meets
			    // the bottom of the top label.
			    p.y = topRect.y + topRect.height - terminalRect.height;

			    terminals[side][i].setVisible(true);
			    terminals[side][i].setLocation(p);
			}
			else if(jRect.y > coreRect.y + coreRect.height){
			    Rectangle terminalRect = terminals[side][i].getModelBounds();

			    // Row lies more than one row below the core.
			    if(jRect.y > coreRect.y + coreRect.height + jRect.height){
				if(terminals[side][i].getModelOriginY() != y2) {
				    terminals[side][i].setModelOriginY(y2);
				}
				terminals[side][i].setVisible(false);
				if(terminalRect.x == 0)continue;
			    }

			    int xVal;
			    if(side == 1){
				xVal = rightRect.x;
			    }else {
				xVal = leftRect.x;
			    }
			    p.x = xVal;
			    // A row just below the core is pinned to the top of the bottom label.
			    p.y = bottomRect.y;

			    terminals[side][i].setVisible(true);
			    terminals[side][i].setLocation(p);
			}else {
			    // Position terminals next to their row.
			    int xVal;
			    if(side == 1){
				xVal = rightRect.x;
			    }else {
				xVal = leftRect.x;
			    }
			    p.x = xVal;
			    p.y = labelCenterY;
			    terminals[side][i].setVisible(true);
			    terminals[side][i].setModelOriginX(terminals[side][i].transformToModelX(p.x, p.y));
			    terminals[side][i].setModelCenterY(terminals[side][i].transformToModelY(p.x, p.y));
			}
		    }
		}
	    }
	    // DUMMY as the old value makes the old and new values differ, so the event always fires.
	    changeSupport.firePropertyChange("terminals", DUMMY, this);
	}catch(NullPointerException ex){
	    // In case we haven't been drawn yet...
	    return;
	}
    }

    private void forceSourceTerminal(LinkObject link, int side){
	MapLinkTerminal term = (MapLinkTerminal)link.getSourceTerminal();
	// While collapsed, the link has no terminal, so the one saved by hideAllTerminals is used
	// instead.
	if(term == null && savedTerminals != null) term = (MapLinkTerminal)savedTerminals.get(link);
	if(term == null) return;
	if(term.getSide() == side) return;
	term = getTerminal(term.getKey(), side);
	// While collapsed, the new side is only recorded, and showAllTerminals applies it on restore.
	if(savedTerminals != null) {
	    savedTerminals.put(link, term);
	}else{
	    link.setSourceTerminal(term);
	    link.setCacheValid(false);
	}
    }

    private void forceTargetTerminal(LinkObject link, int side){
	MapLinkTerminal term = (MapLinkTerminal)link.getTargetTerminal();
	if(term == null && savedTerminals != null) term = (MapLinkTerminal)savedTerminals.get(link);
	if(term == null) return;
	if(term.getSide() == side) return;
	term = getTerminal(term.getKey(), side);
	if(savedTerminals != null) {
	    savedTerminals.put(link, term);
	}else{
	    link.setTargetTerminal(term);
	    link.setCacheValid(false);
	}
    }

    public void hideAllTerminals() {
	// The map is reused if present, so an earlier setSaveTerminal entry can be overwritten here.
	if(savedTerminals == null){
	    savedTerminals = new Hashtable();
	}
        Vector links = getLinks();

	for(int i=0; i < links.size(); i++){
	    LinkObject link = (LinkObject)links.elementAt(i);

	    // Clear the terminal.
	    if(link.getSourceNode() == this){
		// Links are detached from this node's terminals while it is collapsed; the saved terminal
		// goes back on restore.
		savedTerminals.put(link, link.getSourceTerminal());
		link.getSourceTerminal().setVisible(false);
		link.setSourceTerminal(null);
	    }else if(link.getTargetNode() == this){
		savedTerminals.put(link, link.getTargetTerminal());
		link.getTargetTerminal().setVisible(false);
		link.setTargetTerminal(null);
	    }
	    link.setCacheValid(false);
	}

	// Hide all terminals.
	for(int i=0; i < terminals[0].length; i++){
	    terminals[0][i].setVisible(false);
	}
	for(int j=0; j < terminals[1].length; j++){
	    terminals[1][j].setVisible(false);
	}
    }

    public void setSaveTerminal(LinkObject lo, MapLinkTerminal term){
	if(savedTerminals == null){
	    savedTerminals = new Hashtable();
	}
	savedTerminals.put(lo, term);
    }

    public void showAllTerminals(){
        Vector links = getLinks();

	for(int i=0; i < links.size(); i++){
	    LinkObject link = (LinkObject)links.elementAt(i);

	    if(link.getSourceNode() == this){
		// savedTerminals must be non-null here, since hideAllTerminals or setSaveTerminal creates
		// it.
		MapLinkTerminal term = (MapLinkTerminal)savedTerminals.get(link);
		if(term != null) {
		    link.setSourceTerminal(term);
		}
	    }else if(link.getTargetNode() == this){
		MapLinkTerminal term = (MapLinkTerminal)savedTerminals.get(link);
		if(term != null) {
		    link.setTargetTerminal(term);
		}
	    }
	    link.setCacheValid(false);
	}
	// The map is dropped so the force methods go back to setting terminals on links directly.
	savedTerminals = null;

	for(int i=0; i < terminals[0].length; i++){
	    terminals[0][i].setVisible(true);
	}
	for(int j=0; j < terminals[1].length; j++){
	    terminals[1][j].setVisible(true);
	}
    }

    public void actionPerformed(ActionEvent e){
	if(e.getActionCommand().equals("minimize")){
	    minimize();
	}else if(e.getActionCommand().equals(EXPAND_COMMAND)){
	    restore();
	}
	(getGraphCanvas()).repaint();
    }


    /**
     * Getter for the component which all links should connect to.
     * @return the component which all links should connect to
     */
    public JComponent getLinkableComponent(){
	return getCoreComponent();
    }

    public void updateLinkLocations(){
	MapLinkTerminal term;
	Vector links = getLinks();

	for(int index=0; index < links.size(); index++){
	    LinkObject link = (LinkObject)links.elementAt(index);
	    MapNode source = (MapNode)link.getSourceNode();
	    MapNode target = (MapNode)link.getTargetNode();

	    // Source and target are both cast to MapNode, so every link end must be a MapNode.
	    if(source.leftOf(target)){
		// Put all the destination terminals on the left.
		term = (MapLinkTerminal)link.getTargetTerminal();
		// When the source is further left, it uses its right terminal (1) and the target uses its
		// left (2).
		source.forceSourceTerminal(link, 1);
		target.forceTargetTerminal(link, 2);
	    }else{
		// Put all the source terminals on the left.
		source.forceSourceTerminal(link, 2);
		target.forceTargetTerminal(link, 1);
	    }
	}
	(getGraphCanvas()).repaint();
    }

    protected void updateCache(){
	super.updateCache();
	// A cache update only moves terminals if the core bounds changed.
	positionTerminals(false);
    }

    public void setFont(Font f){
	if(frameTitlePanel != null){
	    frameTitlePanel.setFont(f);
	}
    }

    public void prepareForPrint(boolean p){
	flipper.prepareForPrint(p);
    }

    private static class NoFocusButton extends JButton{
	public NoFocusButton(Icon icon){
	    super(icon);
	    setFocusPainted(false);
	}

	public NoFocusButton(){
	    setFocusPainted(false);
	}

	public boolean isFocusTraversable(){
	    return false;
	}

	public void requestFocus(){
	}

	public boolean isOpaque(){
	    return false;
	}

	public boolean isContentAreaFilled(){
	    return false;
	}
    }

}
