/* Renders a list of texts as an HTML list, each text escaped since a user typed it. */
package com.drarotix.utils.helpers;

import java.util.List;

public final class StringHtmlListBuilder {

  private StringHtmlListBuilder() {}

  public static String formatMessage(List<String> items) {
    StringBuilder html = new StringBuilder("<ul>");
    for (String item : items) {
      html.append("<li>").append(escape(String.valueOf(item))).append("</li>");
    }
    return html.append("</ul>").toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;");
  }
}
