/*
 * Stands in for the platform: its handling of generic save and mass-update requests. Each fires
 * PreRequest first, so an observer can refuse the request before anything is saved.
 */
package com.drarotix.rpc;

import com.drarotix.db.JpaRepository;
import com.drarotix.db.Model;
import com.drarotix.events.PreRequest;
import com.drarotix.inject.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Resource {

  private Resource() {}

  /** Saves each value map of the records (or the data, when there are none) onto its record. */
  public static List<Model> save(Request request) {
    Beans.fire(new PreRequest(request), "save");
    List<Object> records = request.getRecords();
    return store(
        request.getBeanClass(),
        records == null || records.isEmpty() ? List.of(request.getData()) : records);
  }

  /** Applies the values to each chosen record. */
  public static List<Model> massUpdate(
      Class<? extends Model> beanClass, Map<String, Object> values, List<Long> ids) {
    Beans.fire(new PreRequest(new Request(beanClass, List.of(values), null)), "mass-update");
    List<Object> records = new ArrayList<>();
    for (Long id : ids) {
      Map<String, Object> record = new HashMap<>(values);
      record.put("id", id);
      records.add(record);
    }
    return store(beanClass, records);
  }

  @SuppressWarnings("unchecked")
  private static List<Model> store(Class<? extends Model> beanClass, List<Object> records) {
    JpaRepository<Model> repository = JpaRepository.of((Class<Model>) beanClass);
    List<Model> saved = new ArrayList<>();
    for (Object record : records) {
      Context context = new Context((Map<String, Object>) record, beanClass);
      saved.add(repository.save(context.asType((Class<Model>) beanClass)));
    }
    return saved;
  }
}
