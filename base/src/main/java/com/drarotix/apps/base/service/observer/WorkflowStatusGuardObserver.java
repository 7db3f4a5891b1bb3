/*
 * Base observer that stops the guarded model's status from changing through generic save and
 * mass-update requests; subclasses supply the model. On save, each saved value map is passed to
 * the service together with the request's bean class. A mass update is checked only when the bean
 * class is the guarded model itself. Any DrarotixException is traced and rethrown as a
 * PersistenceException, which aborts the request.
 */
package com.drarotix.apps.base.service.observer;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.apps.base.service.WorkflowStatusGuardService;
import com.drarotix.apps.base.service.exception.TraceBackService;
import com.drarotix.db.Model;
import com.drarotix.event.Observes;
import com.drarotix.events.PreRequest;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.Request;

import jakarta.inject.Named;
import jakarta.persistence.PersistenceException;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public abstract class WorkflowStatusGuardObserver {

  protected abstract Class<? extends Model> getGuardedModel();

  void onSave(@Observes @Named("save") PreRequest event) {
    Request request = event.getRequest();
    Class<? extends Model> rootModel = request.getBeanClass();

    try {
      WorkflowStatusGuardService workflowStatusGuardService =
          Beans.get(WorkflowStatusGuardService.class);

      for (Map<String, Object> values : getSavedValues(request)) {
        workflowStatusGuardService.checkNestedStatusUnchanged(
            rootModel, values, getGuardedModel());
      }
    } catch (DrarotixException e) {
      throw toPersistenceException(e);
    }
  }

  void onMassUpdate(@Observes @Named("mass-update") PreRequest event) {
    Request request = event.getRequest();
    List<Object> records = request.getRecords();

    // Only the first record is inspected, and only when it is a value map.
    if (!getGuardedModel().equals(request.getBeanClass())
        || CollectionUtils.isEmpty(records)
        || !(records.get(0) instanceof Map)) {
      return;
    }

    try {
      Beans.get(WorkflowStatusGuardService.class).checkMassUpdateStatusUnchanged((Map) records.get(0));
    } catch (DrarotixException e) {
      throw toPersistenceException(e);
    }
  }

  protected List<Map<String, Object>> getSavedValues(Request request) {
    List<Object> records = request.getRecords();

    if (CollectionUtils.isEmpty(records)) {
      // When there is no records list, the request data map, if present, is the only set of values
      // checked.
      return request.getData() == null ? List.of() : List.of(request.getData());
    }

    // Entries that are not maps are skipped.
    return records.stream()
        .filter(Map.class::isInstance)
        .map(record -> (Map<String, Object>) record)
        .toList();
  }

  protected PersistenceException toPersistenceException(DrarotixException e) {
    // The error is logged through TraceBackService before it is wrapped, so the trace is kept even
    // though the caller sees only a PersistenceException.
    TraceBackService.traceExceptionFromSaveMethod(e);
    return new PersistenceException(e.getMessage(), e);
  }
}
