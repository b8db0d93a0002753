package com.ibm.jgraph;

import com.ibm.db2.tools.common.CommonUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Timer;

/**
 * The enveloper class defining the basic API for all graphic objects.
 * <p>
 * 
 * Use the Model prefixed methods to maintain a consistent
 * set of coordinates. Use <b>getWidth/getHeight</b> to get view dimensions.
 * <b>Model values take precedence.</b> View coordinates are always derived
 * from the model coordinates; setting a view position or size converts it
 * into model values.
 * 
 * <b>View dependent methods are methods which directly interact
 * with the canvas and events. Model dependant methods
 * refer to methods commnicating with the model and graph
 * </b>
 */
public abstract class GraphicObject extends JComponent 
{

	public static Vector instances = new Vector();

	protected double xTransform = 0;
	protected double yTransform = 0;
    private String label = "";

    // Model variables define the model values, including x, y, width and height.
    private double xPosModel = 0;
    private double yPosModel = 0;
    private double widthModel = 0;
    private double heightModel = 0;

    // whether the cached values are valid
    private boolean validModelCache = false;
		
	// model minimum height and width
	private double minWidth = 0;
	private double minHeight = 0;
	
    // the absolute locator (anchor) position in the canvas coordinates(for DnD)
    private double xCursor = 0;
    private double yCursor = 0;
    
    // the absolute locator (now based on visible coordinates)    
    private double xVisCursor = 0;
    private double yVisCursor = 0;

    // the last absolute value of graphics object for the locator (DnD)
    private Point lastPoint = new Point(0, 0);

    // point where the mouse was pressed during link creation
    private Point ptMouseDown=null;

	// anchor for linked layout
	private Point anchor = new Point(0,0);

	// whether the object is snapped
    private boolean isSnapped = false;
	
    private int id = 0;
    private boolean isSelected = false;
    private Vector links = new Vector();

    private Color color = defaultColor;
    private Color selectedColor = defaultSelectedColor;
    private static Color defaultColor = Color.lightGray;
    private static Color defaultSelectedColor = Color.lightGray;
    private boolean isSync = false;

    // mouse listener for compatibility with Drop targets
    private Vector mouseListeners = new Vector();
    private Vector mouseMotionListeners = new Vector();


    // min. zoom factor assigned to any graphic object
    private final static double MINZOOM = 0.01;

    // selection decoration
    SelectionDecoration selectionDecoration;
    private boolean wasAdded = false;

    // help variables   
	boolean isSizeSet=false;
	private Class classCustomToolTip = null;

    // height of this node in the tree layout, root level is 0
    int level;

    // used for tree layout to calculate position
    double x = 0;
    double y = 0;

    // used for tree layout y is fixed
    boolean fixedY=false;

	// used for tree layout, no need for calculation
	boolean fixed=false;

	// for tree layouter
	boolean isVisited;

    private boolean resizingIsOn = false; // flag to determine resizing state
    private Rectangle oldRect; // bounding rect when rubberbanding

    private int topPadding = 0; // padding properties(in model coordinates)
    private int leftPadding = 0; // padding properties(in model coordinates)
    private int bottomPadding = 0; // padding properties(in model coordinates)
    private int rightPadding = 0; // padding properties(in model coordinates)

    private int topInset = 0; // inset properties(in model coordinates)
    private int leftInset = 0; // inset properties(in model coordinates)
    private int bottomInset = 0; // inset properties(in model coordinates)
    private int rightInset = 0; // inset properties(in model coordinates)


	public GraphicObject()
	{
		this(null, null, null);
	}
    /**
     * label - is user defined object label. Can be null.
     * position - model position. Can be null
     * dimension - model dimension. Can be null 
     */
    public GraphicObject(String label, Point position, Dimension dimension)
    {
    	
		// perform weak reference clean-up
		int mod = 300; // every <mod> instances do the cleanup
		// Stale weak references are purged only when the registry size is a multiple of 300 (0,
		// 300, 600, ...), so the cleanup cost is spread over many constructions rather than paid
		// on every one.
		if(instances.size()%mod == 0)
			CommonUtils.removeFreedReferences(instances);
		// add this instance as a weak reference
		instances.addElement(new WeakReference(this));
		
	    
    	if(label != null)
			this.label = label; // copy label

    	if(position != null)
    	{
    		xPosModel = position.x;
    		yPosModel = position.y;
    	}

        if(dimension != null)
		{
			widthModel = dimension.width;
			heightModel = dimension.height;
        }


        // These handlers are registered through super because this class keeps its own mouse
        // listener vectors. Each command gets a back reference to this object so it can find the
        // top level object of a nested hierarchy.
        GraphicObjectMouseCommand g = new GraphicObjectMouseCommand();
        GraphicObjectMouseMotionCommand m = new GraphicObjectMouseMotionCommand();
        g.thisObj = this;
        m.thisObj =this;
        super.addMouseListener(g);
        super.addMouseMotionListener(m);
    }

    // Draws this object. Extensions should override as needed
    public void drawMe(Graphics g)
    {
    }
	/**
	 * Paints the component and delegates the drawing to drawMe() when visible.
	 */
    public final void paintComponent(Graphics g)
    {
    	// this should never be called by client code
    	super.paintComponent(g);
		if(isVisible()) drawMe(g);
    }

    /**
     * Set an user object in client property. No model tree structure is supported
     * so these objects are opaque to the framework.
     */
	public void setUserObject(Object o)
	{
		putClientProperty("UserObject", o);
	}

	/**
	 * Retrieve the object in the client property
	 */
	public Object getUserObject()
	{
		return getClientProperty("UserObject");
	}




	protected void processEvent(AWTEvent e)
	{
		GraphCanvas canvas = getGraphCanvas();
    	// No event reaches the listeners while the object is detached from a canvas or the canvas
    	// is disabled. This is what keeps clicks on a disabled graph inert.
    	if (canvas == null || !canvas.isEnabled())
    	{
    		return;
    	}
    	super.processEvent(e);
	}
/**
 * If there is a client canvas, shifts e's coordinates by the canvas translation
 * and calls parent's processMouseEvent method 
 */
	protected void processMouseEvent(MouseEvent e)
	{
	    GraphCanvas canvas = getGraphCanvas();
    	if (canvas == null) 
    	{
    		return;
    	}

        // coordinates shifts by the canvas translation.
        e.translatePoint(-canvas.xTranslation,-canvas.yTranslation);
        
        super.processMouseEvent(e);

        // This undoes the shift above, leaving the caller's event exactly as it was received.
        e.translatePoint(canvas.xTranslation,canvas.yTranslation);
	}

/**
 * If there is a client canvas, shifts e's coordinates by the canvas translation
 * and calls parent's processMouseMotionEvent method
 */
	protected void processMouseMotionEvent(MouseEvent e)
	{
    	GraphCanvas canvas = getGraphCanvas();
    	if (canvas == null) 
    	{
    		return;
    	}

        // shift the coordinates by the canvas translation.
        e.translatePoint(-canvas.xTranslation,-canvas.yTranslation);
		
		super.processMouseMotionEvent(e);
        
        e.translatePoint(canvas.xTranslation,canvas.yTranslation);
	}

/**
 * Get view x. All view coordinates are derived from model coordinates 
 * using the getX* methods. Simply invoke when you need view coordinates
 */
	public int getX()
	{
		int x = transformToViewX(getModelX(), getModelY());
		
		int prevX = super.getX();
		GraphCanvas canvas = getGraphCanvas();	//canvas may be null
		// The isSync flag stops the recursion here: super.setLocation calls getY(), which may in
		// turn call getX(). With the flag set, the nested call only computes and returns. The view
		// is written back only during the canvas main paint, so that a plain read outside painting
		// never moves the component.
		if(prevX != x && !isSync && canvas != null && canvas.isMainPaint)
		{
			isSync = true;
			super.setLocation(x,getY());
			isSync = false;
		}
		
		return x;
	}

	/**
	* computes a new view y coordinate
	* @return int
	*/
	public int getY()
	{
		int y = transformToViewY(getModelX(), getModelY());            

		GraphCanvas canvas = getGraphCanvas();
		// This mirrors getX(): isSync guards against re-entry through getX() -> getY(), and the
		// view is written back only while the canvas is in its main paint.
		if(super.getY() != y  && !isSync && canvas != null && canvas.isMainPaint )
		{
			isSync = true;
			super.setLocation(getX(),y);
			isSync = false;
		}

		return y;
	}

