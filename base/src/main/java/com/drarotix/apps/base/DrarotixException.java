/*
 * The checked exception of the apps: a message formatted with its args, of a category, and
 * possibly about a reference record.
 */
package com.drarotix.apps.base;

public class DrarotixException extends Exception {

  public DrarotixException(int category, String message, Object... args) {
    this(null, category, message, args);
  }

  public DrarotixException(Object reference, int category, String message, Object... args) {
    super(String.format(message, args));
  }
}
