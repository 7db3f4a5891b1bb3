/*
 * Stands in for the platform: one property of a model. Its target is the Model class that a
 * reference or a collection holds, null for a plain value; mappedBy comes from @OneToMany.
 */
package com.drarotix.db.mapper;

import com.drarotix.db.Model;

import jakarta.persistence.OneToMany;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;

public final class Property {

  private final Method getter;
  private final Method setter;
  private final boolean collection;
  private final Class<?> target;
  private final String mappedBy;

  Property(Class<?> beanClass, String name, Method getter, Method setter) {
    this.getter = getter;
    this.setter = setter;
    Class<?> type = getter.getReturnType();
    collection = Collection.class.isAssignableFrom(type);
    if (collection
        && getter.getGenericReturnType() instanceof ParameterizedType generic
        && generic.getActualTypeArguments()[0] instanceof Class<?> item) {
      type = item;
    }
    target = Model.class.isAssignableFrom(type) ? type : null;
    OneToMany oneToMany = null;
    for (Class<?> c = beanClass; c != null && oneToMany == null; c = c.getSuperclass()) {
      try {
        oneToMany = c.getDeclaredField(name).getAnnotation(OneToMany.class);
      } catch (NoSuchFieldException e) {
        // declared higher up, or no field
      }
    }
    mappedBy = oneToMany == null || oneToMany.mappedBy().isEmpty() ? null : oneToMany.mappedBy();
  }

  public Class<?> getJavaType() {
    return getter.getReturnType();
  }

  public Class<?> getTarget() {
    return target;
  }

  public boolean isCollection() {
    return collection;
  }

  public boolean isReference() {
    return target != null && !collection;
  }

  public String getMappedBy() {
    return mappedBy;
  }

  public Object get(Object bean) {
    return invoke(getter, bean);
  }

  public void set(Object bean, Object value) {
    invoke(setter, bean, value);
  }

  private static Object invoke(Method method, Object bean, Object... args) {
    try {
      return method.invoke(bean, args);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
