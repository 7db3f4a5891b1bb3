/*
 * Declares the operations that inspect and rework a loan's line schedule: finding the next unpaid
 * line, recomputing an edited line or the whole schedule, and deferring installments or cancelling
 * a deferral. Both loan repositories call checkBeforeSave before saving a line or a whole loan, so
 * its DrarotixException reaches callers there as a PersistenceException.
 */
package com.drarotix.apps.account.service.loan;

import com.drarotix.apps.account.db.Loan;
import com.drarotix.apps.account.db.LoanLine;
import com.drarotix.apps.base.DrarotixException;

import java.util.List;

/**
 * Every method except getNextUnpaidLine can throw DrarotixException. What defer does with
 * computeAmount, postInvoicing and publish is left to the implementation.
 */
public interface LoanAdjustmentService {

  /**
   * Returns the next unpaid line of the loan.
   *
   * @param loan the loan
   */
  LoanLine getNextUnpaidLine(Loan loan);

  /**
   * Computes an edited loan line.
   *
   * @param loanLine the loan line
   */
  void computeEditedLine(LoanLine loanLine) throws DrarotixException;

  /**
   * Checks a loan line before it is saved.
   *
   * @param loanLine the loan line
   */
  void checkBeforeSave(LoanLine loanLine) throws DrarotixException;

  /**
   * Recomputes the schedule of the loan.
   *
   * @param loan the loan
   */
  List<LoanLine> recomputeSchedule(Loan loan) throws DrarotixException;

  /**
   * Defers installments of the loan.
   *
   * @param loan the loan to update
   * @param numberOfInstallments the number of installments to defer
   */
  void defer(
      Loan loan,
      int numberOfInstallments,
      boolean computeAmount,
      boolean postInvoicing,
      boolean publish)
      throws DrarotixException;

  /**
   * Cancels the deferral of the loan.
   *
   * @param loan the loan
   */
  void cancelDeferral(Loan loan) throws DrarotixException;

  /**
   * Applies a parameterized deferral to the loan.
   *
   * @param loan the loan
   */
  void applyParameterizedDeferral(Loan loan) throws DrarotixException;
}
