/* A company, with the bank details it holds. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

import java.util.List;

public class Company extends Model {

  private List<BankDetails> bankDetailsList;

  public List<BankDetails> getBankDetailsList() {
    return bankDetailsList;
  }

  public void setBankDetailsList(List<BankDetails> bankDetailsList) {
    this.bankDetailsList = bankDetailsList;
  }
}
