/* A loan: its terms and its schedule of lines. */
package com.drarotix.apps.account.db;

import com.drarotix.db.Model;

import jakarta.persistence.OneToMany;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Terms that LoanAdjustmentServiceImpl reads to build the schedule; lines hang off it through
 * lineList.
 */
public class Loan extends Model {

  /**
   * Principal lent; a schedule can only be computed when it is above zero.
   */
  private BigDecimal amount;
  /**
   * Yearly rate in percent; the service divides it by 1200 to get the monthly rate, and a null
   * rate means no interest.
   */
  private BigDecimal rate;
  /**
   * Counts only installments that are not deferred, so deferring 3 of 12 leaves 15 lines.
   */
  private Integer numberOfInstallments;
  /**
   * Line i of the date-sorted schedule falls on this date plus i months.
   */
  private LocalDate firstDueDate;
  /**
   * How many installments applyParameterizedDeferral defers; null acts as zero, which that call
   * refuses.
   */
  private Integer deferralNumber;
  /**
   * LoanLine.loan owns the link; this list is its inverse side.
   */
  @OneToMany(mappedBy = "loan")
  private List<LoanLine> lineList;

  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public BigDecimal getRate() {
    return rate;
  }

  public void setRate(BigDecimal rate) {
    this.rate = rate;
  }

  public Integer getNumberOfInstallments() {
    return numberOfInstallments;
  }

  public void setNumberOfInstallments(Integer numberOfInstallments) {
    this.numberOfInstallments = numberOfInstallments;
  }

  public LocalDate getFirstDueDate() {
    return firstDueDate;
  }

  public void setFirstDueDate(LocalDate firstDueDate) {
    this.firstDueDate = firstDueDate;
  }

  public Integer getDeferralNumber() {
    return deferralNumber;
  }

  public void setDeferralNumber(Integer deferralNumber) {
    this.deferralNumber = deferralNumber;
  }

  public List<LoanLine> getLineList() {
    return lineList;
  }

  public void setLineList(List<LoanLine> lineList) {
    this.lineList = lineList;
  }
}
