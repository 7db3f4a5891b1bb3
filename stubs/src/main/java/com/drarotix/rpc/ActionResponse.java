/* Stands in for the platform: what a form action answers; readable afterwards. */
package com.drarotix.rpc;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionResponse {

  private final Map<String, Object> values = new LinkedHashMap<>();
  private String error;
  private boolean reload;

  public void setValue(String name, Object value) {
    values.put(name, value);
  }

  public Map<String, Object> getValues() {
    return values;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getError() {
    return error;
  }

  public void setReload(boolean reload) {
    this.reload = reload;
  }

  public boolean isReload() {
    return reload;
  }
}
