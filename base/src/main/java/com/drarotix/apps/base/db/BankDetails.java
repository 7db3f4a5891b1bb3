/* A company's bank details. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

public class BankDetails extends Model {

  /**
   * Text as entered; BankDetailsService lists it when IbanUtil rejects it.
   */
  private String iban;

  public String getIban() {
    return iban;
  }

  public void setIban(String iban) {
    this.iban = iban;
  }
}