	/**
	* transform to view without actually referencing view values
	* @return int transformed x
	*/
	int transformToViewX(double x, double y)
	{
		GraphCanvas canvas = getGraphCanvas();
		// Integer.MIN_VALUE is the "no canvas" sentinel. Callers that add or subtract view
		// coordinates must check for it first, or the result overflows.
		if(canvas == null) return Integer.MIN_VALUE;
		double[][] transform = canvas.getTransform();
		int ret = Integer.MIN_VALUE;
		// For a top level object the full affine row applies, including the translation in
		// transform[0][2]. For a nested object the parent's xTransform, scaled by the zoom,
		// replaces that translation term.
		if(isTopLevelObject())
			ret = (int)Math.round(transform[0][0] * x + transform[0][1] * y + transform[0][2]);
		else if(getParent() instanceof GraphicObject)
		{
			// tricky is that its location is in absolute coords
			GraphicObject parent = (GraphicObject) getParent();

			// if its parent is top level object then ofcoures its position must take into account
			// both its position and topmost global translation
			// otherwise if an intermediary is present, the zooming has been compensated by the
			// parent
			double xzoom = canvas.getZoomFactorX();
			// As written, this nested-object branch multiplies transform[0][1] by the x
			// coordinate, not y.
			ret = (int)Math.round(transform[0][0] * x + transform[0][1] * x +
					parent.xTransform * xzoom );
		}
		else
			ret = (int)Math.round(transform[0][0] * x + transform[0][1] * x);
		return ret;
	}

