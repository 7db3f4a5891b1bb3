/*
 * Runs GroovyScriptSupport.evaluate end to end on one fixed variable map. It checks the results of
 * allowed scripts, and expects a ScriptPolicyException for disallowed types, calls, collection
 * elements, reflected methods and method pointers. Endless loops must end in a
 * ScriptTimeoutException. assertRefused evaluates each script on its own and passes the script
 * text as the failure message. assertTimesOut runs each evaluation inside an outer GroovySandbox
 * scope with a 200 ms deadline.
 */
package com.drarotix.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;

import com.drarotix.inject.Beans;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GroovyScriptSupportTest {

  private static final File FILE = new File("x");
  /**
   * Each File sits inside a list, a nested list or an array of lists, and ScriptPolicy.allowed
   * refuses java.io, so the element checks have something to refuse; words is an allowed String
   * array.
   */
  private static final Map<String, Object> VARIABLES = Map.of(
      "n", 41,
      "files", List.of("a", FILE),
      "nested", List.of(List.of(FILE)),
      "lists", new List<?>[] {List.of(FILE)},
      "words", new String[] {"ab", "c"});

  private final GroovyScriptSupport support = Beans.get(GroovyScriptSupport.class);

  private Object eval(String script) {
    return support.evaluate(script, VARIABLES);
  }

  private void assertRefused(String... scripts) {
    for (String script : scripts) {
      assertThrows(ScriptPolicyException.class, () -> eval(script), script);
    }
  }

  @Test
  void evaluatesAScriptWithItsVariables() {
    assertEquals(12, eval("[1, 2, 3].sum() * 2"));
    // n is 41 in VARIABLES, so the result is 42.
    assertEquals(42, eval("n + 1"));
    // collect yields "a2" and "b4", which join with one space into "a2 b4".
    assertEquals("a2 b4", eval("[a: 1, b: 2].collect { k, v -> \"$k${v * 2}\" }.join(' ')"));
    assertEquals(List.of(2, 4), eval("(1..2).collect { it * 2 }"));
  }

  @Test
  void refusesDisallowedTypesAtCompileTime() {
    assertRefused(
        "File f = null",
        "(Thread) null",
        "new File[] {null}",
        "import static java.lang.System.exit\n1",
        "class T extends Thread {}\n1",
        "class T { void finalize() {} }\n1",
        "interface I extends GroovyObject {}\n1",
        "class L extends ArrayList { MetaClass getMetaClass() { null } }\n1");
    // Extending an allowed collection without overriding getMetaClass compiles, and the
    // one-element array gives length 1.
    assertEquals(1, eval("class L extends ArrayList {}\nString[] a = new String[] {'a'}\n(Integer) a.length"));
  }

  @Test
  void refusesDisallowedClassesAtRunTime() {
    // In Groovy, a property read on a list collects that property from each element, so files.name
    // reaches the File in files.
    assertRefused(
        "def f = new File('x')",
        "System.getenv()",
        "evaluate('System.getenv()')",
        "'a'.getClass().forName('java.lang.Runtime').getRuntime()",
        "files.name");
  }

  @Test
  void checksTheElementsOfCollectionsAndArrays() {
    assertRefused(
        "nested.name",
        "lists.name",
        "files*.name",
        "nested*.name",
        "files*.getName()",
        "class L extends ArrayList {}\ndef l = new L()\nl.addAll(files)\nl.name",
        "class L extends ArrayList {}\ndef l = new L()\nl.addAll(files)\nl.with { name }");
    assertEquals(2, eval("words.length"));
    // The spread call sizes "ab" and "c", giving 2 and 1.
    assertEquals(List.of(2, 1), eval("words*.size()"));
    // bytes is read on each String, and the spread then reads the length of each byte array,
    // giving 2 and 1.
    assertEquals(List.of(2, 1), eval("words.bytes*.length"));
  }

  @Test
  void checksReflectedMethodsAndMethodPointers() {
    assertRefused(
        "String.getDeclaredMethod('isLatin1').invoke('a')",
        "def p = System.&getenv\np()",
        "def p = System.&getenv\np.call()",
        "[1].collect(System.&getenv)");
    // String.valueOf(Object) is reached through an allowed class and is not a guarded method, so
    // it returns "1".
    assertEquals("1", eval("String.getMethod('valueOf', Object).invoke(null, 1)"));
    assertEquals("ABAB", eval("def p = 'ab'.&toUpperCase\np() + p.call()"));
    // Map.collect passes both k and v because SandboxMethodPointer copies the parameter types of
    // m, which gives "a1".
    assertEquals(List.of("a1"), eval("def m(k, v) { k + v }\n[a: 1].collect(this.&m)"));
  }

  @Test
  void stopsAScriptPastTheEarliestDeadline() {
    // The each case has no loop statement, so only the timeout hook at the start of the closure
    // body can stop it.
    assertTimesOut("while (true) {}", "for (;;) {}", "do {} while (true)", "(1..2000000000).each {}");
  }

  @Test
  void keepsTimeoutsAfterTheTickerStops() throws InterruptedException {
    eval("1");
    // orElseThrow fails the test unless a thread named script-timeout-clock exists after one
    // evaluation.
    Thread ticker = Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().equals("script-timeout-clock")).findFirst().orElseThrow();
    Beans.shutdown();
    ticker.join(1000);
    assertFalse(ticker.isAlive());
    assertTimesOut("while (true) {}");
  }

  private void assertTimesOut(String... scripts) {
    for (String script : scripts) {
      // The evaluation's own 10 s deadline must not replace the enclosing 200 ms one.
      assertTimeout(Duration.ofSeconds(5), () -> {
        try (GroovySandbox.Scope scope = GroovySandbox.enter(200)) {
          // Each script must throw within the 5 s bound of assertTimeout, well before the 10 s
          // default timeout.
          assertThrows(ScriptTimeoutException.class, () -> eval(script), script);
        }
      });
    }
  }
}
