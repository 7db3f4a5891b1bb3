/*
 * Runs the static imports of a script source through ScriptPolicy at canonicalization. Single and
 * star static imports are resolved to classes, and each one is checked unless it does not resolve
 * or is GroovyScriptSupport.Helpers.
 */
package com.drarotix.script;

import java.util.stream.Stream;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

class GroovyImportCheck extends CompilationCustomizer {

  GroovyImportCheck() {
    super(CompilePhase.CANONICALIZATION);
  }

  /**
   * Called once per class node, so a source with several classes has the same module imports
   * checked once for each class.
   */
  @Override
  public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
    final ModuleNode module = source.getAST();
    if (module == null) {
      return;
    }

    // static members check
    Stream.concat(
            module.getStaticImports().values().stream(),
            module.getStaticStarImports().values().stream())
        .map(ImportNode::getType)
        .map(GroovyTypes::resolve)
        .filter(type -> type != null && type != GroovyScriptSupport.Helpers.class)
        .forEach(type -> ScriptPolicy.getInstance().check(type));
  }
}
