/*
 * Evaluates Groovy scripts under the sandbox: compiled with the type, import and class checks and
 * the hook transformer, then run with the given variables inside a GroovySandbox evaluation.
 */
package com.drarotix.script;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;

public class GroovyScriptSupport {

  /** Compiles the script and returns the value of its evaluation. */
  public Object evaluate(String script, Map<String, Object> variables) {
    final CompilerConfiguration config = new CompilerConfiguration();
    config.setScriptBaseClass(SandboxScript.class.getName());
    config.addCompilationCustomizers(
        new ImportCustomizer().addStaticStars(Helpers.class.getName()),
        new GroovyTypeCheck(),
        new GroovyImportCheck(),
        new GroovyClassCheck(),
        new GroovySandboxTransformer());
    final Script compiled;
    try {
      compiled =
          new GroovyShell(getClass().getClassLoader(), new Binding(new HashMap<>(variables)), config)
              .parse(script);
    } catch (MultipleCompilationErrorsException e) {
      // Groovy reports an exception thrown by a customizer as an ExceptionMessage.
      for (Message message : e.getErrorCollector().getErrors()) {
        if (message instanceof ExceptionMessage m && m.getCause() instanceof ScriptPolicyException p) {
          throw p;
        }
      }
      throw e;
    }
    try (GroovySandbox.Scope scope = GroovySandbox.enter()) {
      return compiled.run();
    }
  }

  /**
   * The base class of compiled scripts, which GroovyClassCheck does not mark itself. Its inherited
   * evaluate and run would compile other code without the sandbox, so scripts may not call them.
   */
  public abstract static class SandboxScript extends Script implements SandboxCode {

    @Override
    public Object evaluate(String expression) {
      GroovySandbox.denyFromSandbox("evaluate");
      return super.evaluate(expression);
    }

    @Override
    public Object evaluate(File file) throws IOException {
      GroovySandbox.denyFromSandbox("evaluate");
      return super.evaluate(file);
    }

    @Override
    public void run(File file, String[] arguments) throws IOException {
      GroovySandbox.denyFromSandbox("run");
      super.run(file, arguments);
    }
  }

  /** The static helpers offered to scripts, star-imported into each one. */
  public static final class Helpers {}
}
