/*
 * Reworks a loan's schedule of monthly installments: an annuity at rate/12 a month over the
 * principal still owed, money at scale 2, the line at position i due firstDueDate plus i months.
 */
package com.drarotix.apps.account.service.loan;

import com.drarotix.apps.account.db.Loan;
import com.drarotix.apps.account.db.LoanLine;
import com.drarotix.apps.account.db.repo.LoanRepository;
import com.drarotix.apps.base.DrarotixException;
import com.drarotix.i18n.I18n;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LoanAdjustmentServiceImpl implements LoanAdjustmentService {

  /**
   * DECIMAL64 keeps 16 significant digits for the monthly rate and the annuity division before
   * amounts are rounded to cents.
   */
  protected static final MathContext MC = MathContext.DECIMAL64;

  @Inject protected LoanRepository loanRepository;

  @Override
  public LoanLine getNextUnpaidLine(Loan loan) {
    // Sorting first makes this the earliest unpaid line by due date whatever the list order; a
    // null paid flag counts as unpaid, and null comes back when every line is paid or there are
    // none.
    return sorted(loan).stream().filter(l -> !is(l.getPaid())).findFirst().orElse(null);
  }

  @Override
  public void computeEditedLine(LoanLine loanLine) throws DrarotixException {
    Loan loan = loanLine.getLoan();
    List<LoanLine> lines = sorted(loan);
    // Counts lines due strictly before this one, so the owed base is the remaining principal of
    // the line just before it, or the loan amount for the first line.
    int position =
        (int) lines.stream().filter(l -> l.getDueDate().isBefore(loanLine.getDueDate())).count();
    BigDecimal owed = owed(loan, lines, position);
    // The edited amount is kept: interest is taken on the owed base and principal is the rest; at
    // 6%, owed 9050.00 gives interest 45.25, so amount 1000.00 gives principal 954.75 and
    // remaining 8095.25.
    BigDecimal interest = money(owed.multiply(monthlyRate(loan)));
    loanLine.setInterestAmount(interest);
    loanLine.setPrincipalAmount(loanLine.getAmount().subtract(interest));
    loanLine.setRemainingPrincipal(owed.subtract(loanLine.getPrincipalAmount()));
  }

  @Override
  public void checkBeforeSave(LoanLine loanLine) throws DrarotixException {
    // Missing values count as zero for both checks.
    BigDecimal amount = orZero(loanLine.getAmount());
    BigDecimal principal = orZero(loanLine.getPrincipalAmount());
    BigDecimal interest = orZero(loanLine.getInterestAmount());
    if (amount.signum() < 0 || principal.signum() < 0 || interest.signum() < 0) {
      throw new DrarotixException(
          loanLine, 5, I18n.get("A loan line's amount, principal and interest cannot be negative."));
    }
    // compareTo ignores scale, so 10 equals 10.00; a line of 10 with principal 5 and interest 4 is
    // refused since 9 differs.
    if (amount.compareTo(principal.add(interest)) != 0) {
      throw new DrarotixException(
          loanLine, 5, I18n.get("A loan line's amount must be its principal plus its interest."));
    }
  }

  @Override
  public List<LoanLine> recomputeSchedule(Loan loan) throws DrarotixException {
    if (loan.getAmount() == null
        || loan.getAmount().signum() <= 0
        || loan.getNumberOfInstallments() == null
        || loan.getNumberOfInstallments() <= 0
        || loan.getFirstDueDate() == null) {
      throw new DrarotixException(
          loan,
          5,
          I18n.get(
              "A loan needs a positive amount, a positive number of installments and a first due"
                  + " date."));
    }
    List<LoanLine> lines = sorted(loan);
    // Paid and deferred lines are kept in date order; every other line is dropped and rebuilt.
    lines.removeIf(l -> !is(l.getPaid()) && !is(l.getDeferred()));
    int from = lines.size();
    // Deferred lines use up no installment: only kept lines that are not deferred, that is paid
    // ones, come off the count.
    int count =
        loan.getNumberOfInstallments()
            - (int) lines.stream().filter(l -> !is(l.getDeferred())).count();
    BigDecimal r = monthlyRate(loan);
    // The rebuild starts from the remaining principal of the last kept line, or the loan amount if
    // none is kept.
    BigDecimal owed = owed(loan, lines, from);
    // Annuity payment owed·r / (1 − (1+r)^−count) rounded to cents: 10000 at 6% over 12 gives
    // 860.66; at zero rate it is an even split, 833.33; with no installment left the loop below
    // never runs, so the value goes unused.
    BigDecimal payment =
        count < 1
            ? owed
            : r.signum() == 0
                ? owed.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP)
                : money(
                    owed.multiply(r)
                        .divide(BigDecimal.ONE.subtract(BigDecimal.ONE.add(r).pow(-count, MC)), MC));
    List<LoanLine> rebuilt = new ArrayList<>();
    for (int k = 0; k < count; k++) {
      BigDecimal interest = money(owed.multiply(r));
      // The last line takes all that is still owed so the schedule ends at zero despite rounding:
      // at zero rate 10000 − 11 × 833.33 leaves 833.37.
      BigDecimal principal = k == count - 1 ? owed : payment.subtract(interest);
      owed = owed.subtract(principal);
      rebuilt.add(line(loan, interest, principal, owed));
    }
    lines.addAll(rebuilt);
    // Only new lines get dates, kept lines keep theirs; the loan gets kept lines followed by new
    // ones, while the caller gets only the rebuilt lines.
    renumber(loan, lines, from);
    return rebuilt;
  }

  @Override
  public void defer(
      Loan loan,
      int numberOfInstallments,
      boolean computeAmount,
      boolean postInvoicing,
      boolean publish)
      throws DrarotixException {
    if (numberOfInstallments < 1) {
      throw new DrarotixException(
          loan, 5, I18n.get("At least one installment must be deferred."));
    }
    // Deferral starts at the earliest unpaid line and uses the principal owed before it.
    LoanLine next = getNextUnpaidLine(loan);
    if (next == null) {
      throw new DrarotixException(loan, 5, I18n.get("This loan has no unpaid installment to defer."));
    }
    List<LoanLine> lines = sorted(loan);
    int position = lines.indexOf(next);
    BigDecimal owed = owed(loan, lines, position);
    for (int k = 0; k < numberOfInstallments; k++) {
      BigDecimal interest = money(owed.multiply(monthlyRate(loan)));
      // With postInvoicing the interest is added to the owed principal and the line's amount is
      // zero, so at 6% on 10000 two lines raise it to 10050.00 then 10100.25; otherwise the line
      // bills just the interest and what is owed stays the same.
      LoanLine line =
          postInvoicing
              ? line(loan, BigDecimal.ZERO, BigDecimal.ZERO, owed = owed.add(interest))
              : line(loan, interest, BigDecimal.ZERO, owed);
      line.setDeferred(true);
      // Inserting at position + k pushes the unpaid line and all after it back, and renumbering
      // from position shifts their dates by the number deferred.
      lines.add(position + k, line);
    }
    renumber(loan, lines, position);
    if (computeAmount) {
      // The recompute keeps the new deferred lines and rebuilds the unpaid ones from the last of
      // them; without it the later lines keep their old amounts.
      recomputeSchedule(loan);
    }
    if (publish) {
      loanRepository.save(loan);
    }
  }

  @Override
  public void cancelDeferral(Loan loan) throws DrarotixException {
    List<LoanLine> lines = sorted(loan);
    // indexOf(null) gives −1 when no unpaid deferred line exists.
    int position =
        lines.indexOf(lines.stream().filter(this::isDeferredUnpaid).findFirst().orElse(null));
    if (position < 0) {
      throw new DrarotixException(loan, 5, I18n.get("This loan has no deferral to cancel."));
    }
    lines.removeIf(this::isDeferredUnpaid);
    // Renumbering sets the loan's list before the recompute, which reads that list again; lines
    // after the removed ones move back to earlier dates.
    renumber(loan, lines, position);
    recomputeSchedule(loan);
  }

  @Override
  public void applyParameterizedDeferral(Loan loan) throws DrarotixException {
    // A missing number acts as zero, which defer refuses; amounts are recomputed, interest is
    // billed rather than added to principal, and nothing is saved.
    int number = loan.getDeferralNumber() == null ? 0 : loan.getDeferralNumber();
    defer(loan, number, true, false, false);
  }

  /** The loan's lines sorted by due date, in a new list. */
  protected List<LoanLine> sorted(Loan loan) {
    // A copy, so the loan's own list, even an unmodifiable one, is untouched until renumber
    // replaces it; lines without a due date sort last.
    List<LoanLine> lines =
        loan.getLineList() == null ? new ArrayList<>() : new ArrayList<>(loan.getLineList());
    lines.sort(
        Comparator.comparing(LoanLine::getDueDate, Comparator.nullsLast(Comparator.naturalOrder())));
    return lines;
  }

  /** The principal owed before the line at the position in the sorted lines. */
  protected BigDecimal owed(Loan loan, List<LoanLine> lines, int position) {
    // Position zero has nothing before it, so the whole loan amount is owed.
    return position == 0 ? loan.getAmount() : lines.get(position - 1).getRemainingPrincipal();
  }

  /** Dates the lines from the position on by their position, and makes them the loan's lines. */
  protected void renumber(Loan loan, List<LoanLine> lines, int from) {
    for (int i = from; i < lines.size(); i++) {
      // Each date is taken from firstDueDate, not from the previous line, so month ends hold: from
      // 31 January, index 1 is the last day of February and index 2 is 31 March.
      lines.get(i).setDueDate(loan.getFirstDueDate().plusMonths(i));
    }
    loan.setLineList(lines);
  }

  protected LoanLine line(Loan loan, BigDecimal interest, BigDecimal principal, BigDecimal owed) {
    LoanLine line = new LoanLine();
    line.setLoan(loan);
    line.setInterestAmount(interest);
    line.setPrincipalAmount(principal);
    // Amount is built as principal plus interest, so new lines meet the sum rule of
    // checkBeforeSave.
    line.setAmount(principal.add(interest));
    line.setRemainingPrincipal(owed);
    line.setPaid(false);
    line.setDeferred(false);
    return line;
  }

  protected BigDecimal monthlyRate(Loan loan) {
    // The rate is yearly in percent, so 6 becomes 0.005 a month; a missing rate gives zero
    // interest.
    return orZero(loan.getRate()).divide(BigDecimal.valueOf(1200), MC);
  }

  protected BigDecimal money(BigDecimal value) {
    return value.setScale(2, RoundingMode.HALF_UP);
  }

  protected BigDecimal orZero(BigDecimal value) {
    return value == null ? BigDecimal.ZERO : value;
  }

  protected boolean isDeferredUnpaid(LoanLine line) {
    return is(line.getDeferred()) && !is(line.getPaid());
  }

  protected boolean is(Boolean value) {
    // Null counts as false.
    return Boolean.TRUE.equals(value);
  }
}
