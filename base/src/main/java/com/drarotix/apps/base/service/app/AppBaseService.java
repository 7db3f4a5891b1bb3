/* Gives the base app configuration: one record, created on first use. */
package com.drarotix.apps.base.service.app;

import com.drarotix.apps.base.db.AppBase;
import com.drarotix.db.JpaRepository;

public class AppBaseService {

  public AppBase getAppBase() {
    JpaRepository<AppBase> repository = JpaRepository.of(AppBase.class);
    return repository.findAll().stream().findFirst().orElseGet(() -> repository.save(new AppBase()));
  }

  public int getNbDecimalDigitForUnitPrice() {
    return getAppBase().getNbDecimalDigitForUnitPrice();
  }
}
