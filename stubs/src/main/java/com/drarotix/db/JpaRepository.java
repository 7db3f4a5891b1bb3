/*
 * Stands in for the platform: a model's repository over one in-memory store that every repository
 * shares, so that a repository also finds the records of its model's subclasses. Records are kept
 * as they are saved; ids are unique across the store.
 */
package com.drarotix.db;

import com.drarotix.db.mapper.Mapper;
import com.drarotix.db.mapper.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JpaRepository<T extends Model> {

  private static final Map<Long, Model> STORE = new ConcurrentHashMap<>();
  private static final AtomicLong IDS = new AtomicLong();

  protected final Class<T> modelClass;

  public JpaRepository(Class<T> modelClass) {
    this.modelClass = modelClass;
  }

  public static <T extends Model> JpaRepository<T> of(Class<T> modelClass) {
    return new JpaRepository<>(modelClass);
  }

  public T find(Long id) {
    Model record = id == null ? null : STORE.get(id);
    return modelClass.isInstance(record) ? modelClass.cast(record) : null;
  }

  public List<T> findAll() {
    return STORE.values().stream().filter(modelClass::isInstance).map(modelClass::cast).toList();
  }

  /** Gives a new record an id and version 0, and counts the version up at each later save. */
  public T save(T entity) {
    if (entity.getId() == null) {
      entity.setId(IDS.incrementAndGet());
    }
    entity.setVersion(entity.getVersion() == null ? 0 : entity.getVersion() + 1);
    STORE.put(entity.getId(), entity);
    return entity;
  }

  /**
   * An unsaved copy with the same values and collections of its own; deep also copies the records
   * of one-to-many collections, pointing them at the copy.
   */
  @SuppressWarnings("unchecked")
  public T copy(T entity, boolean deep) {
    Mapper mapper = Mapper.of(entity.getClass());
    T copy = (T) mapper.newInstance();
    for (Property property : mapper.getProperties()) {
      Object value = property.get(entity);
      if (value instanceof Collection<?> items) {
        Collection<Object> copied = value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
        for (Object item : items) {
          if (deep && property.getMappedBy() != null) {
            item = of((Class<Model>) item.getClass()).copy((Model) item, true);
            Mapper.of(item.getClass()).set(item, property.getMappedBy(), copy);
          }
          copied.add(item);
        }
        value = copied;
      }
      property.set(copy, value);
    }
    copy.setId(null);
    copy.setVersion(null);
    return copy;
  }
}
