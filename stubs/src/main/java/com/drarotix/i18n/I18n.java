/* Stands in for the platform: translations. None ship, so a text comes back as it is. */
package com.drarotix.i18n;

public final class I18n {

  private I18n() {}

  public static String get(String text) {
    return text;
  }
}
