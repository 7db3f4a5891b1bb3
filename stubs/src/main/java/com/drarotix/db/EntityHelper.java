/* Stands in for the platform: the entity class of a record (no proxies exist here). */
package com.drarotix.db;

public final class EntityHelper {

  private EntityHelper() {}

  @SuppressWarnings("unchecked")
  public static <T extends Model> Class<T> getEntityClass(T entity) {
    return (Class<T>) entity.getClass();
  }
}
