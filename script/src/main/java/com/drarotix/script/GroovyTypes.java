/*
 * Maps a compile-time ClassNode to its loaded Class for policy checks. Array dimensions are
 * stripped, and the answer is null when the node is dynamic, primitive, a generics placeholder,
 * defined by the script itself, or not yet resolved.
 */
package com.drarotix.script;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;

/**
 * Resolves Groovy metadata {@link ClassNode}s to runtime classes.
 *
 * <p>{@link ClassNode#getTypeClass()} is called only when the node is an already-resolved type
 * that is not compiled from the script itself.
 */
final class GroovyTypes {

  private GroovyTypes() {}

  /**
   * Returns the runtime class for the type, skipping any array dimensions, or {@code null} when the
   * type is dynamic, primitive, a generics placeholder, a class compiled from the script, or not
   * yet resolved.
   */
  static Class<?> resolve(ClassNode type) {
    if (type == null) {
      return null;
    }
    ClassNode node = type;
    // String[][] is reduced to String before the tests below.
    while (node.isArray()) {
      node = node.getComponentType();
    }
    if (ClassHelper.isDynamicTyped(node)
        || ClassHelper.isPrimitiveType(node)
        || node.isGenericsPlaceHolder()
        || node.isPrimaryClassNode()
        || !node.isResolved()) {
      return null;
    }
    // Reached only for a resolved node that the script does not define.
    return node.getTypeClass();
  }
}
