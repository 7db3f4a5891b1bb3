/*
 * Rejects saves that change a record's statusSelect outside its dedicated actions.
 * checkStatusUnchanged loads the stored record and compares its status with the requested one.
 * checkNestedStatusUnchanged applies that comparison to the root record, then walks a saved value
 * map through its relational properties and applies it to every edited nested record, each when
 * it is of the guarded model or a subclass.
 * checkMassUpdateStatusUnchanged rejects any mass update that carries the status key. Whenever no
 * comparison can be made (no id, no stored record, or a differing version), the checks return
 * without error.
 */
package com.drarotix.apps.base.service;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.db.EntityHelper;
import com.drarotix.db.JpaRepository;
import com.drarotix.db.Model;
import com.drarotix.db.mapper.Mapper;
import com.drarotix.db.mapper.Property;
import com.drarotix.i18n.I18n;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WorkflowStatusGuardServiceImpl implements WorkflowStatusGuardService {

  protected static final String ID = "id";
  protected static final String VERSION = "version";
  protected static final String STATUS_SELECT = "statusSelect";

  @Override
  public void checkStatusUnchanged(JpaRepository<? extends Model> repository, Map<String, Object> values)
      throws DrarotixException {
    // When the key is absent, the save does not write the status, so there is nothing to compare.
    if (repository == null || values == null || !values.containsKey(STATUS_SELECT)) {
      return;
    }

    Integer requestedStatus = toInteger(values.get(STATUS_SELECT));
    Long id = findId(values);

    // New records have no id (or a non-positive one), so there is no stored status to protect.
    if (id == null) {
      return;
    }

    Object requestedVersion = values.get(VERSION);

    Model stored = repository.find(id);

    // When a version is sent and differs from the stored one, or the record no longer exists, the
    // method returns without comparing.
    if (stored == null
        || (requestedVersion != null && !Objects.equals(requestedVersion, stored.getVersion()))) {
      return;
    }

    // The status is read through the mapper of the stored record's entity class, so it comes from
    // the persisted instance rather than from the request.
    Object storedStatus = Mapper.of(EntityHelper.getEntityClass(stored)).get(stored, STATUS_SELECT);

    // For example, a request value of "3" becomes 3 through toInteger, and it passes when the
    // stored status equals 3.
    if (Objects.equals(storedStatus, requestedStatus)) {
      return;
    }

    throw new DrarotixException(
        stored,
        5,
        I18n.get(
            "The status of this record can only be changed through its actions (buttons or"
                + " dedicated API)."));
  }

  @Override
  public void checkNestedStatusUnchanged(
      Class<? extends Model> rootModel,
      Map<String, Object> values,
      Class<? extends Model> guardedModel)
      throws DrarotixException {
    if (rootModel == null || values == null || guardedModel == null) {
      return;
    }

    // The root record is compared once here; its id becomes rootId, so it is skipped if it
    // appears again inside its own relations.
    if (guardedModel.isAssignableFrom(rootModel)) {
      checkStatusUnchanged(JpaRepository.of(guardedModel), values);
    }
    checkNestedValues(rootModel, values, rootModel, findId(values), guardedModel);
  }

  protected void checkNestedValues(
      Class<?> model,
      Map<String, Object> values,
      Class<?> rootModel,
      Long rootId,
      Class<? extends Model> guardedModel)
      throws DrarotixException {
    Mapper mapper = Mapper.of(model);

    for (Map.Entry<String, Object> entry : values.entrySet()) {
      Property property = mapper.getProperty(entry.getKey());
      // Only relational properties (those with a target class) are descended into, and scalar
      // fields are ignored.
      if (property == null || property.getTarget() == null) {
        continue;
      }

      Object value = entry.getValue();
      if (property.isCollection() && value instanceof Collection<?> items) {
        for (Object item : items) {
          if (item instanceof Map<?, ?> itemValues) {
            checkNestedRecord(
                property.getTarget(),
                (Map<String, Object>) itemValues,
                property.getMappedBy(),
                rootModel,
                rootId,
                guardedModel);
          }
        }
      } else if (property.isReference() && value instanceof Map<?, ?> referenceValues) {
        checkNestedRecord(
            property.getTarget(),
            (Map<String, Object>) referenceValues,
            null,
            rootModel,
            rootId,
            guardedModel);
      }
    }
  }

  protected void checkNestedRecord(
      Class<?> model,
      Map<String, Object> values,
      String mappedBy,
      Class<?> rootModel,
      Long rootId,
      Class<? extends Model> guardedModel)
      throws DrarotixException {

    Long id = findId(values);

    if (isNotEdited(model, id, values, rootModel, rootId)) {
      return;
    }

    Map<String, Object> editedValues = values;

    // The back-reference to the parent is dropped from a copy, which leaves the caller's map
    // untouched and keeps the recursion from walking back into the parent.
    if (mappedBy != null && values.containsKey(mappedBy)) {
      editedValues = new HashMap<>(values);
      editedValues.remove(mappedBy);
    }

    // The repository is built for guardedModel, so subclasses are looked up through the guarded
    // model's repository.
    if (guardedModel.isAssignableFrom(model)) {
      checkStatusUnchanged(JpaRepository.of(guardedModel), editedValues);
    }

    checkNestedValues(model, editedValues, rootModel, rootId, guardedModel);
  }

  protected boolean isNotEdited(
      Class<?> model, Long id, Map<String, Object> values, Class<?> rootModel, Long rootId) {
    // For example, {id: 7} alone is a plain reference and is skipped. {id: 7, version: 2} counts
    // as edited unless it is the root itself. Records without an id are always checked.
    return id != null
        && (values.get(VERSION) == null || (model.equals(rootModel) && id.equals(rootId)));
  }

  @Override
  public void checkMassUpdateStatusUnchanged(Map<String, Object> values) throws DrarotixException {
    // Any presence of the key is rejected, even if the value would match the current status.
    if (values != null && values.containsKey(STATUS_SELECT)) {
      throw new DrarotixException(
          5,
          I18n.get(
              "The status of this record can only be changed through its actions (buttons or dedicated API)."));
    }
  }

  protected Long findId(Map<String, Object> values) {
    Object id = values.get(ID);
    if (id == null) {
      return null;
    }

    // The id is parsed from its text, so both numeric and string ids work, and "0" yields null,
    // just as a missing id does.
    long value = Long.parseLong(id.toString());
    return value > 0 ? Long.valueOf(value) : null;
  }

  protected Integer toInteger(Object value) {
    if (value == null) {
      return null;
    }

    return value instanceof Number number ? number.intValue() : Integer.valueOf(value.toString());
  }
}
