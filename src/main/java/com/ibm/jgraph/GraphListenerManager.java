package com.ibm.jgraph;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.EventObject;
import java.util.Vector;

/**
 * Turns canvas mouse input into create, select, move, expand, text-field and link events and fans
 * each out to the matching listener list. Holds per-gesture state, so one instance serves one
 * canvas.
 */
class GraphListenerManager implements MouseListener, MouseMotionListener {
	private GraphCanvas graph;
	private Point movePoint = new Point(0, 0);
	Point anchorPoint = new Point(0, 0); // Anchor point for marquee selection
	private Point dragPoint = new Point(0, 0); // New multiple drag point
	private Vector highlightedObj = new Vector();
	/**
	 * Pixel distance the pointer must travel on both axes before a press counts as a drag; smaller
	 * jitter is ignored.
	 */
	private int dragSens = 4;
	private boolean isObjectCreation = false;
	boolean isLinkCreation = false, isSingle = true;
	private boolean ignoreNextMouseUp = false;
	/**
	 * Which mouse phase creates an object: ON_MOUSE_UP creates on release, ON_MOUSE_DOWN on press,
	 * ON_MOUSE_DRAG by dragging out a rectangle.
	 */
	private int creationTrigger = GraphCanvas.ON_MOUSE_UP;
	private GraphicObjectFactory objFactory = null;
	GraphicObject[] moveObjects;
	Point anchor;
	Rectangle moveBounds;
	Vector selectListeners = new Vector();
	Vector expandListeners = new Vector();
	Vector textFieldListeners = new Vector();
	Vector moveListeners = new Vector();
	Vector linkCreateListeners = new Vector();
	Vector graphicObjectListeners = new Vector();
	static final int OBJECT_CREATED = 0;
	static final int OBJECT_REMOVED = 1;
	static final int OBJECT_RESIZED = 2;

	public GraphListenerManager(GraphCanvas newCanvas) {
		super();
		graph = newCanvas;
	}
	// End constructor
	void createObject(
		GraphicObjectFactory factory,
		int eventType,
		Cursor curs,
		boolean single) {
			
		// Creation mode and link mode exclude each other, so entering one clears the other.
		isObjectCreation = true;
		isLinkCreation = false;
		isSingle = single;
		objFactory = factory;
		creationTrigger = eventType;
		graph.setCursor(curs);
	} // End createObject method

	void createLink(Cursor curs, boolean single) {
		graph.setCursor(curs);
		// Links keep their own cursor; only non-link objects take the link-creation cursor so the
		// user sees which targets can start a link.
		for (int i = 0; i < graph.getObjectCount(); i++) {
			if (graph.elementAt(i) instanceof GraphicObject && !(graph.elementAt(i) instanceof LinkObject))
				((GraphicObject) graph.elementAt(i)).setCursor(curs);
		}
		isLinkCreation = true;
		isObjectCreation = false;
		isSingle = single;
	} // End createLink method

	void cancelCreation() {
		graph.setCursor(Cursor.getDefaultCursor());
		for (int i = 0; i < graph.getObjectCount(); i++) {
			if (graph.elementAt(i) instanceof GraphicObject && !(graph.elementAt(i) instanceof LinkObject))
				((GraphicObject) graph.elementAt(i)).setCursor(Cursor.getDefaultCursor());
		}
		isObjectCreation = false;
		isLinkCreation = false;
		isSingle = true;
	} // End cancelCreation method

	private void createObjectHelper(Point clickPoint, Rectangle bounds) {
		// In single mode creation ends after one object, so the cursor is reset before listeners
		// run.
		if (isSingle) {
			isObjectCreation = false;
			graph.setCursor(Cursor.getDefaultCursor());
		}
		// The factory receives model coordinates, while the bounds passed on stay in screen
		// coordinates.
		GraphicObject newItem = objFactory.createObject(graph.transformToModel(clickPoint));
		postGraphicObjectEvent(newItem, bounds, OBJECT_CREATED, GraphicObjectEvent.ENDED);
	} // End createObjectHelper method

