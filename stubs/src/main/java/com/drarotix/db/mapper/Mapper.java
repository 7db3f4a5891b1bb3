/* Stands in for the platform: a model's properties, read from its getters and setters. */
package com.drarotix.db.mapper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Mapper {

  private static final Map<Class<?>, Mapper> MAPPERS = new ConcurrentHashMap<>();

  private final Class<?> beanClass;
  private final Map<String, Property> properties = new LinkedHashMap<>();

  private Mapper(Class<?> beanClass) {
    this.beanClass = beanClass;
    for (Method getter : beanClass.getMethods()) {
      String name = getter.getName();
      if (getter.getParameterCount() > 0 || name.equals("getClass")) {
        continue;
      }
      int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
      if (prefix == 0 || name.length() == prefix) {
        continue;
      }
      String suffix = name.substring(prefix);
      try {
        Method setter = beanClass.getMethod("set" + suffix, getter.getReturnType());
        String property = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
        properties.put(property, new Property(beanClass, property, getter, setter));
      } catch (NoSuchMethodException e) {
        // read-only: not a property
      }
    }
  }

  public static Mapper of(Class<?> beanClass) {
    return MAPPERS.computeIfAbsent(beanClass, Mapper::new);
  }

  public Property getProperty(String name) {
    return properties.get(name);
  }

  public Collection<Property> getProperties() {
    return properties.values();
  }

  public Object get(Object bean, String name) {
    Property property = getProperty(name);
    return property == null ? null : property.get(bean);
  }

  public void set(Object bean, String name, Object value) {
    getProperty(name).set(bean, value);
  }

  public Object newInstance() {
    try {
      return beanClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
