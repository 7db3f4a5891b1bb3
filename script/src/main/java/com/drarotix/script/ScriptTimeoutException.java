/* Thrown when a script runs past the deadline of its evaluation. */
package com.drarotix.script;

public class ScriptTimeoutException extends RuntimeException {

  public ScriptTimeoutException() {
    super("Script timed out.");
  }
}
