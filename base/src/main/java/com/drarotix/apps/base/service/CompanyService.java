/* Company rules. */
package com.drarotix.apps.base.service;

import com.drarotix.apps.base.db.AppBase;
import com.drarotix.apps.base.db.Company;
import com.drarotix.apps.base.service.app.AppBaseService;
import com.drarotix.db.JpaRepository;

import jakarta.inject.Inject;

public class CompanyService {

  @Inject AppBaseService appBaseService;

  /** A company holding more than one bank details turns on multi-bank management. */
  public void checkMultiBanks(Company company) {
    if (company.getBankDetailsList() != null && company.getBankDetailsList().size() > 1) {
      AppBase appBase = appBaseService.getAppBase();
      appBase.setManageMultiBanks(true);
      JpaRepository.of(AppBase.class).save(appBase);
    }
  }
}
