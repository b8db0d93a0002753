package com.ibm.jgraph;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A link joins a source node to a target node on a <code>GraphCanvas</code>.
 * It is a <code>LineObject</code> whose first and last points follow the
 * two ends: each end point lies where the line leaves the border of its
 * node, or of the node's terminal when one is set on an
 * <code>ObjectWithTerminals</code>. The points between them are bend points
 * in model coordinates. A link shows an arrow at its target.
 * The link registers itself with both ends when it is created.
 *
 * @see GraphCanvas
 * @see LinkDecorationObject
 */
public class LinkObject extends LineObject {

    /**
     * Model distance by which a self link loops out of its node, and by which
     * parallel links between the same two nodes are spread apart.
     */
    private static final int DEFAULT_OFFSET = 20;

    private GraphicObject sourceNode;
    private GraphicObject targetNode;
    private GraphicObject sourceTerminal;
    private GraphicObject targetTerminal;

    private int offset = DEFAULT_OFFSET;

    private LinkDecorationObject targetDecoration;

    // end points in model coordinates, computed by updateCache
    private Point sourcePoint = new Point(0, 0);
    private Point targetPoint = new Point(0, 0);

    // set while updateCache runs; the decorations read the line back during the update
    private boolean isUpdating = false;

    /**
     * Creates a link from source to target. The target may be null.
     */
    public LinkObject(GraphicObject source, GraphicObject target) {
        this(source, target, DEFAULT_OFFSET);
    }

    /**
     * Creates a link from source to target.
     *
     * @param xy the model distance by which this link loops out of its node when it is a
     * self link, or is spread from the parallel links between the same nodes
     */
    public LinkObject(GraphicObject source, GraphicObject target, int xy) {
        super();
        sourceNode = source;
        targetNode = target;
        offset = xy;
        // The source must not be null, since it is used here without a check.
        source.addLink(this);
        // A self link is registered with its node only once.
        if (target != null && target != source)
            target.addLink(this);
        // the arrow at the target
        targetDecoration = new LinkDecorationObject(LinkDecorationObject.ARROW, LinkDecorationObject.SOLID);
        targetDecoration.setLink(this, LinkDecorationObject.TARGET);
        add(targetDecoration);
        // This runs after the link is registered with its source, so the search there finds this
        // link and counts only the parallel links before it.
        linkCreateHelper(this, source, target);
    }

    public GraphicObject getSourceNode() {
        return sourceNode;
    }

    public GraphicObject getTargetNode() {
        return targetNode;
    }

    public GraphicObject getSourceTerminal() {
        return sourceTerminal;
    }

    public GraphicObject getTargetTerminal() {
        return targetTerminal;
    }

    /**
     * Attaches the source end to a terminal of the source node, or to the node
     * border when the terminal is null. A <code>MapLinkTerminal</code> counts the
     * output links that leave it.
     */
    public void setSourceTerminal(GraphicObject terminal) {
        // The old terminal's count is lowered before the new one's is raised. Setting the same
        // terminal again therefore leaves its count unchanged.
        if (sourceTerminal instanceof MapLinkTerminal)
            ((MapLinkTerminal) sourceTerminal).outputLinkRemoved();
        if (terminal instanceof MapLinkTerminal)
            ((MapLinkTerminal) terminal).outputLinkAdded();
        sourceTerminal = setTerminal(sourceTerminal, terminal);
    }

    /**
     * Attaches the target end to a terminal of the target node, or to the node
     * border when the terminal is null. A <code>MapLinkTerminal</code> counts the
     * input links that reach it.
     */
    public void setTargetTerminal(GraphicObject terminal) {
        if (targetTerminal instanceof MapLinkTerminal)
            ((MapLinkTerminal) targetTerminal).inputLinkRemoved();
        if (terminal instanceof MapLinkTerminal)
            ((MapLinkTerminal) terminal).inputLinkAdded();
        targetTerminal = setTerminal(targetTerminal, terminal);
    }

