/* Thrown when a script reaches a class or an operation the sandbox does not allow. */
package com.drarotix.script;

public class ScriptPolicyException extends RuntimeException {

  public ScriptPolicyException(String message) {
    super(message);
  }
}
