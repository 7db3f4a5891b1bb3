/* An installment of a loan's schedule. */
package com.drarotix.apps.account.db;

import com.drarotix.db.Model;

import java.math.BigDecimal;
import java.time.LocalDate;

public class LoanLine extends Model {

  /**
   * Owning side of the loan's lineList mapping.
   */
  private Loan loan;
  /**
   * Sort key of the schedule; lines without a date sort last.
   */
  private LocalDate dueDate;
  /**
   * The payment; checkBeforeSave requires it to equal principal plus interest by value.
   */
  private BigDecimal amount;
  private BigDecimal principalAmount;
  private BigDecimal interestAmount;
  /**
   * Principal still owed after this line; the next line's interest and owed base are taken from
   * it.
   */
  private BigDecimal remainingPrincipal;
  /**
   * Null counts as unpaid; paid lines survive a schedule recompute.
   */
  private Boolean paid;
  /**
   * Deferred lines survive a recompute, are not counted against numberOfInstallments, and carry
   * zero principal when made by defer.
   */
  private Boolean deferred;

  public Loan getLoan() {
    return loan;
  }

  public void setLoan(Loan loan) {
    this.loan = loan;
  }

  public LocalDate getDueDate() {
    return dueDate;
  }

  public void setDueDate(LocalDate dueDate) {
    this.dueDate = dueDate;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public BigDecimal getPrincipalAmount() {
    return principalAmount;
  }

  public void setPrincipalAmount(BigDecimal principalAmount) {
    this.principalAmount = principalAmount;
  }

  public BigDecimal getInterestAmount() {
    return interestAmount;
  }

  public void setInterestAmount(BigDecimal interestAmount) {
    this.interestAmount = interestAmount;
  }

  public BigDecimal getRemainingPrincipal() {
    return remainingPrincipal;
  }

  public void setRemainingPrincipal(BigDecimal remainingPrincipal) {
    this.remainingPrincipal = remainingPrincipal;
  }

  public Boolean getPaid() {
    return paid;
  }

  public void setPaid(Boolean paid) {
    this.paid = paid;
  }

  public Boolean getDeferred() {
    return deferred;
  }

  public void setDeferred(Boolean deferred) {
    this.deferred = deferred;
  }
}
