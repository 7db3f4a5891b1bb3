/*
 * Enforces the script class policy on every class declared in a script at the canonicalization
 * phase, rejecting or rewriting it. The superclass and each interface are resolved to runtime
 * classes and checked against ScriptPolicy and the guarded-class list. An interface may not extend
 * a GroovyObject type, and a declared no-arg finalize is refused. Classes that pass are marked
 * with SandboxCode, and concrete collections get a generated getMetaClass that delegates to
 * GroovySandbox.collectionMetaClass. Every rejection is thrown as ScriptPolicyException.
 */
package com.drarotix.script;

import groovy.lang.GroovyObject;

import java.lang.reflect.Modifier;
import java.util.Collection;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

class GroovyClassCheck extends CompilationCustomizer {

  private static final ClassNode SANDBOX_CODE = ClassHelper.make(SandboxCode.class);
  private static final ClassNode COLLECTION = ClassHelper.make(Collection.class);
  private static final ClassNode SANDBOX = ClassHelper.make(GroovySandbox.class);

  GroovyClassCheck() {
    super(CompilePhase.CANONICALIZATION);
  }

  @Override
  public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
    // The script body class itself is left alone; only classes declared inside the script reach
    // the checks below.
    if (classNode.isScriptBody()) {
      return;
    }

    checkSupertype(classNode.getSuperClass());

    for (ClassNode type : classNode.getInterfaces()) {
      checkSupertype(type);
      if (classNode.isInterface()) {
        checkInterfaceSupertype(classNode, type);
      }
    }

    // Only the parameterless signature is matched, so an overload such as finalize(int) is not
    // caught here.
    final MethodNode finalize =
        classNode.getDeclaredMethod("finalize", Parameter.EMPTY_ARRAY);
    if (finalize != null) {
      throw new ScriptPolicyException(
          String.format(
              "Method 'finalize' not allowed in class '%s' (line %d).",
              classNode.getName(), finalize.getLineNumber()));
    }

    // implementsInterface also looks at the hierarchy, so a subclass of an already marked class
    // does not get the interface twice.
    if (!classNode.implementsInterface(SANDBOX_CODE)) {
      classNode.addInterface(SANDBOX_CODE);
    }

    // Interfaces are skipped because the generated method has a body.
    if (!classNode.isInterface() && classNode.implementsInterface(COLLECTION)) {
      addCollectionMetaClass(classNode);
    }
  }

  private static void addCollectionMetaClass(ClassNode classNode) {
    MethodNode declared =
        classNode.getDeclaredMethod(
            "getMetaClass", Parameter.EMPTY_ARRAY);
    // A declared getMetaClass would clash with the generated one.
    if (declared != null) {
      throw new ScriptPolicyException(
          String.format(
              "Method 'getMetaClass' not allowed in class '%s' (line %d).",
              classNode.getName(), declared.getLineNumber()));
    }
    // Adds the equivalent of public MetaClass getMetaClass() { return
    // GroovySandbox.collectionMetaClass(this); }.
    classNode.addMethod(
        "getMetaClass",
        Modifier.PUBLIC,
        ClassHelper.METACLASS_TYPE,
        Parameter.EMPTY_ARRAY,
        ClassNode.EMPTY_ARRAY,
        new ReturnStatement(
            new StaticMethodCallExpression(
                SANDBOX,
                "collectionMetaClass",
                new ArgumentListExpression(VariableExpression.THIS_EXPRESSION))));
  }

  private static void checkSupertype(ClassNode type) {
    Class<?> klass = GroovyTypes.resolve(type);
    // Types that don't resolve, and the defaults that every checked class carries (Object,
    // GroovyObject and the SandboxCode marker), are exempt.
    if (klass == null
        || klass == Object.class
        || klass == GroovyObject.class
        || klass == SandboxCode.class) {
      return;
    }
    ScriptPolicy.getInstance().check(klass);
    // isAssignableFrom rejects subtypes too, so extending any subclass of a guarded class also
    // fails.
    for (Class<?> guarded : SandboxGuardedMethods.classes()) {
      if (guarded.isAssignableFrom(klass)) {
        throw new ScriptPolicyException(
            String.format("Class '%s' cannot be extended in scripts.", klass.getName()));
      }
    }
  }

  private static void checkInterfaceSupertype(ClassNode classNode, ClassNode type) {
    Class<?> klass = GroovyTypes.resolve(type);
    // Only applies when the class being compiled is an interface, as checked by the caller.
    if (klass != null && GroovyObject.class.isAssignableFrom(klass)) {
      throw new ScriptPolicyException(
          String.format(
              "Interface '%s' cannot extend '%s' in scripts (line %d).",
              classNode.getName(), klass.getName(), classNode.getLineNumber()));
    }
  }
}
