/* Stands in for the platform: fired before a generic request is carried out. */
package com.drarotix.events;

import com.drarotix.rpc.Request;

public class PreRequest {

  private final Request request;

  public PreRequest(Request request) {
    this.request = request;
  }

  public Request getRequest() {
    return request;
  }
}
