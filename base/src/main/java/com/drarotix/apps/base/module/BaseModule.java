/* Binds the base part's services. */
package com.drarotix.apps.base.module;

import com.drarotix.apps.base.service.WorkflowStatusGuardService;
import com.drarotix.apps.base.service.WorkflowStatusGuardServiceImpl;
import com.google.inject.AbstractModule;

public class BaseModule extends AbstractModule {

  @Override
  protected void configure() {
    // Guice gives WorkflowStatusGuardServiceImpl wherever the interface is requested, since the
    // interface itself has no instance.
    bind(WorkflowStatusGuardService.class).to(WorkflowStatusGuardServiceImpl.class);
  }
}