	////////////////////////////////////////////////////////////////////////////
	/*********************************** S T A R T **********************************/
	/************************* M O U S E L I S T N E R S *************************/

	public void mouseClicked(MouseEvent e) {
		mouseClickedHelper(e);
	}

	public void mouseClickedHelper(MouseEvent e) {
	} // End mouseClickedHelper method

	public void mouseEntered(MouseEvent e) {
		mouseEnteredHelper(e);
	}

	public void mouseEnteredHelper(MouseEvent e) {
		graph.setMouseInside(true);
		graph.setAutoScrolling(false);
		graph.setStoppedNodeRubberbanding(false);
	} // End mouseEnteredHelper method

	public void mouseExited(MouseEvent e) {
		mouseExitedHelper(e);
	}

	public void mouseExitedHelper(MouseEvent e) {
		graph.setMouseInside(false);
	} // End mouseExitedHelper method

	public void mousePressed(MouseEvent e) {
		mousePressedHelper(e);
	}

	void mousePressedHelper(MouseEvent e) {
		graph.requestFocus();
		Point clickPoint = new Point(e.getX(), e.getY());
		// Make sure we are doing the right button
		boolean isValid = true;
		// When the canvas is set to MOUSE_BUTTON1 only the first button counts; any other button is
		// dropped here and in release.
		if (graph.eventButton == GraphCanvas.MOUSE_BUTTON1) {
			isValid = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
		}
		if (!isValid)
			return;

		if (isObjectCreation) {
			if (creationTrigger == GraphCanvas.ON_MOUSE_DOWN) {
				// The object is made on press, so the release that follows must not run selection
				// or creation again.
				ignoreNextMouseUp = true;
				createObjectHelper(clickPoint, new Rectangle(clickPoint.x, clickPoint.y, 0, 0));
			} else if (creationTrigger == GraphCanvas.ON_MOUSE_DRAG) {
				// Corner snapping (UPPERLEFT_SNAP) anchors the rubberband on a grid point so the drawn
				// rectangle starts on the grid.
				if (graph.isSnapToGridEnabled() && graph.getSnapType() == GraphCanvas.UPPERLEFT_SNAP) {
					Point snapPoint = graph.getSnapPoint(clickPoint.x, clickPoint.y);
					graph.rubberbandRectangle.anchor(snapPoint);
				} else {
					graph.rubberbandRectangle.anchor(clickPoint);
				}
				graph.isRubberbandingEnabled = true;
				graph.rubberbandRectangle.setGridRubberbandingEnabled(graph.isSnapToGridEnabled());
			}
		} else {
			// Remembered as the start of a possible marquee selection.
			anchorPoint = clickPoint;
			graph.isRubberbandingEnabled = true;

			// If there are no listeners for multiple select,
			// then don't allow multiple select.
			if (getSelectListeners().size() != 0)
				graph.startDragging(clickPoint, null, GraphCanvas.RECTANGLERUBBERBAND);
			// With selection on press (ON_MOUSE_DOWN), Ctrl-click posts ADDED and a plain click posts
			// SELECTED, each with no objects.
			if (graph.selectionTrigger == GraphCanvas.ON_MOUSE_DOWN) {
				if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
					graph.listenerManager.postSelect(null, SelectEvent.ADDED);
				else
					graph.listenerManager.postSelect(null, SelectEvent.SELECTED);
			}
		}
	} // End mousePressedHelper method

	public void mouseReleased(MouseEvent e) {
		mouseReleasedHelper(e);
	}

