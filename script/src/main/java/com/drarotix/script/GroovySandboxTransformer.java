/*
 * Makes compiled scripts call the GroovySandbox hooks named by the CALL_* constants: on the
 * receiver of each call, property read, spread call or spread read, around each construction and
 * method pointer, and at the start of each loop, method and closure body. Runs at canonicalization,
 * after the type, import and class checks.
 */
package com.drarotix.script;

import static com.drarotix.script.GroovySandbox.*;
import static org.apache.groovy.ast.tools.ExpressionUtils.isSuperExpression;

import org.codehaus.groovy.ast.ClassCodeExpressionTransformer;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.VariableScope;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.AttributeExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.MethodPointerExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.DoWhileStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.ast.stmt.LoopingStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.ast.stmt.WhileStatement;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

class GroovySandboxTransformer extends CompilationCustomizer {

  private static final ClassNode SANDBOX = ClassHelper.make(GroovySandbox.class);

  GroovySandboxTransformer() {
    super(CompilePhase.CANONICALIZATION);
  }

  @Override
  public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
    new Transformer(source).visitClass(classNode);
  }

  private static Expression hook(String name, Expression... args) {
    return new StaticMethodCallExpression(SANDBOX, name, new ArgumentListExpression(args));
  }

  /** The body, starting with a timeout() call. */
  private static Statement guard(Statement body) {
    final Statement timeout = new ExpressionStatement(hook(CALL_TIMEOUT));
    if (body instanceof BlockStatement block) {
      block.getStatements().add(0, timeout);
      return block;
    }
    return new BlockStatement(new Statement[] {timeout, body}, new VariableScope());
  }

  private static final class Transformer extends ClassCodeExpressionTransformer {

    private final SourceUnit source;

    Transformer(SourceUnit source) {
      this.source = source;
    }

    @Override
    protected SourceUnit getSourceUnit() {
      return source;
    }

    @Override
    public Expression transform(Expression expression) {
      if (expression instanceof ClosureExpression closure) {
        // Closure code is not transformed by default.
        closure.getCode().visit(this);
        closure.setCode(guard(closure.getCode()));
        return closure;
      }
      // Inner expressions first; static calls (static imports, GroovyClassCheck's getMetaClass)
      // keep their owner.
      final Expression result = super.transform(expression);
      if (result instanceof MethodCallExpression call) {
        // Implicit-this and super calls keep their dispatch.
        if (!call.isImplicitThis() && !isSuperExpression(call.getObjectExpression())) {
          call.setObjectExpression(
              hook(call.isSpreadSafe() ? CALL_CHECK_SPREAD : CALL_CHECK, call.getObjectExpression()));
        }
      } else if (result instanceof PropertyExpression read) {
        final Expression receiver = read.getObjectExpression();
        final boolean spread = read.isSpreadSafe();
        if (isSuperExpression(receiver)) return read;
        // A field read (obj.@f) is checked as a call is, since PropertyOwners serve property reads
        // alone; a dynamic name (obj."$name") is passed as null.
        read.setObjectExpression(
            read instanceof AttributeExpression
                ? hook(spread ? CALL_CHECK_SPREAD : CALL_CHECK, receiver)
                : hook(
                    spread ? CALL_CHECK_SPREAD_PROPERTY : CALL_CHECK_PROPERTY,
                    receiver,
                    new ConstantExpression(read.getPropertyAsString())));
      } else if (result instanceof ConstructorCallExpression call && !call.isSpecialCall()) {
        // The type is checked before the constructor runs.
        return hook(CALL_CONSTRUCTED, hook(CALL_CHECK, new ClassExpression(call.getType())), call);
      } else if (result instanceof MethodPointerExpression) {
        return hook(CALL_METHOD_POINTER, result);
      }
      return result;
    }

    @Override
    protected void visitConstructorOrMethod(MethodNode node, boolean isConstructor) {
      super.visitConstructorOrMethod(node, isConstructor);
      // A constructor must start with its special call; abstract methods have no code.
      if (!isConstructor && node.getCode() != null) {
        node.setCode(guard(node.getCode()));
      }
    }

    @Override
    public void visitForLoop(ForStatement loop) {
      super.visitForLoop(loop);
      guardLoop(loop);
    }

    @Override
    public void visitWhileLoop(WhileStatement loop) {
      super.visitWhileLoop(loop);
      guardLoop(loop);
    }

    @Override
    public void visitDoWhileLoop(DoWhileStatement loop) {
      super.visitDoWhileLoop(loop);
      guardLoop(loop);
    }

    private static void guardLoop(LoopingStatement loop) {
      loop.setLoopBlock(guard(loop.getLoopBlock()));
    }
  }
}
