/*
 * Builds each pooled ZephyrSession and opens it at once, so sessions leave createSession with the
 * base URI set; release does nothing.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SessionPool;

public class ZephyrSessionFactory extends SessionPool {
  @Override
  protected ZephyrSession createSession(RequestContext context) {
    ZephyrSession result = new ZephyrSession(context);
    result.onOpen(context);
    return result;
  }

  @Override
  protected void releaseSession(RequestContext ctx) {
  }
}