	public void mouseReleasedHelper(MouseEvent e) {
		// Consumes the release paired with a press that already created an object; the flag resets
		// so only one release is skipped.
		if (ignoreNextMouseUp) {
			ignoreNextMouseUp = false;
			graph.isRubberbandingEnabled = false;
			return;
		}

		Point clickPoint = new Point(e.getX(), e.getY());
		// Make sure we are doing the right button
		boolean isValid = true;
		if (graph.eventButton == GraphCanvas.MOUSE_BUTTON1) {
			isValid = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
		}
		if (!isValid)
			return;

		// Observers are told before any creation or selection handling, for every accepted
		// release.
		if (graph.getNotifier() != null)
			graph.getNotifier().notifyObservers(graph);

		if (isObjectCreation) {
			if (creationTrigger == GraphCanvas.ON_MOUSE_UP) {
				createObjectHelper(clickPoint, new Rectangle(clickPoint.x, clickPoint.y, 0, 0));
				graph.isRubberbandingEnabled = false;
			} else if (creationTrigger == GraphCanvas.ON_MOUSE_DRAG) {
				Point ul = graph.rubberbandRectangle.getUpperLeft();
				Point lr = graph.rubberbandRectangle.getLowerRight();
				// A rectangle that was never stretched has no corners, so the object falls back to
				// a zero-size drop at the click.
				if (ul != null && lr != null)
					createObjectHelper(ul, new Rectangle(ul, new Dimension(lr.x - ul.x, lr.y - ul.y)));
				else
					createObjectHelper(clickPoint, new Rectangle(clickPoint.x, clickPoint.y, 0, 0));
				graph.isRubberbandingEnabled = false;
			} else
				graph.isRubberbandingEnabled = false;
		} else {
			graph.setAutoScrolling(false);
			// The returned model point is discarded; clickPoint itself is still used in screen
			// coordinates below.
			graph.transformToModel(clickPoint);
			// End user is done selecting multiple objects
			if (graph.isRubberbanding) {
				// Drag state is cleared even when no marquee event was posted, so the next press
				// starts fresh.
				boolean isPosted = postMarqueeSelect(clickPoint);
				graph.setDraggedObject(null);
				graph.dragAnchor = null;
				graph.isRubberbanding = false;
				// A posted marquee selection replaces the click selection below.
				if (isPosted)
					return;
			}
			if (graph.selectionTrigger == GraphCanvas.ON_MOUSE_UP) {
				if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
					postSelect(null, SelectEvent.ADDED);
				else
					postSelect(null, SelectEvent.SELECTED);
			}
			graph.isRubberbandingEnabled = false;
		}
	} // End mouseReleasedHelper method

	/***************************** M O T I O N L I S T N E R S *****************************/
	public void mouseDragged(MouseEvent e) {
		mouseDraggedHelper(e);
	}

	public void mouseDraggedHelper(MouseEvent e) {
		if (!graph.isRubberbandingEnabled)
			return;
		// Rectangle creation only stretches the outline; no dragging or highlighting happens.
		if (isObjectCreation && creationTrigger == GraphCanvas.ON_MOUSE_DRAG) {
			graph.rubberbandRectangle.stretch(e.getPoint());
			return;
		}
		dragPoint.x = e.getX();
		dragPoint.y = e.getY();
		// Until rubberbanding starts, a move under dragSens on both axes is ignored. Once it
		// starts, every move continues.
		if (graph.dragAnchor == null
			|| (!graph.isRubberbanding
				&& (Math.abs(graph.dragAnchor.x - dragPoint.x) < dragSens
					&& Math.abs(graph.dragAnchor.y - dragPoint.y) < dragSens)))
			return;
		graph.isRubberbanding = true;
		graph.continueDragging(dragPoint);

		// Highlight object
		boolean isHighlightingChanged = false;
		// Hover highlighting applies only while link rubberbanding is active and the
		// canvas has focus.
		if (!graph.isHighlightingEnabled() || !graph.getHasFocus())
			return;
		if (graph.getCurrRubberbandType() != GraphCanvas.LINKRUBBERBAND)
			return;

		GraphicObject currObj = graph.getObjectAt(dragPoint);
		int i;
		for (i = 0; i < highlightedObj.size(); i++) {
			GraphicObject currObj2 = (GraphicObject) highlightedObj.elementAt(i);
			// Pointer still over an already highlighted object: nothing to change, so no repaint.
			if (currObj2 == currObj)
				return;
		}
		// Painting is paused while the highlights change and the rubberband is redrawn, then
		// restored only if it was on, with one repaint at the end.
		boolean enableIt = graph.isPaintEnabled();
		graph.setPaintEnabled(false);

		if (highlightedObj.size() != 0)
			isHighlightingChanged = true;
		for (i = 0; i < highlightedObj.size(); i++) {
			GraphicObject currObj2 = (GraphicObject) highlightedObj.elementAt(i);
			// The rubberband line is ended and restarted around each highlight change so it is
			// redrawn on top.
			graph.endStretch(dragPoint);
			currObj2.removeHighlighting();
			graph.setFirstStretch();
			graph.continueDragging(dragPoint);
		}
		highlightedObj.removeAllElements();
		if (currObj != null) {
			graph.endStretch(dragPoint);
			currObj.setHighlightingColor(graph.getHighlightingColor());
			graph.setFirstStretch();
			graph.continueDragging(dragPoint);
			highlightedObj.addElement(currObj);
			isHighlightingChanged = true;
		}
		if (enableIt)
			graph.setPaintEnabled(true);
		if (isHighlightingChanged)
			graph.paintObjects();
	} // End mouseDraggedHelper method

