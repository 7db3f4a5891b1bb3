/* Tests the loan jobs through Beans, and the schedule rules. */
package com.drarotix.apps.account;

import static org.junit.jupiter.api.Assertions.*;

import com.drarotix.apps.account.db.Loan;
import com.drarotix.apps.account.db.LoanLine;
import com.drarotix.apps.account.db.repo.LoanLineRepository;
import com.drarotix.apps.account.db.repo.LoanRepository;
import com.drarotix.apps.account.service.loan.LoanAdjustmentService;
import com.drarotix.apps.base.DrarotixException;
import com.drarotix.inject.Beans;

import jakarta.persistence.PersistenceException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoanTest {

  /**
   * The service comes from the injector, so the bound implementation is what runs.
   */
  LoanAdjustmentService service = Beans.get(LoanAdjustmentService.class);

  /**
   * Builds an unsaved loan of 10000, first due 31 January 2024, with its schedule already
   * computed.
   */
  Loan loan(int n, String rate) throws Exception {
    Loan loan = new Loan();
    loan.setAmount(new BigDecimal("10000"));
    loan.setRate(new BigDecimal(rate));
    loan.setNumberOfInstallments(n);
    loan.setFirstDueDate(LocalDate.of(2024, 1, 31));
    service.recomputeSchedule(loan);
    return loan;
  }

  /**
   * Sums the principal of every line, deferred ones included, and compares by value so scale is
   * ignored.
   */
  static void paysBack(Loan loan, String principal) {
    assertEquals(0, bd(principal).compareTo(loan.getLineList().stream()
        .map(LoanLine::getPrincipalAmount).reduce(BigDecimal::add).get()));
  }

  /**
   * A bare line with no loan or due date, for the save checks.
   */
  static LoanLine line(int amount, int principal, int interest) {
    LoanLine l = new LoanLine();
    l.setAmount(BigDecimal.valueOf(amount));
    l.setPrincipalAmount(BigDecimal.valueOf(principal));
    l.setInterestAmount(BigDecimal.valueOf(interest));
    return l;
  }

  static BigDecimal bd(String value) {
    return new BigDecimal(value);
  }

  @Test
  void saveChecksLines() throws Exception {
    LoanLineRepository lines = Beans.get(LoanLineRepository.class);
    // 5 plus 4 is not 10, so saving must fail and leave no id.
    LoanLine bad = line(10, 5, 4);
    assertThrows(PersistenceException.class, () -> lines.save(bad));
    assertNull(bad.getId());
    assertNotNull(lines.save(line(10, 6, 4)).getId());

    LoanRepository loans = Beans.get(LoanRepository.class);
    Loan loan = loan(12, "6");
    loan.getLineList().get(5).setAmount(BigDecimal.ONE);
    assertThrows(PersistenceException.class, () -> loans.save(loan));
    assertNull(loan.getId());
    assertNotNull(loans.save(loan(12, "6")).getId());
  }

  @Test
  void copyKeepsTermsOnly() throws Exception {
    Loan loan = loan(12, "6");
    loan.setDeferralNumber(2);
    // A copy through the repository must keep the terms but come back with no lines and a deferral
    // number of 0.
    Loan copy = Beans.get(LoanRepository.class).copy(loan, true);
    assertEquals(List.of(), copy.getLineList());
    assertEquals(0, copy.getDeferralNumber());
    assertEquals(12, copy.getNumberOfInstallments());
  }

  @Test
  void nextUnpaidLine() throws Exception {
    Loan loan = loan(3, "6");
    List<LoanLine> lines = loan.getLineList();
    // The loan's list is reversed while lines keeps due-date order; with the first due line paid,
    // the answer must still be the second due line.
    loan.setLineList(List.of(lines.get(2), lines.get(1), lines.get(0)));
    lines.get(0).setPaid(true);
    assertSame(lines.get(1), service.getNextUnpaidLine(loan));
    lines.forEach(l -> l.setPaid(true));
    assertNull(service.getNextUnpaidLine(loan));
  }

  @Test
  void editedLine() throws Exception {
    Loan loan = loan(12, "6");
    // Sets the first two lines to 1000.00: the first leaves 9050.00 owed, so the second gets
    // interest 45.25 on it.
    for (LoanLine line : loan.getLineList().subList(0, 2)) {
      line.setAmount(bd("1000.00"));
      service.computeEditedLine(line);
    }
    LoanLine line = loan.getLineList().get(1);
    assertEquals(List.of(bd("45.25"), bd("954.75"), bd("8095.25")),
        List.of(line.getInterestAmount(), line.getPrincipalAmount(), line.getRemainingPrincipal()));
  }

  @Test
  void annuitySchedule() throws Exception {
    Loan loan = loan(12, "6");
    paysBack(loan, "10000");
    // Twelve payments of 860.66 at 6%; at 0% 10000/12 gives 833.33 and the last line takes the
    // remaining 833.37.
    assertEquals(bd("860.66"), loan.getLineList().get(10).getAmount());
    Loan free = loan(12, "0");
    assertEquals(bd("833.33"), free.getLineList().get(0).getAmount());
    assertEquals(bd("833.37"), free.getLineList().get(11).getAmount());
  }

  @Test
  void recomputeKeepsPaidLines() throws Exception {
    Loan loan = loan(12, "6");
    LoanLine paid = loan.getLineList().get(0);
    paid.setPaid(true);
    // Only the 11 unpaid installments are rebuilt, from the paid line's remaining principal, so
    // the total is still 10000.
    assertEquals(11, service.recomputeSchedule(loan).size());
    assertSame(paid, loan.getLineList().get(0));
    paysBack(loan, "10000");
  }

  @Test
  void deferThenCancel() throws Exception {
    Loan loan = loan(12, "6");
    LoanLine moved = loan.getLineList().get(0);
    // Publishing saves the loan; the old first line is pushed to index 2 and dated 31 March.
    service.defer(loan, 2, false, false, true);
    assertNotNull(loan.getId());
    assertSame(moved, loan.getLineList().get(2));
    assertEquals(LocalDate.of(2024, 3, 31), moved.getDueDate());
    service.cancelDeferral(loan);
    // Cancelling must bring back the due dates of a fresh schedule.
    assertEquals(loan(12, "6").getLineList().stream().map(LoanLine::getDueDate).toList(),
        loan.getLineList().stream().map(LoanLine::getDueDate).toList());
  }

  @Test
  void parameterizedDeferral() throws Exception {
    Loan loan = loan(12, "6");
    loan.setDeferralNumber(3);
    service.applyParameterizedDeferral(loan);
    // Three deferred lines plus 12 rebuilt; the third bills 50.00 of interest on 10000 at 0.5% a
    // month, and nothing is saved.
    assertEquals(15, loan.getLineList().size());
    assertEquals(bd("50.00"), loan.getLineList().get(2).getAmount());
    assertNull(loan.getId());
  }

  @Test
  void postInvoicing() throws Exception {
    Loan kept = loan(12, "6");
    Loan posted = loan(12, "6");
    service.defer(kept, 2, false, true, false);
    service.defer(posted, 2, true, true, false);
    // Without a recompute the pushed line keeps its 860.66.
    assertEquals(bd("860.66"), kept.getLineList().get(2).getAmount());
    assertEquals(BigDecimal.ZERO, posted.getLineList().get(1).getAmount());
    // Interest added to principal: 10000 + 50.00 = 10050.00, then + 50.25 = 10100.25, which the
    // rebuilt lines pay back in full.
    assertEquals(bd("10100.25"), posted.getLineList().get(1).getRemainingPrincipal());
    paysBack(posted, "10100.25");
  }

  @Test
  void refusals() throws Exception {
    // Refused in turn: a negative interest, zero installments, cancelling with no deferral, a null
    // deferral number, and deferring when every line is paid.
    assertThrows(DrarotixException.class, () -> service.checkBeforeSave(line(0, 1, -1)));
    assertThrows(DrarotixException.class, () -> loan(0, "6"));
    Loan loan = loan(2, "6");
    assertThrows(DrarotixException.class, () -> service.cancelDeferral(loan));
    assertThrows(DrarotixException.class, () -> service.applyParameterizedDeferral(loan));
    loan.getLineList().forEach(l -> l.setPaid(true));
    assertThrows(DrarotixException.class, () -> service.defer(loan, 1, true, true, true));
  }
}
