/*
 * Form actions for Company. One passes the company to CompanyService for the multi-bank check. The
 * other collects invalid IBANs from the company's bank details and, when any are found, shows them
 * in an error.
 */
package com.drarotix.apps.base.web;

import com.drarotix.apps.base.db.Company;
import com.drarotix.apps.base.service.BankDetailsService;
import com.drarotix.apps.base.service.CompanyService;
import com.drarotix.i18n.I18n;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.ActionRequest;
import com.drarotix.rpc.ActionResponse;
import com.drarotix.utils.helpers.StringHtmlListBuilder;

import jakarta.inject.Singleton;

import java.util.List;

@Singleton
public class CompanyController {

  public void checkMultiBanks(ActionRequest request, ActionResponse response) {

    // The Company is built from the request context, so the check sees the values on the form.
    Company company = request.getContext().asType(Company.class);

    Beans.get(CompanyService.class).checkMultiBanks(company);
  }

  public void checkIbanValidity(ActionRequest request, ActionResponse response) {

    Company company = request.getContext().asType(Company.class);
    BankDetailsService bankDetailsService = Beans.get(BankDetailsService.class);

    List<String> invalidIbanList =
        bankDetailsService.getInvalidIbanList(company.getBankDetailsList());

    // The error is set only when at least one code is invalid, and the invalid codes are rendered
    // as an HTML list inside the message.
    if (!invalidIbanList.isEmpty()) {
      response.setError(
          String.format(
              I18n.get(
                  "At least one iban code you have entered for this company is not valid. Here is the list of invalid codes : %s"),
              StringHtmlListBuilder.formatMessage(invalidIbanList)));
    }
  }
}