	public void mouseMoved(MouseEvent e) {
		mouseMovedHelper(e);
	}

	public void mouseMovedHelper(MouseEvent e) {
	} // End mouseMovedHelper method

	/************************* M O U S E L I S T N E R S *************************/
	/************************* END ******************************************/

	/********************* STANDARD GETS/SETS/PRIVATE GETS **********************/
	// Business Logic
	void removeObject(GraphicObject obj) {
		// If graph is in middle of certain operations, we may not want to update the screen
		boolean wasEnabled = graph.isPaintEnabled();
		// Restores painting only if it was enabled before, so a caller that had turned painting
		// off keeps it off.
		graph.setPaintEnabled(false);

		obj.removeHighlighting();
		highlightedObj.removeElement(obj);

		if (wasEnabled)
			graph.setPaintEnabled(true);
	} // End removeObject method

	Vector getSelectListeners() {
		return selectListeners;
	}

	Vector getExpandListeners() {
		return expandListeners;
	}

	Vector getTextFieldListeners() {
		return textFieldListeners;
	}

	Vector getMoveListeners() {
		return moveListeners;
	}

	Vector getLinkCreateListeners() {
		return linkCreateListeners;
	}

	Vector getGraphicObjectListeners() {
		return graphicObjectListeners;
	}

	boolean postExpand(GraphicObject obj, Point point) {
		if (obj == null || !(obj instanceof NodeObject))
			return false;
		NodeObject nodeItem = (NodeObject) obj;
		ExpandEvent event;
		// The parent box is tested first; a point inside both boxes yields a parent event
		// (EXPAND_PARENTS or COLLAPSE_PARENTS by parent state). Child boxes yield the CHILDREN ones.
		if (nodeItem.isInsideParentBox(point.x, point.y)) {
			if (nodeItem.getParentState() == ExpandStateObject.COLLAPSED)
				event =
					new ExpandEvent(
						graph,
						ExpandEvent.EXPAND_PARENTS,
						nodeItem);
			else
				event =
					new ExpandEvent(
						graph,
						ExpandEvent.COLLAPSE_PARENTS,
						nodeItem);
			postEvent(event);
			return true;
		} else if (nodeItem.isInsideChildBox(point.x, point.y)) {
			if (nodeItem.getChildState() == ExpandStateObject.COLLAPSED)
				event =
					new ExpandEvent(
						graph,
						ExpandEvent.EXPAND_CHILDREN,
						nodeItem);
			else
				event =
					new ExpandEvent(
						graph,
						ExpandEvent.COLLAPSE_CHILDREN,
						nodeItem);
			postEvent(event);
			return true;
		}

		return false;
	} // End postExpand method

	boolean postTextField(GraphicObject obj, Point point) {
		if (obj == null)
			return false;
		TextFieldEvent event =
			new TextFieldEvent(graph, TextFieldEvent.START_ENTRY, obj, point, null);
		postEvent(event);
		return true;
	} // End postTextField method

