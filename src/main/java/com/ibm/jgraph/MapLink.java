package com.ibm.jgraph;

/**
 * Extension of the LinkObject class
 */
public class MapLink extends LinkObject {

	public MapLink(GraphicObject source, GraphicObject target, int xy) {
		super(source, target, xy);
	}

	public MapLink(GraphicObject source, GraphicObject target) {
		super(source, target);
	}


	/**
	 * While the target node's state is COLLAPSED, a given terminal is stored on the node and the link
	 * is left with no target terminal.
	 */
	public void setTargetTerminal(GraphicObject o) {
		Object oldtarget = null;
		try {
			MapNode target = (MapNode) getTargetNode();
			if (target.getState() == MapNode.COLLAPSED) {
				if (o != null) {
					target.setSaveTerminal(this, (MapLinkTerminal) o);
				}
				super.setTargetTerminal(null);
				return;

			}

		} catch (ClassCastException e) {
			// target was not a MapNode
			e.printStackTrace();
		}
		super.setTargetTerminal(o);
	}

	/**
	 * Same rule as for the target: in state COLLAPSED the terminal is stored on the node and the link
	 * gets none for now.
	 */
	public void setSourceTerminal(GraphicObject o) {
		Object oldSource = null;
		try {
			MapNode so = (MapNode) getSourceNode();
			if (so.getState() == MapNode.COLLAPSED) {
				if (o != null) {
					so.setSaveTerminal(this, (MapLinkTerminal) o);
				}
				super.setSourceTerminal(null);
				return;
			}
		} catch (ClassCastException e) {
			// source was not a MapNode
			e.printStackTrace();
		}
		super.setSourceTerminal(o);
	}

}
