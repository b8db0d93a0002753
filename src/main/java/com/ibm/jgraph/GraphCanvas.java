package com.ibm.jgraph;

import com.ibm.db2.tools.common.CommonUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The <code>GraphCanvas</code> class can be used to create a
 * directed graph in your java program.
 * Items are added to the canvas via the {@link #add(GraphicObject)}
 * method. Graph layout is done by a {@link GraphLayoutManager}.
 * An overview can be shown (by using the
 * {@link #showOverview(JFrame)} method) for easy navigation of the canvas.
 * Zooming is accessible with the {@link #setZoomFactor(double)} method.
 * The grid can be made visible, as well as having snap-to-grid
 * capabilities enabled. This is done with the
 * {@link #setGridVisible(boolean)} and the
 * {@link #setSnapToGridEnabled(boolean)} methods, respectively. The snap-type
 * for the grid can be set to UPPERLEFT_SNAP or CENTER_SNAP
 * by calling {@link #setSnapType(int)}.
 * <p>
 *
 * Listeners can be added to the GraphCanvas, for listening for expand/collapse
 * events, select events, text field events, move events, link creation events
 * and graphic object events.
 * @see com.ibm.jgraph.LinkObject
 */

public class GraphCanvas extends JPanel implements ComponentListener, FocusListener {

  /**
   * Used to change GraphCanvasEvent type to NONERUBBERBAND.
   */

  public final static int NONERUBBERBAND		= 0;

  /**
   * Used to change GraphCanvasEvent type to NODERUBBERBAND.
   */

  public final static int NODERUBBERBAND        = 1;

  /**
   * Used to change GraphCanvasEvent type to LINKRUBBERBAND.
   */

  public final static int LINKRUBBERBAND        = 2;

  /**
   * Used to change GraphCanvasEvent type to LINKDRAGRUBBERBAND.
   */

  public final static int LINKDRAGRUBBERBAND    = 3;

  /**
   * Used to change GraphCanvasEvent type to RECTANGLERUBBERBAND.
   */

  public final static int RECTANGLERUBBERBAND   = 4;

  /**
   * Used to snap an object to a grid point with an offset such
   * that the center of the object is placed on the grid point.
   */

  public final static int CENTER_SNAP      	= 5;

  /**
   * Used to snap an object to a grid point with its upper left-hand
   * corner.
   */

  public final static int UPPERLEFT_SNAP      	= 6;

  /**
   * Used to specify the type of graph orientation.
   */
  public final static int TOP_TO_BOTTOM	= 7;

  /**
   * Used to specify the type of graph orientation.
   */
  public final static int BOTTOM_TO_TOP	= 8;

  /**
   * Used to specify the type of graph orientation.
   */
  public final static int LEFT_TO_RIGHT	= 9;

  /**
   * Used to specify the type of graph orientation.
   */
  public final static int RIGHT_TO_LEFT	= 10;

  /**
   * Used to specify the type of alignment.
   */
  public final static int ALIGN_LEFT	= 11;

  /**
   * Used to specify the type of alignment.
   */
  public final static int ALIGN_CENTER	= 12;

  /**
   * Used to specify the type of alignment.
   */
  public final static int ALIGN_RIGHT	= 13;

  /**
   * Used to specify the type of alignment.
   */
  public final static int ALIGN_TOP	= 14;

  /**
   * Used to specify the type of alignment.
   */
  public final static int ALIGN_BOTTOM	= 15;

  /**
   * Used to specify an event trigger.
   */
  public final static int ON_MOUSE_UP = 16;

  /**
   * Used to specify an event trigger.
   */
  public final static int ON_MOUSE_DOWN = 17;

  /**
   * Used to specify an event trigger.
   */
  public final static int ON_MOUSE_DRAG = 18;

  /**
   * Used to specify an event source.
   */
  public final static int MOUSE_BUTTON1 = 19;

  /**
   * Used to specify an event source.
   */
  public final static int MOUSE_BUTTON_ANY = 20;

  static public Vector instances = new Vector();

  private GraphLayoutManager layoutManager = new NarcLayout();

  // The following hold layout information.

  private GraphCanvasGrid theGrid;
  private int vgap = 40;
  private int hgap = 15;
  private Insets insets = new Insets(0, 0, 0, 0);
  private int graphOrientation = TOP_TO_BOTTOM;
  private boolean isAdjustGraphCenter = false;
  private boolean isNarcLinks = false;
  // Graph rectangle.

  private Rectangle graphRectangleCache = new Rectangle(0, 0, 0, 0);
  private Rectangle graphBoundsCache    = new Rectangle(0, 0, 0, 0);

    protected int boundsCacheCounter = 0;
    protected int lastCalculatedBoundsCounter = 0;
    protected boolean bBoundsCacheEnabled = false;

  // Scrolling.

  private boolean scrollOnObjectAdd          = true;

  // Canvas manipulation data members.

  private JFrame         frame;
  private boolean          token                 = true;
  private boolean          isAutoScrolling       = false;
  private boolean          isPaint               = true;
  private int              scrollHorizontal;
  private int              scrollVertical;
  private Point stretchPoint = new Point(0, 0);
  private boolean          isFirstInit           = true;
  private boolean          firstAutoScroll       = true;
  private static int       autoScrollCount       = 0;
  // Drawing data members.

  private GraphicObject draggedObject;
  private double           xPos           = 0;
  private double           yPos           = 0;
  private double           xCur           = Double.NaN;
  private double           yCur           = Double.NaN;
  private double           widthCur       = Double.NaN;
  private double           heightCur      = Double.NaN;
  private boolean          stoppedNodeRubberbanding;
  private Dimension        draggedObjectSize;
  private Point  draggedObjectCursorPos;
  private Point anchorWinPos;

  // Selection and text field data members.

  private Vector selectedObjects = new Vector();
  ParentGraph   parentGraphCanvas;
  private Color backgroundColor;
  TextFieldObject textField;
  private TextAreaObject  textArea;
  private int               fontKey;

  // Canvas activity information.

  private int      currRubberbandType = NONERUBBERBAND;
  private boolean  mouseInside        = true;
  private boolean  isHighlightingOn   = false;
  private Color highlightingColor  = Color.orange;
  private boolean  isSetFirstStretch  = true;
  private boolean  hasFocus           = false;
  private int        unit = 0;
  private long       scrollTime = 0;

  //Transformation matrix.

  private double[][] ST           = new double[3][3];
  private double[][] ST_CURRENT   = new double[3][3];
  private double[][] ST_PRINT	  = new double[3][3];

  private Vector objectContainer = new Vector();

  //listener manager, manages all of the listeners for this graphCanvas.
  GraphListenerManager listenerManager;

  // Print data members.

  private static final double PAGEWIDTH = 8.0;
  private static final double PAGEHEIGHT = 10.5;
  private double  printZoomFactorX;
  private double  printZoomFactorY;
  private boolean printOn;
  private boolean printDialogOn;

  private Point currentPrintPosition = new Point(0, 0);

  private boolean groupSelected = false;
  private Point   startPrint    = new Point(0, 0);
  private int              printWidth;
  private int              printHeight;
  private boolean          printSelectionArea;
  private Vector                horPoints;
  private Vector                verPoints;
  private Point horPoint;
  private Point verPoint;
  private boolean drawPages     = false;
  private boolean previewOn     = false;
  private String pageNumber     = "";
  private String timeStamp      = "";
  private String modelName      = "";

  // Expand/collapse data members.

  private NodeObject expandObj = null;
  private int expandType = -1;

  // Fixed size. The user can set the GraphCanvas to be fixed.

  private boolean   isFixedSizeEnabled = false;
  private Dimension fixedSize          = new Dimension(0, 0);

  boolean notReady = false;
  boolean noFieldAdjustment  = false;
  int     xTranslation       = 0;
  int     yTranslation       = 0;
  int     xTranslationNew    = 0;
  int     yTranslationNew    = 0;
  int     xTranslationOld    = 0;
  int     yTranslationOld    = 0;
  boolean needToSync         = false;

  // GUI management objects.

  RubberbandLinkObject     rubberbandLinkObject     =
      new RubberbandLinkObject(this);
  RubberbandLinkDragObject rubberbandLinkDragObject =
      new RubberbandLinkDragObject(this);
  RubberbandNodeObject     rubberbandNodeObject     =
      new RubberbandNodeObject(this);
  RubberbandRectangle      rubberbandRectangle      =
      new RubberbandRectangle(this);
  private ObservableClass   notifier;
  private OVFrame                OViewFrame;
  OVCanvas                ovCanvas;
  private Vector            nodeLinks;
  private Vector rubberbandNodeLinkDragObjects;

  // ID data members.

  private static int count = 0;
  int                localCount;
  private int        currId            = 0;
  private boolean    OVResizingOn      = false;
  private static final int INCREMENT = 15;
  private static final int DECREMENT = 16;
  private static final int NONE      = 17;
  private static final int VERTICAL_AND_HORIZONTAL = 18;
  Point        dragAnchor            = null;
  boolean            isRubberbanding          = false;
  boolean            isRubberbandingEnabled   = true;
  int                selectionTrigger         = ON_MOUSE_UP;
  int                eventButton              = MOUSE_BUTTON1;

  //selection decoration used for grouped objects.

  private BoxDecoration groupDecoration  = new BoxDecoration(new Dimension(7, 7), false);

  //clip rectangle of the last children paint.

  Rectangle newClip;

  //determines if GraphCanvas.this is painting itself in the main view.
  boolean isMainPaint = true;

  boolean autoCentered = true;

  //Flag for the operation of ScaleToFit.

  private boolean scaleToFit = true;

  //Flag for text print of the model tree.
  private String selectedFontName = "";
  private String selectedFontSize = "";
  private boolean printTime = false;
  private boolean textPrint = false;
  private String  savedText = "";

  //Page size used for the scale to fit factor.

  private int myPageHeight = 750;
  private int myPageWidth  = 550;

  //used to save/restore the node positions and link bend points around a layout.

  private Hashtable graphLayoutData;

  //used to save/restore the graph position.

  private Point relPosSave;

  //used to save/restore the graph zoom-factors.

  private double zoomXSave;
  private double zoomYSave;

  public static int paintCount = 0;

  /**
   * Constructs a new <code>GraphCanvas</code> with a white
   * <code>Color</code>.
   */

  public GraphCanvas() {
    this(Color.white, new Font("SansSerif", Font.PLAIN, 14));
  }

  /**
   * Constructs a new <code>GraphCanvas</code> with the specified
   * background <code>Color</code>.
   * @param color the new background color for this canvas.
   */

  public GraphCanvas(Color color, Font font) {
    this(null, color, font);
  }

  /**
   * Constructs a new <code>GraphCanvas</code> with the specified
   * background <code>Color</code>.
   * @param color the new background color for this canvas.
   */

  public GraphCanvas(ParentGraph parentGraphCanvas, Color color, Font font) {
    // Each instance takes a running number, and only a weak reference is kept in the shared list
    // so it does not keep canvases alive. Freed entries are pruned on each construction.
    count++;
    localCount = count;

    CommonUtils.removeFreedReferences(instances);
    instances.addElement(new WeakReference(this));
    this.parentGraphCanvas = parentGraphCanvas;

    setBackground(color);

    // Set up initial configuration.

    theGrid = new GraphCanvasGrid();
    theGrid.setZoomFactorX(1);
    theGrid.setZoomFactorY(1);
    Point relativePosition = getRelativePosition();

    // ST starts as scale-by-zoom plus translate-by-relative-position in homogeneous form. ST_PRINT
    // starts as the identity.
    ST[0][0] = theGrid.getZoomFactorX();
    ST[0][1] = 0;
    ST[0][2] = relativePosition.x;
    ST[1][0] = 0;
    ST[1][1] = theGrid.getZoomFactorY();
    ST[1][2] = relativePosition.y;
    ST[2][0] = 0;
    ST[2][1] = 0;
    ST[2][2] = 1;

    ST_PRINT[0][0] = 1;
    ST_PRINT[0][1] = 0;
    ST_PRINT[0][2] = 0;
    ST_PRINT[1][0] = 0;
    ST_PRINT[1][1] = 1;
    ST_PRINT[1][2] = 0;
    ST_PRINT[2][0] = 0;
    ST_PRINT[2][1] = 0;
    ST_PRINT[2][2] = 1;

    // ST_CURRENT is the same array as ST, not a copy. resetPositions relies on that identity to
    // detect normal viewing.
    ST_CURRENT = ST;

    fontKey = FontManager.get().addFont(font);

    // Set up listeners.

    listenerManager = new GraphListenerManager(this);
    // The listener manager is attached through super so the mouse events it receives use the
    // translated coordinates from processMouseEvent.
    super.addMouseListener(listenerManager);
    super.addMouseMotionListener(listenerManager);
    addFocusListener(this);
    addComponentListener(this);

    // Set the layout manager.

    setLayout(new BulletinLayout());
    groupDecoration.setOutline(true);
  }

  public boolean isEnabled() {
    boolean enabled = super.isEnabled();

    // A canvas inside a ParentGraph component is enabled only while that component has a parent
    // and the parent is enabled. Otherwise its own parent decides. Without any parent the canvas
    // is always disabled.
    if (parentGraphCanvas != null && parentGraphCanvas instanceof JComponent) {
      if (((JComponent)parentGraphCanvas).getParent() == null) return false;

      if (enabled && ((JComponent)parentGraphCanvas).getParent().isEnabled())
        return true;
      else
        return false;
    }

    if (getParent() == null) return false;

    if (enabled && getParent().isEnabled()) return true;
    else
      return false;
  }

  /**
   * Prepares all nodes and links for printing.
   */

  public void prepareForPrint(boolean b) {
    Vector nodes = getAllNodes();
    // The first pass prepares the nodes and the second the links, by reassigning the list at the
    // end of the loop.
    for (int i = 0; i < 2; i++) {
      for (int j = nodes.size() - 1; j >= 0; j--) {
        ( (GraphicObject) nodes.elementAt(j)).prepareForPrint(b);
      }
      nodes = getAllLinks();
    }
  }

  /**
   * Ignores all events while the canvas is not enabled.
   */

  protected void processEvent(AWTEvent event) {
    if (!isEnabled()) {
      return;
    }
    super.processEvent(event);
  }

  public void shutdown() {
    Vector nodes = getAllNodes();
    Vector links = getAllLinks();
    LinkObject link;
    GraphicObject node;
    // Links are removed before nodes, so removing a node does not also remove its links and leave
    // stale link references here.
    for (int i = links.size() - 1; i >= 0; i--) {
      link = (LinkObject)links.elementAt(i);
      deleteObjectOnly(link);
      link.shutdown();
    }

    for (int i = nodes.size() - 1; i >= 0; i--) {
      node = (GraphicObject)nodes.elementAt(i);
      deleteObjectOnly(node);
      node.shutdown();
    }
    FontManager.get().flushCanvas(this);
    ImageManager.instance().removeViewImage(this);
  }

    public void setBoundsCacheEnabled( boolean enable)  { bBoundsCacheEnabled= enable; }
    public boolean isBoundsCacheEnabled() { return bBoundsCacheEnabled; }
    public void incrementBoundsCacheCounter() { boundsCacheCounter++;}

  /**
   * Sets whether the graph canvas will scroll itself to show you a newly
   * added node on the graph canvas.
   * @param scrollOnObjectAdd
   */

  public void setScrollOnObjectAdd(boolean scrollOnObjectAdd) {
    this.scrollOnObjectAdd = scrollOnObjectAdd;
  }

  /**
   * Determines whether the graph canvas will scroll itself to show you a newly
   * added node on the graph canvas.
   * @return true if automatic scrolling is enabled.
   */

  public boolean isScrollOnObjectAddEnabled() {
    return scrollOnObjectAdd;
  }

  /**
   * Sets the scalefactor for all fonts, node sizes, images,
   * rounded borders, select rectangles, etc. of the GraphCanvas.
   * @param sc contains the double scale factor to adjust by (for example, 1.1 equals 10%)
   */

  public void setScaleFactor(double sc) {
    theGrid.setZoomFactorX(sc);
    theGrid.setZoomFactorY(sc);
    FontManager.get().changeFonts(this);
    ImageManager.instance().changeImages(this);
    // Every object's child cache is invalidated because scaled fonts and images change their drawn
    // size.
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof GraphicObject) {
        ((GraphicObject) this.elementAt(i)).setChildCachesValid(false);
      }
    }
    resetPositions();
  }

  protected void processMouseEvent(MouseEvent e) {
    // Mouse events are shifted into graph coordinates for the listeners and then shifted back. The
    // same event object may be seen again by other code, which expects the original coordinates.
    e.translatePoint( -xTranslation, -yTranslation);
    super.processMouseEvent(e);
    e.translatePoint(xTranslation, yTranslation);
  }

  protected void processMouseMotionEvent(MouseEvent e) {
    e.translatePoint( -xTranslation, -yTranslation);
    super.processMouseMotionEvent(e);
    e.translatePoint(xTranslation, yTranslation);
  }

  /**
   * Returns the current translation of the graph origin.
   * @return the x and y translation as a point
   */

  public Point getOriginLocation() {
    return new Point(xTranslation, yTranslation);
  }

  /**
   * Adds an expand/collapse listener to this graph canvas.
   * @param el ExpandListener which should be notified when objects are expanded
   * or collapsed on this thing.
   */

  public void addExpandListener(ExpandListener el) {
    if (el != null) {
      listenerManager.expandListeners.addElement(el);
    }
  }

  /**
   * Removes an expand/collapse listener to this graph canvas.
   * @param el ExpandListener which should be notified when objects are expanded
   * or collapsed on this thing.
   */

  public void removeExpandListener(ExpandListener el) {
    if (el != null) {
      listenerManager.expandListeners.removeElement(el);
    }
  }

  /**
   * Adds a <code>SelectListener</code> which will be notified when
   * objects within the <code>GraphCanvas</code> are selected.
   * @param sl the <code>SelectListener</code> that will be notified when
   * objects within the <code>GraphCanvas</code> are selected.
   */

  public void addSelectListener(SelectListener sl) {
    if (sl != null) {
      listenerManager.selectListeners.addElement(sl);
    }
  }

  /**
   * Removes a <code>SelectListener</code> which will be notified when
   * objects within the <code>GraphCanvas</code> are selected.
   * @param sl the <code>SelectListener</code> that will be notified when
   * objects within the <code>GraphCanvas</code> are selected.
   */

  public void removeSelectListener(SelectListener sl) {
    if (sl != null) {
      listenerManager.selectListeners.removeElement(sl);
    }
  }

  /**
   * Adds a {@link TextFieldListener} to the
   * <code>GraphCanvas</code>. The removed and ended messages
   * of the text field will be sent to any
   * <code>TextFieldListener</code> objects added to the
   * <code>GraphCanvas</code>.
   * @param tfl the <code>TextFieldListener</code>
   */

  public void addTextFieldListener(TextFieldListener tfl) {
    if (tfl != null) {
      listenerManager.textFieldListeners.addElement(tfl);
    }
  }

  /**
   * Removes a <code>TextFieldListener</code> from the
   * <code>GraphCanvas</code>.
   * @see #addTextFieldListener
   * @param tfl the <code>TextFieldListener</code>
   */

  public void removeTextFieldListener(TextFieldListener tfl) {
    if (tfl != null) {
      listenerManager.textFieldListeners.removeElement(tfl);
    }
  }

  /**
   * Adds a {@link MoveListener} to the
   * <code>GraphCanvas</code>.
   * @param ml the <code>MoveListener</code>
   */

  public void addMoveListener(MoveListener ml) {
    if (ml != null) {
      listenerManager.moveListeners.addElement(ml);
    }
  }

  /**
   * Removes a <code>MoveListener</code> from the
   * <code>GraphCanvas</code>.
   * @see #addMoveListener
   * @param ml the <code>MoveListener</code>
   */

  public void removeMoveListener(MoveListener ml) {
    if (ml != null) {
      listenerManager.moveListeners.removeElement(ml);
    }
  }

  /**
   * Adds a {@link LinkCreateListener} to the
   * <code>GraphCanvas</code>.
   * @param lcl the <code>LinkCreateListener</code>
   */

  public void addLinkCreateListener(LinkCreateListener lcl) {
    if (lcl != null) {
      listenerManager.linkCreateListeners.addElement(lcl);
    }
  }

  /**
   * Removes a <code>LinkCreateListener</code> from the
   * <code>GraphCanvas</code>.
   * @see #addLinkCreateListener
   * @param lcl the <code>LinkCreateListener</code>
   */

  public void removeLinkCreateListener(LinkCreateListener lcl) {
    if (lcl != null) {
      listenerManager.linkCreateListeners.removeElement(lcl);
    }
  }

  /**
   * Adds a <code>GraphicObjectListener</code> which will be notified when
   * <code>GraphicObject</code>'s are added/removed within the <code>GraphCanvas</code>.
   * @param gol the <code>GraphicObjectListener</code> to add
   */

  public void addGraphicObjectListener(GraphicObjectListener gol) {
    if (gol != null) {
      listenerManager.graphicObjectListeners.addElement(gol);
    }
  }

  /**
   * Removes a <code>GraphicObjectListener</code>,
   * which will be notified when objects are added/removed within the
   * <code>GraphCanvas</code>.
   * @param gol the <code>GraphicObjectListener</code> to remove
   */

  public void removeGraphicObjectListener(GraphicObjectListener gol) {
    if (gol != null) {
      listenerManager.graphicObjectListeners.removeElement(gol);
    }
  }

  /**
   * Retrieves the currently selected <code>GraphicObject</code>
   * objects in the <code>GraphCanvas</code>.
   * @return an array of the currently selected <code>GraphicObject</code>'s
   */

  public GraphicObject[] getSelectedObjects() {
    GraphicObject[] gos = new GraphicObject[selectedObjects.size()];
    for (int i = 0; i < selectedObjects.size(); i++) {
      gos[i] = (GraphicObject) selectedObjects.elementAt(i);
    }
    return gos;
  }

  /**
   * The fixed size is in model units. The pixel size adds the zoom and the border insets, so a
   * 100-wide size at zoom 1.5 with 2-pixel side insets is 154.
   */
  private int getFixedW() {
    Insets i = getInsets();
    return (int) (fixedSize.width * theGrid.getZoomFactorX()) + i.left + i.right;
  }

  private int getFixedH() {
    Insets i = getInsets();
    return (int) (fixedSize.height * theGrid.getZoomFactorY()) + i.top + i.bottom;
  }

  public void setBounds(int x, int y, int width, int height) {
    if (isFixedSizeEnabled()) {
      super.setBounds(x, y, getFixedW(), getFixedH());
    } else {
      super.setBounds(x, y, width, height);
    }
  }

  public void setBounds(Rectangle r) {
    setBounds(r.x, r.y, r.width, r.height);
  }

  public void setSize(int width, int height) {
    if (isFixedSizeEnabled()) {
      super.setSize(getFixedW(), getFixedH());
    } else {
      super.setSize(width, height);
    }
  }

  public void setSize(Dimension d) {
    setSize(d.width, d.height);
  }

  /**
   * Without fixed size, getGraphRect may call adjustField as a side effect when the window size
   * has changed.
   */
  public Dimension getSize() {
    if (isFixedSizeEnabled()) {
      return new Dimension(getFixedW(), getFixedH());
    } else {
      return getGraphRect().getSize();
    }
  }

  public Dimension getMinimumSize() {
    return getSize();
  }

  public Dimension getPreferredSize() {
    return getSize();
  }

  /**
   * Returns horizontal gap between row's nodes.
   */
  public int getHgap() {
    // In horizontal orientations the two gaps swap roles, so the horizontal gap is always between
    // nodes within a row.
    if (graphOrientation == TOP_TO_BOTTOM || graphOrientation == BOTTOM_TO_TOP) {
      return hgap;
    } else {
      return vgap;
    }
  }

  /**
   * Sets horizontal gap between row's nodes.
   */
  public void setHgap(int g) {
    if (graphOrientation == TOP_TO_BOTTOM || graphOrientation == BOTTOM_TO_TOP) {
      hgap = g;
    } else {
      vgap = g;
    }
  }

  /**
   * Returns vertical gap between layout rows.
   */
  public int getVgap() {
    if (graphOrientation == TOP_TO_BOTTOM || graphOrientation == BOTTOM_TO_TOP) {
      return vgap;
    } else {
      return hgap;
    }
  }

  /**
   * Sets vertical gap between layout rows.
   */
  public void setVgap(int g) {
    if (graphOrientation == TOP_TO_BOTTOM || graphOrientation == BOTTOM_TO_TOP) {
      vgap = g;
    } else {
      hgap = g;
    }
  }

  public Insets getGraphInsets() {
    return insets;
  }

  public void setGraphInsets(Insets i) {
    insets = i;
  }

  /**
   * Returns a graph orientation.
   */
  public int getGraphOrientation() {
    return graphOrientation;
  }

  /**
   * Sets a graph orientation.
   */
  public void setGraphOrientation(int orientation) {
    graphOrientation = orientation;
  }

  /**
   * Implements the <code>componentHidden</code> method of the
   * <code>ComponentListener</code> interface.
   * @param ce the ComponentEvent describing the hidden component.
   */

  public void componentHidden(ComponentEvent ce) {}

  /**
   * Implements the <code>componentMoved</code> method of the
   * <code>ComponentListener</code> interface.
   * @param ce the ComponentEvent describing the moved component.
   */

  public void componentMoved(ComponentEvent ce) {}

  /**
   * Implements the <code>componentResized</code> method of the
   * <code>ComponentListener</code> interface.
   * @param ce the ComponentEvent describing the resized component.
   */

  public void componentResized(ComponentEvent ce) {
    if (notifier != null) {
      notifier.notifyObservers(this);
    }
    if (parentGraphCanvas != null) {
      parentGraphCanvas.resetScrollbars();
    }
    // A resize requires recomputing the field and rebuilding the grid tile for the new window
    // size.
    adjustField(null, true);
    theGrid.setGridImage(null);
  }

  /**
   * Implements the <code>componentShown</code> method of the
   * <code>ComponentListener</code> interface.
   * @param ce the ComponentEvent describing the shown component.
   */

  public void componentShown(ComponentEvent ce) {}

  /**
   * Disposes the <code>JFrame</code> used for the overview window.
   */

  public void finalizer() {
    OViewFrame.dispose();
  }

  /**
   * Returns the model font. The model font is free of all zooming factors,
   * and it is useful for creating temporary calculations on the proper size
   * of text and the like.
   * @return the model <code>Font</code>
   */

  public Font getModelFont() {
    return FontManager.get().getModelFont(fontKey);
  }

  /**
   * Returns the zoom factored font.
   * @return the zoom factored <code>Font</code>
   */

  public Font getFont() {
    return FontManager.get().getFont(this, fontKey);
  }

  /**
   * Returns the model font metrics. The model font is free of all zooming factors,
   * and it is useful for creating temporary calculations on the proper size
   * of text and the like.
   * @return the model <code>FontMetrics</code>
   */

  public FontMetrics getModelFontMetrics() {
    return FontManager.get().getModelFontMetrics(fontKey);
  }

  /**
   * Retrieves the font metrics for the zoom-factored font.
   * @return the zoom factored <code>FontMetrics</code>
   */

  public FontMetrics getFontMetrics() {
    return FontManager.get().getFontMetrics(this, fontKey);
  }

  /**
   * Sets the font to be used.
   */

  public void setFont(Font font) {
    fontKey = FontManager.get().addFont(font);
  }

  /**
   * Implements the <code>focusGained</code> method of the
   * <code>FocusListener</code> interface.
   * @param fe the FocusEvent caused by the <code>GraphCanvas</code>
   * gaining focus.
   */

  public void focusGained(FocusEvent fe) {
    hasFocus = true;
    // Focus is requested again while an edit field exists but is hidden.
    if (textField != null && !textField.isVisible()) {
      requestFocus();
    }
  }

  /**
   * Implements the <code>focusLost</code> method of the
   * <code>FocusListener</code> interface.
   * @param fe the FocusEvent caused by the <code>GraphCanvas</code>
   * losing focus.
   */

  public void focusLost(FocusEvent fe) {
    hasFocus = false;
  }

  void superAdd(Component comp) {
    super.add(comp);
  }

  /**
   * Adds the specified component to this container.
   * @param obj the component to be added.
   * @return the component argument.
   */

  public GraphicObject add(GraphicObject obj) {
    add(obj, true);
    return obj;
  }

  /**
   * Adds the specified component to this container.
   * @param obj the component to add
   * @param transformCoordinates adjust location based on translation
   * @return the component argument.
   */

  public GraphicObject add(GraphicObject obj, boolean transformCoordinates) {
    if (obj != null) {
      addObjectOnly(obj, transformCoordinates);
      // A new note opens for editing at once.
      if (obj instanceof NoteObject) {
        ( (NoteObject) obj).edit();
      }

      // If snap is on and it applies to the object, snap it.

      if (theGrid.getSnapEnabled() && obj instanceof NodeObject) {
        snapGraphicObject(obj);
      }
      paintObjects();

      // Notify.

      if (notifier != null) {
        notifier.notifyObservers(this);
      }
    }
    return obj;
  }

  /**
   * Removes the specified component from this panel.
   * @param obj the component to remove
   */

  public GraphicObject remove(GraphicObject obj) {
    GraphicObject obj2 = deleteObjectOnly(obj);
    // Removing an object not on this canvas returns null and changes nothing.
    if (obj2 == null) return obj2;
    boundsCacheCounter++;
    adjustField(obj, false);
    paintObjects();
    if (notifier != null) {
      notifier.notifyObservers(this);
    }
    return obj2;
  }

  /**
   * Sets the graph layout manager.
   * @param wlm the graph layout manager
   * @see GraphLayoutManager
   */

  public void setLayoutManager(GraphLayoutManager wlm) {
    layoutManager = wlm;
  }

  /**
   * Gets the graph layout manager.
   * @return the graph layout manager
   * @see GraphLayoutManager
   */

  public GraphLayoutManager getLayoutManager() {
    return layoutManager;
  }

  /**
   * Used to layout the GraphCanvas. This method should not be used
   * directly (except in your own GraphLayoutManager implementations)
   * unless you understand exactly what the side effects are. To
   * layout a GraphCanvas, you should use the layoutGraph method.
   * @see GraphCanvas#layoutGraph
   */

  public void updateLayout() {
    // Only NarcLayout supports this incremental update. Any other layout manager makes this method
    // a no-op.
    if (! (getLayoutManager() instanceof NarcLayout)) {
      return;
    }
    NarcLayout layout = (NarcLayout) getLayoutManager();
    Rectangle graph = getGraphModelBounds();
    int x1 = graph.x;
    int y1 = graph.y;
    int w1 = graph.width;
    int h1 = graph.height;
    // The true flag is passed to NarcLayout's own layoutGraph overload. The original graph bounds
    // must be read before this call for the rescaling below.
    layout.layoutGraph(this, true);

    noFieldAdjustment = false;
    adjustField(null, false);

    updateMultipleLinks();

    Rectangle newGraph = getGraphModelBounds();
    Point win = getWindowPosition();
    Dimension windowSize = getWindowSize();
    Point midPoint = new Point(windowSize.width / 2, windowSize.height / 2);
    midPoint.x += win.x;
    midPoint.y += win.y;
    midPoint = transformToModel(midPoint);
    // The old window centre is mapped into the new layout by the ratio of new to old graph size
    // plus the change of origin, so the view stays over the same region. A graph of old width zero
    // makes this divide by zero, and the double result turns into an extreme int.
    midPoint.x = newGraph.x - x1 + (int) ( ( (double) newGraph.width / w1) * midPoint.x);
    midPoint.y = newGraph.y - y1 + (int) ( ( (double) newGraph.height / h1) * midPoint.y);
    centerOnModelPoint(midPoint);
  }

  /**
   * Lays out the <code>GraphCanvas</code> and centers the graph in the view.
   */

  public void layoutGraph() {
    layoutGraph(true);
  }

  protected void saveOldLayout() {
    graphLayoutData = new Hashtable();
    Vector nodes = this.getAllNodes();
    for (int i = 0; i < nodes.size(); i++) {
      try {
        // Entries that are not NodeObject are skipped through the ClassCastException. Only nodes
        // and links end up in the table, keyed by identity.
        NodeObject obj = ( (NodeObject) nodes.elementAt(i));
        graphLayoutData.put(obj, new Point( (int) obj.getModelX(), (int) obj.getModelY()));
      }
      catch (ClassCastException e) {
      }
    }

    Vector links = this.getAllLinks();
    for (int i = 0; i < links.size(); i++) {
      try {
        LinkObject obj = ( (LinkObject) links.elementAt(i));
        // The bend point vector is stored as returned, not copied. It is restored only if the link
        // still reports the same contents.
        Vector b = obj.getBendPoints();
        graphLayoutData.put(obj, b);
      }
      catch (ClassCastException e) {
      }
    }
  }

  public void restoreOldLayout() {
    if (graphLayoutData == null) return;
    Vector nodes = this.getAllNodes();
    for (int i = 0; i < nodes.size(); i++) {
      // getAllNodes returns only GraphicObjects. Those that are not NodeObjects, which
      // saveOldLayout skips, have no saved point and stay where they are.
      GraphicObject obj = ( (GraphicObject) nodes.elementAt(i));
      Point p = ( (Point) graphLayoutData.get(obj));
      if (p != null) {
        obj.setModelX(p.x);
        obj.setModelY(p.y);
      }
    }
    Vector links = this.getAllLinks();
    for (int i = 0; i < links.size(); i++) {
      LinkObject obj = ( (LinkObject) links.elementAt(i));
      Vector v = (Vector) graphLayoutData.get(obj);
      if (v != null) {
        obj.setBendPoints(v);
      }
    }
  }

  /**
   * Lays out the <code>GraphCanvas</code>.
   * @param centerGraph if set true, the graph gets centered in view.
   */

  public void layoutGraph(boolean centerGraph) {
    // Field adjustment is suspended during layout so the many per-node moves do not each resize
    // and scroll the canvas. It is turned back on and applied once below.
    noFieldAdjustment = true;

    if (layoutManager != null) {
      // The previous positions and bend points are saved so restoreOldLayout can undo this layout.
      saveOldLayout();

      layoutManager.layoutGraph(this);

    }
    // After layout, each node's expand and collapse boxes are refreshed. A box is enabled only if
    // the node has any links of that kind, and its state is 2 when all of them are returned by the
    // visible-link accessor and 1 otherwise.
    setBoxFlags();

    if (centerGraph) {
      Rectangle bounds = getGraphModelBounds();
      centerOnModelPoint(new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2));
    }
    noFieldAdjustment = false;
    adjustField(null, false);

    updateMultipleLinks();
    paintObjects();
  }

  private void updateMultipleLinks() {
    Vector links = getAllLinks();
    LinkObject link;
    for (int i = 0; i < links.size(); i++) {
      link = (LinkObject) links.elementAt(i);
      LinkObject.linkCreateHelper(link, link.getSourceNode(), link.getTargetNode());
    }
  }

  /**
   * Sets whether nodes whose incoming links come from multiple
   * parents are treated in a special way.
   **/

  public void setNarcLinksEnabled(boolean value) {
    isNarcLinks = value;
  }

  /**
   * returns whether narc links is enabled.
   * see setNarcLinksEnabled.
   **/

  public boolean getNarcLinksEnabled() {
    return isNarcLinks;
  }

  /**
   * Returns the component occupying the position.
   * @param p point
   * @return the component at the specified position
   */

  public Component getComponentAt(Point p) {
    return getComponentAt(p.x, p.y);
  }

  /**
   * Returns the component occupying the position.
   * @param x the x position
   * @param y the y position
   * @return the component at the specified position
   */

  public Component getComponentAt(int x, int y) {
    // Hit testing adds the translation back, because children are placed in translated component
    // coordinates.
    return super.getComponentAt(x + xTranslation, y + yTranslation);
  }

  /**
   * Returns the object occupying the position.
   * @param p point
   * @return the object at the specified position
   */

  public GraphicObject getObjectAt(Point p) {
    Component c = getComponentAt(p);
    if (c instanceof GraphicObject) {
      return ( (GraphicObject) c).getTopLevelObject();
    } else {
      return null;
    }
  }

  /**
   * Returns a list of objects inside the rectangle spanned by start and end,
   * given in view coordinates.
   * @param start start position
   * @param end end position
   * @return the objects in the specified area
   */

  public Vector getObjectsAt(Point start, Point end) {
    return getObjectsAt(start, end, true);
  }

  /**
   * Empty rectangles are never contained, so a plain click with a zero-size area selects nothing.
   */
  public boolean contains(Rectangle r, Rectangle nb) {
    if (r.width <= 0 || r.height <= 0 || nb.width <= 0 || nb.height <= 0) {
      return false;
    }
    return (nb.x >= r.x && nb.y >= r.y && nb.x + nb.width <= r.x + r.width &&
            nb.y + nb.height <= r.y + r.height);
  }

  /**
   * Returns a list of objects occupying a rectangle specified by positions
   * start and end.
   * @param start start position
   * @param end end position
   * @param viewCoordinates if set true, start and end positions are
   * interpreted in view coordinates, otherwise in model coordinates.
   * @return the objects in the specified area
   */

  public Vector getObjectsAt(Point start, Point end, boolean viewCoordinates) {
    Point really = new Point(start);
    Point last = new Point(end);
    if (!viewCoordinates) {
      really = transformToView(start);
      last = transformToView(end);
    }

    Rectangle rect = new Rectangle(
        (really.x < last.x) ? really.x : last.x, (really.y < last.y) ? really.y : last.y,
        Math.abs(really.x - last.x),
        Math.abs(really.y - last.y)
        );

    Vector v = new Vector();
    GraphicObject obj;
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof GraphicObject) {
        obj = (GraphicObject) elementAt(i);
        if (obj instanceof LinkObject) {
          LinkObject lo = (LinkObject) obj;
          // A link counts only when both end nodes lie fully inside the area and its line points,
          // converted to view coordinates, do too.
          Rectangle b1 = (lo.getSourceNode()).getBounds();
          GraphicObject to = lo.getTargetNode();
          Rectangle b2 = null;
          if (to != null) {
            b2 = to.getBounds();
          } else {
            b2 = b1;
          }
          if (contains(rect, b1) && contains(rect, b2)) {
            Vector lines = lo.getLinePoints();
            Point lineStart = null;
            Point lineEnd = null;
            for (int j = 0; j < lines.size(); j++) {
              Point p = (Point) lines.elementAt(j);
              p = transformToView(p);
              if (j == 0) {
                lineStart = new Point(p);
                lineEnd = new Point(p);
              } else {
                if (p.x < lineStart.x) {
                  lineStart.x = p.x;
                }
                if (p.y < lineStart.y) {
                  lineStart.y = p.y;
                }
                if (p.x > lineEnd.x) {
                  lineEnd.x = p.x;
                }
                if (p.y > lineEnd.y) {
                  lineEnd.y = p.y;
                }
              }
            }
            if (lineStart != null && lineEnd != null) {
              Dimension d = new Dimension(lineEnd.x - lineStart.x, lineEnd.y - lineStart.y);
              Rectangle b = new Rectangle(lineStart, d);
              if (contains(rect, b) && obj.isVisible()) {
                v.addElement(obj);
              }
            }
          }
        } else if (contains(rect, obj.getBounds()) && obj.isVisible()) {
          v.addElement(obj);
        }
      }
    }
    return v;
  }

  /**
   * Adds an object to the list of selected objects within the graph canvas.
   */

  public void addToSelectedObjects(GraphicObject obj) {
    if (obj == null) {
      return;
    }
    if (!selectedObjects.contains(obj)) {
      obj.setSelected(true);
      selectedObjects.addElement(obj);
    }
    paintObjects();
  }

  /**
   * Adds objects to the list of selected objects within the graph canvas.
   */

  public void addToSelectedObjects(GraphicObject[] objs) {
    for (int i = 0; i < objs.length; i++) {
      if (!selectedObjects.contains(objs[i])) {
        objs[i].setSelected(true);
        selectedObjects.addElement(objs[i]);
      }
    }
    paintObjects();
  }

  /**
   * Used to make sure an object on the graph canvas is not selected.
   */

  public void unselectObject(GraphicObject obj) {
    if (obj == null) {
      return;
    }
    obj.setSelected(false);
    selectedObjects.removeElement(obj);
    paintObjects();
  }

  /**
   * Used to make only one object on the graph canvas selected.
   */

  public void selectObject(GraphicObject obj) {
    boolean printEnabled = isPaintEnabled();
    setPaintEnabled(false);

    // Every selection except obj is cleared. obj keeps its flag if it was already selected, and
    // painting is held off until the end so there is one repaint.
    for (int i = 0; i < selectedObjects.size(); i++) {
      if (obj != selectedObjects.elementAt(i)) {
        ( (GraphicObject) selectedObjects.elementAt(i)).setSelected(false);
      }
    }
    selectedObjects.removeAllElements();

    if (obj != null) {
      obj.setSelected(true);
      selectedObjects.addElement(obj);
      // The object is removed from the listener manager's state when it becomes the only
      // selection.
      listenerManager.removeObject(obj);
    }

    setPaintEnabled(printEnabled);
    paintObjects();
  }

  private boolean arrayContains(Object[] o, GraphicObject obj) {
    for (int i = 0; i < o.length; i++) {
      if (obj == o[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Used to make only one or more objects on the graph canvas selected.
   * @param objs the objects that should be selected.
   */

  public void selectObjects(Object[] objs) {
    GraphicObject obj;
    // Objects staying selected keep their flag so they don't flicker. A null array clears every
    // selection.
    for (int i = 0; i < selectedObjects.size(); i++) {
      obj = (GraphicObject) selectedObjects.elementAt(i);
      if (objs == null || !arrayContains(objs, obj)) {
        obj.setSelected(false);
      }
    }
    selectedObjects.removeAllElements();
    if (objs != null) {
      for (int i = 0; i < objs.length; i++) {
        if (objs[i] instanceof GraphicObject) {
          obj = (GraphicObject) objs[i];
          if (!obj.isSelected()) {
            obj.setSelected(true);
          }
          selectedObjects.addElement(obj);
        }
      }
    }
    paintObjects();
  }

  /**
   * Sets the zoom factor proportionally (width and height).
   * @param xZoom the zoom factor
   */

  public void setZoomFactor(double xZoom) {
    setZoomFactor(xZoom, xZoom);
  }

  /**
   * Sets the zoom factor (width and height)
   * @param xZoom the zoom factor for width
   * @param yZoom the zoom factor for height
   */

  public void setZoomFactor(double xZoom, double yZoom) {
    // The requested absolute zoom is turned into a multiplier on the current zoom. For example,
    // going from 2.0 to 1.5 applies a factor of 0.75.
    changeZoomFactor(xZoom / getZoomFactorX(), yZoom / getZoomFactorY());
  }

  /**
   * Gets the zoom factor of the <code>GraphCanvas</code> in the width as a double.
   * @return the zoom factor
   */

  public double getZoomFactorX() {
    return theGrid.getZoomFactorX();
  }

  /**
   * Gets the zoom factor of the <code>GraphCanvas</code> in the height as a double.
   * @return the zoom factor
   */

  public double getZoomFactorY() {
    return theGrid.getZoomFactorY();
  }

  /**
   * Gets the smallest zoom factor of the <code>GraphCanvas</code> (min of width zoom
   * factor and height zoom factor).
   * @return the zoom factor
   */

  public double getZoomFactor() {
    if (theGrid.getZoomFactorX() < theGrid.getZoomFactorY()) {
      return theGrid.getZoomFactorX();
    } else {
      return theGrid.getZoomFactorY();
    }
  }

  /**
   * Changes the zoom factor proportionally (width and height)
   * @param factor the zoom factor
   */

  public void changeZoomFactor(double factor) {
    changeZoomFactor(factor, factor);
  }

  /**
   * Changes the zoom factor (width and height)
   * @param xFactor the zoom factor for width
   * @param yFactor the zoom factor for height
   */

  public void changeZoomFactor(double xFactor, double yFactor) {
    theGrid.setGridImage(null);

    Point win = getWindowPosition();
    Dimension windowSize = getWindowSize();
    // The model point at the window centre is captured before zooming, so after the zoom the view
    // can be re-centred on the same content.
    Point midPoint = new Point(windowSize.width / 2, windowSize.height / 2);
    midPoint.x += win.x;
    midPoint.y += win.y;
    midPoint = transformToModel(midPoint);

    theGrid.setZoomFactorX(theGrid.getZoomFactorX() * xFactor);
    theGrid.setZoomFactorY(theGrid.getZoomFactorY() * yFactor);
    FontManager.get().changeFonts(this);
    ImageManager.instance().changeImages(this);
    // Any open text field or area is closed before zooming, because its pixel bounds would no
    // longer match the zoomed object.
    doneEntering(true);
    adjustField(null, true);
    resetPositions();
    centerOnModelPoint(midPoint);

    // Objects that were snapped are snapped again, because rounding at the new zoom can move them
    // off the grid.
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof LinkObject) {
        LinkObject lo = (LinkObject) elementAt(i);
        if (lo.isSnapped()) {
          lo.snapBendPoints();
        }
      } else if (elementAt(i) instanceof GraphicObject) {
        GraphicObject no = (GraphicObject) elementAt(i);
        if (no.isSnapped()) {
          snapGraphicObject(no);
        }
      }
    }

    // A fixed-size canvas changes its pixel size with the zoom, so the parent has to lay it out
    // again.
    if (isFixedSizeEnabled()) {
      getParent().invalidate();
      getParent().validate();
    }
    GraphicObject[] g = getSelectedObjects();

    if (g != null) {
      // Selection decorations are positioned in pixels and have to follow the new object bounds.
      for (int i = g.length - 1; i >= 0; i--) {
        g[i].recalculateSelectionDecorationPosition();
      }
    }
  }

  /**
   * Collapses the children of node n.
   * @param n the root node
   */

  public void collapseChildren(NodeObject n) {
    if (n == null) {
      return;
    }
    expandObj = n;
    expandType = 1;
    expandObj.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    repaint();
  }

  /**
   * Expands the children of node n.
   * @param n the root node
   */

  public void expandChildren(NodeObject n) {
    if (n == null) {
      return;
    }
    expandObj = n;
    expandType = 2;
    expandObj.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    repaint();
  }

  /**
   * Collapses the parents of the node n.
   * @param n the root node
   */

  public void collapseParents(NodeObject n) {
    if (n == null) {
      return;
    }
    expandObj = n;
    expandType = 3;
    expandObj.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    repaint();
  }

  /**
   * Expands the parents of the node n.
   * @param n the root node
   */

  public void expandParents(NodeObject n) {
    if (n == null) {
      return;
    }
    expandObj = n;
    expandType = 4;
    expandObj.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    repaint();
  }

  /**
   * Translates a point with model coordinates ("real-world"
   * coordinates) to pixel coordinates ("display" coordinates).
   * @param p point in "real-world" coordinates
   * @return point in "display" coordinates
   */

  public Point transformToView(Point p) {
    // View equals model times zoom plus the relative position. For example, model x 100 at zoom
    // 1.5 with relative position 20 gives 170.
    int x = (int) Math.round(p.x * theGrid.getZoomFactorX());
    int y = (int) Math.round(p.y * theGrid.getZoomFactorY());
    Point relPos = getRelativePosition();
    return new Point(x + relPos.x, y + relPos.y);
  }

  /**
   * Translates a point with pixel coordinates ("display" coordinates) to
   * model coordinates ("real-world" coordinates).
   * @param p point in "display" coordinates
   * @return point in "real-world" coordinates
   */

  public Point transformToModel(Point p) {
    Point relPos = getRelativePosition();
    // This is the inverse of transformToView. Rounding on each side means a round trip can be off
    // by one model unit at fractional zooms.
    p = new Point(p.x - relPos.x, p.y - relPos.y);
    p.x = (int) Math.round(p.x / theGrid.getZoomFactorX());
    p.y = (int) Math.round(p.y / theGrid.getZoomFactorY());
    return p;
  }

  /**
   * Sets the graph centering flag. Default is false.
   * @param bGraphCentering the new value of the flag
   */

  public void setGraphCenteringEnabled(boolean bGraphCentering) {
    isAdjustGraphCenter = bGraphCentering;
  }

  /**
   * Returns the graph centering flag. Default is false.
   * @return the value of the flag
   */

  public boolean isGraphCenteringEnabled() {
    return isAdjustGraphCenter;
  }

  /**
   * Rotates the graph by angle radians about a point (x, y) specified in
   * model coordinates.
   * @param c the point (in model coordinates)
   * @param angle the rotation angle
   */

  public void rotateGraph(Point c, double angle) {
    boolean p = isPaintEnabled();
    setPaintEnabled(false);

    // The transformation is TI * R * TIP: move c to the origin,
    // rotate, and move the origin back to c.

    double[][] TIP = new double[3][3];
    TIP[0][0] = 1;
    TIP[0][1] = 0;
    TIP[0][2] = -c.x;
    TIP[1][0] = 0;
    TIP[1][1] = 1;
    TIP[1][2] = -c.y;
    TIP[2][0] = 0;
    TIP[2][1] = 0;
    TIP[2][2] = 1;

    double[][] R = new double[3][3];
    R[0][0] = Math.cos(angle);
    R[0][1] = -Math.sin(angle);
    R[0][2] = 0;
    R[1][0] = Math.sin(angle);
    R[1][1] = Math.cos(angle);
    R[1][2] = 0;
    R[2][0] = 0;
    R[2][1] = 0;
    R[2][2] = 1;

    double[][] TI = new double[3][3];
    TI[0][0] = 1;
    TI[0][1] = 0;
    TI[0][2] = c.x;
    TI[1][0] = 0;
    TI[1][1] = 1;
    TI[1][2] = c.y;
    TI[2][0] = 0;
    TI[2][1] = 0;
    TI[2][2] = 1;

    // The matrix is built as TI * R * TIP, so a point is moved to the rotation centre's origin,
    // rotated, then moved back. Rotating by pi/2 about (0, 0) maps (10, 0) to (0, 10).
    double[][] m = multiplyMatrices(R, TIP);
    m = multiplyMatrices(TI, m);

    GraphicObject obj;
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof LinkObject) {
        LinkObject lo = (LinkObject) elementAt(i);
        Vector v = lo.getBendPoints();

        lo.deleteBendPoints();

        for (int j = 0; j < v.size(); j++) {
          Point p1 = (Point) v.elementAt(j);

          double x = m[0][0] * p1.x + m[0][1] * p1.y + m[0][2];
          double y = m[1][0] * p1.x + m[1][1] * p1.y + m[1][2];

          // Rotated bend points are truncated to int, not rounded, so repeated rotations can
          // drift.
          lo.addBendPoint(new Point( (int) x, (int) y));
        }
      } else if (elementAt(i) instanceof GraphicObject) {
        GraphicObject no = (GraphicObject) elementAt(i);
        double x = no.getModelX();
        double y = no.getModelY();

        double w = no.getModelWidth();
        double h = no.getModelHeight();

        // Nodes rotate about their centre, so their size and orientation do not change. Only the
        // centre moves, and the new origin is that centre minus half the size.
        double x2 = x + w / 2;
        double y2 = y + h / 2;

        x = (int) (m[0][0] * x2 + m[0][1] * y2 + m[0][2]);
        y = (int) (m[1][0] * x2 + m[1][1] * y2 + m[1][2]);

        x2 = (int) (x - w / 2);
        y2 = (int) (y - h / 2);

        no.setModelOriginX(x2);
        no.setModelOriginY(y2);
      }
    }
    setPaintEnabled(p);
    paintObjects();
  }

  /**
   * Returns the number of components in this canvas.
   * @return int the number of subcomponents present in this container.
   */

  public int getObjectCount() {
    return getComponentCount();
  }

  /**
   * Gets the sub-component at the specified index.
   * @param i the index of the sub-component to retrieve
   */

  public Object elementAt(int i) {
    if (getComponent(i) instanceof GraphicObject) {
      return (GraphicObject) getComponent(i);
    } else {
      return getComponent(i);
    }
  }

  /**
   * Checks if the specified object is in this panel.
   * @param obj the object to search for
   * @return true if the object is in this panel, false otherwise.
   */

  public boolean contains(GraphicObject obj) {
    if (obj == null) {
      return false;
    }
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) == obj) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns all the Link objects of a graph.
   * @return all the Link objects.
   */

  public Vector getAllLinks() {
    Vector v = new Vector();
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof LinkObject) {
        v.addElement( (LinkObject) elementAt(i));
      }
    }
    return v;
  }

  /**
   * Returns all the Node objects of a graph.
   * @return all the Node objects.
   */

  public Vector getAllNodes() {
    Vector v = new Vector();
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof GraphicObject && ! (elementAt(i) instanceof LinkObject)) {
        v.addElement( (GraphicObject) elementAt(i));
      }
    }
    return v;
  }

  /**
   * Returns all the visible nodes of a graph.
   * @return visible nodes
   */

  public Vector getVisibleNodes() {
    Vector v = new Vector();
    GraphicObject obj;
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof GraphicObject && ! (elementAt(i) instanceof LinkObject)) {
        obj = (GraphicObject) elementAt(i);
        if (obj.isVisible()) {
          v.addElement(obj);
        }
      }
    }
    return v;
  }

  /**
   * Centers on the view position specified in display coordinates.
   * @param p a <code>Point</code> in display coordinates
   */

  public void centerOn(Point p) {
    centerOnModelPoint(transformToModel(p));
  }

  /**
   * Centers the view on a point given in model coordinates.
   * @param p the point in model coordinates
   */

  public void centerOnModelPoint(Point p) {
    // The model point is scaled to pixels and the window is positioned so that point lies at its
    // centre. When the window has no size yet, the method returns without scrolling.
    Point np = new Point( (int) (p.x * theGrid.getZoomFactorX()), (int) (p.y * theGrid.getZoomFactorY()));
    Dimension windowSize = getWindowSize();
    // Both dimensions must be zero to skip. A window that is zero on only one axis is still
    // positioned.
    if (windowSize.width == 0 && windowSize.height == 0) {
      return;
    }
    Point win = new Point(np.x - windowSize.width / 2, np.y - windowSize.height / 2);

    Point position = getRelativePosition();
    win.x += position.x;
    win.y += position.y;

    setWindowPosition(win);
    paintObjects();
  }

  /**
   * Sets the client object for the GraphCanvas component. Use this method to associate
   * application specific data to a GraphCanvas object. To retrieve user-defined
   * data, use {@link GraphCanvas#getGraphCanvasClient}
   * @param gcc the client, which implements the
   * <code>com.ibm.jgraph.GraphCanvasClient</code> interface.
   */

  public void setGraphCanvasClient(GraphCanvasClient gcc) {
    putClientProperty("GraphCanvasClient", gcc);
  }

  /**
   * Retrieves the client associated with this GraphCanvas component.
   * @return the <code>com.ibm.jgraph.GraphCanvasClient</code> associated
   * with this GraphCanvas object. Returns null if no GraphCanvasClient exists.
   * @see com.ibm.jgraph.GraphCanvasClient
   */

  public GraphCanvasClient getGraphCanvasClient() {
    Object obj = getClientProperty("GraphCanvasClient");
    if (obj instanceof GraphCanvasClient) {
      return (GraphCanvasClient) obj;
    } else {
      return null;
    }
  }

  /**
   * Sets the user object for the GraphCanvas component. Use this method to associate
   * application specific data to a GraphCanvas object. To retrieve user-defined
   * data, use {@link GraphCanvas#getUserObject}
   * @param o the application defined data to associate with this GraphCanvas.
   */

  public void setUserObject(Object o) {
    putClientProperty("UserObject", o);
  }

  /**
   * Retrieves the user object associated with this GraphCanvas.
   * @return the user object associated with this GraphCanvas object.
   * Returns null if no user object exists.
   */

  public Object getUserObject() {
    return getClientProperty("UserObject");
  }

  /**
   * Sets position of the window from which you look at GraphCanvas
   * @param win a <code>Point</code> (i.e. a position of your window
   * in scrollpane)
   */

  public void setWindowPosition(Point win) {
    // Scrolling is blocked while printTime is set, so printing keeps the view fixed.
    if (printTime) return;

    // The window position is clamped so the viewport never scrolls before the translated origin.
    if (win.x + xTranslation < 0) {
      win.x = -xTranslation;
    }
    if (win.y + yTranslation < 0) {
      win.y = -yTranslation;
    }

    // If the graph canvas is in a JScrollPane, this will
    // change the view position of the window.

    if (parentGraphCanvas != null) {
      ( (JScrollPane) parentGraphCanvas).getViewport().setViewPosition(new Point(win.x + xTranslation, win.y + yTranslation));
    }
  }

  /**
   * Gets position of the window from which you look at GraphCanvas.
   * @return window position (a <code>Point</code>)
   */

  public Point getWindowPosition() {
    if (parentGraphCanvas != null) {
      Point p = ( (JScrollPane) parentGraphCanvas).getViewport().getViewPosition();
      // The viewport position is reported relative to the graph origin by removing the
      // translation.
      return new Point(p.x - xTranslation, p.y - yTranslation);
    }
    return new Point(0, 0);
  }

  /**
   * Sets up the text field.
   * @param obj the source node
   * @param s the initial text of the field
   */

  public void setTextField(GraphicObject obj, String s) {
    Rectangle bounds;
    if (obj instanceof NodeObject) {
      bounds = ( (NodeObject) obj).getEntryBounds();
    } else {
      bounds = obj.getBounds();
    }
    setTextField(bounds, obj, getFont(), s);
  }

  /**
   * Sets up the text field.
   * @param obj the source object
   * @param sobj the StringObject subobject that will be edited
   */

  public void setTextField(GraphicObject obj, StringObject sobj) {
    Rectangle bounds = null;
    if (obj instanceof NodeObject) {
      bounds = ( (NodeObject) obj).getEntryBounds(sobj);
    }
    if (bounds == null) {
      return;
    }
    setTextField(bounds, sobj, sobj.getFont(), sobj.getLabel());
  }

  /**
   * Sets up the text field.
   * @param sobj the StringObject object that will be edited
   */

  public void setTextField(StringObject sobj) {
    setTextField(sobj.getBounds(), sobj, sobj.getFont(), sobj.getLabel());
  }

  /**
   * Sets up the text area in a GraphCanvas.
   */

  public void setTextArea(GraphicObject obj, String t, Point offset) {
    // The text area is created lazily, on top of the objects, and reused (shown again after done()
    // hid it). It is placed at the object's pixel position plus the zoomed offset, relative to the
    // window.
    if (textArea == null) {
      textArea = new TextAreaObject("", 5, 30);
      add(textArea, 0);
    }
    textArea.setVisible(true);
    textArea.setFont(getFont());
    textArea.setText(t);
    textArea.setTargetObject(obj);
    textArea.requestFocus();

    Point winPos = getWindowPosition();
    Rectangle b = obj.getBounds();
    textArea.setBounds(b.x + (int) (offset.x * theGrid.getZoomFactorX()) - winPos.x,
                       b.y + (int) (offset.y * theGrid.getZoomFactorY()) - winPos.y, 0, 0);
  }

  /**
   * Sets paint enabled. For better performance, you may want to
   * switch off the panel's paint when you are busy with a lot
   * of changes on the graph.
   * @param b if true, painting will be enabled
   */

  public void setPaintEnabled(boolean b) {
    isPaint = b;
  }

  /**
   * Gets whether the paint of the panel is enabled.
   * @return isEnabled true if paint is enabled.
   */

  public boolean isPaintEnabled() {
    return isPaint;
  }

  /**
   * Gets the current system transformation matrix.
   * @return the transformation matrix
   */

  public double[][] getTransform() {
    return ST_CURRENT;
  }

  /**
   * Shows the <code>GraphCanvas</code> as an OverviewCanvas.
   * @param f sets the <code>JFrame</code> container for the
   * <code>GraphCanvas</code>.
   * @return an OverviewCanvas
   */

  public JPanel showOverview(JFrame f) {
    if (isFixedSizeEnabled() || getParentGraphCanvas() == null) {
      return null;
    }
    // Any existing overview is closed before a new one is created. An overview needs a scroll
    // parent and a non-fixed size.
    if (ovCanvas != null) {
      ovCanvas.winCmd.windowClosing(null);
    }
    notifier = new ObservableClass();
    ovCanvas = new OVCanvas(f, this);
    if (f != null) {
      f.addComponentListener(this);
    }
    notifier.addObserver(ovCanvas);
    // notifier was just assigned, so this check always passes.
    if (notifier != null) {
      notifier.notifyObservers(this);
    }
    return ovCanvas;
  }

  /**
   * Shows the <code>GraphCanvas</code> as an Overview Window.
   * @param size the initial position and size information for the overview window.
   * @param frame sets the frame container for the overview window. (If null is
   * passed in, no frame-based events are received and no icon is set for this window.)
   * @return JFrame the overview window
   * of the <code>GraphCanvas</code>.
   */

  public JFrame showOverviewWindow(Point size, String modelName, JFrame frame) {
    if (isFixedSizeEnabled() || getParentGraphCanvas() == null) {
      return null;
    }
    // An existing overview frame is shown again rather than rebuilt, and the new size and name are
    // ignored.
    if (OViewFrame != null) {
      OViewFrame.setVisible(true);
      return OViewFrame;
    }
    notifier = new ObservableClass();
    OViewFrame = new OVFrame(size, modelName, this);
    ovCanvas = OViewFrame.ovCanvas;
    if (frame != null) {
      Image img = frame.getIconImage();
      if (img != null) {
        OViewFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(img.getSource()));
      }
      frame.addComponentListener(this);
    }
    notifier.addObserver(ovCanvas);
    if (notifier != null) {
      notifier.notifyObservers(this);
    }
    return OViewFrame;
  }

  /**
   * Aligns vertically nodes in the set. Valid alignments
   * are ALIGN_CENTER and ALIGN_RIGHT; any other value aligns left.
   */

  public void alignVertically(Object[] objs, int alignment) {
    int position = 0;
    Rectangle b;
    int count = 0;
    for (int i = 0; i < objs.length; i++) {
      if (! (objs[i] instanceof LinkObject) && objs[i] instanceof Component) {
        b = ( (Component) objs[i]).getBounds();
        if (alignment == ALIGN_CENTER) {
          // For centre alignment the centres are summed and averaged after the loop. Left and
          // right alignment use the extreme edge.
          position += b.x + b.width / 2;
        } else if (alignment == ALIGN_RIGHT) {
          if (count == 0) {
            position = b.x + b.width;
          } else {
            if (b.x + b.width > position) {
              position = b.x + b.width;
            }
          }
        } else {
          if (count == 0) {
            position = b.x;
          } else {
            if (b.x < position) {
              position = b.x;
            }
          }
        }
        count++;
      }
    }
    if (count > 0) {
      if (alignment == ALIGN_CENTER) {
        position = (int) ( (double) position / count);
      }
      // The target coordinate goes through model coordinates and back, so it is rounded to what
      // the transform can represent.
      Point P = transformToModel(new Point(position, 0));
      Component obj;
      Point p;
      for (int i = 0; i < objs.length; i++) {
        if (! (objs[i] instanceof LinkObject) && objs[i] instanceof Component) {
          obj = (Component) objs[i];
          b = obj.getBounds();
          p = transformToView(P);
          if (alignment == ALIGN_CENTER) {
            obj.setLocation(new Point(p.x - b.width / 2, b.y));
          } else if (alignment == ALIGN_RIGHT) {
            obj.setLocation(new Point(p.x - b.width, b.y));
          } else {
            obj.setLocation(new Point(p.x, b.y));
          }
        }
      }
      paintObjects();
    }
  }

  /**
   * Aligns horizontally nodes in the set. Valid alignments
   * are ALIGN_CENTER and ALIGN_BOTTOM; any other value aligns top.
   */

  public void alignHorizontally(Object[] objs, int alignment) {
    int position = 0;
    Rectangle b;
    int count = 0;

    for (int i = 0; i < objs.length; i++) {
      if (! (objs[i] instanceof LinkObject) && objs[i] instanceof Component) {
        b = ( (Component) objs[i]).getBounds();

        if (alignment == ALIGN_CENTER) {
          position += b.y + b.height / 2;
        } else if (alignment == ALIGN_BOTTOM) {
          if (count == 0) {  // Most bottom node.

            position = b.y + b.height;
          } else {
            if (b.y + b.height > position) {
              position = b.y + b.height;
            }
          }
        } else {
          if (count == 0) {  // Most top node.

            position = b.y;
          } else {
            if (b.y < position) {
              position = b.y;
            }
          }
        }
        count++;
      }
    }
    if (count > 0) {
      if (alignment == ALIGN_CENTER) {
        position = (int) ( (double) position / count);
      }
      Point P = transformToModel(new Point(0, position));

      Component obj;
      Point p;
      for (int i = 0; i < objs.length; i++) {
        if (! (objs[i] instanceof LinkObject) && objs[i] instanceof Component) {
          obj = (Component) objs[i];
          b = obj.getBounds();
          p = transformToView(P);

          if (alignment == ALIGN_CENTER) {
            obj.setLocation(new Point(b.x, p.y - b.height / 2));
          } else if (alignment == ALIGN_BOTTOM) {
            obj.setLocation(new Point(b.x, p.y - b.height));
          } else {
            obj.setLocation(new Point(b.x, p.y));
          }
        }
      }
      paintObjects();
    }
  }

  void syncObject(GraphicObject obj) {
    // Bounds are pushed to the component after the caches are invalidated, so the next paint uses
    // the fresh size.
    obj.setChildCachesValid(false);
    Rectangle b = obj.getBounds();
    obj.superSetBounds(b.x, b.y, b.width, b.height);
  }

  /**
   * Creates a new composite object out of nodes specified as a parameter array of objects.
   * @param objs objects that are to be grouped into a new composite object.
   */

  public CompositeObject groupObjects(Object[] objs) throws Exception {
    return groupObjects(objs, groupDecoration);
  }

  /**
   * Creates a new composite object out of nodes specified as a parameter array of objects
   * with a specific SelectionDecoration.
   * @param objs objects that are to be grouped into a new composite object.
   * @param deco the specified decoration for selection.
   */

  public CompositeObject groupObjects(Object[] objs, SelectionDecoration deco) throws Exception {
    if (objs == null) return null;

    boolean b = isPaintEnabled();
    setPaintEnabled(false);
    // The composite starts at the origin. Members keep their model coordinates relative to it, and
    // ungroupObjects adds the composite's origin back.
    CompositeObject compositeObject = new CompositeObject("Group", new Point(0, 0));
    GraphicObject obj;
    for (int i = 0; i < objs.length; i++) {
      if (objs[i] instanceof GraphicObject) {
        obj = (GraphicObject) objs[i];
        deleteFromGraphCanvas(obj);
        compositeObject.add(obj);
      }
    }
    compositeObject.setSelectionDecoration(deco);
    addObjectOnly(compositeObject, false);
    // The composite's bounds must be pushed to the component after adding, or it paints at a stale
    // size.
    syncObject(compositeObject);
    selectObject(compositeObject);
    setPaintEnabled(b);
    paintObjects();

    return compositeObject;
  }

  /**
   * Adds a node to a specified composite object.
   * @param obj the object to add to the specified group
   * @param cObj the specified composite
   */

  public void addToGroup(GraphicObject obj, CompositeObject cObj) throws Exception {
    if (cObj == null) return;

    deleteFromGraphCanvas(obj);

    cObj.add(obj);
  }

  /**
   * Ungroups a specified composite object.
   * @param cObj the object to be ungrouped
   */

  public void ungroupObjects(CompositeObject cObj) {
    if (cObj == null || cObj instanceof LinkObject) {
      return;
    }

    boolean b = isPaintEnabled();
    setPaintEnabled(false);
    GraphicObject obj;

    boolean isSelected = cObj.isSelected();

    deleteFromGraphCanvas(cObj);
    double dx = cObj.getModelOriginX();
    double dy = cObj.getModelOriginY();
    // Each member is removed from the composite as it is processed, so the index steps back to
    // stay on the next child.
    for (int i = 0; i < cObj.getComponentCount(); i++) {
      if (cObj.getComponent(i) instanceof GraphicObject) {
        obj = (GraphicObject)cObj.getComponent(i);

        if (obj instanceof NodeObject) {
          ( (NodeObject) obj).setSnapped(false);
        }

        // Move the bend points by the group origin.

        if (obj instanceof LinkObject) {
          LinkObject lo = (LinkObject) obj;
          Vector bends = lo.getBendPoints();
          Point p;
          for (int j = 0; j < bends.size(); j++) {
            p = (Point) bends.elementAt(j);
            // Bend points are shifted in place from group-relative to canvas coordinates by the
            // composite's origin.
            p.x += (int) Math.round(dx);
            p.y += (int) Math.round(dy);
            lo.setChildCachesValid(false);
            lo.updateCache();
          }
        } else {
          double x = obj.getModelOriginX();
          double y = obj.getModelOriginY();
          x += dx;
          y += dy;
          obj.setModelOriginX(x);
          obj.setModelOriginY(y);
        }
        cObj.remove(obj);
        i--;

        addObjectOnly(obj, false);

        if (isSelected) {
          addToSelectedObjects(obj);
        }

      }
    }
    // Selection flags are reapplied to every selected object after ungrouping, because re-adding
    // can reset them.
    for (int i = 0; i < selectedObjects.size(); i++) {
      ( (GraphicObject) selectedObjects.elementAt(i)).setSelected(true);
    }
    setPaintEnabled(b);
  }

  /**
   * Saves the relative position of the GraphCanvas.
   */

  public void saveWindowPosition() {
    relPosSave = getRelativePosition();
  }

  /**
   * This method sets the graph rectangle for printing a GraphCanvas.
   */

  public void setPrintGraphRect(Rectangle r) {
    isMainPaint = false;
    setPosition(new Point( -r.x, -r.y));
  }

  public boolean isBiggerThanAPage_PrintSetup() {
    // The zoomed graph size is divided by the zoom to compare the unzoomed size against the page.
    int graphHeightTemp = (int) (getGraphHeight() / getZoomFactorY());
    int graphWidthTemp = (int) (getGraphWidth() / getZoomFactorX());

    if (graphHeightTemp > getPageHeight() || graphWidthTemp > getPageWidth()) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isBiggerThanAPage() {
    int graphHeightTemp = getGraphHeight();
    int graphWidthTemp = getGraphWidth();

    if (graphHeightTemp > getPageHeight() || graphWidthTemp > getPageWidth()) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isBiggerThanAPageForText() {
    if (getTextGraphHeight() > getPageHeight()) {
      return true;
    } else {
      return false;
    }
  }

  void setGraphRect(Rectangle r, Dimension windowSize) {
    relPosSave = getRelativePosition();
    zoomXSave = getZoomFactorX();
    zoomYSave = getZoomFactorY();
    // The zoom is set so rectangle r fills the window. For example, a 2000-pixel-wide rectangle in
    // a 400-pixel window gives 0.2. The old zoom and position are saved for restoreGraphRect.
    double xFactor = (double) windowSize.width / r.width;
    double yFactor = (double) windowSize.height / r.height;
    isMainPaint = false;
    setOVZoomFactorTemp(xFactor, yFactor);
    setPosition(new Point( -r.x, -r.y));
  }

  public void restorePrintGraphRect() {
    Point p = new Point();
    if (relPosSave != null) {
      // The saved relative position is in pixels. It is divided by the current zoom because
      // setPosition expects model units.
      p.x = (int) (relPosSave.x / theGrid.getZoomFactorX());
      p.y = (int) (relPosSave.y / theGrid.getZoomFactorY());
      setPosition(p);
    }
    isMainPaint = true;
    getLayout().layoutContainer(this);
  }

  public void restoreGraphRect() {
    setOVZoomFactorTemp(zoomXSave, zoomYSave);
    setRelativePosition(relPosSave);
    isMainPaint = true;
    getLayout().layoutContainer(this);
  }

  /**
   * Sets the Color properties on all DveNodeObjects.
   */

  public void setDveNodeColors(Color color, Color colorBorder, Color colorHeader,
                             Color textColor, Color attrColor, Color methColor) {
    boolean b = isPaintEnabled();
    setPaintEnabled(false);
    for (int i = 0; i < getObjectCount(); i++) {
      // Notes are skipped explicitly, even when they are also DveNodeObjects.
      if (! (elementAt(i) instanceof NoteObject) &&  elementAt(i) instanceof DveNodeObject) {
        ( (DveNodeObject) elementAt(i)).setColor(color);
        ( (DveNodeObject) elementAt(i)).setBorderColor(colorBorder);
        ( (DveNodeObject) elementAt(i)).setLabelColor(textColor);
        ( (DveNodeObject) elementAt(i)).setAttributesTextColor(attrColor);
        ( (DveNodeObject) elementAt(i)).setMethodsTextColor(methColor);
      }
    }
    if (b) {
      setPaintEnabled(true);
    }
    paintObjects();
  }

  /**
   * Sets the Fonts on all the DveNodeObjects.
   */

  public void setDveNodeFonts(Font cls, Font attr, Font met) {
    boolean b = isPaintEnabled();
    setPaintEnabled(false);
    for (int i = 0; i < getObjectCount(); i++) {
      if (! (elementAt(i) instanceof NoteObject) &&  elementAt(i) instanceof DveNodeObject) {
        ( (DveNodeObject) elementAt(i)).setLabelFont(cls);
        ( (DveNodeObject) elementAt(i)).setAttributesFont(attr);
        ( (DveNodeObject) elementAt(i)).setMethodsFont(met);
      }
    }
    if (b) {
      setPaintEnabled(true);
    }
    paintObjects();
  }

  /**
   * Snaps all objects to the grid. Any new node objects will be snapped when
   * they are added to the GraphCanvas.
   * @param b true or false
   * @see GraphCanvas#add
   */

  public void setSnapToGridEnabled(boolean b) {
    theGrid.setSnapEnabled(b);
    // Enabling snap snaps everything at once. Disabling it leaves positions as they are.
    if (b == true) {
      for (int i = 0; i < getObjectCount(); i++) {
        if (elementAt(i) instanceof LinkObject) {
          LinkObject lo = (LinkObject) elementAt(i);
          lo.snapBendPoints();
        } else if (elementAt(i) instanceof GraphicObject) {
          GraphicObject no = (GraphicObject) elementAt(i);
          snapGraphicObject(no);
        }
      }
      paintObjects();
    }
  }

  /**
   * Determines whether all objects are snapped to the grid.
   * @return true if snap to grid is enabled
   * @see GraphCanvas#add
   */

  public boolean isSnapToGridEnabled() {
    return theGrid.getSnapEnabled();
  }

  /**
   * Sets the snap-type for the grid.
   * @param type if snap-type is set to CENTER_SNAP, objects that are
   * snapped to the grid will have their center placed on a grid point;
   * with UPPERLEFT_SNAP their upper left corner is placed on a grid point.
   */

  public void setSnapType(int type) {
    theGrid.setSnapType(type);
    paintObjects();
  }

  /**
   * Gets the current snap-type for the grid.
   * @return the snap-type
   * @see GraphCanvas#setSnapType
   */

  public int getSnapType() {
    return theGrid.getSnapType();
  }

  /**
   * Sets whether the grid should be visible on the GraphCanvas.
   * @param b true if the grid is visible. false otherwise.
   */

  public void setGridVisible(boolean b) {
    theGrid.setGridVisible(b);
    paintObjects();
  }

  /**
   * Gets whether the grid should be visible on the GraphCanvas.
   * @return true if the grid is visible. false otherwise.
   */

  public boolean isGridVisible() {
    return theGrid.getGridVisible();
  }

  /**
   * This method sets the number of visual dots between grid points.
   * @param numDots the (positive) integer number of dots between grid points
   * @see GraphCanvas#setGridSpacing
   */

  public void setGridDotsBetween(int numDots) {
    theGrid.setDotFrequency(numDots);
  }

  /**
   * Gets the number of dots that are drawn between the grid points.
   * @return the number of dots between the grid points
   */

  public int getGridDotsBetween() {
    return theGrid.getDotFrequency();
  }

  /**
   * This method sets the model-coordinates grid spacing for the GraphCanvas.
   * @param xPixels the x-pixel spacing, ignoring model zooms
   * @param yPixels the y-pixel spacing, ignoring model zooms
   * @see GraphCanvas#setGridSpacing
   */

  public void setModelGridSpacing(int xPixels, int yPixels) {
    theGrid.setXSpace(xPixels);
    theGrid.setYSpace(yPixels);
  }

  /**
   * This method returns the model-coordinates grid spacing of the GraphCanvas as an x-y pair.
   * @return the model-coordinates grid spacing of the GraphCanvas as an x-y pair.
   */

  public Dimension getModelGridSpacing() {
    return new Dimension( (int) Math.round(theGrid.getXSpace()), (int) Math.round(theGrid.getYSpace()));
  }

  /**
   * This method sets the x and y-pixel spacing for the grid in the
   * displayed dimensions of the GraphCanvas.
   * @param xPixels the x-pixel spacing for the x-value of the grid
   * @param yPixels the y-pixel spacing for the y-value of the grid
   * @see GraphCanvas#setModelGridSpacing
   */

  public void setGridSpacing(int xPixels, int yPixels) {
    // Pixel spacing is stored in model units. At zoom 2, a 40-pixel spacing is kept as 20.
    theGrid.setXSpace(xPixels / theGrid.getZoomFactorX());
    theGrid.setYSpace(yPixels / theGrid.getZoomFactorY());
  }

  /**
   * Returns the displayed grid spacing of the GraphCanvas as an x-y pair.
   * @return the displayed grid spacing of the GraphCanvas as an x-y pair.
   */

  public Dimension getGridSpacing() {
    return new Dimension( (int) Math.round(theGrid.getXSpace() * theGrid.getZoomFactorX()),
                         (int) Math.round(theGrid.getYSpace() * theGrid.getZoomFactorY()));
  }

  /**
   * Sets the color of the GraphCanvas grid.
   * @param gridColor the new grid color
   * @see GraphCanvas#getGridColor
   */

  public void setGridColor(Color gridColor) {
    theGrid.setGridColor(gridColor);
  }

  /**
   * Returns the color of the GraphCanvas grid.
   * @return the grid color
   * @see GraphCanvas#setGridColor
   */

  public Color getGridColor() {
    return theGrid.getGridColor();
  }

  void setHighlightingEnabled(boolean b) {
    isHighlightingOn = b;
  }

  boolean isHighlightingEnabled() {
    return isHighlightingOn;
  }

  void setHighlightingColor(Color color) {
    highlightingColor = color;
  }

  Color getHighlightingColor() {
    return highlightingColor;
  }

  /**
   * The clip is reduced to the area inside the border insets, in local coordinates, so painting
   * never covers the border.
   */
  private void setClipHelper(Graphics g, Rectangle clip) {
    Insets ins = getInsets();
    Rectangle localClip = getBounds();
    localClip.x = ins.left;
    localClip.y = ins.top;
    localClip.width -= (ins.left + ins.right);
    localClip.height -= (ins.top + ins.bottom);
    Rectangle newClip = localClip.intersection(clip);
    g.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
  }

  /**
   * Sets the <code>autoCentered</code> boolean value used in layoutGraph.
   */

  public void setAutoCentered(boolean ac) {
    autoCentered = ac;
  }

  /**
   * Overrides the <code>paint</code> method so that you can set the <code>paint</code>
   * enabled property of the GraphCanvas.
   */

  public void paint(Graphics g) {
    // While field adjustment, painting or overview resizing is suspended, only the plain panel
    // paint runs. The expand handling and object sync are skipped.
    if (noFieldAdjustment || !isPaintEnabled() || OVResizingOn) {
      super.paint(g);
      return;
    }
    // Only one paint pass runs at a time. A paint that arrives while the token is held is dropped,
    // not queued.
    if (!accuireToken()) {
      return;
    }
    // syncObjects may scroll the viewport. The Graphics origin is shifted by that scroll distance
    // so this pass still draws at the positions the clip was computed for.
    Point winPos = getWindowPosition();
    syncObjects();
    Point winPos2 = getWindowPosition();
    g.translate( -(winPos2.x - winPos.x), -(winPos2.y - winPos.y));
    // Expand and collapse requests are deferred to paint. expandType 1 and 2 collapse and expand
    // children, and 3 and 4 do the same for parents. The re-shown nodes are validated, the graph is
    // then laid out again and the wait cursor set by the request is cleared.
    if (expandObj != null) {
      if (expandType == 1) {
        expandObj.traverseChildren(false);
      } else if (expandType == 2) {
        expandObj.traverseChildren(true);
      } else if (expandType == 3) {
        expandObj.traverseParents(false);
      } else if (expandType == 4) {
        expandObj.traverseParents(true);
      }
      validate();
      layoutGraph(autoCentered);
      // Restore the default cursor after the processing.

      expandObj.setCursor(Cursor.getDefaultCursor());
      expandObj = null;
    }
    super.paint(g);
    // The token must be released on every path that acquired it. An exception between acquiring
    // and releasing would leave all later paints returning early.
    notReady = false;
    releaseToken();
  }

  /**
   * Paints the background of the GraphCanvas within the scroll pane.
   */

  public void paintComponent(Graphics g) {
    // Background and grid are drawn only for the main view. Overview and print passes paint on top
    // of whatever is already there.
    if (isMainPaint) {
      Rectangle clip = g.getClipBounds();
      setClipHelper(g, clip);
      super.paintComponent(g);
      if (theGrid.getGridImage() == null) {
        resizeGridImage();
      }
      theGrid.paintGrid(g, getWindowSize(), transformToModel(getWindowPosition()),
                        ST_CURRENT);
      // The grid is drawn untranslated. Shifting by the translation afterwards lines up later
      // drawing in the same Graphics with the translated child coordinates.
      g.translate( -xTranslation, -yTranslation);
      g.setClip(clip.x, clip.y, clip.width, clip.height);
    }
  }

  private void resizeGridImage() {
    double xTimesZoom = theGrid.getXSpace() * theGrid.getZoomFactorX();
    double yTimesZoom = theGrid.getYSpace() * theGrid.getZoomFactorY();

    int DESIRED_WIDTH_PIXELS = 300;
    int DESIRED_HEIGHT_PIXELS = 300;

    // The grid image tile is about 300 pixels tall and wide.

    Dimension winSize = getWindowSize();
    // The number of tiles per axis is rounded so each tile is about 300 pixels and at least one
    // tile is used. For example, a 1000-pixel window with a 20-pixel grid gives round(1020 / 300)
    // = 3 tiles.
    int xCount = (int) Math.round( (winSize.width + xTimesZoom) / DESIRED_WIDTH_PIXELS);
    int yCount = (int) Math.round( (winSize.height + yTimesZoom) / DESIRED_HEIGHT_PIXELS);
    if (xCount < 1) {
      xCount = 1;
    }
    if (yCount < 1) {
      yCount = 1;
    }
    int xPixelSize = (int) Math.round( (winSize.width + xTimesZoom) / xCount);
    int yPixelSize = (int) Math.round( (winSize.height + yTimesZoom) / yCount);
    // The tile size is then trimmed to a whole number of grid cells so tiles repeat without a
    // seam. Continuing the example, 340 / 20 gives 17 cells and a 340-pixel tile.
    int xBlockSize = (int) Math.round( (double) xPixelSize / xTimesZoom);
    int yBlockSize = (int) Math.round( (double) yPixelSize / yTimesZoom);
    xPixelSize = (int) (xBlockSize * xTimesZoom);
    yPixelSize = (int) (yBlockSize * yTimesZoom);
    theGrid.setGridImage(createImage(xPixelSize, yPixelSize));

    // Paint the tile.

    ImageManager.waitForImage(this, theGrid.getGridImage());
    Graphics g = theGrid.getGridImage().getGraphics();

    g.setColor(getBackground());
    g.fillRect(0, 0, xPixelSize, yPixelSize);

    g.setColor(theGrid.getGridColor());
    double x = 0;
    double y = 0;
    double[][] ST = getTransform();
    for (int i = 0; i < xBlockSize; i++) {
      int tx = (int) Math.round(ST[0][0] * x);
      y = 0;
      for (int j = 0; j < yBlockSize; j++) {
        // Both axes use the x zoom entry of the transform. Grid rows therefore follow the x zoom
        // even when the y zoom differs.
        int ty = (int) Math.round(ST[0][0] * y);
        g.drawLine(tx, ty, tx, ty);

        // Dividing a cell by frequency + 1 places frequency dots evenly inside it. For example, a
        // 20-pixel cell with frequency 3 puts dots at 5, 10 and 15.
        double dx = xTimesZoom / (theGrid.getDotFrequency() + 1);
        double dy = yTimesZoom / (theGrid.getDotFrequency() + 1);
        // Draw the dots between grid points.

        for (int k = 0; k < theGrid.getDotFrequency(); k++) {
          int cx = (int) Math.round(tx + dx * (k + 1));
          int cy = (int) Math.round(ty + dy * (k + 1));
          g.drawLine(cx, ty, cx, ty);
          g.drawLine(tx, cy, tx, cy);
        }
        y += theGrid.getYSpace();
      }
      x += theGrid.getXSpace();
    }
    g.dispose();
  }

  /**
   * Paints the Panel and any children.
   */

  protected void paintChildren(Graphics g) {
    // Children are not painted while adjustment, painting or overview resizing is suspended, so
    // half-updated objects are never drawn.
    if (noFieldAdjustment  || !isPaintEnabled() || OVResizingOn) {
      return;
    }
    Rectangle clip = g.getClipBounds();
    setClipHelper(g, clip);
    // newClip keeps the clip actually used for the children so that painting code outside this
    // method can read it.
    newClip = g.getClipBounds();
    super.paintChildren(g);
    g.setClip(clip.x, clip.y, clip.width, clip.height);
  }

  /**
   * Paints all of the node objects and all the link objects
   * of a graph.
   */

  public void paintGraph() {
    paintObjects();
  }

  /**
   * Enables or disables automatic rubberbanding of links between GraphicObject
   * objects.
   *
   * @param b if true, automatic rubberbanding is turned on.
   */

  public void setRubberbandingEnabled(boolean b) {
    isRubberbandingEnabled = b;
  }

  /**
   * Cancels a link that you are creating by rubberbanding. This has the
   * same effect as

   <CODE>
   gc.setRubberbandingEnabled(false);
   </CODE>
  */

  public void cancelLinkCreation() {
    isRubberbandingEnabled = false;
  }

  /**
   * Sets fixed size of the graph.
   * @param size a <code>Dimension</code>
   * @see GraphCanvas#setFixedSizeEnabled
   */

  public void setFixedSize(Dimension size) {
    fixedSize.width = size.width;
    fixedSize.height = size.height;
  }

  /**
   * Gets fixed size of the graph.
   * @return a <code>Dimension</code>
   * @see GraphCanvas#setFixedSize
   */

  public Dimension getFixedSize() {
    return new Dimension(fixedSize);
  }

  /**
   * Enables fixed graph panel.
   * @param b if true, the panel has the fixed size.
   */

  public void setFixedSizeEnabled(boolean b) {
    isFixedSizeEnabled = b;
  }

  /**
   * Gets whether the fixed graph panel is enabled.
   * @return true if the panel has the fixed size.
   */

  public boolean isFixedSizeEnabled() {
    return isFixedSizeEnabled;
  }

  /**
    Brings the selected object to the top, so that it appears on top of
    other objects in a visual sense.
  */

  public void bringToTop(GraphicObject obj) {
    // Component index 0 is painted last in Swing, so inserting at 0 brings the object to the
    // front. Its decoration also goes to 0, which puts it in front of the object.
    super.remove(obj);
    super.add(obj, 0);
    if (obj.selectionDecoration != null) {
      super.remove(obj.selectionDecoration);
      super.add(obj.selectionDecoration, 0);
    }
    obj.superSetBounds(obj.getBounds());
    paintObjects();
  }

  /**
    Move the selected object to the bottom, so that other objects
    appear on top of it in a visual sense.
  */

  public void bringToBottom(GraphicObject obj) {
    // Appending puts an object at the back. The decoration is appended before the object so it is
    // not pushed behind it.
    super.remove(obj);
    if (obj.selectionDecoration != null) {
      super.remove(obj.selectionDecoration);
      super.add(obj.selectionDecoration);
    }
    super.add(obj);
    obj.superSetBounds(obj.getBounds());
    paintObjects();
  }

  public void setSelectionTrigger(int selectionTrigger) {
    this.selectionTrigger = selectionTrigger;
  }

  public void setEventButton(int eventButton) {
    this.eventButton = eventButton;
  }

  /**
    Enables single-click creation of objects of the given
    type.
    @param constructor the object type to be created
    @param creationType the creation type of the factory
   */

  public void createObject(GraphicObjectFactory constructor, int creationType) {
    listenerManager.createObject(constructor, creationType,
      Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), true);
  }

  public void createObject(GraphicObjectFactory constructor, int creationType, Cursor cursor,
    boolean oneShot) {
    listenerManager.createObject(constructor, creationType, cursor, oneShot);
  }

  /**
    Enables creation of a link.
   */

  public void createLink() {
    listenerManager.createLink(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), true);
  }

  public void createLink(Cursor c, boolean oneShot) {
    listenerManager.createLink(c, oneShot);
  }

  /**
    Cancels any object that's currently in the process of being created.
   */

  public void cancelCreation() {
    listenerManager.cancelCreation();
  }

  void updateInverseTable(Vector v) {
    GraphicObject obj;
    Rectangle b;
    for (int i = 0; i < v.size(); i++) {
      obj = (GraphicObject) v.elementAt(i);
      obj.setChildCachesValid(false);
      b = obj.getBounds();
      obj.superSetBounds(b.x, b.y, b.width, b.height);
      adjustField(obj, true);
    }
  }

  void updateInverseTable(GraphicObject obj) {
    Vector v = new Vector();
    v.addElement(obj);
    updateInverseTable(v);
  }

  boolean isJScroll() {
    // A canvas without a parent is treated as if it were in a scroll pane.
    if (parentGraphCanvas == null)
      return true;
    else
      return parentGraphCanvas instanceof JScrollPane;
  }

  /**
   * Adjusts the size and translation of the canvas. This method should be called
   * after window or font resize or changes in the position of objects.
   * @param obj the object that has been added/moved
   * @param zoomFactor unused
   */

  void adjustField(GraphicObject obj, boolean zoomFactor) {
    // An invisible object never changes the field. With noFieldAdjustment set, nothing is adjusted
    // at all.
    if (obj != null) {
      if (!obj.isVisible()) {
        return;
      }
    }

    if (noFieldAdjustment) {
      return;
    }

    if (obj != null && !obj.isValid() && obj instanceof Container) {
      Container container = (Container) obj;
      LayoutManager lm = container.getLayout();
      if (lm != null) {
        lm.layoutContainer(container);
      }
    }

    Insets ins = getInsets();

    // In fixed-size mode only the insets serve as translation, and no resizing or scrolling
    // happens.
    if (isFixedSizeEnabled()) {
      xTranslationNew = ins.left;
      yTranslationNew = ins.top;
      setRelativePosition(new Point(xTranslationNew, yTranslationNew));
      return;
    }

    // With an object given, the cached bounds are widened to include it without rescanning.
    // Despite their names, maxX and maxY hold the minimum corner here.
    if (obj != null) {
      // old is the shared cache. The assignments below update it in place, so getGraphBounds sees
      // the widened box.
      Rectangle old = getGraphModelBounds();
      int maxX = old.x;
      int maxY = old.y;
      int xx = maxX + old.width;
      int yy = maxY + old.height;

      int x = (int) Math.round(obj.getModelX()) - insets.left;
      int y = (int) Math.round(obj.getModelY()) - insets.top;
      int width = x + (int) Math.round(obj.getModelWidth()) + insets.left + insets.right;
      int height = y + (int) Math.round(obj.getModelHeight()) + insets.top + insets.bottom;
      maxX = (maxX < x) ? maxX : x;
      maxY = (maxY < y) ? maxY : y;
      xx = (xx > width) ? xx : width;
      yy = (yy > height) ? yy : height;
      graphBoundsCache.x = maxX;
      graphBoundsCache.y = maxY;
      graphBoundsCache.width = xx - maxX;
      graphBoundsCache.height = yy - maxY;
    }

    Rectangle r = getGraphBounds();
    Dimension d = getWindowSize();

    // The canvas grows to at least the window size and at least the zoomed graph. It only ever
    // grows here, never shrinks.
    int nw = (r.width > d.width) ? r.width : d.width;
    int nh = (r.height > d.height) ? r.height : d.height;
    Dimension dim = getSize();
    if (dim.width < nw || dim.height < nh) {
      if (isFixedSizeEnabled()) {
        super.setSize(getFixedSize());
      } else {
        super.setSize(new Dimension(nw, nh));
      }
    }

    if (scrollOnObjectAdd) {
      // A graph larger than the window is shifted so its left or top edge lands at the origin.
      int offsetX = -r.x;
      int offsetY = -r.y;

      Point win = getWindowPosition();
      if (r.width < d.width) {
        // A graph smaller than the window is centred, with the window reset to 0. For example, a
        // 200-wide graph at x 0 in a 600-wide window gives offset -(-400 / 2 + 0) = 200.
        offsetX = - ( (r.width - d.width) / 2 + r.x);
        win.x = 0;
      }
      if (r.height < d.height) {
        offsetY = - ( (r.height - d.height) / 2 + r.y);
        win.y = 0;
      }
      if (!isFixedSizeEnabled()) {
        xTranslationNew = offsetX + ins.left;
        yTranslationNew = offsetY + ins.top;
      }
      // The window is set before the relative position. setRelativePosition runs resetPositions,
      // which moves the window again by the change in translation.
      setWindowPosition(win);
      setRelativePosition(new Point(xTranslationNew, yTranslationNew));
      if (parentGraphCanvas != null) {
        parentGraphCanvas.resetScrollbars();
      }
    }
  }

  Color removeShading() {
    Color c =  Color.lightGray;
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof NodeObject) {
        ( (NodeObject) elementAt(i)).setPrintNodeColor(Color.white);
      }
    }
    return c;
  }

  void resetShading(Color c) {
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof NodeObject) {
        ( (NodeObject) elementAt(i)).setPrintNodeColor(c);
      }
    }
  }

  void setSelectedArea(Point p1, Point p2) {
    // The print area is stored in model units from two window points and is independent of drag
    // direction. A zero width or height clears groupSelected.
    printWidth = (int) (Math.abs(p2.x - p1.x) / theGrid.getZoomFactorX());
    printHeight = (int) (Math.abs(p2.y - p1.y) / theGrid.getZoomFactorY());
    if (p2.x < p1.x) {
      startPrint.x = (int) ( (getWindowPosition().x + p2.x) / theGrid.getZoomFactorX());
    } else {
      startPrint.x = (int) ( (getWindowPosition().x + p1.x) / theGrid.getZoomFactorX());
    }
    if (p2.y < p1.y) {
      startPrint.y = (int) ( (getWindowPosition().y + p2.y) / theGrid.getZoomFactorY());
    } else {
      startPrint.y = (int) ( (getWindowPosition().y + p1.y) / theGrid.getZoomFactorY());
    }
    if (printWidth != 0 && printHeight != 0) {
      groupSelected = true;
    } else {
      groupSelected = false;
    }
  }

  void removeSelectedArea() {
    groupSelected = false;
    drawPages = false;
  }

  /**
   * Takes the page size of the print job; the graph prints at its current zoom unless a
   * single page is scaled to fit.
   */
  void setPrintZoomFactor(PrintJob pj) {
    Dimension page = pj.getPageDimension();
    setPageWidth(page.width);
    setPageHeight(page.height);
    printZoomFactorX = getZoomFactorX();
    printZoomFactorY = getZoomFactorY();
  }

  /**
   * Opens the print dialog of this canvas, with a preview of the graph.
   * @param frame the frame that owns the dialog
   * @param modelName the name of the graph, shown in the title
   * @param modelFileName the file name of the graph, shown in the title
   * @return the dialog
   */
  public JDialog showPrintDialog(JFrame frame, String modelName, String modelFileName) {
    PrintDialog dialog = new PrintDialog(this, frame, false, modelName, modelFileName, groupSelected);
    dialog.setVisible();
    return dialog;
  }

  public boolean getScaleToFit() {

    return scaleToFit;
  }

  public void setPrintTime(boolean t) {
    printTime = t;
  }

  public boolean getPrintTime() {
    return printTime;
  }

  public String getSelectedFontName () {
    return selectedFontName;
  }

  public String getSelectedFontSize () {
    return selectedFontSize;
  }

  public void setSelectedFontName(String fontName) {
    selectedFontName = fontName;
  }

  public void setSelectedFontSize (String fontSize) {
    selectedFontSize = fontSize;
  }

  /**
   * Sets whether the current <code>GraphCanvas</code> object is printed as a
   * Scale to Fit or Actual size image.
   * @param stf <code>true</code> to scale to fit on a page,
   * otherwise <code>false</code>
   */

  public void setScaleToFit(boolean stf) {
    scaleToFit = stf;
  }

  /**
   * Returns the current height of the <code>GraphCanvas</code> graph.
   * This value is retrieved from the <code>GraphCanvas</code>
   * <code>getModifiedGraphModelBounds().height</code> property.
   * @see #getModifiedGraphModelBounds()
   */

  public int getGraphHeight() {
    return getModifiedGraphModelBounds().height;
  }

  public int getTextGraphHeight() {
    return getGraphRect().height;
  }

  /**
   * Returns the current width of the <code>GraphCanvas</code> graph.
   * This value is retrieved from the <code>GraphCanvas</code>
   * <code>getModifiedGraphModelBounds().width</code> property.
   * @see #getModifiedGraphModelBounds()
   */

  public int getGraphWidth() {
    return getModifiedGraphModelBounds().width;
  }

  public double getScaleToFitFactor() {
    double printZoomFactor = 1.0;
    Rectangle paintArea =  getModifiedGraphModelBounds();
    // The loop shrinks the zoom in steps of 0.05 and re-measures until the graph fits the page.
    // Starting at 1.0, a graph that fits at 0.8 stops after four steps. The canvas keeps the
    // reduced scale afterwards, because setScaleFactor is applied to the live grid.
    while (paintArea.width > getPageWidth() || paintArea.height > getPageHeight()) {
      //factor needs to be set so that the diagram will fit the page
      printZoomFactor = printZoomFactor - 0.05;
      // setScaleFactor changes the real zoom, fonts and images, so the next measurement reflects
      // the smaller scale. Without this call the bounds never shrink and the loop does not end.
      setScaleFactor(printZoomFactor);
      paintArea = getModifiedGraphModelBounds();
    }
    return printZoomFactor;
  }

  public int getPageHeight() {
    return myPageHeight;
  }

  public int getPageWidth() {
    return myPageWidth;
  }

  public void setPageHeight(int i) {
    myPageHeight = i;
  }

  public void setPageWidth(int i) {
    myPageWidth = i;
  }

  public void setTextPrint(boolean tag) {
    textPrint = tag;
  }

  public boolean getTextPrint() {
    return textPrint;
  }

  public void saveText(String text) {
    savedText = text;
  }

  public String getSavedText() {
    return savedText;
  }

  /**
   * Sets the canvas up to paint one page of a print job: the entire graph, the view or the
   * selected area (by the print type of PrintDialog), the page in the given column and row.
   */
  void setPrintPosition(int type, int column, int row) {
    if (!isMainPaint) {
      restoreGraphRect();
    }
    Rectangle area;
    if (type == PrintDialog.SPCURRENTVIEW || type == PrintDialog.MPCURRENTVIEW) {
      Dimension d = getWindowSize();
      area = new Rectangle(transformToModel(getWindowPosition()),
          new Dimension((int) (d.width / getZoomFactorX()), (int) (d.height / getZoomFactorY())));
    } else if (type == PrintDialog.SPSELECTIONAREA || type == PrintDialog.MPSELECTIONAREA) {
      area = new Rectangle(startPrint.x, startPrint.y, printWidth, printHeight);
    } else {
      area = new Rectangle(getGraphModelBounds());
    }
    if (scaleToFit && (type == PrintDialog.SPENTIRECANVAS || type == PrintDialog.SPCURRENTVIEW
        || type == PrintDialog.SPSELECTIONAREA)) {
      printZoomFactorX = Math.min((double) myPageWidth / area.width, (double) myPageHeight / area.height);
      printZoomFactorY = printZoomFactorX;
    }
    int w = (int) (myPageWidth / printZoomFactorX);
    int h = (int) (myPageHeight / printZoomFactorY);
    setGraphRect(new Rectangle(area.x + (column - 1) * w, area.y + (row - 1) * h, w, h),
                 new Dimension(myPageWidth, myPageHeight));
  }

  private double getModelGridStartX(){
    // Top and left edges of the grid.

    return 0.0D;
  }

  private double getModelGridStartY(){
    return 0.0D;
  }

  /**
   * A scroll parent repaints its whole viewport so that translated content and the edit field both
   * refresh.
   */
  synchronized void paintObjects() {
    if (parentGraphCanvas != null) {
      ( (JScrollPane) parentGraphCanvas).getViewport().repaint();
    } else {
      repaint();
    }
  }

  void startDragging(Point p, GraphicObject lastDragged, int rt) {
    if (!mouseInside) {
      return;
    }
    setAutoScrolling(false);
    stoppedNodeRubberbanding = false;
    isSetFirstStretch = false;
    firstAutoScroll = true;
    draggedObject = lastDragged;
    dragAnchor = p;
    anchorWinPos = getWindowPosition();
    Point modelPoint = transformToModel(p);

    if (rt == NODERUBBERBAND) {
      if (lastDragged != null) {
        currRubberbandType = NODERUBBERBAND;
        // The cursor offset is kept in model units and in pixels. The drag then keeps the grab
        // point under the cursor at any zoom.
        int ox = (int) Math.round(lastDragged.getModelOriginX());
        int oy = (int) Math.round(lastDragged.getModelOriginY());
        lastDragged.setCursorPosition(new Point(modelPoint.x - ox, modelPoint.y - oy));
        Rectangle b = lastDragged.getBounds();
        lastDragged.setCursorVisiblePosition(new Point(p.x - b.x, p.y - b.y));
        rubberbandNodeObject.setup(0, 0, listenerManager.moveBounds.width, listenerManager.moveBounds.height);
        rubberbandNodeObject.anchor(p);

        // The visible links of a dragged node move with it.

        if (lastDragged instanceof LinkObject) {
          nodeLinks = null;
        } else {
          nodeLinks = lastDragged.getVisibleLinks();
        }

        // But if other selected nodes are dragged as well,
        // no links move.

        if (lastDragged.isSelected()) {
          GraphicObject[] objs = getSelectedObjects();
          for (int i = 0; i < objs.length; i++) {
            if (! (objs[i] instanceof LinkObject) && (objs[i] != lastDragged)) {
              nodeLinks = null;
              break;
            }
          }
        }

        if (nodeLinks != null) {
          LinkObject lo;
          rubberbandNodeLinkDragObjects = new Vector();
          for (int i = 0; i < nodeLinks.size(); i++) {
            lo = (LinkObject) nodeLinks.elementAt(i);
            // Links without a target get no rubberband, because there is no fixed second end to
            // stretch toward.
            if (lo.getTargetNode() != null) {
              RubberbandNodeLinkDragObject r = new RubberbandNodeLinkDragObject(this);
              rubberbandNodeLinkDragObjects.addElement(r);
              lo.setAnchor(modelPoint);
              r.anchor(modelPoint);
              r.setObject(lo, lastDragged, listenerManager.anchor.x - listenerManager.moveBounds.x,
                          listenerManager.anchor.y - listenerManager.moveBounds.y);
            }
          }
        }
        else if (rubberbandNodeLinkDragObjects != null) {
          rubberbandNodeLinkDragObjects.removeAllElements();
          rubberbandNodeLinkDragObjects = null;
        }
      }
    }
    else if (rt == LINKRUBBERBAND) {
      if (lastDragged != null) {
        rubberbandLinkObject.anchor(p);
        rubberbandLinkObject.setWinPos(getWindowPosition());
        currRubberbandType = LINKRUBBERBAND;
      }
    }
    else if (rt == LINKDRAGRUBBERBAND) {
      if (lastDragged != null) {
        lastDragged.setAnchor(p);
        rubberbandLinkDragObject.anchor(p);
        rubberbandLinkDragObject.setObject(lastDragged);
        currRubberbandType = LINKDRAGRUBBERBAND;
      }
    }
    else if (rt == RECTANGLERUBBERBAND) {
      rubberbandRectangle.anchor(p);
      rubberbandRectangle.setWinPos(getWindowPosition());
      currRubberbandType = rt;
    }
  }

  void setFirstStretch() {
    isSetFirstStretch = false;
    if (currRubberbandType == NODERUBBERBAND) {
      rubberbandNodeObject.setFirstNodeStretch(true);
      if (rubberbandNodeLinkDragObjects != null) {
        for (int i = 0; i < rubberbandNodeLinkDragObjects.size(); i++) {
          ((RubberbandNodeLinkDragObject) rubberbandNodeLinkDragObjects.elementAt(i)).
              setFirstStretch(true);
        }
      }
    }
    else if (currRubberbandType == LINKRUBBERBAND) {
      rubberbandLinkObject.setFirstStretch(true);
    }
    else if (currRubberbandType == LINKDRAGRUBBERBAND) {
      rubberbandLinkDragObject.setFirstStretch(true);
    }
    else if (currRubberbandType == RECTANGLERUBBERBAND) {
      rubberbandRectangle.setFirstStretch(true);
    }
  }

  void endStretch(Point p) {
    if (currRubberbandType == NODERUBBERBAND) {
      rubberbandNodeObject.end(p);
      if (rubberbandNodeLinkDragObjects != null) {
        for (int i = 0; i < rubberbandNodeLinkDragObjects.size(); i++) {
          ((RubberbandNodeLinkDragObject) rubberbandNodeLinkDragObjects.elementAt(i)).end(p);
        }
      }
    }
    else if (currRubberbandType == LINKRUBBERBAND) {
      rubberbandLinkObject.end(p);
    }
    else if (currRubberbandType == LINKDRAGRUBBERBAND) {
      rubberbandLinkDragObject.end(p);
    }
    else if (currRubberbandType == RECTANGLERUBBERBAND) {
      rubberbandRectangle.end(p);
    }
  }

  // Continues dragging the current dragged object.

  void continueDragging(Point p) {
    continueDragging(p, draggedObject, currRubberbandType, true);
  }

  void continueDragging(Point p, GraphicObject lastDragged, int rt) {
  }

  void continueDragging(Point p, GraphicObject lastDragged, int rt, boolean getLinkStart) {
    if (isSetFirstStretch) {
      setFirstStretch();
    }
    stretchPoint.x = p.x;
    stretchPoint.y = p.y;
    setAutoScrolling(false);
    if (lastDragged == null && rt != RECTANGLERUBBERBAND) {
      return;
    }
    // The drag step is skipped while a paint holds the token, so rubberbands are not drawn during
    // a paint.
    if (!getToken()) {
      return;
    }
    // Auto-scroll is checked for node drags only while the mouse is inside. Other drag types check
    // it always.
    if (mouseInside || rt != NODERUBBERBAND) {
      checkAutoScroll(p);
    }
    if (rt == NODERUBBERBAND) {
      if (mouseInside && !stoppedNodeRubberbanding) {
        rubberbandNodeObject.stretch(p);
        if (rubberbandNodeLinkDragObjects != null) {
          for (int i = 0; i < rubberbandNodeLinkDragObjects.size(); i++) {
            RubberbandNodeLinkDragObject trio = (RubberbandNodeLinkDragObject)
                                                rubberbandNodeLinkDragObjects.elementAt(i);
            trio.stretch(p);
          }
        }
      }
      else if (!stoppedNodeRubberbanding) {
        rubberbandNodeObject.end(p);
        if (rubberbandNodeLinkDragObjects != null) {
          for (int i = 0; i < rubberbandNodeLinkDragObjects.size(); i++) {
            RubberbandNodeLinkDragObject trio = (RubberbandNodeLinkDragObject) rubberbandNodeLinkDragObjects.
                                                elementAt(i);
            trio.end(p);
          }
        }
        stoppedNodeRubberbanding = true;
        isSetFirstStretch = true;
      }
    } else if (rt == LINKRUBBERBAND) {
      rubberbandLinkObject.stretch(p);
    } else if (rt == LINKDRAGRUBBERBAND) {
      rubberbandLinkDragObject.stretch(p);
    } else if (rt == RECTANGLERUBBERBAND) {
      rubberbandRectangle.stretch(p);
    }
  }

  void startDragging(Point winPos, Dimension d, Point cursorPos, int rt) {
    setAutoScrolling(false);
    if (rt == NODERUBBERBAND) {
      draggedObject = null;
      isSetFirstStretch = false;
      rubberbandNodeObject.setup( -cursorPos.x, -cursorPos.y, d.width, d.height);
      rubberbandNodeObject.anchor(winPos);
      draggedObjectSize = d;
      draggedObjectCursorPos = cursorPos;
      currRubberbandType = rt;
    }
  }

  void continueDragging(Point winPos, Dimension d, Point cursorPos, int rt) {
    if (rt == NODERUBBERBAND) {
      if (mouseInside && !stoppedNodeRubberbanding) {
        rubberbandNodeObject.stretch(winPos);
      }
      else if (!stoppedNodeRubberbanding) {
        rubberbandNodeObject.end(winPos);
        stoppedNodeRubberbanding = true;
        isSetFirstStretch = true;
      }
    }

  }

  void endDragging(Point winPos, Dimension d, Point cursorPos, int rt) {
    if (rt == NODERUBBERBAND) {
      rubberbandNodeObject.end(winPos);
      currRubberbandType = NONERUBBERBAND;
    }
  }

  /**
   * This method discards the edit field objects.
   */

  void doneEntering(boolean removeValue) {
    if (textField != null) {
      // The edit field is removed from the container it was added to, either the scroll parent or
      // this canvas.
      if (isJScroll()) {
        if (parentGraphCanvas != null) {
          ( (JScrollPane) parentGraphCanvas).remove(textField);
        } else {
          remove(textField);
        }
      } else {
        remove(textField);
      }
      TextFieldEvent ev;
      Vector v = listenerManager.getTextFieldListeners();
      if (v.size() != 0) {
        if (!removeValue) {
          ev = new TextFieldEvent(this, TextFieldEvent.END_ENTRY,
                                         textField.getTargetObject(), null,
                                         textField.getText());
        } else {
          ev = new TextFieldEvent(this, TextFieldEvent.FOCUS_LOST,
                                         textField.getTargetObject(),
                                         null, textField.getText());
        }
        for (int i = 0; i < v.size(); i++) {
          ( (TextFieldListener) v.elementAt(i)).textFieldStateChanged(ev);
        }
      }
      // textField is cleared only after the listeners have read its text and target.
      textField = null;
    }
    if (textArea != null) {
      textArea.done();
      remove(textArea);
      textArea = null;
    }
    paintObjects();
  }

  void setOVZoomFactorTemp(double xFactor, double yFactor) {
    theGrid.setZoomFactorX(xFactor);
    theGrid.setZoomFactorY(yFactor);
    FontManager.get().changeFonts(this);
    ImageManager.instance().changeImages(this);
    doneEntering(true);
  }

  /**
   * Sets OverView Zoom factor.
   */

  void setOVZoomFactor(double xFactor, double yFactor) {
    theGrid.setZoomFactorX(xFactor);
    theGrid.setZoomFactorY(yFactor);
    FontManager.get().changeFonts(this);
    ImageManager.instance().changeImages(this);
    resetPositions();
    doneEntering(true);
    adjustField(null, true);
  }

  void changeOVZoom(double xFactor, double yFactor) {
    theGrid.setZoomFactorX(theGrid.getZoomFactorX() * xFactor);
    theGrid.setZoomFactorY(theGrid.getZoomFactorY() * yFactor);
  }

  /**
   * Sets up the coordinates.
   */

  void resetPositions() {
    // resetPositions re-enters itself through setWindowPosition and adjustField. The flag set on
    // the next line turns those nested calls into no-ops until this pass finishes.
    if (noFieldAdjustment) {
      return;
    }
    noFieldAdjustment = true;
    // ST_CURRENT is the same array as ST during normal viewing. When another matrix has been
    // installed through setTransformation, the print zoom factors are used instead of the grid
    // zoom.
    if (ST_CURRENT == ST) {
      // A zoom change larger than the tolerance marks every child for re-synchronisation on the
      // next paint. Tiny floating-point drift does not force a full resync.
      if (Math.abs(ST_CURRENT[0][0] - theGrid.getZoomFactorX()) > 0.00001
          || Math.abs(ST_CURRENT[1][1] - theGrid.getZoomFactorY()) > 0.00001) {
        needToSync = true;
      }
      ST_CURRENT[0][0] = theGrid.getZoomFactorX();
      ST_CURRENT[1][1] = theGrid.getZoomFactorY();
    } else {
      ST_CURRENT[0][0] = printZoomFactorX;
      ST_CURRENT[1][1] = printZoomFactorY;
    }
    // A change in the wanted translation also requires children to re-sync their bounds, since
    // their view positions depend on it.
    if (xTranslationNew != (int) Math.round(ST_CURRENT[0][2])
        || yTranslationNew != (int) Math.round(ST_CURRENT[1][2])) {
      needToSync = true;
    }
    Point r = getRelativePosition();
    if (isMainPaint) {
      // The old translation is captured before the new relative position overwrites the matrix.
      // Only the main view scrolls to compensate, so overview and print passes leave the window
      // alone.
      xTranslationOld = (int) Math.round(ST_CURRENT[0][2]);
      yTranslationOld = (int) Math.round(ST_CURRENT[1][2]);
    }

    ST_CURRENT[0][2] = r.x;
    ST_CURRENT[1][2] = r.y;
    if (isMainPaint) {
      Point p = getWindowPosition();
      // The viewport is moved by the change in translation so the visible content does not jump.
      // For example, a translation change from 40 to 10 shifts the window by -30.
      p.x += xTranslationNew - xTranslationOld;
      p.y += yTranslationNew - yTranslationOld;
      setWindowPosition(p);
    }
    noFieldAdjustment = false;
  }

  /**
   * Children are re-synced only on a main paint and only once per flagged change. Clearing
   * needToSync first keeps a nested paint from repeating the loop.
   */
  private void syncObjects() {
    if (isMainPaint && needToSync) {
      needToSync = false;
      GraphicObject obj;
      for (int i = 0; i < getObjectCount(); i++) {
        if (elementAt(i) instanceof GraphicObject) {
          obj = (GraphicObject) elementAt(i);
          syncObject(obj);
        }
      }
    }
  }

  /**
   * xPos and yPos are kept in model units. Pixel values scale with the current zoom.
   */
  Point getRelativePosition() {
    return new Point( (int) Math.round(xPos * theGrid.getZoomFactorX()),
        (int) Math.round(yPos * theGrid.getZoomFactorY()));
  }

  /**
   * The position is stored in model units, so it survives later zoom changes.
   */
  void setRelativePosition(Point r) {
    xPos = r.x / theGrid.getZoomFactorX();
    yPos = r.y / theGrid.getZoomFactorY();
    resetPositions();
  }

  Dimension getWindowSize() {
    if (parentGraphCanvas != null) {
      return parentGraphCanvas.getGraphCanvasSize();
    } else {
      return super.getSize();
    }
  }

  Point getWinPos() {
    return new Point( - (int) Math.round(xPos), - (int) Math.round(yPos));
  }

  /**
   * This stores the negated pixel position directly and skips resetPositions, so the matrix is
   * updated only on the next reset.
   */
  void setWinPos(Point winPos) {
    xPos = -(double) winPos.x;
    yPos = -(double) winPos.y;
  }

  boolean isAutoScrolling() {
    return isAutoScrolling;
  }

  void setAutoScrolling(boolean b) {
    isAutoScrolling = b;
  }

  /**
   * This is a non-blocking test-and-set. The method returns false at once when another pass holds
   * the token.
   */
  synchronized boolean accuireToken() {
    if (token) {
      token = false;
      return true;
    }
    return false;
  }

  synchronized void releaseToken() {
    token = true;
  }

  void setFrame(JFrame f) {
    frame = f;
  }

  int getFontKey() {
    return fontKey;
  }

  void iconifyOverview() {
  }

  void deiconifyOverview() {
  }

  void setDraggedObject(GraphicObject obj) {
    draggedObject = obj;
  }

  GraphicObject getDraggedObject() {
    return draggedObject;
  }

  void setStoppedNodeRubberbanding(boolean b) {
    stoppedNodeRubberbanding = b;
  }

  Dimension getDraggedObjectSize() {
    return draggedObjectSize;
  }

  Point getDraggedObjectCursorPos() {
    return draggedObjectCursorPos;
  }

  int getCurrRubberbandType() {
    return currRubberbandType;
  }

  void setMouseInside(boolean b) {
    mouseInside = b;
  }

  boolean isMouseInside() {
    return mouseInside;
  }

  boolean getHasFocus() {
    return hasFocus;
  }

  TextAreaObject getTextArea() {
    return textArea;
  }

  void setParentGraphCanvas(ParentGraph c) {
    parentGraphCanvas = c;
  }

  ParentGraph getParentGraphCanvas() {
    return parentGraphCanvas;
  }

  double getPrintZoomFactorX() {
    return printZoomFactorX;
  }

  double getPrintZoomFactorY() {
    return printZoomFactorY;
  }

  void setPrintState(boolean b) {
    printOn = b;
    // the end of printing brings back the view the pages were painted from
    if (!b && !isMainPaint) {
      restoreGraphRect();
    }
  }

  boolean isPrintOn() {
    return printOn;
  }

  void setPreviewOn(boolean b) {
    previewOn = b;
  }

  boolean isPreviewOn() {
    return previewOn;
  }

  Point getStartPrint() {
    return startPrint;
  }

  void setPrintSelectionArea(boolean value) {
    printSelectionArea = value;
  }

  void setDrawPages(boolean value) {
    drawPages = value;
  }

  void setTimeStamp(String stamp) {
    timeStamp = stamp;
  }

  ObservableClass getNotifier() {
    return notifier;
  }

  void setOvResizingOn(boolean b) {
    OVResizingOn = b;
  }

  void setOvCanvas(OVCanvas ovCanvas) {
    this.ovCanvas = ovCanvas;
  }

  void setOvFrame(OVFrame OViewFrame) {
    this.OViewFrame = OViewFrame;
  }

  void setNoteColors(Color color, Color colorFrame, Color colorText, Color colorTitle) {
    boolean b = isPaintEnabled();
    setPaintEnabled(false);
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof NoteObject) {
        ( (NoteObject) elementAt(i)).
            setNoteColors(color, colorFrame, colorText, colorTitle);
      }
    }
    if (b) {
      setPaintEnabled(true);
    }
    paintObjects();
  }

  /**
   * Sets the fonts on all the NoteObjects.
   * @see NoteObject#setNoteFont
   */

  void setNoteFont(Font font) {
    boolean b = isPaintEnabled();
    setPaintEnabled(false);
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof NoteObject) {
        ( (NoteObject) elementAt(i)).
            setNoteFont(font);
      }
    }
    if (b) {
      setPaintEnabled(true);
    }
    paintObjects();
  }

  Rectangle getObjectBounds() {
    GraphicObject obj;
    // The extremes start at the integer limits so the first visible object sets them. With no
    // visible objects the result has extreme coordinates and a negative size.
    int maxX = Integer.MAX_VALUE;
    int xx = Integer.MIN_VALUE;
    int maxY = Integer.MAX_VALUE;
    int yy = Integer.MIN_VALUE;
    Rectangle b;
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof GraphicObject) {
        obj = (GraphicObject) elementAt(i);
        if (obj.isVisible()) {
          if (obj instanceof NodeObject) {
            b = ((NodeObject) obj).getBounds();
          } else {
            b = obj.getBounds();
          }
          int tTx = b.x;
          int tTy = b.y;
          int tBx = b.x + b.width;
          int tBy = b.y + b.height;
          if (tTx < maxX) {
            maxX = tTx;
          }
          if (tBx > xx) {
            xx = tBx;
          }
          if (tTy < maxY) {
            maxY = tTy;
          }
          if (tBy > yy) {
            yy = tBy;
          }
        }
      }
    }
    return new Rectangle(maxX, maxY, xx - maxX, yy - maxY);
  }

  /**
   * Gets snapped to grid point in model coordinates.
   */

  Point getModelSnapPoint(int x, int y) {
    double xSpace = theGrid.getXSpace();
    double ySpace = theGrid.getYSpace();
    double startX = getModelGridStartX();
    double startY = getModelGridStartY();
    // The value is rounded to the nearest multiple of the grid space from the grid start. With
    // spacing 20, 29 snaps to 20 and 31 snaps to 40.
    int xLoc = (int) Math.round( (xSpace * Math.round( (x - startX) / xSpace) + startX));
    int yLoc = (int) Math.round( (ySpace * Math.round( (y - startY) / ySpace) + startY));
    return new Point(xLoc, yLoc);
  }

  /**
   * Gets snapped to grid point in window coordinates.
   */

  Point getSnapPoint(int x, int y) {
    // This is the window-coordinate variant. Spacing and start are in pixels, so the result can be
    // used directly against mouse positions.
    double xSpace = theGrid.getXSpace() * theGrid.getZoomFactorX();
    double ySpace = theGrid.getYSpace() * theGrid.getZoomFactorY();
    double startX = theGrid.getGridStartX(transformToModel(
        getWindowPosition()), ST_CURRENT);
    double startY = theGrid.getGridStartY(transformToModel(
        getWindowPosition()), ST_CURRENT);
    int xLoc = (int) Math.round( (xSpace * Math.round( (x - startX) / xSpace) + startX));
    int yLoc = (int) Math.round( (ySpace * Math.round( (y - startY) / ySpace) + startY));
    return new Point(xLoc, yLoc);
  }

  void snapGraphicObject(GraphicObject obj) {
    int x = (int) Math.round(obj.getModelX());
    int y = (int) Math.round(obj.getModelY());
    int w = (int) Math.round(obj.getModelWidth());
    int h = (int) Math.round(obj.getModelHeight());
    int xx;
    int yy;
    Point newPoint;
    if (getSnapType() == UPPERLEFT_SNAP) {
      newPoint = getModelSnapPoint(x, y);
      xx = newPoint.x;
      yy = newPoint.y;
    } else {
      // Centre snapping puts the object's centre on a grid point. With w 30 and spacing 20, x 0
      // has centre 15 and snaps to 20, so x becomes 5.
      newPoint = getModelSnapPoint(x + w / 2, y + h / 2);
      xx = newPoint.x - w / 2;
      yy = newPoint.y - h / 2;
    }
    obj.setModelX(xx);
    obj.setModelY(yy);
  }

  void scrollTo(Point p) {
    if (ovCanvas != null) {
      ovCanvas.scrollMe();
    }
  }

  /**
   * Returns the modified graph bounds.
   * @return the modified graph bounds
   */

  public Rectangle getModifiedGraphModelBounds() {
    int shrinkFactor = 15;
    // r is a copy of the shared bounds cache, so the edits below leave graphBoundsCache as it was.
    Rectangle r = new Rectangle(getGraphModelBounds());

    // The width drops by the two side insets and gains shrinkFactor once. For example, width 200
    // with insets 10/10 becomes 200 - (20 - 15) = 195 before zooming.
    r.width -= (insets.left + insets.right - shrinkFactor);
    r.height -= (insets.top + insets.bottom - shrinkFactor);

    r.width = (int) (r.width *  theGrid.getZoomFactorX());
    r.height = (int) (r.height * theGrid.getZoomFactorY());

    // Only the size is zoomed. The origin stays in model units, shifted by the left or top inset
    // minus shrinkFactor.
    r.x += (insets.left - shrinkFactor);
    r.y += (insets.top - shrinkFactor);
    return r;
  }

  /**
   * Returns the ratio of the zoomed to the unzoomed modified graph width.
   * @return the width change factor
   */

  public double getWidthChangeFactor() {
    Rectangle r = new Rectangle();

    Rectangle bounds = getModifiedGraphModelBounds();
    r.width = (int) (bounds.width *  theGrid.getZoomFactorX());

    // The ratio compares the bounds width with its zoomed value, so it is about the zoom factor
    // with truncation. Zero-width bounds give NaN.
    return r.width / (double)bounds.width;
  }

  /**
   * Returns the ratio of the zoomed to the unzoomed modified graph height.
   * @return the height change factor
   */

  public double getHeightChangeFactor() {
    Rectangle r = new Rectangle();

    Rectangle bounds = getModifiedGraphModelBounds();

    r.height = (int) (bounds.height * theGrid.getZoomFactorY());
    return r.height / (double)bounds.height;
  }

  /**
   * Returns the bounds of the graph in model coordinates.
   * @return a <code>Rectangle</code>
   */

  public Rectangle getGraphModelBounds() {
    // In fixed-size mode the graph bounds are the component location plus the fixed model size,
    // with no scan. Because the shared cache rectangle is overwritten, it must not be held across
    // calls.
    if (isFixedSizeEnabled()) {
      Point l = getLocation();
      graphBoundsCache.x = l.x;
      graphBoundsCache.y = l.y;
      graphBoundsCache.width = fixedSize.width;
      graphBoundsCache.height = fixedSize.height;
      // The returned rectangle is the shared cache object, not a copy. Callers that modify it
      // alter the cache until the next recalculation.
      return graphBoundsCache;
    }
    // The cached bounds are reused only while caching is on and no add, remove or explicit
    // increment has bumped boundsCacheCounter since the last full scan. Any code that moves
    // objects without bumping the counter will get stale bounds from here while caching is
    // enabled.
    if (bBoundsCacheEnabled && boundsCacheCounter == lastCalculatedBoundsCounter) return graphBoundsCache;

    int xx = 0;
    int yy = 0;
    int maxY = 0;
    int maxX = 0;
    GraphicObject obj;
    // Put a flag on whether we found nodes

    boolean nodesFound = false;
    for (int i = 0; i < getObjectCount(); i++) {
      if (elementAt(i) instanceof GraphicObject) {
        obj = (GraphicObject) elementAt(i);
        if (obj.isVisible()) {
          // Lay out invalid containers so that their size is current.

          if (! (obj.isValid()) && obj instanceof Container) {
            Container container = (Container) obj;
            LayoutManager lm = container.getLayout();
            if (lm != null) { lm.layoutContainer(container); }
          }

          int x = (int) Math.round(obj.getModelX());
          int y = (int) Math.round(obj.getModelY());
          int width = x + (int) Math.round(obj.getModelWidth());
          int height = y + (int) Math.round(obj.getModelHeight());
          // The first visible object seeds the running extremes. Starting from zero would wrongly
          // pull the minimum toward the origin for graphs that lie wholly at positive coordinates.
          if (nodesFound) {
            if (x < xx) {
              xx = x;
            }
            if (width > maxX) {
              maxX = width;
            }
            if (y < yy) {
              yy = y;
            }
            if (height > maxY) {
              maxY = height;
            }
          } else {
            nodesFound = true;
            xx = x;
            maxX = width;
            yy = y;
            maxY = height;
          }
        }
      }
    }

    // Without visible objects, use the center of the window.

    if (!nodesFound) {
      Dimension d = getWindowSize();
      xx = maxX = d.width / 2;
      yy = maxY = d.height / 2;
    }
    // In these fields xx/yy hold the minimum corner and maxX/maxY the maximum edges. The
    // insets widen the box on every side. For example, an object at (10, 20) of size 100x50 with
    // insets of 5 gives (5, 15, 110, 60).
    graphBoundsCache.x = xx - insets.left;
    graphBoundsCache.y = yy - insets.top;
    graphBoundsCache.width = maxX - xx + insets.left + insets.right;
    graphBoundsCache.height = maxY - yy + insets.top + insets.bottom;

    // Recording the counter here is what makes the cache valid. It must come after
    // graphBoundsCache is fully written, so a later call never returns a half-updated rectangle as
    // current.
    lastCalculatedBoundsCounter = boundsCacheCounter;
    return graphBoundsCache;
  }

  Rectangle getGraphBounds() {
    Rectangle r = new Rectangle(getGraphModelBounds());
    r.x = (int) (r.x * theGrid.getZoomFactorX());
    r.y = (int) (r.y * theGrid.getZoomFactorY());
    r.width = (int) (r.width * theGrid.getZoomFactorX());
    r.height = (int) (r.height * theGrid.getZoomFactorY());
    return r;
  }

  Point getPosition() {
    return new Point( (int) xPos, (int) yPos);
  }

  void setPosition(Point position) {
    xPos = position.x;
    yPos = position.y;
    resetPositions();
  }

  private Rectangle getGraphRect() {
    if (!isMainPaint) {
      // Outside the main view the graph rectangle is the overview canvas size at the origin.
      return new Rectangle(new Point(0, 0), ovCanvas.getSize());
    }

    if (isFixedSizeEnabled()) {
      return getGraphBounds();
    }
    boolean sr = false;
    Dimension d = getWindowSize();
    // A change in window size triggers a field recalculation before the bounds are returned.
    if (graphRectangleCache.width != d.width) {
      graphRectangleCache.width = d.width;
      sr = true;
    }
    if (graphRectangleCache.height != d.height) {
      graphRectangleCache.height = d.height;
      sr = true;
    }
    if (sr && isMainPaint) {
      adjustField(null, true);
    }
    return super.getBounds();
  }

  private void setBoxFlags() {
    Vector v = getVisibleNodes();
    for (int i = 0; i < v.size(); i++) {
      if (v.elementAt(i) instanceof NodeObject) {
        NodeObject o = (NodeObject) v.elementAt(i);
        Vector allLinks = o.getChildLinksAll();
        Vector visibleLinks = o.getChildLinks();
        if (allLinks.size() == 0) {
          o.enableChildBox(false);
        } else {
          o.enableChildBox(true);
        }
        // EXPANDED means every link from the accessor ending in All is also returned by the
        // plain accessor. Any difference, or no links at all, gives COLLAPSED.
        if (allLinks.size() != 0 &&
            visibleLinks.size() == allLinks.size()) {
          o.setChildState(ExpandStateObject.EXPANDED);
        } else {
          o.setChildState(ExpandStateObject.COLLAPSED);
        }
        allLinks = o.getParentLinksAll();
        visibleLinks = o.getParentLinks();
        if (allLinks.size() == 0) {
          o.enableParentBox(false);
        } else {
          o.enableParentBox(true);
        }
        if (allLinks.size() != 0 &&
            visibleLinks.size() == allLinks.size()) {
          o.setParentState(ExpandStateObject.EXPANDED);
        } else {
          o.setParentState(ExpandStateObject.COLLAPSED);
        }
      }
    }
  }

  //----------------------------------------------------------------------
  // Util Methods.
  //----------------------------------------------------------------------

  private double[][] multiplyMatrices(double matrix1[][], double matrix2[][]) {
    // This is a plain 3x3 product, with row i of the first matrix times column j of the second.
    double result[][] = new double[3][3];
    for (int i = 0; i < 3; i++) { // Rows.

      for (int j = 0; j < 3; j++) { // Cols.

        double sum = 0;
        for (int k = 0; k < 3; k++) {
          sum += matrix1[i][k] * matrix2[k][j];
        }
        result[i][j] = sum;
      }
    }
    return result;
  }

  //----------------------------------------------------------------------
  // Object manipulation Methods.
  //----------------------------------------------------------------------

  private GraphicObject addObjectOnly(GraphicObject obj) {
    addObjectOnly(obj, true);
    return obj;
  }

  /**
   * Every add assigns a fresh id, detaches the object from any previous container and optionally
   * converts its origin from view to model coordinates before inserting it.
   */
  private GraphicObject addObjectOnly(GraphicObject obj, boolean transformCoordinates) {
    if (obj != null) {
      boolean b = isPaintEnabled();
      setPaintEnabled(false);
      obj.setId(++currId);
      Container parent = obj.getParent();
      if (parent != null) {
        parent.remove(obj);
      }
      if (transformCoordinates) {
        int ox = (int) Math.round(obj.getModelOriginX());
        int oy = (int) Math.round(obj.getModelOriginY());
        // With transformCoordinates the stored origin is treated as a view position. For example,
        // at zoom 2 with no offset, (200, 100) becomes model (100, 50).
        Point adjustedPoint = transformToModel(new Point(ox, oy));
        obj.setModelOriginX(adjustedPoint.x);
        obj.setModelOriginY(adjustedPoint.y);
      }
      super.add(obj);
      setPaintEnabled(b);

      boolean noFieldAdjustmentSave = this.noFieldAdjustment;
      // With bounds caching on, the per-add field adjustment is suppressed so bulk loads avoid
      // repeated resize and scroll. The caller must run adjustField afterwards.
      if ( bBoundsCacheEnabled)
        this.noFieldAdjustment = true;
      updateInverseTable(obj);
      this.noFieldAdjustment= noFieldAdjustmentSave;
      getLayout().layoutContainer(this);
      // The counter is bumped last so the next bounds query rescans and includes the new object.
      boundsCacheCounter++;
    }
    return obj;
  }

  /**
   * Removing a node recursively removes all its links first. A link removal detaches it from its
   * terminals and both end nodes. Objects not on this canvas return null with no side effects.
   */
  private GraphicObject deleteObjectOnly(GraphicObject obj) {
    if (!contains(obj)) {
      return null;
    }
    listenerManager.postGraphicObjectEvent(obj, obj.getBounds(), 1, 2);
    super.remove(obj);
    if (obj.selectionDecoration != null) {
      super.remove(obj.selectionDecoration);
    }
    listenerManager.removeObject(obj);
    selectedObjects.removeElement(obj);
    obj.setSelected(false);
    if (obj instanceof LinkObject) {
      LinkObject lo = (LinkObject) obj;
      GraphicObject source = lo.getSourceNode();
      GraphicObject target = lo.getTargetNode();
      // The link leaves its terminals too, which lowers their link counts.
      if (lo.getSourceTerminal() != null) {
        lo.setSourceTerminal(null);
      }
      if (lo.getTargetTerminal() != null) {
        lo.setTargetTerminal(null);
      }
      // The source node is assumed non-null for every link, while the target may be missing.
      source.removeLink(lo);
      if (target != null) {
        target.removeLink(lo);
      }
    } else {
      Vector v = obj.getLinks();
      LinkObject lo;
      // v comes from the node and shrinks as each link is removed from it, so it is walked
      // from the end.
      for (int i = v.size() - 1; i >= 0; i--) {
        lo = (LinkObject) v.elementAt(i);
        deleteObjectOnly(lo);
      }
      if (graphLayoutData != null) {
        graphLayoutData.remove(obj);
      }
    }
    getLayout().layoutContainer(this);

    return obj;
  }

  /**
   * This removes the object from the canvas, listeners and selection without dropping its links or
   * posting an event. Grouping uses it to move objects into a composite intact.
   */
  private void deleteFromGraphCanvas(GraphicObject obj) {
    if (obj != null) {
      super.remove(obj);
      listenerManager.removeObject(obj);
      selectedObjects.removeElement(obj);
      obj.setSelected(false);
    }
  }

  private void checkAutoScroll(Point p) {
    Point dragCursorPos = null;
    Point dragCursorGoalPos = null;

    Dimension windowSize = getWindowSize();

    // Take into account where the cursor is on the object.

    if (currRubberbandType == NODERUBBERBAND) {
      Point cursorPos = draggedObject.getCursorVisiblePosition();
      Rectangle b = draggedObject.getBounds();
      dragCursorPos = new Point(p.x - cursorPos.x,
                                p.y - cursorPos.y);
      dragCursorGoalPos = new Point(dragCursorPos.x + b.width,
                                    dragCursorPos.y + b.height);
    } else {
      dragCursorPos = p;
      dragCursorGoalPos = p;
    }

    // Determine direction of scroll.
    if (dragCursorPos.x < 0) {
      setAutoScrolling(true);
      scrollHorizontal = DECREMENT;
    } else if (dragCursorGoalPos.x > windowSize.width) {
      setAutoScrolling(true);
      scrollHorizontal = INCREMENT;
    } else {
      setAutoScrolling(false);
      scrollHorizontal = NONE;
    }
    if (dragCursorPos.y < 0) {
      setAutoScrolling(true);
      scrollVertical = DECREMENT;
    } else if (dragCursorGoalPos.y > windowSize.height) {
      setAutoScrolling(true);
      scrollVertical = INCREMENT;
    } else {
      scrollVertical = NONE;
    }
  }

  void moveSelfLinks(GraphicObject obj, Point diff) {
    Vector links = obj.getLinks();
    for (int i = 0; i < links.size(); i++) {
      LinkObject lo = (LinkObject) links.elementAt(i);
      if (lo.isSelfLink()) {
        Vector bends = lo.getBendPoints();
        for (int j = 0; j < bends.size(); j++) {
          Point p = (Point) bends.elementAt(j);
          p.x += diff.x;
          p.y += diff.y;
        }
        lo.setChildCachesValid(false);
        lo.updateCache();
        syncObject(lo);
      }
    }
  }

  //----------------------------------------------------------------------
  // Private Methods.
  //----------------------------------------------------------------------

  private void setTransformation(double[][] mx) {
    ST_CURRENT = mx;
  }

  private boolean getToken() {
    return token;
  }

  /**
   * Sets up the <code>TextFieldObject</code> for
   * editing.
   */

  private synchronized void setTextField(Rectangle b, GraphicObject obj, Font f, String s) {
    // No inline editing is offered while an overview canvas exists.
    if (ovCanvas != null) {
      return;
    }
    if (textField == null) {
      // The field is inserted at index 0 so it paints above everything else.
      textField = new TextFieldObject(this);
      if (parentGraphCanvas != null) {
        ( (JScrollPane) parentGraphCanvas).add(textField, 0);
      } else {
        add(textField, 0);
      }
    }
    textField.setFont(f);
    textField.setText(s);
    textField.setTargetObject(obj);
    textField.requestFocus();

    int height = textField.getPreferredSize().height;
    // The field is centred vertically at its preferred height. For example, 40-pixel bounds with a
    // 20-pixel field shift it down by 10.
    int heightDiff = (b.height - height) / 2;
    // Center the text field vertically within the given bounds.
    b.y += heightDiff;
    b.height = height;
    Point winPos = getWindowPosition();
    textField.setBounds(b.x - winPos.x, b.y - winPos.y, b.width, b.height);
  }

  public void setupInitialCacheValues() {
    Vector v;
    Object o;

    v = this.getAllNodes();
    // Nodes are initialised before links, presumably since link caches may depend on node
    // positions. needToSync is then cleared so the first paint does not re-sync everything.
    for(int nI= v.size()-1; nI>=0; nI--) {
      o= v.elementAt(nI);
      if( o instanceof GraphicObject)
        ((GraphicObject) o).setupInitialCacheValues();
    }
    v = this.getAllLinks();
    for(int nI= v.size()-1; nI>=0; nI--) {
      o= v.elementAt(nI);
      if( o instanceof GraphicObject)
        ((GraphicObject) o).setupInitialCacheValues();
    }
    needToSync = false;
  }
}
