/*
 * Rejects, during compilation, a script whose declared types name a constructible class the policy
 * does not allow. The customizer runs at the canonicalization phase for each class node of the
 * script, and a TypeVisitor walks that class, checking the origin type of each declaration before
 * descending into it. The first disallowed type ends compilation with a ScriptPolicyException that
 * carries the source line. Types that GroovyTypes cannot resolve to a loaded class are passed
 * over.
 */
package com.drarotix.script;

import groovy.lang.Closure;

import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.PropertyNode;
import org.codehaus.groovy.ast.expr.ArrayExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

/**
 * A structural scan that rejects references to disallowed types.
 *
 * <p>The declared types of fields, properties, method returns, parameters, variables, loop
 * variables, casts and initialized arrays are checked against the {@link ScriptPolicy} at compile
 * time.
 *
 * <p>Only types that can be <em>constructed</em> by code are checked (see {@link
 * GroovySandbox#isConstructible}): primitives and interfaces are not, nor is {@link Closure}.
 */
class GroovyTypeCheck extends CompilationCustomizer {

  GroovyTypeCheck() {
    // Canonicalization runs after semantic analysis, so imported types are already resolved when
    // GroovyTypes.resolve sees them.
    super(CompilePhase.CANONICALIZATION);
  }

  @Override
  public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
    // A new visitor is created for each class node, holding that node's source unit for the
    // visitor base.
    new TypeVisitor(source).visitClass(classNode);
  }

  private static void check(ClassNode type, int line) {
    // Nodes without a source position are not checked here.
    if (line < 0) return;

    // Only reject a type we can resolve to a definitive, safe-to-allow-or-deny class.
    final Class<?> klass = GroovyTypes.resolve(type);
    // Unresolvable types, Closure and non-constructible types pass, so def, int, Runnable or List
    // declarations are never rejected here.
    if (klass == null || klass == Closure.class || !GroovySandbox.isConstructible(klass))
      return;

    if (!ScriptPolicy.getInstance().allowed(klass))
      throw new ScriptPolicyException(String.format("Type '%s' not allowed (line %d).", klass.getName(), line));
  }

  private static void check(Parameter[] parameters) {
    if (parameters == null) return;
    for (final Parameter parameter : parameters) {
      // Each parameter is judged by its declared origin type and its own line.
      check(parameter.getOriginType(), parameter.getLineNumber());
    }
  }

  private static class TypeVisitor extends ClassCodeVisitorSupport {

    private final SourceUnit source;

    TypeVisitor(SourceUnit source) {
      this.source = source;
    }

    @Override
    protected SourceUnit getSourceUnit() {
      return source;
    }

    @Override
    public void visitField(FieldNode node) {
      check(node.getOriginType(), node.getLineNumber());
      // Each check runs before super, so an outer declaration is rejected before anything inside
      // it is visited.
      super.visitField(node);
    }

    @Override
    public void visitProperty(PropertyNode node) {
      check(node.getOriginType(), node.getLineNumber());
      super.visitProperty(node);
    }

    @Override
    protected void visitConstructorOrMethod(MethodNode node, boolean isConstructor) {
      // A constructor has no return type to check.
      if (!isConstructor) {
        check(node.getReturnType(), node.getLineNumber());
      }
      check(node.getParameters());
      // Default values are expressions that can themselves name types, so they are walked with
      // this visitor.
      visitInitialExpressions(node.getParameters());

      super.visitConstructorOrMethod(node, isConstructor);
    }

    @Override
    public void visitDeclarationExpression(DeclarationExpression expression) {
      final Expression left = expression.getLeftExpression();
      // A multiple assignment such as def (a, b) = ... arrives as a TupleExpression; each variable
      // in it is checked against the declaration's line.
      if (left instanceof VariableExpression variable) {
        check(variable.getOriginType(), expression.getLineNumber());
      } else if (left instanceof TupleExpression tuple) {
        for (final Expression element : tuple.getExpressions()) {
          if (element instanceof VariableExpression variable) {
            check(variable.getOriginType(), expression.getLineNumber());
          }
        }
      }
      super.visitDeclarationExpression(expression);
    }

    @Override
    public void visitCastExpression(CastExpression expression) {
      // Groovy represents both explicit casts and as-coercions as CastExpression, so both are
      // checked here.
      check(expression.getType(), expression.getLineNumber());
      super.visitCastExpression(expression);
    }

    @Override
    public void visitArrayExpression(ArrayExpression expression) {
      if (expression.getExpressions() == null || expression.getExpressions().isEmpty()) {
        // An array created by size alone is not checked
      } else {
        // Only an array with listed elements reaches here, for example new String[] {'a'}.
        check(expression.getElementType(), expression.getLineNumber());
      }
      super.visitArrayExpression(expression);
    }

    @Override
    public void visitClosureExpression(ClosureExpression expression) {
      // Closure parameters get the same type and default-value treatment as method parameters.
      check(expression.getParameters());
      visitInitialExpressions(expression.getParameters());
      super.visitClosureExpression(expression);
    }

    // Visits the default values of the parameters
    private void visitInitialExpressions(Parameter[] parameters) {
      if (parameters == null) return;
      for (final Parameter parameter : parameters) {
        if (parameter.hasInitialExpression()) {
          parameter.getInitialExpression().visit(this);
        }
      }
    }

    @Override
    public void visitForLoop(ForStatement statement) {
      final Parameter variable = statement.getVariable();
      if (variable != null) {
        check(variable.getOriginType(), variable.getLineNumber());
      }
      super.visitForLoop(statement);
    }
  }
}
