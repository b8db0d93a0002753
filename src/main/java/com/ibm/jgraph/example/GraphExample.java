package com.ibm.jgraph.example;

import com.ibm.extend.awt.ContainerItem;
import com.ibm.extend.util.Date;
import com.ibm.extend.util.Item;
import com.ibm.extend.util.ItemProcessor;
import com.ibm.jgraph.AlignableNodeObject;
import com.ibm.jgraph.BoxDecoration;
import com.ibm.jgraph.ExpandMonitor;
import com.ibm.jgraph.GraphCanvas;
import com.ibm.jgraph.GraphicObject;
import com.ibm.jgraph.GraphicObjectMonitor;
import com.ibm.jgraph.IconNodeObject;
import com.ibm.jgraph.IconObject;
import com.ibm.jgraph.ImageNodeObject;
import com.ibm.jgraph.JScrollGraph;
import com.ibm.jgraph.LinkCreateMonitor;
import com.ibm.jgraph.LinkObject;
import com.ibm.jgraph.LinkObjectFactory;
import com.ibm.jgraph.ListMapNode;
import com.ibm.jgraph.MapLink;
import com.ibm.jgraph.MapLinkTerminal;
import com.ibm.jgraph.MoveMonitor;
import com.ibm.jgraph.NodeObject;
import com.ibm.jgraph.NoteObject;
import com.ibm.jgraph.ObjectWithTerminals;
import com.ibm.jgraph.SelectMonitor;
import com.ibm.jgraph.TerminalLinkCreateMonitor;
import com.ibm.jgraph.TextFieldMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A short program that uses the graph canvas library as a caller would: a canvas in a
 * scroll pane with the stock monitors, nodes of each kind joined by links, a note, a
 * layout, a zoom, an overview window and a print preview. The text nodes come from a
 * tree of items, sorted and walked with an ItemProcessor.
 * <p>
 * Click a node to select it, drag it to move it, drag the handles of the icon node to
 * resize it, click the small boxes to collapse or expand children, press "New link" and
 * drag from one node to another (or between the red terminals of the two list nodes) to
 * link them. Click a selected node's label to edit it. The note opens for editing when
 * it is added: type into it, and its text becomes the note's label when you click
 * elsewhere. "Overview" opens the overview in a second window (the canvas offers no
 * editing while it has an overview).
 */
public class GraphExample {
  JFrame frame;
  GraphCanvas canvas;

