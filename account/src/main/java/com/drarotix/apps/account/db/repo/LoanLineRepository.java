/* The repository of loan lines. */
package com.drarotix.apps.account.db.repo;

import com.drarotix.apps.account.db.LoanLine;
import com.drarotix.db.JpaRepository;

public class LoanLineRepository extends JpaRepository<LoanLine> {

  public LoanLineRepository() {
    // Passes LoanLine so the generic repository serves this model.
    super(LoanLine.class);
  }
}
