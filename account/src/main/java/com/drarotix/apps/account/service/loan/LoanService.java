/* Prepares a copied loan: it keeps its terms and loses its schedule and its deferral. */
package com.drarotix.apps.account.service.loan;

import com.drarotix.apps.account.db.Loan;

import java.util.ArrayList;

public class LoanService {

  public void resetForCopy(Loan loan) {
    loan.setLineList(new ArrayList<>());
    loan.setDeferralNumber(0);
  }
}