	boolean postMarqueeSelect(Point endPoint) {
		// Returns false unless a marquee rubberband is active, letting the caller fall
		// back to click selection.
		if (graph.getCurrRubberbandType() != GraphCanvas.RECTANGLERUBBERBAND)
			return false;

		Vector items = graph.getObjectsAt(graph.dragAnchor, endPoint);
		GraphicObject[] objects = new GraphicObject[items.size()];
		for (int i = 0; i < items.size(); i++)
			objects[i] = (GraphicObject) items.elementAt(i);
		SelectEvent selectEvent =
			new SelectEvent(graph, SelectEvent.SELECTED, objects);
		postEvent(selectEvent);
		return true;
	} // End postMarqueeSelect method

	/**
	 * Calculate where each selected object should move, so the "anchor" object can be
	 * a fixed size from the walls of the GraphCanvas even if multiple objects are being
	 * dragged at once.
	 */
	private Point getMovePoint(Point anchor) {
		// A lone link is not clamped or snapped; the raw pointer point is returned.
		if (moveObjects.length == 1 && moveObjects[0] instanceof LinkObject)
			return new Point(anchor);
		// Shifts the group bounds by the pointer delta since the drag began. Bounds (10,10) with
		// anchor (50,50) and pointer (60,55) give (20,15).
		int x = moveBounds.x + anchor.x - this.anchor.x;
		int y = moveBounds.y + anchor.y - this.anchor.y;
		int width = moveBounds.width - 1; //Extra minus 1's so objects are entirely enclosed within graph
		int height = moveBounds.height - 1; //Extra minus 1's so objects are entirely enclosed within graph

		if (graph.isFixedSizeEnabled()) {
			Dimension d = graph.getSize();
			Insets insets = graph.getInsets();
			if (x < 0)
				x = 0;
			// Clamps the group inside the canvas minus insets. Canvas width 200, insets 0, width
			// 49: x is at most 150.
			if (x + width > d.width - insets.right - insets.left - 1)
				x = d.width - insets.right - insets.left - width - 1;
			if (y < 0)
				y = 0;
			if (y + height > d.height - insets.bottom - insets.top - 1)
				y = d.height - insets.bottom - insets.top - height - 1;
		}
		if (graph.isSnapToGridEnabled()) {
			if (graph.getSnapType() == GraphCanvas.UPPERLEFT_SNAP) {
				Point edge = graph.getSnapPoint(x, y); //Obtain top left hand corner of selected region
				x = edge.x;
				y = edge.y;
			} else {
				// Find the center and snap this to the grid.  Then I reverse engineer
				// the top left hand corner from that so the center remains at that
				// snapped location.
				Point center = graph.getSnapPoint(x + width / 2, y + height / 2);
				x = center.x - width / 2;
				y = center.y - height / 2;
			}
		}
		return new Point(x, y);
	} // End getMovePoint method

	private Point oldPoint;

	void postMove(Point loc, int moveType, GraphicObject[] movedItems) {
		Point p;
		MoveEvent event;
		// A STARTED move starts a drag: it stores the moved items and anchor and computes the union
		// bounds of all non-link items.
		if (moveType == MoveEvent.STARTED) {
			oldPoint = null;
			moveObjects = movedItems;
			anchor = loc;
			int x = 0, y = 0, right = 0, bottom = 0;
			boolean firstDone = false;
			for (int i = 0; i < moveObjects.length; i++) {
				if (moveObjects[i] instanceof LinkObject)
					continue;
				Rectangle bounds = moveObjects[i].getBounds();
				if (!firstDone) {
					firstDone = true;
					x = bounds.x;
					// right and bottom hold the edges; they
					// become sizes only when moveBounds is built.
					right = bounds.x + bounds.width;
					y = bounds.y;
					bottom = bounds.y + bounds.height;
				} else {
					if (x > bounds.x)
						x = bounds.x;
					if (right < bounds.x + bounds.width)
						right = bounds.x + bounds.width;
					if (y > bounds.y)
						y = bounds.y;
					if (bottom < bounds.y + bounds.height)
						bottom = bounds.y + bounds.height;
				}
			}
			// If every item is a link, moveBounds keeps its value from an earlier drag.
			if (firstDone) { //If atleast one item is not a link
				moveBounds = new Rectangle(x, y, right - x, bottom - y);
			}
		}

		p = getMovePoint(loc);
		if (p == null)
			return;
		event = new MoveEvent(graph, moveType, moveObjects, p);
		// CONTINUED moves that land on the same point as the last one are dropped; start
		// and end moves always post.
		if (moveType == MoveEvent.CONTINUED) {
			// Only post moves that actually change the position
			if (oldPoint == null || !oldPoint.equals(p)) {
				oldPoint = p;
				postEvent(event);
			}
		} else {
			postEvent(event);
		}
	} // End postMove method

