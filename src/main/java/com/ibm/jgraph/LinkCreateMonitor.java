package com.ibm.jgraph;

/**
 * Keeps the start object between a START_LINK event and the following END_LINK event, and turns
 * that pair into a link through the optional factory.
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
          // START_LINK starts a link: the item under the press becomes the source and rubberbanding
          // shows the pending line.
          case LinkCreateEvent.START_LINK :
              fromObj = theObj;
	      canvas.setRubberbandingEnabled(true);
	      return fromObj;
          // END_LINK ends a link; fromObj is always cleared here so the next drag starts fresh,
          // whether or not a link was made.
          case LinkCreateEvent.END_LINK :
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
