/*
 * Runs CompanyController actions on a request whose context holds bankDetailsList as maps carrying
 * only an iban, then checks the result: the response error for invalid IBANs, and the multi-bank
 * flag of the base configuration.
 */
package com.drarotix.apps.base.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarotix.apps.base.db.Company;
import com.drarotix.apps.base.service.app.AppBaseService;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.ActionRequest;
import com.drarotix.rpc.ActionResponse;
import com.drarotix.rpc.Context;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CompanyControllerTest {

  /**
   * Passes IBAN validation, as the null error of the second check shows.
   */
  private static final String VALID = "DE89370400440532013000";

  private final CompanyController controller = Beans.get(CompanyController.class);

  private static ActionResponse run(BiConsumer<ActionRequest, ActionResponse> action, String... ibans) {
    // Each IBAN becomes a map with a single iban key, the shape the context gives for bank
    // details.
    List<Object> bankDetails = Stream.of(ibans).map(iban -> (Object) Map.of("iban", iban)).toList();
    ActionResponse response = new ActionResponse();
    action.accept(
        new ActionRequest(new Context(Map.of("bankDetailsList", bankDetails), Company.class)),
        response);
    return response;
  }

  @Test
  void invalidIbansComeBackEscapedInOneList() {
    // Two bad IBANs, one with markup and one differing from VALID only in its last digit, come
    // back in order in one list with the markup escaped; VALID is left out.
    String error = run(controller::checkIbanValidity, "FR00<b>", VALID, "DE89370400440532013001").getError();
    assertTrue(error.endsWith("<ul><li>FR00&lt;b&gt;</li><li>DE89370400440532013001</li></ul>"), error);
    assertNull(run(controller::checkIbanValidity, VALID).getError());
  }

  @Test
  void multiBanksTurnsOnWithMoreThanOneBankDetails() {
    AppBaseService appBaseService = Beans.get(AppBaseService.class);
    // One bank details leaves the flag at its false default; two turn it on.
    run(controller::checkMultiBanks, VALID);
    assertFalse(appBaseService.getAppBase().getManageMultiBanks());
    run(controller::checkMultiBanks, VALID, VALID);
    assertTrue(appBaseService.getAppBase().getManageMultiBanks());
  }
}
