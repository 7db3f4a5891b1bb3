/* Binds the script part's observers. */
package com.drarotix.script;

import com.google.inject.AbstractModule;

public class ScriptModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(GroovySandbox.class);
  }
}
