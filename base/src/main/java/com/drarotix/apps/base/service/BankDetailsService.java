/* Validates the IBAN codes of bank details. */
package com.drarotix.apps.base.service;

import com.drarotix.apps.base.db.BankDetails;

import java.util.List;

import org.iban4j.Iban4jException;
import org.iban4j.IbanUtil;

public class BankDetailsService {

  /** The IBAN codes of the list that are not valid, in list order. */
  public List<String> getInvalidIbanList(List<BankDetails> bankDetailsList) {
    if (bankDetailsList == null) {
      return List.of();
    }
    return bankDetailsList.stream()
        .map(BankDetails::getIban)
        .filter(iban -> !isValid(iban))
        .toList();
  }

  private static boolean isValid(String iban) {
    try {
      IbanUtil.validate(iban);
      return true;
    } catch (Iban4jException e) {
      return false;
    }
  }
}
