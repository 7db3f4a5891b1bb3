/* The repository of loans. */
package com.drarotix.apps.account.db.repo;

import com.drarotix.apps.account.db.Loan;
import com.drarotix.db.JpaRepository;

public class LoanRepository extends JpaRepository<Loan> {

  public LoanRepository() {
    // Passes Loan so the generic repository serves this model.
    super(Loan.class);
  }
}
