/*
 * The closure GroovySandbox.methodPointer hands out in place of a MethodClosure: each call checks
 * the pointer's owner against the policy, then calls the method.
 */
package com.drarotix.script;

import groovy.lang.Closure;

import org.codehaus.groovy.runtime.MethodClosure;

public final class SandboxMethodPointer extends Closure<Object> {

  private final MethodClosure closure;

  SandboxMethodPointer(MethodClosure closure) {
    super(closure.getOwner(), closure.getThisObject());
    this.closure = closure;
    // Callers such as Map.each choose the arguments they pass by the method's parameters.
    parameterTypes = closure.getParameterTypes();
    maximumNumberOfParameters = closure.getMaximumNumberOfParameters();
  }

  /** ClosureMetaClass sends p(...), p.call(...) and Closure.call here. */
  public Object doCall(Object... args) {
    GroovySandbox.check(getOwner());
    return closure.call(args);
  }
}
