package com.ibm.jgraph;

import java.awt.Insets;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The default <code>GraphLayoutManager</code> of a <code>GraphCanvas</code>: a layered
 * layout. The visible nodes are put on levels in the graph orientation of the canvas,
 * the nodes without parents on the first level. Within a level the nodes are ordered
 * to keep the links from crossing, set <code>getHgap()</code> apart and centred on the
 * nodes they are linked to; the levels are set <code>getVgap()</code> apart.
 * <p>
 * By default the graph is laid out as a tree: a node goes one level below the first
 * parent that reaches it, and links that do not join neighbouring levels are drawn
 * straight. With narc links enabled on the canvas, a node with several parents goes
 * below all of them, and a link that crosses levels is routed through a bend point on
 * each level it passes (an invisible <code>NarcSegmentNode</code> joined by
 * <code>NarcSegmentLink</code>s while the layout runs). Links that close a cycle are
 * laid out as if reversed.
 * <p>
 * An object removed with <code>removeGraphObject</code> keeps its place and is left
 * out of the layout until it is added again.
 */
public class NarcLayout implements GraphLayoutManager {

  /**
   * Number of down-and-up median passes in orderLayers.
   */
  private static final int SWEEPS = 4;

  /**
   * Lets the layout place the object again.
   */
  public void addGraphObject(GraphicObject obj) {
    // A node with fixed set is left out of the node list in layoutGraph.
    obj.fixed = false;
  }

  /**
   * Leaves the object where it is in later layouts.
   */
  public void removeGraphObject(GraphicObject obj) {
    obj.fixed = true;
  }

  public void layoutGraph(GraphCanvas gc) {
    layoutGraph(gc, false);
  }

  /**
   * Lays the graph out again, keeping the order the nodes have within their levels.
   */
  public void updateLayout(GraphCanvas gc) {
    layoutGraph(gc, true);
  }

  /**
   * Lays out the visible nodes of the canvas and sets the bend points of the links
   * between them.
   * @param keepOrder if true, the nodes keep the order they have on the canvas
   * within each level; otherwise the order is chosen to reduce link crossings.
   */
  public void layoutGraph(GraphCanvas gc, boolean keepOrder) {
    Vector nodes = new Vector();
    Hashtable isNode = new Hashtable();
    Vector visible = gc.getVisibleNodes();
    for (int i = 0; i < visible.size(); i++) {
      GraphicObject obj = (GraphicObject) visible.elementAt(i);
      // Fixed nodes keep their place and are not counted as nodes here, so links to them are
      // dropped below.
      if (!obj.fixed) {
        nodes.addElement(obj);
        isNode.put(obj, obj);
      }
    }
    // With nothing to place, every link keeps its bend points.
    if (nodes.size() == 0)
      return;

    Vector links = new Vector();
    Vector all = gc.getAllLinks();
    for (int i = 0; i < all.size(); i++) {
      LinkObject link = (LinkObject) all.elementAt(i);
      // Only links with both ends laid out take part; self-links and links without a target are
      // skipped and keep their bend points.
      if (link.isVisible() && !link.isSelfLink() && link.getTargetNode() != null
          && isNode.containsKey(link.getSourceNode()) && isNode.containsKey(link.getTargetNode())) {
        links.addElement(link);
        // Bend points are rebuilt from scratch, so a link that later gets no segments is drawn
        // straight.
        link.deleteBendPoints();
      }
    }

    boolean narc = gc.getNarcLinksEnabled();
    if (narc)
      assignLongestPathLevels(nodes, links);
    else
      assignTreeLevels(nodes, links);

    // Segments are collected as they are made, so the finally block finishes every one even if
    // ordering or placing throws.
    Vector segments = new Vector();
    try {
      Vector layers = buildLayers(nodes, links, narc, segments);
      orderLayers(gc, layers, keepOrder);
      placeLayers(gc, layers, narc);
    }
    finally {
      // the bend points take the places of the segment nodes; the segment links let go
      for (int i = 0; i < segments.size(); i++)
        ((NarcLinkSegment) segments.elementAt(i)).finish();
    }
    // The bend points have changed, so cached data derived from them is marked stale.
    for (int i = 0; i < links.size(); i++)
      ((LinkObject) links.elementAt(i)).setChildCachesValid(false);
  }

