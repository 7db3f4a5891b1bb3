/* Stands in for the platform: a generic request on records of one model. */
package com.drarotix.rpc;

import com.drarotix.db.Model;

import java.util.List;
import java.util.Map;

public class Request {

  private final Class<? extends Model> beanClass;
  private final List<Object> records;
  private final Map<String, Object> data;

  public Request(Class<? extends Model> beanClass, List<Object> records, Map<String, Object> data) {
    this.beanClass = beanClass;
    this.records = records;
    this.data = data;
  }

  public Class<? extends Model> getBeanClass() {
    return beanClass;
  }

  public List<Object> getRecords() {
    return records;
  }

  public Map<String, Object> getData() {
    return data;
  }
}
