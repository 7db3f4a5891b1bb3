/*
 * Saves a single loan line only after the loan adjustment service accepts it, so every save
 * through this repository runs the same line check first.
 */
package com.drarotix.apps.account.db.repo;

import com.drarotix.apps.account.db.LoanLine;
import com.drarotix.apps.account.service.loan.LoanAdjustmentService;
import com.drarotix.apps.base.DrarotixException;
import com.drarotix.inject.Beans;

import jakarta.persistence.PersistenceException;

public class LoanLineManagementRepository extends LoanLineRepository {

    @Override
    public LoanLine save(LoanLine loanLine) {

        try {
            Beans.get(LoanAdjustmentService.class).checkBeforeSave(loanLine);
        } catch (DrarotixException e) {
            // The checked DrarotixException is rethrown as an unchecked PersistenceException,
            // keeping the original cause, so save keeps its signature and nothing is saved.
            throw new PersistenceException(e.getMessage(), e);
        }

        return super.save(loanLine);
    }
}
