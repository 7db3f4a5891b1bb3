/*
 * Stands in for the platform: one record's values as a form sends them, its class and its parent
 * form. asType builds the model from the values; a map with an id starts from a copy of the stored
 * record, so the stored one never changes.
 */
package com.drarotix.rpc;

import com.drarotix.db.JpaRepository;
import com.drarotix.db.Model;
import com.drarotix.db.mapper.Mapper;
import com.drarotix.db.mapper.Property;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Context {

  final Map<String, Object> values;
  private final Class<?> contextClass;
  private final Context parent;

  public Context(Map<String, Object> values, Class<?> contextClass) {
    this(values, contextClass, null);
  }

  public Context(Map<String, Object> values, Class<?> contextClass, Context parent) {
    this.values = values;
    this.contextClass = contextClass;
    this.parent = parent;
  }

  public Context getParent() {
    return parent;
  }

  public Class<?> getContextClass() {
    return contextClass;
  }

  /** Values whose name is no property of the model are left out. */
  @SuppressWarnings("unchecked")
  public <T> T asType(Class<T> type) {
    Mapper mapper = Mapper.of(type);
    Object id = values.get("id");
    Model stored =
        id == null ? null : JpaRepository.of((Class<Model>) type).find(Long.valueOf(id.toString()));
    T bean = (T) (stored == null ? mapper.newInstance() : copyOf(stored));
    values.forEach(
        (name, value) -> {
          Property property = mapper.getProperty(name);
          if (property != null) {
            property.set(bean, convert(property, value));
          }
        });
    return bean;
  }

  private static Model copyOf(Model stored) {
    @SuppressWarnings("unchecked")
    Model copy = JpaRepository.of((Class<Model>) stored.getClass()).copy(stored, false);
    copy.setId(stored.getId());
    copy.setVersion(stored.getVersion());
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static Object convert(Property property, Object value) {
    Class<?> type = property.getJavaType();
    if (value instanceof Map<?, ?> map && property.getTarget() != null) {
      return new Context((Map<String, Object>) map, property.getTarget()).asType(property.getTarget());
    }
    if (value instanceof Collection<?> items && property.getTarget() != null) {
      Collection<Object> converted = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
      for (Object item : items) {
        converted.add(item instanceof Map ? convert(property, item) : item);
      }
      return converted;
    }
    if (value instanceof Number number) {
      if (type == BigDecimal.class) {
        return new BigDecimal(number.toString());
      }
      if (type == Long.class) {
        return number.longValue();
      }
      if (type == Integer.class) {
        return number.intValue();
      }
    }
    return value;
  }
}
