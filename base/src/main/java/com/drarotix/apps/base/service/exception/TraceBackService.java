/* Logs exceptions, and shows a form action's exception to the user in the response's error. */
package com.drarotix.apps.base.service.exception;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.rpc.ActionResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class TraceBackService {

  private static final Logger LOG = Logger.getLogger(TraceBackService.class.getName());

  private TraceBackService() {}

  public static void trace(ActionResponse response, Exception e) {
    LOG.log(Level.WARNING, e.getMessage(), e);
    response.setError(e.getMessage());
  }

  public static void traceExceptionFromSaveMethod(DrarotixException e) {
    LOG.log(Level.WARNING, e.getMessage(), e);
  }
}
