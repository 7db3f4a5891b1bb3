/*
 * The classes sandboxed scripts may use, and the script timeout. Allowed are primitives, strings,
 * characters, booleans, numbers, Math, java.math, java.time, the java.util collections, maps and
 * iterators with Collections and Arrays, Groovy closures, ranges and GStrings, and the models.
 */
package com.drarotix.script;

import com.drarotix.db.Model;

import groovy.lang.Closure;
import groovy.lang.GString;
import groovy.lang.Range;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ScriptPolicy {

  private static final ScriptPolicy INSTANCE = new ScriptPolicy();

  /** Allowed with their subtypes, wherever they are. */
  private static final List<Class<?>> TYPES = List.of(
      String.class, Character.class, Boolean.class, Number.class, Math.class,
      Closure.class, Range.class, GString.class, Model.class);

  /** Allowed with their subtypes in java.util, nested implementation classes included. */
  private static final List<Class<?>> UTIL_TYPES = List.of(
      Collection.class, Map.class, Iterator.class, Map.Entry.class, Collections.class, Arrays.class);

  private ScriptPolicy() {}

  public static ScriptPolicy getInstance() {
    return INSTANCE;
  }

  public boolean allowed(Class<?> klass) {
    final String pkg = klass.getPackageName();
    return klass.isPrimitive()
        || pkg.equals("java.math")
        || (pkg + ".").startsWith("java.time.")
        || isSubtype(klass, TYPES)
        || pkg.equals("java.util") && isSubtype(klass, UTIL_TYPES);
  }

  public void check(Class<?> klass) {
    if (!allowed(klass)) {
      throw new ScriptPolicyException(String.format("Class '%s' not allowed.", klass.getName()));
    }
  }

  /** The script timeout in milliseconds: system property script.timeout, 10 s by default. */
  public long getTimeout() {
    return Long.getLong("script.timeout", 10000);
  }

  private static boolean isSubtype(Class<?> klass, List<Class<?>> types) {
    return types.stream().anyMatch(type -> type.isAssignableFrom(klass));
  }
}