  /**
   * Tree levels: breadth first from the nodes without parents, each node one level
   * below the first node that reaches it.
   */
  private void assignTreeLevels(Vector nodes, Vector links) {
    Hashtable children = getChildren(nodes, links);
    for (int i = 0; i < nodes.size(); i++)
      ((GraphicObject) nodes.elementAt(i)).isVisited = false;
    Vector queue = new Vector();
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < nodes.size(); i++) {
        GraphicObject root = (GraphicObject) nodes.elementAt(i);
        // roots first; in a second pass the first node of each cycle left over
        if (root.isVisited || (pass == 0 && hasParent(root, links)))
          continue;
        root.isVisited = true;
        // A node that starts a cycle in the second pass is put on the first level as well.
        root.level = 0;
        queue.addElement(root);
        while (queue.size() > 0) {
          GraphicObject node = (GraphicObject) queue.elementAt(0);
          queue.removeElementAt(0);
          // Never null: getChildren gives every laid-out node a list, and links only join laid-out
          // nodes.
          Vector v = (Vector) children.get(node);
          for (int j = 0; j < v.size(); j++) {
            GraphicObject child = (GraphicObject) v.elementAt(j);
            if (!child.isVisited) {
              child.isVisited = true;
              child.level = node.level + 1;
              queue.addElement(child);
            }
          }
        }
      }
    }
  }

  /**
   * Levels below all parents: the longest path from a node without parents, with the
   * links that close a cycle turned around.
   */
  private void assignLongestPathLevels(Vector nodes, Vector links) {
    Hashtable children = getChildren(nodes, links);
    Vector finished = new Vector();
    for (int i = 0; i < nodes.size(); i++)
      ((GraphicObject) nodes.elementAt(i)).isVisited = false;
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < nodes.size(); i++) {
        GraphicObject root = (GraphicObject) nodes.elementAt(i);
        // The second pass starts from nodes that are reached only through cycles.
        if (!root.isVisited && (pass == 1 || !hasParent(root, links)))
          visit(root, children, finished);
      }
    }
    // finished holds the nodes in reverse topological order of the acyclic links
    for (int i = 0; i < nodes.size(); i++)
      ((GraphicObject) nodes.elementAt(i)).level = 0;
    // Walking finished backwards visits parents before children. For a->b->c and a->c, finished is
    // [c, b, a], so b gets level 1 and c gets level 2.
    for (int i = finished.size() - 1; i >= 0; i--) {
      GraphicObject node = (GraphicObject) finished.elementAt(i);
      Vector v = (Vector) children.get(node);
      for (int j = 0; j < v.size(); j++) {
        GraphicObject child = (GraphicObject) v.elementAt(j);
        // A link that closes a cycle is skipped here, so levels cannot grow without end.
        if (child.level < node.level + 1 && isBefore(finished, node, child))
          child.level = node.level + 1;
      }
    }
  }

  /**
   * Depth first, appending a node only after all its children, so finished is in post order. The
   * recursion goes as deep as the longest chain of unvisited children.
   */
  private void visit(GraphicObject node, Hashtable children, Vector finished) {
    node.isVisited = true;
    Vector v = (Vector) children.get(node);
    for (int j = 0; j < v.size(); j++) {
      GraphicObject child = (GraphicObject) v.elementAt(j);
      if (!child.isVisited)
        visit(child, children, finished);
    }
    finished.addElement(node);
  }

  // true if a link from a to b runs along the topological order, false if it closes a cycle
  private boolean isBefore(Vector finished, GraphicObject a, GraphicObject b) {
    // Both nodes are in finished, since the two passes visit every node.
    return finished.indexOf(a) > finished.indexOf(b);
  }

  /**
   * A repeated link lists the same child twice.
   */
  private Hashtable getChildren(Vector nodes, Vector links) {
    Hashtable children = new Hashtable();
    for (int i = 0; i < nodes.size(); i++)
      children.put(nodes.elementAt(i), new Vector());
    for (int i = 0; i < links.size(); i++) {
      LinkObject link = (LinkObject) links.elementAt(i);
      ((Vector) children.get(link.getSourceNode())).addElement(link.getTargetNode());
    }
    return children;
  }

  /**
   * Scans every link, so calling it for each node costs nodes times links.
   */
  private boolean hasParent(GraphicObject node, Vector links) {
    for (int i = 0; i < links.size(); i++)
      if (((LinkObject) links.elementAt(i)).getTargetNode() == node)
        return true;
    return false;
  }

  /**
   * Puts the nodes on their levels and joins the levels with segment links, each from
   * the upper to the lower end. A link that spans several levels gets a segment node on
   * each level between; its point becomes a bend point of the link.
   */
  private Vector buildLayers(Vector nodes, Vector links, boolean narc, Vector segments) {
    Vector layers = new Vector();
    for (int i = 0; i < nodes.size(); i++)
      getLayer(layers, ((GraphicObject) nodes.elementAt(i)).level).addElement(nodes.elementAt(i));

    for (int i = 0; i < links.size(); i++) {
      LinkObject link = (LinkObject) links.elementAt(i);
      GraphicObject upper = link.getSourceNode();
      GraphicObject lower = link.getTargetNode();
      // upper is always the end on the lower level number, whichever way the link points.
      if (upper.level > lower.level) {
        upper = link.getTargetNode();
        lower = link.getSourceNode();
      }
      int span = lower.level - upper.level;
      // Links within one level get no segments and do not affect ordering or centring; without
      // narc links, neither do links that span more than one level.
      if (span == 0 || (!narc && span > 1))
        continue;
      Vector points = new Vector();
      GraphicObject previous = upper;
      // One segment node per level strictly between the ends: from level 1 to level 4 this makes
      // nodes on levels 2 and 3 and three segment links.
      for (int level = upper.level + 1; level < lower.level; level++) {
        Point p = new Point();
        NarcSegmentNode node = new NarcSegmentNode(p);
        node.level = level;
        getLayer(layers, level).addElement(node);
        segments.addElement(node);
        points.addElement(p);
        segments.addElement(new NarcSegmentLink(previous, node));
        previous = node;
      }
      segments.addElement(new NarcSegmentLink(previous, lower));
      // For a link that points upward the points were made from target to source, so they are
      // added in reverse to run from source to target.
      boolean reversed = (upper != link.getSourceNode());
      for (int j = 0; j < points.size(); j++)
        link.addBendPoint((Point) points.elementAt(reversed ? points.size() - 1 - j : j));
    }
    return layers;
  }

  /**
   * Adds empty levels as needed, so the index of a layer is always its level.
   */
  private Vector getLayer(Vector layers, int level) {
    while (layers.size() <= level)
      layers.addElement(new Vector());
    return (Vector) layers.elementAt(level);
  }

  // the neighbours on the level above (up) or below, along the segment links
  private Vector getNeighbours(GraphicObject node, boolean up) {
    Vector v = new Vector();
    Vector links = node.getLinks();
    for (int i = 0; i < links.size(); i++) {
      // Only segment links count, so links skipped in buildLayers do not pull on any node.
      if (links.elementAt(i) instanceof NarcSegmentLink) {
        LinkObject link = (LinkObject) links.elementAt(i);
        if (up && link.getTargetNode() == node)
          v.addElement(link.getSourceNode());
        else if (!up && link.getSourceNode() == node)
          v.addElement(link.getTargetNode());
      }
    }
    return v;
  }

  /**
   * Orders each level. The nodes start in the order of a depth first walk from the
   * first level (or in their order on the canvas when keepOrder is set); then each
   * node is moved to the median position of its neighbours on the level above, level
   * by level downwards, and on the level below, upwards, a few times over.
   */
  private void orderLayers(GraphCanvas gc, Vector layers, boolean keepOrder) {
    if (keepOrder) {
      boolean vertical = isVertical(gc);
      for (int i = 0; i < layers.size(); i++) {
        Vector layer = (Vector) layers.elementAt(i);
        for (int j = 0; j < layer.size(); j++) {
          GraphicObject node = (GraphicObject) layer.elementAt(j);
          // A segment node always has exactly one upper neighbour, whose x is already set because
          // the levels are handled from the top.
          if (node instanceof NarcSegmentNode)
            node.x = ((GraphicObject) getNeighbours(node, true).elementAt(0)).x;
          else
            node.x = vertical ? node.getModelCenterX() : node.getModelCenterY();
        }
        sortByX(layer);
      }
      return;
    }

    Vector order = new Vector();
    for (int i = 0; i < layers.size(); i++) {
      Vector layer = (Vector) layers.elementAt(i);
      for (int j = 0; j < layer.size(); j++)
        ((GraphicObject) layer.elementAt(j)).isVisited = false;
      order.addElement(new Vector());
    }
    // Walks start from the first level; the later levels only pick up nodes no walk has reached.
    for (int i = 0; i < layers.size(); i++) {
      Vector layer = (Vector) layers.elementAt(i);
      for (int j = 0; j < layer.size(); j++)
        walk((GraphicObject) layer.elementAt(j), order);
    }
    for (int i = 0; i < layers.size(); i++) {
      Vector layer = (Vector) layers.elementAt(i);
      layer.removeAllElements();
      Vector sorted = (Vector) order.elementAt(i);
      for (int j = 0; j < sorted.size(); j++)
        layer.addElement(sorted.elementAt(j));
      // x becomes the index in the level, the position the median passes work on.
      numberLayer(layer);
    }

    for (int sweep = 0; sweep < SWEEPS; sweep++) {
      // Downwards each level follows the level above, then upwards each follows the level below.
      for (int i = 1; i < layers.size(); i++)
        orderByMedian((Vector) layers.elementAt(i), true);
      for (int i = layers.size() - 2; i >= 0; i--)
        orderByMedian((Vector) layers.elementAt(i), false);
    }
  }

  private void walk(GraphicObject node, Vector order) {
    if (node.isVisited)
      return;
    node.isVisited = true;
    ((Vector) order.elementAt(node.level)).addElement(node);
    Vector v = getNeighbours(node, false);
    for (int i = 0; i < v.size(); i++)
      walk((GraphicObject) v.elementAt(i), order);
  }

  private void numberLayer(Vector layer) {
    for (int j = 0; j < layer.size(); j++)
      ((GraphicObject) layer.elementAt(j)).x = j;
  }

  private void orderByMedian(Vector layer, boolean up) {
    for (int j = 0; j < layer.size(); j++) {
      GraphicObject node = (GraphicObject) layer.elementAt(j);
      Vector v = getNeighbours(node, up);
      // A node without neighbours keeps its index as x and so tends to stay in place.
      if (v.size() == 0)
        continue;
      // positions are counted in halves so the middle of two neighbours stays whole
      Vector positions = new Vector();
      for (int i = 0; i < v.size(); i++)
        positions.addElement(Integer.valueOf((int) (((GraphicObject) v.elementAt(i)).x * 2)));
      Sorting.sort(positions);
      int m1 = ((Integer) positions.elementAt((positions.size() - 1) / 2)).intValue();
      int m2 = ((Integer) positions.elementAt(positions.size() / 2)).intValue();
      // The mean of the lower and upper median, halved back. Neighbours at 1, 2, 4, 7 give 2, 4,
      // 8, 14, so m1 = 4, m2 = 8, and x = 3.
      node.x = (m1 + m2) / 4.0;
    }
    sortByX(layer);
    // Renumbering keeps positions whole for the next level.
    numberLayer(layer);
  }

  // stable insertion sort by x
  private void sortByX(Vector layer) {
    for (int j = 1; j < layer.size(); j++) {
      GraphicObject node = (GraphicObject) layer.elementAt(j);
      int i = j;
      // The strict comparison leaves equal keys in their previous order.
      while (i > 0 && ((GraphicObject) layer.elementAt(i - 1)).x > node.x)
        i--;
      layer.removeElementAt(j);
      layer.insertElementAt(node, i);
    }
  }

  private boolean isVertical(GraphCanvas gc) {
    int o = gc.getGraphOrientation();
    return o == GraphCanvas.TOP_TO_BOTTOM || o == GraphCanvas.BOTTOM_TO_TOP;
  }

  // extent of a node along its level and across the levels
  private double along(GraphicObject node, boolean vertical) {
    return vertical ? node.getModelWidth() : node.getModelHeight();
  }

  private double across(GraphicObject node, boolean vertical) {
    return vertical ? node.getModelHeight() : node.getModelWidth();
  }

  /**
   * Gives every node the centre x along its level and y across the levels, then moves
   * the nodes there in the orientation of the canvas.
   */
  private void placeLayers(GraphCanvas gc, Vector layers, boolean narc) {
    boolean vertical = isVertical(gc);
    double hgap = gc.getHgap();
    double vgap = gc.getVgap();

    // Levels are stacked using the thickest node of each: with heights 20 and 30 and vgap 10, the
    // centres lie at 10 and 45.
    double y = 0;
    for (int i = 0; i < layers.size(); i++) {
      Vector layer = (Vector) layers.elementAt(i);
      double height = 0;
      double x = 0;
      // Every level starts out packed against 0; centring then moves it.
      for (int j = 0; j < layer.size(); j++) {
        GraphicObject node = (GraphicObject) layer.elementAt(j);
        height = Math.max(height, across(node, vertical));
        node.x = x + along(node, vertical) / 2;
        x += along(node, vertical) + hgap;
      }
      for (int j = 0; j < layer.size(); j++)
        ((GraphicObject) layer.elementAt(j)).y = y + height / 2;
      y += height + vgap;
    }

    for (int round = 0; round < 2; round++) {
      for (int i = 1; i < layers.size(); i++)
        centerLayer((Vector) layers.elementAt(i), true, narc, vertical, hgap);
      for (int i = layers.size() - 2; i >= 0; i--)
        centerLayer((Vector) layers.elementAt(i), false, narc, vertical, hgap);
    }

    int orientation = gc.getGraphOrientation();
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    for (int i = 0; i < layers.size(); i++) {
      Vector layer = (Vector) layers.elementAt(i);
      for (int j = 0; j < layer.size(); j++) {
        GraphicObject node = (GraphicObject) layer.elementAt(j);
        double cx = node.x;
        double cy = node.y;
        // Until now x is along the level and y across; the orientations map this by negating or
        // swapping. Any negative result is removed by the shift below.
        if (orientation == GraphCanvas.BOTTOM_TO_TOP)
          cy = -cy;
        else if (orientation == GraphCanvas.LEFT_TO_RIGHT) {
          cx = node.y;
          cy = node.x;
        }
        else if (orientation == GraphCanvas.RIGHT_TO_LEFT) {
          cx = -node.y;
          cy = node.x;
        }
        // from here on x and y are the model centre of the node
        node.x = cx;
        node.y = cy;
        // Model width and height, not along and across, since the axes are now those of the
        // canvas.
        minX = Math.min(minX, cx - node.getModelWidth() / 2);
        minY = Math.min(minY, cy - node.getModelHeight() / 2);
      }
    }

    Insets insets = gc.getGraphInsets();
    for (int i = 0; i < layers.size(); i++) {
      Vector layer = (Vector) layers.elementAt(i);
      for (int j = 0; j < layer.size(); j++) {
        GraphicObject node = (GraphicObject) layer.elementAt(j);
        // Moves the upper left corner of the whole layout to the graph insets.
        node.x += insets.left - minX;
        node.y += insets.top - minY;
        // A segment node only needs its centre, which becomes the bend point.
        if (!(node instanceof NarcSegmentNode)) {
          node.setModelX(Math.round(node.x - node.getModelWidth() / 2));
          node.setModelY(Math.round(node.y - node.getModelHeight() / 2));
        }
      }
    }
  }

  /**
   * Moves the nodes of a level toward the centre of their neighbours on the level above
   * (up) or below, keeping their order and the gap between them. Without narc links a
   * node is centred under its first parent only.
   */
  private void centerLayer(Vector layer, boolean up, boolean narc, boolean vertical, double gap) {
    int n = layer.size();
    if (n == 0)
      return;
    double[] wanted = new double[n];
    double[] width = new double[n];
    for (int j = 0; j < n; j++) {
      GraphicObject node = (GraphicObject) layer.elementAt(j);
      width[j] = along(node, vertical);
      wanted[j] = node.x;
      Vector v = getNeighbours(node, up);
      // Without narc links a node follows only the first upper neighbour in its link list;
      // centring on the level below still averages all neighbours.
      if (up && !narc && v.size() > 1)
        v.setSize(1);
      if (v.size() > 0) {
        double sum = 0;
        for (int i = 0; i < v.size(); i++)
          sum += ((GraphicObject) v.elementAt(i)).x;
        // The mean of the neighbour centres; a node without neighbours wants to stay where it is.
        wanted[j] = sum / v.size();
      }
    }

    // Blocks of nodes that would overlap are merged and put at the mean of what their
    // members want, which keeps the order and spreads any overlap evenly.
    int[] first = new int[n + 1];
    double[] left = new double[n];
    int blocks = 0;
    for (int j = 0; j < n; j++) {
      first[blocks] = j;
      left[blocks] = wanted[j] - width[j] / 2;
      blocks++;
      while (blocks > 1) {
        int b = blocks - 1;
        // Right edge of the previous block, from its left edge through its members' widths and
        // gaps.
        double prevRight = left[b - 1] + span(width, first[b - 1], first[b], gap);
        // Blocks at least gap apart stay separate.
        if (prevRight + gap <= left[b])
          break;
        // merge block b into b-1
        double sum = 0;
        double offset = 0;
        for (int k = first[b - 1]; k <= j; k++) {
          sum += wanted[k] - width[k] / 2 - offset;
          offset += width[k] + gap;
        }
        // The mean of each member's wanted left edge minus its offset within the block. Two nodes
        // of width 10, gap 5, both wanting centre 20: lefts 15 and 0 give 7.5, so the centres are
        // 12.5 and 27.5.
        left[b - 1] = sum / (j - first[b - 1] + 1);
        // The merged block may now overlap the one before it, so the loop checks again.
        blocks--;
      }
    }
    first[blocks] = n;
    for (int b = 0; b < blocks; b++) {
      double x = left[b];
      for (int k = first[b]; k < first[b + 1]; k++) {
        ((GraphicObject) layer.elementAt(k)).x = x + width[k] / 2;
        x += width[k] + gap;
      }
    }
  }

  // the width of nodes from..to-1 set gap apart
  private double span(double[] width, int from, int to, double gap) {
    double w = 0;
    for (int k = from; k < to; k++)
      w += width[k] + (k > from ? gap : 0);
    return w;
  }
}