	boolean postLinkCreate(GraphicObject obj, Point point) {
		// Posts only while link rubberbanding is active and enabled.
		if (graph.getCurrRubberbandType() != GraphCanvas.LINKRUBBERBAND
			|| !graph.isRubberbandingEnabled)
			return false;

		LinkCreateEvent event =
			new LinkCreateEvent(
				graph,
				obj,
				point,
				LinkCreateEvent.END_LINK);
		postEvent(event);
		return true;
	} // End postLinkCreate method

	/**
	 * @param obj The object the event refers to, or null to post the event with no objects.
	 */
	boolean postSelect(GraphicObject obj, int selectState) {
		GraphicObject[] objects;
		if (obj != null) {
			objects = new GraphicObject[1];
			objects[0] = obj;
		} else
			objects = new GraphicObject[0];

		SelectEvent event = new SelectEvent(graph, selectState, objects);
		postEvent(event);
		return true;
	} // End postSelect method

	boolean postGraphicObjectEvent(
		GraphicObject object,
		Rectangle bounds,
		int objState,
		int eventType) {
		// Nothing is posted for a null object, so a factory that returns null creates nothing.
		if (object == null)
			return false;
		GraphicObjectEvent go = new GraphicObjectEvent(graph, eventType, object, bounds);
		Vector listeners = getGraphicObjectListeners();
		for (int i = 0; i < listeners.size(); i++) {
			GraphicObjectListener listener = (GraphicObjectListener) listeners.elementAt(i);
			if (objState == OBJECT_CREATED)
				listener.objectCreated(go);
			else if (objState == OBJECT_REMOVED)
				listener.objectRemoved(go);
			else if (objState == OBJECT_RESIZED)
				listener.objectResized(go);
		}
		return true;
	} // End postGraphicObjectEvent method

	/**
	* This method sends out events to all EventListeners who have "listening" to events.  This is like a broadcaster
	* for JGraph users who are listening to events.
	*/
	public void postEvent(EventObject event) {
		if (event instanceof ExpandEvent) {
			Vector listeners = getExpandListeners();
			for (int i = 0; i < listeners.size(); i++)
				((ExpandListener) listeners.elementAt(i)).expandStateChanged((ExpandEvent) event);
		} else if (event instanceof MoveEvent) {
			Vector listeners = getMoveListeners();
			for (int i = 0; i < listeners.size(); i++)
				((MoveListener) listeners.elementAt(i)).moveStateChanged((MoveEvent) event);
		} else if (event instanceof TextFieldEvent) {
			Vector listeners = getTextFieldListeners();
			for (int i = 0; i < listeners.size(); i++)
				((TextFieldListener) listeners.elementAt(i)).textFieldStateChanged((TextFieldEvent) event);
		} else if (event instanceof SelectEvent) {
			Vector listeners = getSelectListeners();
			for (int i = 0; i < listeners.size(); i++)
				((SelectListener) listeners.elementAt(i)).selectStateChanged((SelectEvent) event);
		} else if (event instanceof LinkCreateEvent) {
			Vector listeners = getLinkCreateListeners();
			for (int i = 0; i < listeners.size(); i++)
				((LinkCreateListener) listeners.elementAt(i)).linkCreateStateChanged((LinkCreateEvent) event);
		}
	} // end postEvent method

	/********************* STANDARD GETS/SETS/PRIVATE GETS **********************/

} // End GraphListenerManager class
