/*
 * Saves a loan only after checking each of its lines with the same check used when a line is saved
 * alone, and resets a copied loan through the loan service.
 */
package com.drarotix.apps.account.db.repo;

import com.drarotix.apps.account.db.Loan;
import com.drarotix.apps.account.db.LoanLine;
import com.drarotix.apps.account.service.loan.LoanAdjustmentService;
import com.drarotix.apps.account.service.loan.LoanService;
import com.drarotix.apps.base.DrarotixException;
import com.drarotix.inject.Beans;

import jakarta.persistence.PersistenceException;

public class LoanManagementRepository extends LoanRepository {

    @Override
    public Loan save(Loan loan) {

        // A loan with no line list skips all checks; otherwise the first failing line stops the
        // loop, so later lines go unchecked and the loan is not saved.
        if (loan.getLineList() != null) {
            LoanAdjustmentService loanAdjustmentService = Beans.get(LoanAdjustmentService.class);

            try {
                for (LoanLine line : loan.getLineList()) {
                    loanAdjustmentService.checkBeforeSave(line);
                }
            } catch (DrarotixException e) {
                throw new PersistenceException(e.getMessage(), e);
            }
        }

        return super.save(loan);
    }

    @Override
    public Loan copy(Loan entity, boolean deep) {
        Loan copy = super.copy(entity, deep);
        // The reset runs after the framework copy, so it applies to whatever super.copy produced,
        // whether deep or shallow.
        Beans.get(LoanService.class).resetForCopy(copy);
        return copy;
    }
}
