/* Stands in for the platform: the request that a form action receives. */
package com.drarotix.rpc;

import java.util.Map;

public class ActionRequest {

  private final Context context;

  public ActionRequest(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /** The form's values as they were sent. */
  public Map<String, Object> getRawContext() {
    return context.values;
  }
}
