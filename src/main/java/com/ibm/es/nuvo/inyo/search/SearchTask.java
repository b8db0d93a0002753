/*
 * Wraps one search in a Callable: call() passes the stored collection id, query and index-refresh
 * flag to QueryManager.search, and any ExtendedException it throws propagates out of call().
 */
package com.ibm.es.nuvo.inyo.search;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.search.QueryImpl;

import java.util.concurrent.Callable;

public class SearchTask implements Callable<Void>
{
  private QueryManager manager;
  private String collectionID;
  private QueryImpl query;
  private boolean avoidIndexRefreshInterval;

  public SearchTask(QueryManager queryManager,
                    String colId,
                    QueryImpl query,
                    boolean avoidIndexRefreshInterval)
  {
    this.manager = queryManager;
    this.collectionID = colId;
    this.query = query;
    this.avoidIndexRefreshInterval = avoidIndexRefreshInterval;
  }

  @Override
  public Void call() throws ExtendedException
  {
    this.manager.search( collectionID, query, avoidIndexRefreshInterval);
    // A Callable<Void> must return a value, so null is returned.
    return null;
  }
}
