package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ServiceSession;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SessionPool;

/**
 * Every session it opens is authenticated before it is returned.
 */
public class ZephyrSessionFactory extends SessionPool {
  protected ZephyrSession createSession(RequestContext context) {
    ZephyrSession result = new ZephyrSession(context);
    result.authenticate(context);
    return result;
  }

  @Override
  protected void setUp(RequestContext ctx) {
  }

  @Override
  protected ServiceSession openSession(RequestContext ctx) {
    return createSession(ctx);
  }
}
