package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.search.parallel.CollectorProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;

/**
 *
 * This class can be used in two Modes:
 *   SingleChildCollector Mode: wrap  one single child TopFieldCollector by overriding the methods
 *                              collect, setNextReader, setScorer,acceptsDocsOutOfOrder.
 *   AllChildrenCollector Mode: override only topDocs and getTotalHits
 *
 *   This class will operate in one of these two modes. User can change the mode and can run in
 *   different modes via changeWrapperMode. 
 *
 */

public class TopFieldCollectorWrapper extends
    Collector

{

  /**
   * The mode flag selects the behaviour: in SingleChild mode every call is delegated to
   * topFieldCollector; in AllChildren mode only topDocs and getTotalHits work, and the
   * collect-side methods just log.
   */
  private static final String sourceClass = TopFieldCollectorWrapper.class
      .getName();
  private static final Logger s_logger = Logger.getLogger(sourceClass);

  private boolean isTopFieldCollector;
  private TopFieldCollector topFieldCollector;
  private TopFieldCollector[] childrenCollectors;
  private Sort sort;
  private int maxRequestedResults;
  protected CollectorProperties properties;

  /**
   * 
   * Constructor that uses properties object in AllChildren Mode.
   * 
   * @param properties CollectorProperties object
   */
  
  public TopFieldCollectorWrapper(TopFieldCollector[] childrenCollector, CollectorProperties properties) 
  {
    // The array is stored as given, not copied; null entries are tolerated and skipped, each with
    // a severe log.
    this.childrenCollectors = childrenCollector;
    this.sort = properties.getSort();
    this.maxRequestedResults = properties.getMaxRequestedResults();
    this.properties = properties;
    this.isTopFieldCollector = false;
  }

  /**
   * Constructor that uses a TopFieldCollector in a SingleChild Mode.
   * 
   * @param topFieldCollector TopFieldCollector object
   */
  public TopFieldCollectorWrapper(TopFieldCollector topFieldCollector)
  {
    this.topFieldCollector = topFieldCollector;
    this.isTopFieldCollector = true;
  }

  /**
   *
   * Method to change operating Mode.
   *
   * @param childrenCollector Array of TopFieldCollector 
   * @param properties CollectorProperties object
   *
   */

  public void changeWrapperMode(TopFieldCollector[] childrenCollector, CollectorProperties properties) // to allAllChildrenCollectors
  {
    // Switches permanently to AllChildren mode. The previously wrapped single collector is kept
    // but no longer consulted.
    this.childrenCollectors = childrenCollector;
    this.sort = properties.getSort();
    this.maxRequestedResults = properties.getMaxRequestedResults();
    this.properties = properties;
    this.isTopFieldCollector = false;
  }

  /**
   * 
   * Returns top results merged from all Children Collectors or top results of 
   *  a single Collector, in case of SingleChild collector. 
   * 
   * @return Merged results from all Children collectors 
   *         or results from a single Collector, in case of SingleChild collector.
   */
  
  public TopDocs topDocs()
  {
    if (isTopFieldCollector) {
      return topFieldCollector.topDocs();
    }

    // Null children are left out before the merge, so the merged result covers only the non-null
    // collectors.
    List<TopDocs> topDocArray = new ArrayList<TopDocs>();
    for (int i = 0; i < childrenCollectors.length; i++) {
      if (childrenCollectors[i] != null) {
        topDocArray.add(childrenCollectors[i].topDocs());
      } else {
        s_logger.severe("TopFieldCollectorWrapper's " + i
            + "th sub collector is null");
      }
    }

    try {
      TopDocs[] res = topDocArray.toArray(new TopDocs[topDocArray.size()]);
      // The merge uses the sort and result limit from the properties. A merge IOException is
      // logged and reported as a null return, so callers must handle null.
      return TopDocs.merge(sort, maxRequestedResults, res);
    } catch (IOException e) {
      s_logger.severe("Could not merge TopDocs array\n"
          + ExtendedException.getFormattedText(e));
      return null;
    }

  }

  /**
   * 
   * Returns total Hits which is a sum of totals from all the children collectors.  
   * 
   * @return total Hits.
   */
  public int getTotalHits()
  {
    if (isTopFieldCollector) {
      return topFieldCollector.getTotalHits();
    } else {
      // The sum counts each non-null child's total; a null child adds nothing.
      int totalHits = 0;
      for (int i = 0; i < childrenCollectors.length; i++) {
        if (childrenCollectors[i] != null) {
          totalHits += childrenCollectors[i].getTotalHits();
        } else {
          s_logger.severe("TopFieldCollectorWrapper's " + i
              + "th sub collector is null");
        }
      }
      return totalHits;
    }
  }
  
  /**
   * 
   * Sets the collector properties object.
   * 
   * @param collProp CollectorProperties object
   */
  
  public void setCollectorProperties(CollectorProperties collProp)
  {
    this.properties = collProp;
  }
  
  /**
   * 
   * Gets CollectorProperties object.
   * 
   * @return CollectorProperties object
   */
  
  public CollectorProperties getProperties()
  {
    return this.properties;
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException
  {
    if (isTopFieldCollector) {
      topFieldCollector.setScorer(scorer);
    } else {
      // In AllChildren mode this is a no-op apart from the log; the message names collect even
      // though this is setScorer.
      s_logger
          .severe("collect should not be called for TopFieldCollectorWrapper");
    }
  }

  /**
   * 
   * Collects the given document (for sorting...)
   * 
   * @param doc int id of the doc
   */
  
  @Override
  public void collect(int doc) throws IOException
  {
    if (isTopFieldCollector) {
      topFieldCollector.collect(doc);
    } else {
      s_logger
          .severe("collect should not be called for TopFieldCollectorWrapper");
    }
  }

  /**
   * 
   * Signals that the next hits should be collected in the given reader
   * 
   * @param reader the reader that will be used
   * @param docBase int to be added to the result Hit id
   */
  
  @Override
  public void setNextReader(IndexReader reader, int docBase) throws IOException
  {
    if (isTopFieldCollector) {
      topFieldCollector.setNextReader(reader, docBase);
    } else {
      s_logger.severe("setNextReader should not be called for "
          + "TopFieldCollectorWrapper");
    }
  }

  /**
   * 
   * Whether documents may be collected out of order.
   * 
   * @return the wrapped collector's answer in SingleChild Mode, otherwise false 
   */
  
  @Override
  public boolean acceptsDocsOutOfOrder()
  {
    if (isTopFieldCollector) {
      return topFieldCollector.acceptsDocsOutOfOrder();
    } else {
      s_logger.severe("acceptsDocsOutOfOrder should not be called for "
          + "TopFieldCollectorWrapper");
      // Returning false in AllChildren mode asks the searcher for in-order collection, though
      // nothing is collected in this mode.
      return false;
    }
  }

}