  public static void main(String[] args) {
    // Builds and shows the frame on the event dispatch thread, where Swing components are to be
    // created.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new GraphExample().show();
      }
    });
  }

  void show() {
    frame = new JFrame("Graph example");
    canvas = new GraphCanvas();
    frame.getContentPane().add(new JScrollGraph(canvas), BorderLayout.CENTER);
    frame.getContentPane().add(createButtons(), BorderLayout.NORTH);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(800, 700);
    frame.setVisible(true);

    canvas.addSelectListener(new SelectMonitor());
    canvas.addMoveListener(new MoveMonitor());
    canvas.addExpandListener(new ExpandMonitor());
    canvas.addTextFieldListener(new TextFieldMonitor());
    canvas.addGraphicObjectListener(new GraphicObjectMonitor());
    // Each new link is offered to both monitors. This factory returns null for a target with
    // terminals, so only the terminal monitor makes that link, as a MapLink.
    canvas.addLinkCreateListener(new LinkCreateMonitor(new LinkObjectFactory() {
      // The target comes first here, while LinkObject and MapLink take the source first. Keep that
      // order when editing.
      public LinkObject createLink(GraphicObject toObj, GraphicObject fromObj) {
        // links between terminals are made by the monitor below
        return (toObj instanceof ObjectWithTerminals) ? null : new LinkObject(fromObj, toObj);
      }
    }));
    canvas.addLinkCreateListener(new TerminalLinkCreateMonitor(new LinkObjectFactory() {
      public LinkObject createLink(GraphicObject toObj, GraphicObject fromObj) {
        return new MapLink(fromObj, toObj);
      }
    }));

    // Turned on before any node, including the tree's, is created.
    NodeObject.enableExpandBox(true);
    NodeObject root = addTree();

    NodeObject iconNode = new IconNodeObject("Icon node", UIManager.getIcon("OptionPane.informationIcon"));
    NodeObject imageNode = new ImageNodeObject("Image node", "example", createImage());
    NodeObject textNode = new AlignableNodeObject("A node whose text runs over several lines",
        new IconObject(UIManager.getIcon("Tree.leafIcon")), true);
    ListNode tables = new ListNode("Tables", new String[] {"ORDERS", "ITEMS", "PARTS"}, MapLinkTerminal.EAST);
    ListNode columns = new ListNode("Columns", new String[] {"ORDER_ID", "ITEM_ID", "PART_ID"}, MapLinkTerminal.WEST);
    GraphicObject[] nodes = {iconNode, imageNode, textNode, tables, columns};
    for (int i = 0; i < nodes.length; i++)
      canvas.add(nodes[i], false);
    canvas.add(new LinkObject(root, iconNode), false);
    canvas.add(new LinkObject(iconNode, imageNode), false);
    canvas.add(new LinkObject(iconNode, textNode), false);
    canvas.add(new LinkObject(imageNode, tables), false);
    // Joins terminal index 0 on the EAST side of tables to index 1 on the WEST side of columns.
    // Each side matches the one its ListNode was built with.
    MapLink map = new MapLink(tables, columns);
    map.setSourceTerminal(tables.getTerminalAt(0, MapLinkTerminal.EAST));
    map.setTargetTerminal(columns.getTerminalAt(1, MapLinkTerminal.WEST));
    canvas.add(map, false);

    iconNode.setSelectionDecoration(new BoxDecoration(new Dimension(7, 7), false));
    // Grid and orientation are set before layoutGraph, so the layout runs left to right.
    canvas.setGridVisible(true);
    canvas.setGraphOrientation(GraphCanvas.LEFT_TO_RIGHT);
    // Runs once every node and link is in. The note added after it is not placed by this call and
    // keeps its point (0, 400).
    canvas.layoutGraph();
    canvas.selectObject(iconNode);
    // a note opens for editing when it is added
    canvas.add(new NoteObject("A note: its text\nis edited in place", new Point(0, 400), new Dimension(150, 50)), false);
  }

  /**
   * Builds a tree of items, sorts each level and walks it with an ItemProcessor that
   * adds a node for each item and a link from its parent. Returns the root node.
   */
  NodeObject addTree() {
    ContainerItem root = new ContainerItem(null, "Model");
    Date today = new Date();
    // added out of order: Views, Tables, Created; the processor sorts them
    Item views = new ContainerItem(null, "Views").addAsChild(root);
    Item created = new ContainerItem(null, "Created " + today.toString()).addAfter(views);
    new ContainerItem(null, "Tables").addAfter(views);
    new ContainerItem(null, today.getWeekdayName()).addAsChild(created);
    // Maps each item to its node. A child's link looks up its parent here, so a parent must be
    // processed before its children.
    final Hashtable nodes = new Hashtable();
    ItemProcessor processor = new ItemProcessor() {
      public boolean processItem(Item item, Object customData) {
        // Sorts the children before the walk reaches them, so their nodes are added in name order:
        // "Created ...", "Tables", "Views". A single child needs no sort.
        if (item.getChildCount() > 1)
          item.getFirstChild().sort(this);
        NodeObject node = new NodeObject(item.getDescription().toString());
        nodes.put(item, node);
        canvas.add(node, false);
        // Only the root has no parent, so it alone gets no link.
        if (item.getParent() != null)
          canvas.add(new LinkObject((NodeObject) nodes.get(item.getParent()), node), false);
        return true;
      }
      public int compareItems(Item item1, Item item2) {
        int c = item1.getDescription().toString().compareTo(item2.getDescription().toString());
        // Reduces compareTo to -1, 0 or 1. For example, "Tables" against "Views" gives 'T' - 'V' =
        // -2, returned as -1.
        return (c < 0) ? -1 : (c > 0) ? 1 : 0;
      }
    };
    // The walk visits the root too, so the map holds its node afterwards.
    root.traverse(processor, null);
    return (NodeObject) nodes.get(root);
  }

  JPanel createButtons() {
    JPanel panel = new JPanel();
    // The labels double as action commands. The listener compares against these strings, and any
    // label not matched there opens the print preview.
    String[] names = {"New link", "Layout", "Zoom in", "Zoom out", "Overview", "Print preview"};
    ActionListener action = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // The zoom steps 1.25 and 0.8 are reciprocals (1.25 × 0.8 = 1). The overview window is
        // placed just right of the main frame.
        if (command.equals("New link"))
          canvas.createLink();
        else if (command.equals("Layout"))
          canvas.layoutGraph();
        else if (command.equals("Zoom in"))
          canvas.changeZoomFactor(1.25);
        else if (command.equals("Zoom out"))
          canvas.changeZoomFactor(0.8);
        else if (command.equals("Overview"))
          canvas.showOverviewWindow(new Point(240, 180), "Overview", frame)
              .setLocation(frame.getX() + frame.getWidth(), frame.getY());
        else
          canvas.showPrintDialog(frame, "Graph example", "example");
      }
    };
    for (int i = 0; i < names.length; i++) {
      JButton button = new JButton(names[i]);
      button.addActionListener(action);
      panel.add(button);
    }
    return panel;
  }

  static Image createImage() {
    BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(new Color(0, 120, 200));
    g.fillRect(0, 0, 32, 32);
    g.setColor(Color.yellow);
    g.fillOval(6, 6, 20, 20);
    // Frees the drawing context. The image keeps what was drawn on it.
    g.dispose();
    return image;
  }

  /**
   * A map node listing rows in a list, with a terminal on the given side of each row.
   */
  static class ListNode extends ListMapNode {
    /**
     * Keep the order: list and terminalSide are assigned before setup() runs, and the model size
     * is read from the preferred size after it.
     */
    ListNode(String title, String[] rows, int side) {
      super(new Point(0, 0));
      list = new JList(rows);
      terminalSide = side;
      setTitle(title);
      setup();
      setModelSize(getPreferredSize());
    }
  }
}
