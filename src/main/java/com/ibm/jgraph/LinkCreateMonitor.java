package com.ibm.jgraph;

/**
 * Keeps the start object between a type 1 event and the following type 2 event, and turns that
 * pair into a link through the optional factory.
 */
public class LinkCreateMonitor implements LinkCreateListener 
{
    private GraphicObject fromObj, toObj;
    private LinkObjectFactory linkObjFactory = null;
    private int selfLinkOffset = 20;

    public LinkCreateMonitor()
    {
	linkObjFactory = null;
    }

    public LinkCreateMonitor(LinkObjectFactory linkObjFactory)
    {
	this.linkObjFactory = linkObjFactory;
    }

    public GraphicObject linkCreateStateChanged(LinkCreateEvent e)
    {

        GraphCanvas canvas = (GraphCanvas)e.getSource();
        e.getLocation();
        GraphicObject theObj = e.getItem();

        switch (e.getEventType())
        {
          // Type 1 starts a link: the item under the press becomes the source and rubberbanding
          // shows the pending line.
          case 1 :
              fromObj = theObj;
	      canvas.setRubberbandingEnabled(true);
	      return fromObj;
          // Type 2 ends a link; fromObj is always cleared here so the next drag starts fresh,
          // whether or not a link was made.
          case 2 :
              toObj = theObj;
              if ((fromObj != null) && (toObj != null))
              {

		  if (linkObjFactory != null)
		  {
		      // The factory takes the target first and the source second, matching
		      // LinkObjectFactory's parameter order.
		      LinkObject link = linkObjFactory.createLink(toObj, fromObj);
		      canvas.add(link);
		      fromObj = null;
		      return link;
		  }
		  else
		  {
		      canvas.paintGraph();
		      fromObj = null;
		      return toObj;
		  }

              }
	      else
	      {
		  canvas.paintGraph();
		  fromObj = null;
		  return null;
	      }
          default : break;
        }
        return null;
    }

}
