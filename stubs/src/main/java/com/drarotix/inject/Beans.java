/*
 * Stands in for the platform: its injector, built from the Guice modules that the parts list in
 * META-INF/services/com.google.inject.Module, and its events, which reach the @Observes methods of
 * the bound classes whose parameter type matches and whose @Named, if any, names the request.
 */
package com.drarotix.inject;

import com.drarotix.event.Observes;
import com.drarotix.events.ShutdownEvent;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import jakarta.inject.Named;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.ServiceLoader;

public final class Beans {

  private static Injector injector;

  private Beans() {}

  private static synchronized Injector injector() {
    if (injector == null) {
      injector = Guice.createInjector(ServiceLoader.load(Module.class));
    }
    return injector;
  }

  public static <T> T get(Class<T> type) {
    return injector().getInstance(type);
  }

  /** Hands the event to its observers; an observer's exception stops the request. */
  public static void fire(Object event, String name) {
    for (Binding<?> binding : List.copyOf(injector().getBindings().values())) {
      Class<?> type = binding.getKey().getTypeLiteral().getRawType();
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
        for (Method method : c.getDeclaredMethods()) {
          if (observes(method, event, name)) {
            invoke(method, binding.getProvider().get(), event);
          }
        }
      }
    }
  }

  /** Stops the platform: fires ShutdownEvent. */
  public static void shutdown() {
    fire(new ShutdownEvent(), null);
  }

  private static boolean observes(Method method, Object event, String name) {
    if (method.getParameterCount() != 1) {
      return false;
    }
    Parameter parameter = method.getParameters()[0];
    Named named = parameter.getAnnotation(Named.class);
    return parameter.isAnnotationPresent(Observes.class)
        && parameter.getType().isInstance(event)
        && (named == null || named.value().equals(name));
  }

  private static void invoke(Method method, Object observer, Object event) {
    try {
      method.setAccessible(true);
      method.invoke(observer, event);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
