/* Binds the account part's loan repositories and services. */
package com.drarotix.apps.account.module;

import com.drarotix.apps.account.db.repo.LoanLineManagementRepository;
import com.drarotix.apps.account.db.repo.LoanLineRepository;
import com.drarotix.apps.account.db.repo.LoanManagementRepository;
import com.drarotix.apps.account.db.repo.LoanRepository;
import com.drarotix.apps.account.service.loan.LoanAdjustmentService;
import com.drarotix.apps.account.service.loan.LoanAdjustmentServiceImpl;
import com.google.inject.AbstractModule;

public class AccountModule extends AbstractModule {

  @Override
  protected void configure() {
    // Guice hands out LoanManagementRepository wherever LoanRepository is requested, as Beans.get
    // does in the tests; the line repository is bound the same way.
    bind(LoanRepository.class).to(LoanManagementRepository.class);
    bind(LoanLineRepository.class).to(LoanLineManagementRepository.class);
    // The service interface resolves to LoanAdjustmentServiceImpl, whose repository field is then
    // injected.
    bind(LoanAdjustmentService.class).to(LoanAdjustmentServiceImpl.class);
  }
}
