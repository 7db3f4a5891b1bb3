/* Keeps a record's statusSelect from changing outside its dedicated actions. */
package com.drarotix.apps.base.service;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.db.JpaRepository;
import com.drarotix.db.Model;

import java.util.Map;

public interface WorkflowStatusGuardService {

  /**
   * Checks the values map of a record against that record's repository; a refusal comes as a
   * DrarotixException.
   */
  void checkStatusUnchanged(JpaRepository<? extends Model> repository, Map<String, Object> values)
      throws DrarotixException;

  /**
   * Takes the root model whose values are given and the guarded model to check within them.
   */
  void checkNestedStatusUnchanged(
      Class<? extends Model> rootModel,
      Map<String, Object> values,
      Class<? extends Model> guardedModel)
      throws DrarotixException;

  /**
   * Checks the values of a mass update, which apply to many records at once.
   */
  void checkMassUpdateStatusUnchanged(Map<String, Object> values) throws DrarotixException;
}
