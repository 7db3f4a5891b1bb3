/* The base app configuration: one record, created on first use by AppBaseService. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

public class AppBase extends Model {

  /**
   * False until CompanyService sees a company holding more than one bank details.
   */
  private Boolean manageMultiBanks = false;
  /**
   * Starts at 2 and is read through AppBaseService.
   */
  private Integer nbDecimalDigitForUnitPrice = 2;

  public Boolean getManageMultiBanks() {
    return manageMultiBanks;
  }

  public void setManageMultiBanks(Boolean manageMultiBanks) {
    this.manageMultiBanks = manageMultiBanks;
  }

  public Integer getNbDecimalDigitForUnitPrice() {
    return nbDecimalDigitForUnitPrice;
  }

  public void setNbDecimalDigitForUnitPrice(Integer nbDecimalDigitForUnitPrice) {
    this.nbDecimalDigitForUnitPrice = nbDecimalDigitForUnitPrice;
  }
}
