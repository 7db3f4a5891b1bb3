/*
 * An example that plays the platform's part for a few sample records and runs each part's main job
 * once, through the parts' own classes: a company form action, a save request that changes a stock
 * move's status, a loan saved with its schedule, supplier requests on an order line and one of them
 * accepted, and a Groovy script from the file named on the command line (or a one-line default).
 * Prints what comes back, then stops the platform.
 */
package com.drarotix.example;

import com.drarotix.apps.account.db.Loan;
import com.drarotix.apps.account.db.LoanLine;
import com.drarotix.apps.account.db.repo.LoanRepository;
import com.drarotix.apps.account.service.loan.LoanAdjustmentService;
import com.drarotix.apps.base.db.Blocking;
import com.drarotix.apps.base.db.Company;
import com.drarotix.apps.base.db.Partner;
import com.drarotix.apps.base.db.Product;
import com.drarotix.apps.base.db.SupplierCatalog;
import com.drarotix.apps.base.db.TaxLine;
import com.drarotix.apps.base.web.CompanyController;
import com.drarotix.apps.purchase.db.PurchaseOrder;
import com.drarotix.apps.purchase.db.PurchaseOrderLine;
import com.drarotix.apps.stock.db.StockMove;
import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.apps.suppliermanagement.service.PurchaseOrderSupplierLineService;
import com.drarotix.apps.suppliermanagement.web.PurchaseOrderLineController;
import com.drarotix.db.JpaRepository;
import com.drarotix.db.Model;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.ActionRequest;
import com.drarotix.rpc.ActionResponse;
import com.drarotix.rpc.Context;
import com.drarotix.rpc.Request;
import com.drarotix.rpc.Resource;
import com.drarotix.script.GroovyScriptSupport;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Main {

  public static void main(String[] args) throws Exception {
    ActionResponse response = new ActionResponse();
    // One IBAN that passes validation and one carrying markup, so the error shows the invalid
    // list.
    List<Object> bankDetails =
        List.of(Map.of("iban", "DE89370400440532013000"), Map.of("iban", "FR76 <b>"));
    Beans.get(CompanyController.class)
        .checkIbanValidity(
            new ActionRequest(new Context(Map.of("bankDetailsList", bankDetails), Company.class)),
            response);
    // getError is null when every IBAN passes.
    System.out.println("Company form, checkIbanValidity: " + response.getError());

    StockMove move = new StockMove();
    move.setStatusSelect(1);
    // Saved first so the request below can name it by id.
    save(move);
    try {
      // The request moves statusSelect from 1 to 3 at version 0; a refusal arrives as a
      // RuntimeException and is printed so the run goes on.
      Map<String, Object> values = Map.of("id", move.getId(), "version", 0, "statusSelect", 3);
      Resource.save(new Request(StockMove.class, List.of(values), null));
      System.out.println("Stock move save request: saved");
    } catch (RuntimeException e) {
      System.out.println("Stock move save request: refused: " + e.getMessage());
    }

    Loan loan = new Loan();
    loan.setAmount(new BigDecimal("12000"));
    loan.setRate(new BigDecimal("5"));
    loan.setNumberOfInstallments(12);
    loan.setFirstDueDate(LocalDate.of(2027, 1, 31));
    // The schedule is computed before the save so the loan is stored with its lines; 5% becomes
    // 5/1200 a month, and dates from 31 January 2027 fall on month ends.
    Beans.get(LoanAdjustmentService.class).recomputeSchedule(loan);
    Beans.get(LoanRepository.class).save(loan);
    System.out.println("Loan " + loan.getId() + " saved with its schedule:");
    for (LoanLine line : loan.getLineList()) {
      // Each line prints amount = principal + interest and the principal owed after it.
      System.out.printf(
          "  %s  %9s = principal %9s + interest %6s, owed after %9s%n",
          line.getDueDate(),
          line.getAmount(),
          line.getPrincipalAmount(),
          line.getInterestAmount(),
          line.getRemainingPrincipal());
    }

    Company company = save(new Company());
    Partner blocked = save(new Partner());
    // A blocking of type 6 covering the order's company goes on one supplier only.
    Blocking blocking = save(new Blocking());
    blocking.setBlockingSelect(6);
    blocking.setCompanySet(Set.of(company));
    blocked.setBlockingList(List.of(blocking));
    Product product = save(new Product());
    // Three offers; the blocked supplier's is the cheapest, at 9.00.
    product.setSupplierCatalogList(
        List.of(catalog(save(new Partner()), "10.50"), catalog(blocked, "9.00"), catalog(save(new Partner()), "11.00")));
    PurchaseOrder order = save(new PurchaseOrder());
    order.setCompany(company);
    // A 20% tax for the order line.
    TaxLine tax = save(new TaxLine());
    tax.setValue(new BigDecimal("20"));
    PurchaseOrderLine line = save(new PurchaseOrderLine());
    line.setPurchaseOrder(order);
    line.setProduct(product);
    line.setQty(new BigDecimal("4"));
    line.setTaxLineSet(Set.of(tax));
    response = new ActionResponse();
    // The action gets only the line's id in its context.
    Beans.get(PurchaseOrderLineController.class)
        .generateSuppliersRequests(
            new ActionRequest(new Context(Map.of("id", line.getId()), PurchaseOrderLine.class)),
            response);
    // The requests are read back from this line object after the action.
    List<PurchaseOrderSupplierLine> requests = line.getPurchaseOrderSupplierLineList();
    System.out.printf(
        "Order line, generateSuppliersRequests: %d requests (of 3 suppliers, 1 blocked), reload %s, error %s%n",
        requests.size(), response.isReload(), response.getError());
    // Accepts the first request, then prints its state and the line's prices and totals.
    Beans.get(PurchaseOrderSupplierLineService.class).accept(requests.get(0));
    System.out.printf(
        "Supplier request accepted (state %d): price %s, in-tax price %s, totals %s / %s%n",
        requests.get(0).getStateSelect(),
        line.getPrice(),
        line.getInTaxPrice(),
        line.getExTaxTotal(),
        line.getInTaxTotal());

    // The script text comes from the file named by the first argument, else a short default, and
    // runs with empty bindings.
    String script = args.length > 0 ? Files.readString(Path.of(args[0])) : "[1, 2, 3].sum() * 2";
    try {
      Object value = Beans.get(GroovyScriptSupport.class).evaluate(script, Map.of());
      System.out.println("Script " + script.strip() + " gives: " + value);
    } catch (RuntimeException e) {
      System.out.println("Script " + script.strip() + " refused: " + e);
    }

    // Stops the platform so the program can end.
    Beans.shutdown();
  }

  /**
   * Picks the repository by the record's runtime class, an unchecked cast, hence the suppressed
   * warning; callers keep the returned record.
   */
  private static <T extends Model> T save(T record) {
    @SuppressWarnings("unchecked")
    JpaRepository<T> repository = JpaRepository.of((Class<T>) record.getClass());
    return repository.save(record);
  }

  /**
   * Built but not saved here; the product's list carries it.
   */
  private static SupplierCatalog catalog(Partner supplier, String price) {
    SupplierCatalog catalog = new SupplierCatalog();
    catalog.setSupplierPartner(supplier);
    catalog.setPrice(new BigDecimal(price));
    return catalog;
  }
}