	/**
	* transform to view without actually referencing view values
	* @return int transformed y
	*/
	int transformToViewY(double x, double y)
	{
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null) return Integer.MIN_VALUE;
		double[][] transform = canvas.getTransform();
		int ret = Integer.MIN_VALUE;
		// These are the same three cases as transformToViewX: top level objects use the full row,
		// objects nested in a GraphicObject add the parent's yTransform scaled by the zoom, and
		// any other parent uses the linear part only.
		if(isTopLevelObject())
			ret = (int)Math.round(transform[1][0] * x + transform[1][1] * y + transform[1][2]);
		else if(getParent() instanceof GraphicObject)
		{
			// tricky is that its location is in absolute coords
			GraphicObject parent = (GraphicObject) getParent();

			// if its parent is top level object then ofcoures its position must take into account
			// both its position and topmost global translation
			// otherwise if an intermediary is present, the zooming has been compensated by the
			// parent
			double yzoom = canvas.getZoomFactorY();
			ret = (int)Math.round(transform[1][0] * x + transform[1][1] * y +
					parent.yTransform * yzoom );
		}
		else
			ret = (int)Math.round(transform[1][0] * x + transform[1][1] * y);
		return ret;
	}

	/**
	 * Transforms a point from model coordinated to current view
	 * Returns a new point with its current screen location of the object
	 */ 
	public Point transformToView(Point point)
	{
		return new Point(transformToViewX(point.x, point.y), transformToViewY(point.x, point.y)); 
	}

	/**
	 * Transform view to model coordinates
	 */
	double transformToModelX(int xPos, int yPos)
	{
		GraphCanvas canvas = getGraphCanvas();
		// Double.MIN_VALUE is the smallest positive double, not a negative value. A missing canvas
		// therefore yields a tiny positive model coordinate rather than an obviously invalid one.
		if(canvas == null) return Double.MIN_VALUE;
		double[][] transform = canvas.getTransform();
		double ret = Double.MIN_VALUE;
		if(isTopLevelObject())
			ret =(xPos - transform[0][2])/transform[0][0] ;
		// check for GraphicObject in order to allow for class extension
		else if(getParent() instanceof GraphicObject)
		{
			GraphicObject parent = (GraphicObject) getParent();
			double xzoom = canvas.getZoomFactorX();
			// This inverts the nested branch of transformToViewX. The parent offset is scaled by
			// the zoom before it is subtracted, and the division by transform[0][0] divides the
			// zoom back out.
			ret = (xPos - parent.xTransform * xzoom) /transform[0][0];
		}
		else
		{
			// transform should only include zooming
			ret = xPos /transform[0][0];
		}

		return ret;
	}
	
	/**
	 * Transform view to model coordinates
	 */
	double transformToModelY(int xPos, int yPos)
	{
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null) return Double.MIN_VALUE;
		double[][] transform = canvas.getTransform();
		double ret = Double.MIN_VALUE;
		if(isTopLevelObject())
			ret=(yPos - transform[1][2])/transform[1][1];
		// check for GraphicObject in order to allow for class extension
		else if(getParent() instanceof GraphicObject)
		{
			GraphicObject parent = (GraphicObject) getParent();
			double yzoom = canvas.getZoomFactorY();
			ret = (yPos - parent.yTransform * yzoom) /transform[1][1];
		}
		else
		{
			// transform should only include zooming
			ret = yPos /transform[1][1];
		}
		
		return ret;

	}

    // override this method to directly access view positioning.
	public void setLocation(Point p)
	{
    	{
	        // Both coordinates are converted from the incoming view point before either model
	        // value changes. Each setModel call syncs the view, which would otherwise shift the
	        // basis used for the second conversion.
	        double xPos = transformToModelX(p.x, p.y);
	        double yPos = transformToModelY(p.x, p.y);
            setModelX(xPos);
            setModelY(yPos);
		}
	}
    // corresponds to view.
	public Point getLocation()
	{
		return new Point(getX(),getY());
	}

    // overrides the default getWidth from the jcomponent
	public int getWidth()
	{
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null)
			return Integer.MIN_VALUE;
    	if(!isCacheValid()) updateCache();
		{
			double[][] transform = canvas.getTransform();
			double x1 = getModelX();
			// Both corners are mapped through the linear part of the transform only. The
			// translation cancels in the difference v2 - v1, so subtracting it is never needed.
			double x2 = getModelX() + getModelWidth();
			double y1 = getModelY();
			double y2 = getModelY() + getModelHeight();
			
			// transform doesn't contain translation/layout values, consequently no 
			// need to substract from it
			int v1 = (int)Math.round(transform[0][0] * x1 + transform[0][1] * y1);
			int v2 = (int)Math.round(transform[0][0] * x2 + transform[0][1] * y2);
			int ret = v2- v1;
			
			// The view size is written back only when it differs, no sync is already in progress,
			// and the canvas is in its main paint. Writing it during any other read would trigger
			// layout from inside a getter.
			if(super.getWidth() != ret && !isSync && canvas.isMainPaint)
			{
				isSync = true;
				super.setSize(ret, getHeight());
				isSync = false;
			}
			return ret;
		}
	}


	/**
	 * View height derived from the model bounds.
	 */
	public int getHeight()
	{
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null)
		return Integer.MIN_VALUE;
    	if(!isCacheValid()) updateCache();
		{
			double[][] transform = canvas.getTransform();
			double x1 = getModelX();
			double x2 = getModelX() + getModelWidth();
			double y1 = getModelY();
			double y2 = getModelY() + getModelHeight();
			int v1 = (int)Math.round(transform[1][0] * x1 +
						transform[1][1] * y1);
			int v2 = (int)Math.round(transform[1][0] * x2 +
						transform[1][1] * y2);
			int ret = v2 - v1;
			// This is the same guarded write-back as in getWidth(). Calling getWidth() here may
			// itself resync the width first, which isSync keeps from looping.
			if(super.getHeight() != ret && !isSync && canvas.isMainPaint)
			{
				isSync = true;
				super.setSize(getWidth(), ret);
				isSync = false;
			}
			return ret;
		}
	}
	
	/**
	* update model size using a view size
	* @param size Dimension view dimension structure
	*/
    public void setSize(Dimension size)
	{

        // First convert existing location and size to model
        // Second convert new location and size to model
 
        Point p = getLocation();
        // The new size is converted as the difference between two model corners, so zoom and
        // offset are handled in the same way as for the location. Only the height update calls
        // syncModelView, because the width update passes false, so the view is synced once rather
        // than twice.
        Point p2 = new Point(p.x + size.width,
                             p.y + size.height);
        double px1 = transformToModelX(p.x, p.y);
        double py1 = transformToModelY(p.x, p.y);
        double px2 = transformToModelX(p2.x, p2.y);
        double py2 = transformToModelY(p2.x, p2.y);
            setModelWidth(px2 - px1,false);
            setModelHeight(py2 - py1);
        
        // marks the size as explicitly set
        isSizeSet = true;
		
	}
	/**
	 * Returns a dimension object toy the view size.
	 */
	public Dimension getSize()
	{
		return new Dimension(getWidth(),getHeight());
	}
	
	public void setBounds(Rectangle r)
	{
		setLocation(r.getLocation());
		setSize(r.getSize());
	}
	
	public Rectangle getBounds()
	{
		return new Rectangle(getLocation(), getSize());
	}

	public void setPreferredSize(Dimension d)
	{
		// The argument is ignored. The preferred size is always the current size derived from the
		// model.
		super.setPreferredSize(getSize());
	}
	
	public Dimension getPreferredSize()
	{
		return getSize();
	}

	public void setMinimumSize(Dimension d)
	{
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null)
			return;
		super.setMinimumSize(d);
		double xZoom = canvas.getZoomFactorX();
		double yZoom = canvas.getZoomFactorY();
		//transformation in model coords
		this.setModelMinimumWidth(d.width / xZoom);
		this.setModelMinimumHeight(d.height / yZoom);
			
	}
	
	public Dimension getMinimumSize()
	{
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null)
			return new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE);
		double xZoom = canvas.getZoomFactorX();
		double yZoom = canvas.getZoomFactorY();
		
		return new Dimension((int)Math.round(getModelMinimumWidth() * xZoom), (int)Math.round(getModelMinimumHeight() * yZoom));
	}
	
	public void setMaximumSize(Dimension d)
	{
		// The argument is ignored, so the maximum size always equals the current model-derived
		// size.
		super.setMaximumSize(getSize());
	}

	public Dimension getMaximumSize()
	{
		return getSize();
	}

	/**
	 * Simply returns ghe bounds of this component. Overwrite to customize.
	 */
	public Rectangle getVisibleRect()
	{
		return getBounds();
	}

	/**
	 * Set center view location 
	 */
	public void setCenterLocation(Point centerPoint)
	{
		int width = getWidth();
		int height = getHeight();
		// Halving uses >>1, so odd sizes round down: a width of 7 puts the left edge 3 pixels left
		// of the center.
		Point locationPoint = new Point(centerPoint.x - (width>>1), centerPoint.y - (height>>1));
		setLocation(locationPoint);
	}
	
	/**
	 * Get object's center location with respect to current view size
	 */
	public Point getCenterLocation()
	{
		int x = getX();
		int y = getY();
		int width = getWidth();
		int height = getHeight();
		return new Point(x + (width>>1), y + (height>>1));
	}

	/**
	* return the absolute view position of this view, based on upperleft corner
	*/
	public Point getOriginLocation()
	{
		return getLocation(); 
	}

	/**
	* set inside paddings for container-type objects. Views are scaled to this on get().
	*/	
	public void setPaddings(Insets i)
	{
		double d1,d2; d1 = d2 = 1D;
        GraphCanvas canvas = getGraphCanvas();
        if (canvas != null)
        {
        	double[][] transform = canvas.getTransform();
        	// A zero scale would divide by zero. In that case the view paddings are stored
        	// unscaled, as if the zoom were 100%.
        	if(transform[0][0] != 0 && transform[1][1] != 0)
        	{
				d1 = transform[0][0];
        		d2 = transform[1][1];
        	}
        }
		// Paddings are stored in model units: view / scale, rounded. For example, 10 view pixels
		// at scale 2 store 5.
		topPadding = (int)Math.round(i.top / d2) ;
		leftPadding =(int) Math.round(i.left / d1 ) ;
		bottomPadding =(int) Math.round(i.bottom / d2) ;
		rightPadding = (int)Math.round(i.right / d1);
	}

	/**
	* get insets based on view paddings
	*/
	public Insets getPaddings()
	{
		double d1,d2; d1 = d2 = 1; // 100%
        GraphCanvas canvas = getGraphCanvas();
        if (canvas != null)
        {
			double[][] transform = canvas.getTransform();
			// The getter has no zero guard because it multiplies: a zero scale simply returns zero
			// paddings.
			d1 = transform[0][0];
			d2 = transform[1][1];
        }
		return new Insets((int)Math.round(topPadding * d2), (int)Math.round(leftPadding * d1), 
				(int)Math.round(bottomPadding * d2), (int)Math.round(rightPadding * d1));
	}

	/**
	* set container insets from view insets, stored in model coordinates
	*/
	public void setContainerInsets(Insets d)
	{
		double d1,d2; d1 = d2 = 1; // 100%
        GraphCanvas canvas = getGraphCanvas();
        if (canvas != null)
        {
			double[][] transform = canvas.getTransform();
        	// The same zero-scale guard as setPaddings. Insets are kept in model units and
        	// converted back on every get.
        	if(transform[0][0] != 0 && transform[1][1] != 0)
        	{
			d1 = transform[0][0];
			d2 = transform[1][1];
        	}
		}
		topInset = (int)Math.round(d.top / d2);
		leftInset =(int) Math.round(d.left / d1);
		bottomInset =(int) Math.round(d.bottom/ d2);
		rightInset =(int) Math.round(d.right / d1);
	}

	/**
	* get container insets in view coordinates
	*/
	public Insets getContainerInsets()
	{
		double d1,d2; d1 = d2 = 1; // 100%
        GraphCanvas canvas = getGraphCanvas();
        if (canvas != null)
        {
			double[][] transform = canvas.getTransform();
			d1 = transform[0][0];
			d2 = transform[1][1];
        }
		return new Insets((int)Math.round(topInset * d2), (int)Math.round(leftInset * d1), 
		   (int)Math.round(bottomInset *d2), (int)Math.round(rightInset * d1));
	}

	public double getModelX()
	{
    	if(!isCacheValid()) updateCache();
    	return xPosModel;
	}
	
	public double getModelY()
	{
		if(!isCacheValid()) updateCache();
		return yPosModel;
	}
   /**
    * Set model position and handle caching
    */

    public void setModelX(double x)
    {
        // Changes smaller than 1e-5 are treated as no change. This avoids redundant link resets
        // and canvas notifications from rounding noise.
        if(Math.abs(x-xPosModel) < 0.00001) return;
        xPosModel = x;
        setParentCachesValid(false);
		// Passing false keeps this object's own cache flag. Only the parent chain is invalidated
		// here, and syncModelView invalidates it again.
		syncModelView(false);
    }
   /**
    * Set model position and handle caching
    */
    public void setModelY(double y)
    {
        if(Math.abs(y-yPosModel) < 0.00001) return;
        yPosModel = y;
        setParentCachesValid(false);
		syncModelView(false);
    }
    
    public void setModelLocation(Point p)
    {
		// nothing to do if the truncated model position is unchanged
		if(p.x == (int)xPosModel && p.y == (int)yPosModel) return;
		
        xPosModel = p.x;
        yPosModel = p.y;
		GraphCanvas canvas = getGraphCanvas();
		// An integer move bumps the canvas bounds cache counter, unlike setModelX and setModelY.
		// Keep this in mind if callers switch between the two.
		if(canvas != null)
		    canvas.incrementBoundsCacheCounter();
        setParentCachesValid(false);
		syncModelView(false);
    }

	public Point getModelLocation()
	{
		return new Point((int)Math.round(getModelX()), (int)Math.round(getModelY()));
	}
    /**
     * Sets the new model width. Adjusts the view speciflies accordingly.
     * The width always takes into account the minimumsize so that objects cannot be shrunk bellow a threshold
     * If <b>b</b> is true layout is notified otherwise effects are deferred
     */
    public void setModelWidth(double width)
    {
    	setModelWidth(width, true);
    }
    
    public void setModelWidth(double width, boolean b)
    {
    	// Widths below the minimum are clamped on set. The getter clamps again, so raising the
    	// minimum later also takes effect without a new set.
    	if(width >= getModelMinimumWidth()) 
    		this.widthModel = width;
    	else
    		this.widthModel = getModelMinimumWidth();
    	if(b)
    		syncModelView(true);
        isSizeSet = true;
    }
    
    public double getModelWidth()
    {
    	if(!isCacheValid()) updateCache();
		if(widthModel >= getModelMinimumWidth()) 
			return widthModel;
		else
			return getModelMinimumWidth();
    }

    public void setModelHeight(double height)
    {
    	setModelHeight(height, true);
    }
    public void setModelHeight(double height, boolean b)
    {
    	if(height >= getModelMinimumHeight())
    		heightModel = height;
		else
    		heightModel = getModelMinimumHeight();
        if(b) syncModelView(true);
        isSizeSet = true;
    }

    public double getModelHeight()
    {
    	if(!isCacheValid()) updateCache();
    	if(heightModel >= getModelMinimumHeight())
    		return heightModel;
    	else
    		return getModelMinimumHeight();
    		
    }
    
    public void setModelSize(Dimension size)
    {
    	// No need to syncModelView(true) twice 
        setModelWidth(size.width, false);
        setModelHeight(size.height);
    }

    public Dimension getModelSize()
    {
        return new Dimension((int)Math.round(getModelWidth()), (int)Math.round(getModelHeight()));
    }
    
    public void setModelMinimumWidth(double w)
    {
    	minWidth = w;
    }
    
    public double getModelMinimumWidth()
    {
    	return minWidth;	
    }
    
    public void setModelMinimumHeight(double h)
    {
    	minHeight = h;
    }
    
    public double getModelMinimumHeight()
    {
    	return minHeight;
    	
    }
    public Rectangle getModelBounds()
    {
        return new Rectangle(getModelLocation(), getModelSize());
    }

    public void setModelCenterX(double x)
    {
        // The half width is truncated to int before it is subtracted. For example, for a width of
        // 9.8 the center x is offset by 4, not 4.9.
        setModelX((x-((int)getModelWidth()>>1)) );
    }

    public void setModelCenterY(double y)
    {
        setModelY( (y-((int)getModelHeight()>>1)) );
    }

    public void setModelCenterLocation(Point p)
    {
    	setModelCenterX(p.x);
    	setModelCenterY(p.y);
    }

    public double getModelCenterX()
    {
        return getModelX()+ getModelWidth()/2d;
    }

    public double getModelCenterY()
    {
        return getModelY()+ getModelHeight()/2d;
    }

	public Point getModelCenterLocation()
	{
		return new Point( (int)Math.round(getModelCenterX()),(int)Math.round(getModelCenterY()));
	}
	/**
	* Model origin X. It is the absolute model position.
	*/
    public void setModelOriginX(double x)
    {
    	setModelX(x);
    }

    public void setModelOriginY(double x)
    {
        setModelY(x);
    }

	public void setModelOriginLocation(Point p)
	{
		setModelLocation(p);
	}

    public double getModelOriginX()
    {
            // This reads the raw field without the cache refresh that getModelX() performs.
            return xPosModel;
    }

    public double getModelOriginY()
    {
        return yPosModel;
    }

    public Point getModelOriginLocation()
    {
        // The values are truncated, whereas getModelLocation() rounds, so the two can differ by
        // one unit for fractional positions.
        return new Point((int)xPosModel, (int)yPosModel);
    }

    public void setModelContainerInsets(Insets i)
    {
		topInset = i.top;
		leftInset = i.left;
		bottomInset = i.bottom;
		rightInset = i.right;
    	
    }

	public Insets getModelContainerInsets()
	{
		return new Insets(Math.round(topInset), Math.round(leftInset), Math.round(bottomInset), Math.round(rightInset));
	}

    public void setModelPaddings(Insets i)
    {
		topPadding = i.top;
		leftPadding = i.left;
		bottomPadding = i.bottom;
		rightPadding = i.right;
    	
    }

	public Insets getModelPaddings()
	{
		return new Insets(Math.round(topPadding), Math.round(leftPadding), Math.round(bottomPadding), Math.round(rightPadding));
	}

    public void setModelTopPadding(int i)
    {
    	topPadding = i;
    }
    
    public int getModelTopPadding()
    {
    	return topPadding;
    }
    public void setModelLeftPadding(int i)
    {
    	leftPadding = i;
    }
    
    public int getModelLeftPadding()
    {
    	return leftPadding;
    }
    public void setModelBottomPadding(int i)
    {
    	bottomPadding = i;
    }

    public int getModelBottomPadding()
    {
    	return bottomPadding;
    }
    public void setModelRightPadding(int i)
    {
    	rightPadding = i;
    }

    public int getModelRightPadding()
    {
    	return rightPadding;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

	public void setVisible(boolean v)
	{
		super.setVisible(v);

		// if parent, instruct clients
		for(int i =0; i < getComponentCount() ; i++)
			if(getComponent(i) instanceof GraphicObject)
				((GraphicObject)getComponent(i)).setVisible(v);

		// Only objects placed directly on the canvas own a decoration. The caches are invalidated
		// because links hidden by doLayout while this node was invisible would otherwise keep
		// stale geometry.
		if(getGraphCanvas() == this.getParent() ) //can happen during object creation
		{
			if(selectionDecoration != null && isSelected())
			{
				selectionDecoration.setVisible(v);
			}
			{
				//say when a node is removed its connected links may be hidden by doLayout and cached wrong
				// when it becomes visibe again
				setParentCachesValid(false);
			}
		}
	}

    public Vector getAllParts()
    {
        Vector items = new Vector();
        // this object itself is not included

        for(int i =0; i < getComponentCount() ; i++)
            if(getComponent(i) instanceof GraphicObject)
            {
                GraphicObject comp = (GraphicObject)getComponent(i);
                items.addElement(comp);

                Vector temp = comp.getAllParts();
                for(int j=0; j<temp.size(); j++)
                    items.addElement(temp.elementAt(j));
            }

        return items;
    }

    public Vector getPartsAt(Point point)
    {
        Vector items = new Vector();
        GraphCanvas canvas = getGraphCanvas();
        if(canvas == null) return items;

        Rectangle bounds =  getBounds();

         for(int i =0; i < getComponentCount() ; i++)
            if(getComponent(i) instanceof GraphicObject)
            {
                GraphicObject comp = (GraphicObject)getComponent(i);
				Rectangle r = comp.getBounds();
				boolean res =
					comp.contains(	point.x- r.x + canvas.xTranslation - bounds.x,
									point.y - r.y + canvas.yTranslation - bounds.y);
                if( res )
                    items.addElement(comp);

            }

		return items;
    }

     /* returns components under mouse point where coords are relative to this component.
    * method useful for dropping support;
    * @param modelPoint point referenced to model
    */
     public Vector getPartsAtModelPoint(Point modelPoint)
     {
            GraphCanvas canvas = getGraphCanvas();
            // This returns null when there is no canvas, unlike getPartsAt, which returns an empty
            // vector.
            if(canvas == null) return null;
            return getPartsAt(canvas.transformToView(modelPoint));
     }


    public boolean isSelected()
    {
            // An object counts as selected if it or any descendant is selected. Because of this,
            // setSelected's early return compares against the whole subtree state.
            if(isSelected)
                return true;


            for(int i =0; i < getComponentCount() ;i++)
                if(getComponent(i) instanceof GraphicObject)
                    if(((GraphicObject)getComponent(i)).isSelected())
                        return true;

            return false;
    }

    public void setFont(Font font)
	{
	    super.setFont(font);
        for (int i = 0; i < getComponentCount(); i++)
            if (getComponent(i) instanceof GraphicObject)
                ((GraphicObject) getComponent(i)).setFont(font);
	}
	
	public void setToolTipText(String ttTextText)
	{
	   super.setToolTipText(ttTextText);
	   for (int i = 0; i < getComponentCount(); i++)
		 if (getComponent(i) instanceof GraphicObject)
			((GraphicObject) getComponent(i)).setToolTipText(ttTextText);
	}
	/**
	 * Sets selection status of this object and all its child components
	 * @param selected the new status
	 */
	public void setSelected(boolean selected)
    {
        if(selected == isSelected()) return;
        GraphCanvas canvas = getGraphCanvas();
        if(canvas == null) return;

		// if it has a selection decoration, add the decoration on top of the canvas
		// and show or hide it according to the selection
        this.isSelected = selected;

        // The decoration is added to the canvas only for top level objects. Nested objects only
        // propagate their flag.
        if(getParent() == canvas) // for nested objects
        {
            if(selectionDecoration != null)
	        {
	            addSelectionDecoration();
	            // Only the top level object changes the decoration's visibility; the recursive
	            // calls on children skip this block.
	            if(this.isSelected) // only touch the visibility for the main selection object
	                selectionDecoration.setVisible(true);
	            else
	                selectionDecoration.setVisible(false);
	
	        }
	        invalidate();
	        validate();
        }


        // All components selection status is synchronized
        for(int i =0; i < getComponentCount() ;i++)
            if(getComponent(i) instanceof GraphicObject)
                ((GraphicObject)getComponent(i)).setSelected(selected);

  	}

    public GraphCanvas getGraphCanvas()
    {
        GraphicObject parent = getTopLevelObject();
        if( parent == null )
            return null;

        // This is null unless the top level object's parent is actually a GraphCanvas. Almost
        // every method treats null as "detached" and returns early.
        return (parent.getParent() instanceof GraphCanvas) ?
                (GraphCanvas) parent.getParent() : null;
    }

    /**
     * Tests if the immediate parent of this object is a canvas
  	 * @return true if the parent is a GraphCanvas
     */
    public boolean isTopLevelObject()
    {
      return getParent() instanceof GraphCanvas;
    }

	/**
	 * Finds the highest(rank) node which has the GraphCanvas as Parent-Childant relationship
	 * @return highest dscending parent or null.
	 */
    public GraphicObject getTopLevelObject()
    {
            if(isTopLevelObject()) return this;
            if(getParent() instanceof GraphicObject)
            	return ((GraphicObject)getParent()).getTopLevelObject();
            return null;
    }

	double getTopLevelModelOriginX()
	{
		if(isTopLevelObject())
			return getModelOriginX();
		else if(getParent() instanceof GraphicObject)
		{
			// Nested origins accumulate up the chain, so a child at 5 inside a parent at 20
			// resolves to 25.
			return getModelOriginX() + ((GraphicObject)getParent()).getTopLevelModelOriginX();
		}
		return Double.MIN_VALUE;
	}

	double getTopLevelModelOriginY()
	{
		if(isTopLevelObject())
			return getModelOriginY();
		else if(getParent() instanceof GraphicObject)
		{
			return getModelOriginY() + ((GraphicObject)getParent()).getTopLevelModelOriginY();
		}
		return Double.MIN_VALUE;
	}

	Point getTopLevelModelOriginLocation()
	{
		if(isTopLevelObject())
			return getModelOriginLocation();
		else if(getParent() instanceof GraphicObject)
		{
			Point pos = getModelOriginLocation();
			Point parentPos = ((GraphicObject)getParent()).getTopLevelModelOriginLocation();
			pos.x += parentPos.x;
			pos.y += parentPos.y;
			return pos;
		}
		return null;
	}

	double getTopLevelModelX()
	{
		if(isTopLevelObject())
			return getModelX();
		else if(getParent() instanceof GraphicObject)
		{
			// The cached model x of this object is added to the raw origins of its ancestors.
			return getModelX() + ((GraphicObject)getParent()).getTopLevelModelOriginX();
		}
		return Double.MIN_VALUE;
	}

	double getTopLevelModelY()
	{
		if(isTopLevelObject())
			return getModelY();
		else if(getParent() instanceof GraphicObject)
		{
			return getModelY() + ((GraphicObject)getParent()).getTopLevelModelOriginY();
		}
		return Double.MIN_VALUE;
	}

	Point getTopLevelModelLocation()
	{
		if(isTopLevelObject())
			return getModelLocation();
		else if(getParent() instanceof GraphicObject)
		{
			Point pos = getModelLocation();
			Point parentPos = ((GraphicObject)getParent()).getTopLevelModelOriginLocation();
			pos.x += parentPos.x;
			pos.y += parentPos.y;
			return pos;
		}
		return null;
	}

	/**
	 * Get top parent location
	 * @return the point corresponding to the view location of an object
	 * which lives inside a HIERARCHY of objects.
	 */
	Point getTopLevelLocation()
	{
		if(isTopLevelObject())
			return getLocation();
		else if(getParent() instanceof GraphicObject)
		{
			Point pos = getLocation();
			Point parentPos = ((GraphicObject)getParent()).getTopLevelLocation();
			pos.x += parentPos.x;
			pos.y += parentPos.y;
			return pos;
		}
		return null;
	}

    public void setColor(Color color)
    {
        this.color = color;
    }

    public Color getColor()
    {
        return color;
    }

    public static void setDefaultColor(Color color)
    {
        defaultColor = color;
    }

	public static Color getDefaultColor()
	{
		return defaultColor;
	}
	
    public Color getSelectedColor()
    {
        return selectedColor;
    }
    
    /**
     * Set the color of selected objects.
     */
    public static void setDefaultSelectedColor(Color color)
    {
        defaultSelectedColor = color;
    }
    
    public static Color getDefaultSelectedColor()
    {
    	return defaultSelectedColor;	
    }
    /**
     * Test if this component is visible and the object's bounds contain argument x,y
     */
	public boolean contains(int x,int y)
	{
		GraphCanvas canvas = getGraphCanvas();

		if (!isVisible() || canvas == null)
			return false;
	
		Dimension size = getSize();
		
		x -= canvas.xTranslation;
		y -= canvas.yTranslation;
		return (x >= 0 && x < size.width &&
			     y >= 0 && y < size.height);
	}

	public boolean contains(Point p)
	{
		return contains(p.x, p.y);
	}

	/**
	* Get all visible outgoing directional links.
	* @return a Vector of visible child links
	*/
	public Vector getChildLinks() 
	{
		Vector v = new Vector();
		for (int i = 0; i < links.size(); i++) 
		{
			LinkObject link = (LinkObject) links.elementAt(i);
			
			GraphicObject gsource = link.getSourceNode();
			GraphicObject gtarget = link.getTargetNode();
			if (link.isDirectionEnabled() && gsource==this && link.isVisible() && (gtarget == null || gtarget.isVisible()))
			{
				v.addElement(link);
			}
		}

		return v;
	}

	/**
	* visible links only
	*/
	public int getChildCount() 
	{
		int count = 0;
		for (int i = 0; i < links.size(); i++) 
		{
			LinkObject link = (LinkObject) links.elementAt(i);
			GraphicObject gsource = link.getSourceNode();
			GraphicObject gtarget = link.getTargetNode();

			if (link.isDirectionEnabled() && gsource==this && link.isVisible() && (gtarget == null ||gtarget.isVisible()))
				count++ ;
		}
		return count;
	}

	/**
	* visible links only
	*/
	public Vector getParentLinks() 
	{
		Vector v = new Vector();
		for (int i = 0; i < links.size(); i++) 
		{
			LinkObject link = (LinkObject) links.elementAt(i);
					
			GraphicObject gsource = link.getSourceNode();
			GraphicObject gtarget = link.getTargetNode();
			// Unlike the child case, the source node is dereferenced without a null check, so
			// every directional link is assumed to have a source.
			if (link.isDirectionEnabled() && gtarget==this && link.isVisible() && gsource.isVisible())
			{
				v.addElement(link);
			}
		}
		return v;
	}

	/**
	* visible links only
	*/
	public int getParentCount()
	{
		int count = 0;
		for (int i = 0; i < links.size(); i++)
		{
			LinkObject link = (LinkObject) links.elementAt(i);
			GraphicObject gsource = link.getSourceNode();
			GraphicObject gtarget = link.getTargetNode();
			if (link.isDirectionEnabled() && gtarget==this && link.isVisible() && gsource.isVisible())
			{
				count++;
			}
		}
		return count;
	}

	/**
	* Visible non directional links only
	*/
	public Vector getNonDirectionalLinks() 
	{
		Vector v = new Vector();
		for (int i = 0; i < links.size(); i++) 
		{
			LinkObject link = (LinkObject) links.elementAt(i);
			
			if (!link.isDirectionEnabled() && link.isVisible())
				v.addElement(link);
		}

		return v;
	}

  	/**
	* Visible non directional links only
	*/
	public int getNonDirectionalLinksCount() 
	{
		int count=0;
		for (int i = 0; i < links.size(); i++) 
		{
			LinkObject link = (LinkObject) links.elementAt(i);
			if (!link.isDirectionEnabled() && link.isVisible())
				count++;
		}	
		return count;
	}
	
	public void setSelectionDecoration(SelectionDecoration selectionDecoration)
	{
		GraphCanvas canvas = getGraphCanvas();

		// enveloper object must be added to the canvas
		if(canvas != this.getParent() )
			return;
		
		// If decoration has been previously added then remove it from canvas
		if(canvas != null && this.selectionDecoration != null)
		{
			 canvas.remove(this.selectionDecoration);
			 // The wasAdded flag is reset so that addSelectionDecoration will insert the new
			 // decoration.
			 wasAdded = false;
		}

		this.selectionDecoration = selectionDecoration;
        if(this.selectionDecoration != null)
		{
			this.selectionDecoration.setTarget(this);
			addSelectionDecoration();
			
			if (isSelected)
				selectionDecoration.setVisible(true);
			else
				selectionDecoration.setVisible(false);
		}
		
        invalidate();
        validate();
	}

	private void addSelectionDecoration()
	{
		if(!wasAdded && selectionDecoration != null)
		{
			int i;
			boolean found = false;
			GraphCanvas canvas = getGraphCanvas();
			if(canvas == null) return;

			// decoration should be always over the component it is decorating
			for(i=0; i < canvas.getComponentCount() ;i++)
			{
				if(this == canvas.getComponent(i) )
				{
					found = true;
					break;
				}
			}
			if(found)
			{
				// The decoration is inserted at this object's index. In AWT, lower indices paint
				// on top, so the decoration is drawn above the object. If the object is not found
				// on the canvas, nothing is added and wasAdded stays false.
				canvas.add(selectionDecoration, i);
		 		wasAdded = true;
			}
		}
	}

	public void invalidate()
	{
		super.invalidate();
		if(selectionDecoration != null)
			selectionDecoration.invalidate();
	}

	public void validate()
	{
		super.validate();
		if(selectionDecoration != null)
			selectionDecoration.validate();
	}
	public SelectionDecoration getSelectionDecoration()
	{
		return selectionDecoration;
	}

	public void startResizing(int resizeQuadrant)
	{
		Point point = null;

		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null) return;
		resizingIsOn=true;
		
		point = getLocation();
		int w = getWidth();
		int h = getHeight();

		// anchor the rubberband at the corner opposite to the dragged handle
		if (resizeQuadrant == ResizableDecoration.NORTH
					|| resizeQuadrant == ResizableDecoration.NORTHWEST 
					|| resizeQuadrant == ResizableDecoration.NORTHEAST)
			point.y += h;

		if (resizeQuadrant == ResizableDecoration.WEST
					|| resizeQuadrant == ResizableDecoration.NORTHWEST 
					|| resizeQuadrant == ResizableDecoration.SOUTHWEST)
			point.x += w;
		
		canvas.rubberbandRectangle.anchor(point);
		canvas.listenerManager.postGraphicObjectEvent(
			this,
		    getBounds(),
		    GraphListenerManager.OBJECT_RESIZED, GraphicObjectEvent.STARTED);

       
		// The NORTH and SOUTH handles keep the width fixed, and WEST and EAST keep the height fixed, so
		// those handles resize along one axis only.
		if (resizeQuadrant == ResizableDecoration.NORTH || resizeQuadrant == ResizableDecoration.SOUTH)
			canvas.rubberbandRectangle.setConstantWidth(w);
		
		if (resizeQuadrant == ResizableDecoration.WEST || resizeQuadrant == ResizableDecoration.EAST)
			canvas.rubberbandRectangle.setConstantHeight(h);

		canvas.rubberbandRectangle.setGridRubberbandingEnabled(canvas.isSnapToGridEnabled());

		oldRect=null;
	}

	public void continueResizing(Point point)
	{
		if(!resizingIsOn) return;
		
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null) return;
		canvas.rubberbandRectangle.stretch(point);
		Point upLeft = canvas.rubberbandRectangle.getUpperLeft();
		
		if (upLeft == null) return;

		point = canvas.rubberbandRectangle.getLowerRight();
		if (point == null) return;

		Rectangle rect = new Rectangle(upLeft.x, upLeft.y, point.x-upLeft.x,point.y-upLeft.y);
		// A move event is posted only when the rubberband rectangle actually changes, which avoids
		// duplicate events for each mouse-motion tick.
		if(oldRect == null || !oldRect.equals(rect))
		{
			oldRect=rect;
			
			canvas.listenerManager.postGraphicObjectEvent(
					this,
					rect,
					GraphListenerManager.OBJECT_RESIZED, GraphicObjectEvent.CONTINUED);
		}
	}

	public void endResizing(Point point)
	{
		if(!resizingIsOn) return;
		
		GraphCanvas canvas = getGraphCanvas();
		if(canvas == null) return;
		canvas.rubberbandRectangle.end(point);

	    
		// Resizing is switched off before the early returns below, so a degenerate rubberband
		// still ends the resize state.
		resizingIsOn = false;
		Point upLeft = canvas.rubberbandRectangle.getUpperLeft();
		
		if (upLeft == null) return;

		point = canvas.rubberbandRectangle.getLowerRight();
		if (point == null) return;

		Rectangle rect = new Rectangle(upLeft.x, upLeft.y, point.x-upLeft.x,point.y-upLeft.y);

		canvas.listenerManager.postGraphicObjectEvent(
			this,
			rect,
			GraphListenerManager.OBJECT_RESIZED, GraphicObjectEvent.ENDED);
		canvas.paintGraph();
	}

	/**
	 * Set the cache validity of this object and of its child components
	 */
	protected void setChildCachesValid(boolean b)
	{
		// The flag is set on the whole subtree, not just on this object.
		setCacheValid(b);
		for (int i = 0; i < getComponentCount(); i++)
			if (getComponent(i) instanceof GraphicObject)
				((GraphicObject) getComponent(i)).setChildCachesValid(b);
	}

	/**
	 * Set this cache valid or invalid
	 * The setModel* methods also invalidate the parent hierarchy
	 * through the <b>setParentCachesValid()</b> call
	 */
	protected void setCacheValid(boolean b) {
		validModelCache = b;
		}

	/**
	 * Only ancestors are affected; this object's own flag is left unchanged.
	 */
	protected void setParentCachesValid(boolean b)
	{
		if(getParent() instanceof GraphicObject)
		{
			((GraphicObject)getParent()).setParentCachesValidHelper(b);
		}

	 }

	// self dispatching helper method
	 private void setParentCachesValidHelper(boolean b)
	{
		setCacheValid(b);
		 	    
		 // continue up the hierarchy while the parent is a GraphicObject
		if(getParent() instanceof GraphicObject)
		 {
			((GraphicObject)getParent()).setParentCachesValidHelper(b);
	 	  }

	  }
	/**
	 * Retrieve the cache valid/invalid flag.
	 */
	protected  boolean isCacheValid() {
	 return  validModelCache;
	}

    
    /**
     * Marks the cache valid and revalidates the selection decoration
     */
	protected  void updateCache() 
    {
		// No geometry is recomputed here. The model fields are already authoritative, so the cache
		// flag is set valid and only the decoration is revalidated.
		setCacheValid(true);
		{
			if(selectionDecoration != null)
			{
				System.out.println("Validating selection decoration");
				selectionDecoration.validate();
			}
		}
    }
    
    protected void recalculateSelectionDecorationPosition()
    {
    		if(selectionDecoration != null)    	
    			{
    	      	selectionDecoration.validate();
    	}
    }
    
    // Reset the link's cache to recalculate line positions when view changes at this icon
    void resetLinks() 
    {
		// Each attached link, and the links of every descendant, is invalidated so their endpoints
		// are recomputed after this object moves.
		for (int i = 0; i < links.size(); i++)
			((LinkObject) links.elementAt(i)).setChildCachesValid(false);

		for (int i = 0; i < getComponentCount(); i++)
			if (getComponent(i) instanceof GraphicObject)
				((GraphicObject) getComponent(i)).resetLinks();

	}
	
	// Search the hierarchy for areas with highlight.
	void setHighlightingColor(Color color) {
		for (int i = 0; i < getComponentCount(); i++)
			if (getComponent(i) instanceof GraphicObject)
				((GraphicObject) getComponent(i)).setHighlightingColor(color);
	}

	// Search the hierarchy for areas with highlight.
	void removeHighlighting() {
		for (int i = 0; i < getComponentCount(); i++)
			if (getComponent(i) instanceof GraphicObject)
				((GraphicObject) getComponent(i)).removeHighlighting();
	}

    // Pass the print color to the child nodes and composites.
    void setPrintNodeColor(Color color)
    {
      for(int i =0; i < getComponentCount() ;i++)
              if(getComponent(i) instanceof GraphicObject)
              {
                          GraphicObject g = (GraphicObject)getComponent(i);
							
                          if(g instanceof NodeObject)
                               ((NodeObject)g).setPrintNodeColor(color);
                          else if(g instanceof CompositeObject)
                               ((CompositeObject)g).setPrintNodeColor(color);
              }
    }

    // Restore the colors of the child nodes and composites.
    void restoreNodeColors()
    {
      for(int i =0; i < getComponentCount() ;i++)
              if(getComponent(i) instanceof GraphicObject)
              {
                          GraphicObject g = (GraphicObject)getComponent(i);
							
                          if(g instanceof NodeObject)
                               ((NodeObject)g).restoreNodeColors();
                          else if(g instanceof CompositeObject)
                               ((CompositeObject)g).restoreNodeColors();
              }
    }

	// search the children for an enveloped composite object
	int getPlainView() 
	{
		for (int i = 0; i < getComponentCount(); i++)
			if (getComponent(i) instanceof CompositeObject)	 
				return ((CompositeObject) getComponent(i)).getPlainView();
		// With no composite child, the default view values are 0 for plain and 1 for focused.
		return 0;
	}

	// search the children for an enveloped composite object
	int getFocusedView() 
	{
		for (int i = 0; i < getComponentCount(); i++)
			if (getComponent(i) instanceof CompositeObject)
				return ((CompositeObject) getComponent(i)).getFocusedView();
		return 1;
	}

	/* Pass the plain view to the enveloped composite objects.
	 */
	void setPlainView(int i) {
		for (int j = 0; j < getComponentCount(); j++)
			if (getComponent(j) instanceof CompositeObject)
				((CompositeObject) getComponent(j)).setPlainView(i);

	}

	/* Pass the focused view to the enveloped composite objects.
	 */
	void setFocusedView(int i) {
		for (int j = 0; j < getComponentCount(); j++)
			if (getComponent(j) instanceof CompositeObject)
				((CompositeObject) getComponent(j)).setFocusedView(i);
	}
    double getModelXOnly()
    {
        return xPosModel;
    }

    double getModelYOnly()
    {
            return yPosModel;
    }

    Point getAnchor()
    {
        // A copy is returned so callers cannot move the stored anchor. setAnchor likewise copies
        // the coordinates rather than keeping the caller's point.
        return new Point(anchor);
    }

    void setAnchor(Point p)
    {
    	anchor.x = p.x;
    	anchor.y = p.y;
    }
    Point getCursorPosition()
    {
        return new Point((int)xCursor,(int)yCursor);
    }

    void setCursorPosition(Point p)
    {
        xCursor = p.x;
        yCursor = p.y;
    }

	/**
	 * @return visible position
	 */
    Point getCursorVisiblePosition()
	{
		return new Point((int)xVisCursor,(int)yVisCursor);
	}
	
	/**
	 * @param p Visible position
	 */
	void setCursorVisiblePosition(Point p)
	{
		xVisCursor = p.x;
		yVisCursor = p.y;
	}

    Point getLast()
    {
        // Unlike getAnchor, this returns the live point, so a caller's changes alter the stored
        // value.
        return lastPoint;
    }

    void setLast(Point p)
    {
        lastPoint.x = p.x;
        lastPoint.y = p.y;
    }

    /**
     * Add a link to this object
     */
	void addLink(LinkObject link)
	{
		links.addElement(link);
	}
    /**
     * Remove a link to this object
     */
	void removeLink(LinkObject link)
	{
		links.removeElement(link);
	}
    
     /**
     *  Use this to get the real model links, not the cloned ones
     */    
	protected Vector getLinks()
	{
		return links;
    }
	
	/**
	 * return visible links only
	 */
    Vector getVisibleLinks() 
    {
        Vector v = new Vector();
        for (int i = 0; i < links.size(); i++) 
        {
            LinkObject link = (LinkObject) links.elementAt(i);
            if (link.isVisible())
                v.addElement(link);
        }
        return v;
    }

	void setSnapped(boolean b)
	{
		isSnapped = b;
	}
	
	boolean isSnapped()
	{
		return isSnapped;
	}
    /**
     * Object id
     */
    int getId()
    {
        return id;
    }

    void setId(int uid)
    {
        id = uid;
	}

	void superSetBounds(Rectangle r) 
	{
		super.setBounds(r);
	}

	void superSetBounds(int x, int y, int width, int height) 
	{
		super.setBounds(x, y, width, height);
	}

	static boolean isPopupTrigger(MouseEvent e) 
	{
		// Right button detection uses the modifier mask, not MouseEvent.isPopupTrigger().
		return (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
	}

	/**
	 * Sync model and view coordinates.
	 * Resets the links, invalidates the caches and, for a top level object,
	 * updates the view bounds and notifies the canvas observers.
	 */
	private void syncModelView(boolean cacheState) 
    {
    	resetLinks();
    
    	if(cacheState) setCacheValid(false);
		setParentCachesValid(false);
		
		GraphCanvas canvas = getGraphCanvas();
		if(canvas != null)
		{
			// The bounds write and canvas notification happen only for objects placed directly on
			// the canvas. Nested objects are repositioned through their top level parent.
			if(isTopLevelObject())
			{
				Rectangle r = getBounds();
				// super.setBounds is written directly, bypassing this class's setBounds, which
				// would convert back to model and re-enter this method.
				superSetBounds(r.x, r.y, r.width, r.height);
				
				
			canvas.adjustField(this, true);
			
			// dirty trick to append links to canvas. The only bad/ugly point is that
			// when top level object is changes  ---> should avoid if possible
			Vector links = new Vector();
			for (int i = 0; i < this.links.size(); i++)
			   links.addElement(this.links.elementAt(i));
			canvas.updateInverseTable(links);
			links.removeAllElements();
			
				this.invalidate();
				this.validate();
				if(canvas.getNotifier() != null){
					canvas.getNotifier().notifyObservers(canvas);
				}
			
			}
		}
	}
	
	/*
	 * super.getBounds
	 */ 
	Rectangle superGetBounds() 
	{
		return super.getBounds();
	}
	/**
	 * Pass the event to the top level object in the tree hierarchy
	 * which has the GraphCanvas as parent.
	 */
	private void distributeToTopObject(MouseEvent e, GraphicObject top) 
	{
	    Point thisLocation = getTopLevelLocation();
	    Point topLocation  = top.getLocation();
		// Motion events are shifted into the top object's frame, dispatched, and shifted back,
		// reusing the same event. Other events are copied into a new event whose source is the top
		// object.
		if(e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_MOVED) 
		{
		  e.translatePoint(thisLocation.x - topLocation.x ,thisLocation.y - topLocation.y);
		  top.processMouseMotionEvent(e);
		  e.translatePoint(-(thisLocation.x - topLocation.x) ,-(thisLocation.y - topLocation.y));
		}
		else
	          top.processMouseEvent(new MouseEvent(top,e.getID(), e.getWhen(), e.getModifiers(),
		                                       e.getX() + thisLocation.x - topLocation.x,
		                                       e.getY() + thisLocation.y - topLocation.y,
		                                       e.getClickCount(),e.isPopupTrigger()));
	
	}

    public Class getCustomToolTipClass()
    { 
    	return classCustomToolTip;
    }
    
    public void setCustomToolTipClass(Class c)
    {
        classCustomToolTip = c;
        for(int i =0; i < getComponentCount() ;i++)
            if(getComponent(i) instanceof GraphicObject)
                ((GraphicObject)getComponent(i)).setCustomToolTipClass(c);
    }
    
    public JToolTip createToolTip()
    {
        if(classCustomToolTip != null)
        {
            try
            {
                return (JToolTip) (classCustomToolTip.newInstance());

            }catch(Exception ex){
               return super.createToolTip();
            }
        }else
         return super.createToolTip();
    }
    
    public void prepareForPrint(boolean b){}
    
    /**
     * Releases the link and listener references
     */
     public void shutdown()
     {
		// After shutdown, the link methods throw on the null vector, so this object must not be
		// used again.
		links = null;
		mouseListeners = null;
		mouseMotionListeners = null;
     }
	/**
	 * Sets the cached, non model, view attributes. Lays out this object,
	 * initializes all child graphic objects recursively and then
	 * recalculates the view position and size.
	 */
	public void setupInitialCacheValues() {
		// Children are laid out and initialised before this object's own view location is
		// recomputed.
		doLayout();
		Component[] arr = this.getComponents();
		for(int i=0; i< arr.length ; i++)
		{
			if(arr[i] instanceof GraphicObject)	
				((GraphicObject)arr[i]).setupInitialCacheValues();
		}
		
		
		// recalculate view positions and dimensions so that cached values 
		// are correctyl set
		double x1 = getModelX();
		double y1 = getModelY();
		// The view location is written with super.setLocation so that it stays untouched by the
		// model conversion in setLocation(Point); getWidth() is then called only for its side
		// effect of syncing the view size while the canvas is in its main paint.
		super.setLocation(transformToViewX(x1, y1), transformToViewY(x1, y1));
		getWidth();
		setCacheValid(true);
	}

	class GraphicObjectMouseMotionCommand implements MouseMotionListener
	{
		private Point dragPoint = new Point(0,0);
		private int dragSens = 4;
		GraphicObject thisObj;

        /**
         * Translate event, and sens for resize. Distribute drag to canvas
         * @param e MouseEvent
         */
		public void mouseDragged(MouseEvent e)
		{
            GraphCanvas canvas = getGraphCanvas();
            if (canvas == null) return;
            mouseDraggedHelper(e, canvas);
		}

		public void mouseDraggedHelper(MouseEvent e, GraphCanvas canvas)
		{
            // forget it if the rubberbanding is off
            if(!canvas.isRubberbandingEnabled) return;

            GraphicObject top = thisObj.getTopLevelObject();
            if(thisObj != top)
            {
                distributeToTopObject(e, top);
                return;
            }

			dragPoint.x = e.getX() + getX();
            dragPoint.y = e.getY() + getY();

			if (canvas.dragAnchor == null) return;


			 // Dragging starts only after the pointer moves at least 4 pixels from the anchor on
			 // some axis, so small jitters during a click are not treated as moves.
			 if(!canvas.isRubberbanding &&
			 	(Math.abs(canvas.dragAnchor.x - dragPoint.x) < dragSens) && 
			 	(Math.abs(canvas.dragAnchor.y - dragPoint.y) < dragSens))
					 	return;

			canvas.isRubberbanding = true;

           	if(!canvas.listenerManager.isLinkCreation)
			{
                // The notReady flag is set when a selection is posted on mouse down, and it
                // suppresses move events until the canvas clears it.
                if(canvas.notReady) return;

                 canvas.listenerManager.postMove(dragPoint, MoveEvent.CONTINUED, null);
             }
             else canvas.continueDragging(dragPoint);

            
		}

		public void mouseMoved(MouseEvent e)
		{
			GraphCanvas canvas = getGraphCanvas();
            if (canvas == null) return; // fast exit; no cheks needed in external methods.

		}
	}
    class GraphicObjectMouseCommand implements MouseListener
    {
        private boolean wasSelected = false;
        GraphicObject thisObj;
        private Dispatcher dispatcher;

        public void mousePressed(MouseEvent e)
        {
            GraphCanvas canvas = getGraphCanvas();
            if (canvas == null) return;
			mousePressedHelper(e, canvas);
		}

			private void mousePressedHelper(MouseEvent e, GraphCanvas canvas) 
			{

				canvas.requestFocus();

				// avoid executing other actions except editing if clier count is not 1
				if (e.getClickCount() > 1) 
					return;

				Point pt;
				GraphicObject top = thisObj.getTopLevelObject();
				if (thisObj != top) 
				{
					distributeToTopObject(e, top);
					return;
				}
				pt = new Point(e.getX() + getX(), e.getY() + getY());

				wasSelected = isSelected();

				boolean isValid = true;
				// When eventButton is MOUSE_BUTTON1, only left-button presses act. Otherwise any button
				// proceeds.
				if (canvas.eventButton == GraphCanvas.MOUSE_BUTTON1)
					isValid = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;


				if (!isValid)
					return;

				canvas.listenerManager.anchorPoint = pt;
				canvas.isRubberbandingEnabled = true;


				if (canvas.listenerManager.isLinkCreation) 
				{
					if (canvas.listenerManager.getLinkCreateListeners().size() == 0)
						return;


					// in order to be able to hyperlink and resize even linkobjects 
					if (top instanceof LinkObject) 
						return;
					
					LinkCreateEvent lce = new LinkCreateEvent(canvas, top, pt, LinkCreateEvent.START_LINK);
					canvas.listenerManager.postEvent(lce);

					
					ptMouseDown = e.getPoint();
					
					// A LinkCreate listener can disable rubberbanding during postEvent, which
					// cancels the drag.
					if (!canvas.isRubberbandingEnabled)
						return;

					canvas.startDragging(pt, top, GraphCanvas.LINKRUBBERBAND);
                     
				} 
				else 	// standard item move operation
				{
					if (canvas.listenerManager.getMoveListeners().size() != 0) 
					{
						boolean nolinks = true;
						GraphicObject array[] = null;

						// A selected object drags the whole selection, unless that selection
						// consists only of links. In that case, and for an unselected object, only
						// this object is moved.
						if (top.isSelected()) 
						{
							array = canvas.getSelectedObjects();
							// Check for links

							for (int i = 0; i < array.length; i++) 
							{

								if (!(array[i] instanceof LinkObject)) 
								{
									nolinks = false;
									break;
								}
							}
						}

						if (nolinks) 
						{
							array = new GraphicObject[1];
							array[0] = top;
						}
						canvas.listenerManager.postMove(pt, MoveEvent.STARTED, array);


						canvas.dragAnchor = pt;
					}

					// selection triggered on mouse down
					if (canvas.selectionTrigger == GraphCanvas.ON_MOUSE_DOWN) 
					{

						if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) 
						{
							canvas.notReady = true;
							canvas.listenerManager.postSelect(top, SelectEvent.ADDED);
						} 
						else if (!top.isSelected()) 
						{
							canvas.notReady = true;
					        canvas.listenerManager.postSelect(top, SelectEvent.SELECTED);
						}
					}
				}

			}

        /**
        *  Handles the end of a link creation, a move or a selection
        *  @param e MouseEvent
        */
        public void mouseReleased(MouseEvent e)
        {
            GraphCanvas canvas = getGraphCanvas();
            if (canvas == null) return;
			mouseReleasedHelper(e, canvas);
        }

			public void mouseReleasedHelper(MouseEvent e, GraphCanvas canvas)
			{
				Point pt;

				if(e.getClickCount() > 1) return;

				GraphicObject top = thisObj.getTopLevelObject();
				if(thisObj != top)
				{
					distributeToTopObject(e, top);
					return;
				}

				pt = new Point(e.getX() + getX(), e.getY() + getY());

				boolean isValid = true;
				if (canvas.eventButton == GraphCanvas.MOUSE_BUTTON1)
					isValid = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
				

				if (!isValid) return;
				
				if (canvas.getNotifier() != null)
					canvas.getNotifier().notifyObservers(canvas);

				if (canvas.listenerManager.isLinkCreation)
				{
					// double linking 
					if(!e.getPoint().equals(ptMouseDown))
					{
						GraphicObject target = canvas.getObjectAt(pt);
						canvas.listenerManager.
										postLinkCreate(target, pt);
						if(canvas.listenerManager.isSingle)
							canvas.listenerManager.cancelCreation(); 
					}
					// erase the previous anchor
					ptMouseDown = null;
					
					canvas.setDraggedObject(null);
					canvas.dragAnchor = null; // the canvas will be responsible for painting the dragged objmagini.
					canvas.isRubberbanding = false;
					return;
				}

				canvas.setAutoScrolling(false);

				canvas.transformToModel(pt); // translate to model space

				if (!canvas.isRubberbanding)
				{
					//  item launching, expansion and  item selection are mutually exclusive events.
						// expand first
	                    if(canvas.listenerManager.postExpand(top, pt))
	                    {
	                        canvas.isRubberbandingEnabled = false;
	                        return;
	                    }

				    	// a click on an already selected object starts text editing
				    	if(((canvas.selectionTrigger == GraphCanvas.ON_MOUSE_DOWN && wasSelected) || 
				    	   (canvas.selectionTrigger == GraphCanvas.ON_MOUSE_UP && isSelected()))
				    	   && !isPopupTrigger(e) && (e.getModifiers() & InputEvent.CTRL_MASK) == 0)
				    	{
                    if(dispatcher == null)
                        dispatcher = new Dispatcher(canvas);

				   if(e.getClickCount() == 1)
				   {
				        // you must have single mouse clicks events dispatched in order to
				        // avoid keyboard invocation interpreted as mouse pressed/clicked/released
				       dispatcher.topObj = top;
                       dispatcher.point  = pt;
                       if(canvas.textField == null)
                            dispatcher.isAllowed = true;
                       else
                           dispatcher.isAllowed = false;


						// dispatch the text field to the listenerManager after a delay
                       Timer timer = new Timer(500,dispatcher);
                       timer.setRepeats(false);
                       timer.setCoalesce(true);
                       timer.start();
				   }
				   else
                        dispatcher.isAllowed = false;
				    canvas.isRubberbandingEnabled = false;
				    	}

				}
				else // a selection box has been drawn
				{
                    // post the mouse up after the translation
                    canvas.listenerManager.postMove(pt, MoveEvent.ENDED, null);
                    //releasing ddrag/droppped mng
                    canvas.setDraggedObject(null);
                    
                    canvas.dragAnchor = null; // the canvas will be responsible for painting the dragged objmagini.
                    canvas.isRubberbanding = false;

					GraphicObject array[] = canvas.getSelectedObjects();
					// If this object is part of the selection after a drag, the selection is left
					// as it is.
					for(int i=0; array != null && i < array.length; i++)
						if(top == array[i]) return;
				}

				// selection triggered on mouse up
				if(canvas.selectionTrigger == GraphCanvas.ON_MOUSE_UP)
				    if((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
				    {
				        canvas.listenerManager.postSelect(top, SelectEvent.ADDED);
				    }else
				        canvas.listenerManager.postSelect(top, SelectEvent.SELECTED);

	            canvas.isRubberbandingEnabled = false;
			}

        public void mouseEntered(MouseEvent e)
        {


            GraphCanvas canvas = getGraphCanvas();
            if (canvas == null) return;
			canvas.setMouseInside(true);


        }

        public void mouseExited(MouseEvent e)
        {
            GraphCanvas canvas = getGraphCanvas();
            if (canvas == null) return;
        }

        public void mouseClicked(MouseEvent e)
        {
			GraphCanvas canvas = getGraphCanvas();
			 if (canvas == null)
			        return;
			    GraphicObject top = thisObj.getTopLevelObject();
			    if(thisObj != top)
			    {
			        distributeToTopObject(e, top);
			
			        return;
			    }   
        }

        class Dispatcher implements ActionListener
        {
            private GraphCanvas canvas;
            GraphicObject topObj;
            Point point;
            boolean isAllowed = true;

            public Dispatcher(GraphCanvas nd)
            {
                this.canvas = nd;
            }
            public void actionPerformed(ActionEvent actionevent)
            {
                if(isAllowed)
                {
                    canvas.listenerManager.postTextField(topObj, point);
                    isAllowed = false; // disable after first use
                }
            }
        }
    }

}
