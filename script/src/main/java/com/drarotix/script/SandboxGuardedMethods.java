/*
 * The guarded methods: those whose own body calls GroovySandbox.denyFromSandbox. Scripts may not
 * extend their classes nor call them through a reflected Method.
 */
package com.drarotix.script;

import java.lang.reflect.Method;
import java.util.List;

final class SandboxGuardedMethods {

  /** Every method that the script base class declares: its evaluate and run. */
  private static final List<Method> METHODS =
      List.of(GroovyScriptSupport.SandboxScript.class.getDeclaredMethods());

  private SandboxGuardedMethods() {}

  static List<Class<?>> classes() {
    return METHODS.stream().<Class<?>>map(Method::getDeclaringClass).distinct().toList();
  }

  static boolean isGuarded(Method method) {
    return METHODS.contains(method);
  }
}