    // the link is registered with its terminals too, so that it follows them when they move
    private GraphicObject setTerminal(GraphicObject old, GraphicObject terminal) {
        if (old != null)
            old.removeLink(this);
        if (terminal != null)
            terminal.addLink(this);
        // Ends are recomputed on the next read, against the new terminal's bounds.
        setChildCachesValid(false);
        return terminal;
    }

    /**
     * Returns true: a link leads from its source to its target, so it counts as a
     * child link of its source and a parent link of its target.
     */
    public boolean isDirectionEnabled() {
        return true;
    }

    /**
     * Returns true if the link starts and ends at the same node.
     */
    public boolean isSelfLink() {
        return sourceNode == targetNode;
    }

    public LinkDecorationObject getTargetDecoration() {
        return targetDecoration;
    }

    /**
     * Returns the model point where the link leaves its source.
     */
    public Point getSourcePoint() {
        if (!isCacheValid())
            updateCache();
        // A copy is returned, so callers cannot move the cached point.
        return new Point(sourcePoint);
    }

    /**
     * Returns the model point where the link reaches its target.
     */
    public Point getTargetPoint() {
        if (!isCacheValid())
            updateCache();
        return new Point(targetPoint);
    }

    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        if (targetDecoration != null)
            targetDecoration.setSelected(isSelected);
    }

    /**
     * Moves the end points onto the borders of the nodes (or terminals), then lets
     * the line and its decorations recompute their bounds.
     */
    protected void updateCache() {
        // A nested call from the decorations returns at once and leaves the points being computed
        // untouched.
        if (isUpdating)
            return;
        isUpdating = true;
        try {
            setChildCachesValid(false);
            // while isUpdating is set this returns the points themselves without recursing
            Vector points = getLinePoints();
            int last = points.size() - 1;
            Rectangle source = getEndBounds(sourceNode, sourceTerminal);
            Rectangle target = (targetNode == null) ? null : getEndBounds(targetNode, targetTerminal);
            Point sourceCenter = getCenter(source);
            // Without a target node, the last point stays where it is and is never clipped.
            Point targetCenter = (target == null) ? (Point) points.elementAt(last) : getCenter(target);

            // With no bend points (last == 1), each end aims at the centre of the other end.
            // Otherwise it aims at its neighbouring bend point.
            Point toward = (last > 1) ? (Point) points.elementAt(1) : targetCenter;
            sourcePoint = clip(source, toward);
            toward = (last > 1) ? (Point) points.elementAt(last - 1) : sourceCenter;
            targetPoint = (target == null) ? new Point(targetCenter) : clip(target, toward);

            points.setElementAt(new Point(sourcePoint), 0);
            points.setElementAt(new Point(targetPoint), last);
            super.updateCache();
        }
        finally {
            // The flag is cleared in finally, because one left set after an exception would skip
            // every later update.
            isUpdating = false;
        }
    }

    /**
     * Returns the model bounds of the terminal if there is one, else those of the node.
     */
    private static Rectangle getEndBounds(GraphicObject node, GraphicObject terminal) {
        // The terminal is used only when the node has terminals and the terminal is in a
        // container. Otherwise the node border is used.
        if (terminal != null && node instanceof ObjectWithTerminals && terminal.getParent() != null) {
            return new Rectangle((int) Math.round(terminal.getTopLevelModelX()),
                                 (int) Math.round(terminal.getTopLevelModelY()),
                                 (int) Math.round(terminal.getModelWidth()),
                                 (int) Math.round(terminal.getModelHeight()));
        }
        return new Rectangle((int) Math.round(node.getModelX()), (int) Math.round(node.getModelY()),
                             (int) Math.round(node.getModelWidth()), (int) Math.round(node.getModelHeight()));
    }

    private static Point getCenter(Rectangle r) {
        // Integer halving rounds down: x = 0 and width 5 give a centre x of 2.
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    /**
     * Returns the point where the line from the centre of r toward p leaves r.
     * A point inside r is returned unchanged.
     */
    private static Point clip(Rectangle r, Point p) {
        Point c = getCenter(r);
        double dx = p.x - c.x;
        double dy = p.y - c.y;
        // A point at the centre gives no direction, so the centre itself becomes the end point.
        if (dx == 0 && dy == 0)
            return c;
        // For r = (0,0,100,50), the centre is (50,25); p = (250,25) gives t = min(1, 50/200) =
        // 0.25 and the point (100,25) on the right edge. For a point inside r, t stays 1.
        double t = 1.0;
        if (dx != 0)
            t = Math.min(t, (r.width / 2.0) / Math.abs(dx));
        if (dy != 0)
            t = Math.min(t, (r.height / 2.0) / Math.abs(dy));
        return new Point((int) Math.round(c.x + dx * t), (int) Math.round(c.y + dy * t));
    }

    /**
     * Gives a link the bend points that keep it apart from the other links of its
     * nodes: a self link becomes a loop out of the upper right corner of its node,
     * one loop further out for each earlier self link, and a straight link that has
     * earlier parallel links between the same two nodes (and the same terminals) bends away from them,
     * alternately to one side and the other. Called when a link is created and for
     * every link after a layout.
     */
    public static void linkCreateHelper(LinkObject link, GraphicObject source, GraphicObject target) {
        // Without both ends, or without links on the source, the bend points are left as they are.
        if (source == null || target == null || source.getLinks() == null)
            return;
        int index = 0;
        LinkObject first = null;
        Vector links = source.getLinks();
        for (int i = 0; i < links.size(); i++) {
            LinkObject l = (LinkObject) links.elementAt(i);
            // This matches links between the same nodes in either direction. For a reversed link
            // the terminals are compared crosswise.
            if ((l.sourceNode == source && l.targetNode == target && l.sourceTerminal == link.sourceTerminal && l.targetTerminal == link.targetTerminal)
                || (l.sourceNode == target && l.targetNode == source && l.sourceTerminal == link.targetTerminal && l.targetTerminal == link.sourceTerminal)) {
                if (first == null)
                    first = l;
                // index counts only the matching links before this one. If this link is not in the
                // list, it counts all of them.
                if (l == link)
                    break;
                index++;
            }
        }

        // A self link's loop always replaces its bend points. Any other link gains a bend point
        // only while it has none, so existing bend points are kept.
        if (source == target) {
            Rectangle r = getEndBounds(source, null);
            // With offset 20, index 1 and node (0,0,100,60), d is 40 and the bend points are
            // (75,-40), (140,-40) and (140,15).
            int d = link.offset * (index + 1);
            link.deleteBendPoints();
            link.addBendPoint(new Point(r.x + r.width * 3 / 4, r.y - d));
            link.addBendPoint(new Point(r.x + r.width + d, r.y - d));
            link.addBendPoint(new Point(r.x + r.width + d, r.y + r.height / 4));
        }
        else if (index > 0 && link.getBendPoints().size() == 0) {
            // the side is measured against the first link, so links in either direction alternate
            Point a = getCenter(getEndBounds(first.sourceNode, null));
            Point b = getCenter(getEndBounds(first.targetNode, null));
            // Kept at least 1, so nodes sharing a centre do not cause a division by zero.
            double length = Math.max(1.0, a.distance(b));
            // With offset 20, index 1, 2, 3 and 4 give d = 20, -20, 40 and -40.
            int d = link.offset * ((index + 1) / 2) * ((index % 2 == 1) ? 1 : -1);
            // The bend point lies on the perpendicular through the midpoint of the two centres, d
            // away from it. Centres (0,0) and (100,0) with d = 20 give (50,20).
            link.addBendPoint(new Point((int) Math.round((a.x + b.x) / 2.0 - (b.y - a.y) / length * d),
                                        (int) Math.round((a.y + b.y) / 2.0 + (b.x - a.x) / length * d)));
        }
        // The ends are clipped again toward the new bend points.
        link.setChildCachesValid(false);
    }
}
