/* Tests supplier requests on purchase order lines, run as the platform runs them. */
package com.drarotix.apps.suppliermanagement.web;

import static org.junit.jupiter.api.Assertions.*;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.apps.base.db.*;
import com.drarotix.apps.purchase.db.*;
import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.apps.suppliermanagement.service.PurchaseOrderSupplierLineService;
import com.drarotix.db.*;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.*;

import org.junit.jupiter.api.Test;

/**
 * Runs PurchaseOrderLineController and PurchaseOrderSupplierLineService on stubbed records: action
 * requests are Contexts holding a line's id and rows of supplier requests, with the order as
 * parent. Each test starts from a company, suppliers a and b, a third supplier blocked for that
 * company, and a saved order and line of that company.
 */
class PurchaseOrderLineControllerTest {

  static final LocalDate DATE = LocalDate.of(2030, 1, 1);
  Company company = save(new Company());
  Partner a = save(new Partner()), b = save(new Partner()), blocked = save(new Partner());
  PurchaseOrder order = new PurchaseOrder();
  PurchaseOrderSupplierLineService service = Beans.get(PurchaseOrderSupplierLineService.class);
  PurchaseOrderLineController controller = new PurchaseOrderLineController();
  PurchaseOrderLine line;

  /**
   * The order needs its company before it is saved and the line needs the saved order; JUnit
   * builds a new instance per test, so no test sees another's records.
   */
  PurchaseOrderLineControllerTest() {
    Blocking blocking = new Blocking();
    blocking.setBlockingSelect(6);
    blocking.setCompanySet(Set.of(company));
    blocked.setBlockingList(List.of(blocking));
    order.setCompany(company);
    save(order);
    line = line(order);
  }

  @SuppressWarnings("unchecked")
  static <T extends Model> T save(T model) {
    return JpaRepository.of((Class<T>) model.getClass()).save(model);
  }

  /**
   * Saves a line of qty 2 at unit price 1 with a 20% tax, whose product has one catalog per given
   * supplier, in that order, with no catalog price.
   */
  PurchaseOrderLine line(PurchaseOrder purchaseOrder, Partner... suppliers) {
    Product product = new Product();
    product.setSupplierCatalogList(new ArrayList<>());
    for (Partner supplier : suppliers) {
      SupplierCatalog catalog = new SupplierCatalog();
      catalog.setSupplierPartner(supplier);
      product.getSupplierCatalogList().add(catalog);
    }
    TaxLine tax = new TaxLine();
    tax.setValue(new BigDecimal(20));
    PurchaseOrderLine line = new PurchaseOrderLine();
    line.setPurchaseOrder(purchaseOrder);
    line.setProduct(product);
    line.setQty(new BigDecimal(2));
    line.setPrice(BigDecimal.ONE);
    line.setTaxLineSet(Set.of(tax));
    line.setPurchaseOrderSupplierLineList(new ArrayList<>());
    return save(line);
  }

  /**
   * Also adds the request to the line's in-memory list, since the code under test reads that list.
   */
  PurchaseOrderSupplierLine quote(PurchaseOrderLine line, Partner supplier, int state) {
    PurchaseOrderSupplierLine s = new PurchaseOrderSupplierLine(BigDecimal.TEN, state, supplier);
    s.setPurchaseOrderLine(line);
    s.setEstimatedDelivDate(DATE);
    line.getPurchaseOrderSupplierLineList().add(s);
    return save(s);
  }

  /**
   * Map.of rejects null values, so line and order must be saved first; the stubbed Context builds
   * the line from a copy of the stored one, so this line object keeps its values.
   */
  ActionRequest request(PurchaseOrderLine line, Object... rows) {
    Context parent = new Context(Map.of("id", order.getId()), PurchaseOrder.class);
    return new ActionRequest(new Context(
        Map.of("id", line.getId(), "purchaseOrderSupplierLineList", List.of(rows)),
        PurchaseOrderLine.class, parent));
  }

  static List<Partner> suppliers(PurchaseOrderLine line) {
    return line.getPurchaseOrderSupplierLineList().stream()
        .map(s -> s.getId() == null ? null : s.getSupplierPartner()).toList();
  }

  /**
   * acceptedAt is no property of the request, so Context.asType leaves it out; only the raw rows
   * carry it.
   */
  static Map<String, Object> row(PurchaseOrderSupplierLine s, int acceptedAt) {
    return Map.of("id", s.getId(), "stateSelect", 3, "acceptedAt", acceptedAt);
  }

  Map<String, Object> apply(PurchaseOrderLine line, Object... rows) {
    ActionResponse response = new ActionResponse();
    controller.applyAcceptedSupplierLine(request(line, rows), response);
    return response.getValues();
  }

  @Test
  void generateSuppliersRequests() {
    // The second line has no order, so its company must come from the parent context; the blocked
    // supplier is left out both times.
    for (PurchaseOrderLine line : List.of(line(order, a, blocked, b), line(null, a, blocked, b))) {
      ActionResponse response = new ActionResponse();
      controller.generateSuppliersRequests(request(line), response);
      assertTrue(response.isReload());
      assertEquals(List.of(a, b), suppliers(line));
    }
  }

  @Test
  void applyAcceptedSupplierLine() {
    // Of rows marked accepted, the later acceptedAt wins: a at 200 over b at 100, then an unsaved
    // b at 300 over a. 24.00 is 10 plus 20% tax, times qty 2.
    PurchaseOrderSupplierLine first = quote(line, a, 1);
    Map<String, Object> values = apply(line, row(first, 200), row(quote(line, b, 1), 100));
    assertEquals(a, values.get("supplierPartner"));
    assertEquals(new BigDecimal("24.00"), values.get("inTaxTotal"));
    assertEquals(List.of(BigDecimal.ONE, 1), List.of(line.getPrice(), first.getStateSelect()));
    Map<String, Object> unsaved = Map.of(
        "supplierPartner", Map.of("id", b.getId()), "price", 5, "stateSelect", 3, "acceptedAt", 300);
    assertEquals(b, apply(line, row(first, 200), unsaved).get("supplierPartner"));
  }

  @Test
  void accept() throws DrarotixException {
    PurchaseOrderSupplierLine refused = quote(line, blocked, 1);
    // A blocked supplier is refused with nothing changed; a free one sets date, supplier, price 10
    // and in-tax price 12.00, and ends at state 3, version 1.
    assertThrows(DrarotixException.class, () -> service.accept(refused));
    assertEquals(List.of(BigDecimal.ONE, 1), List.of(line.getPrice(), refused.getStateSelect()));
    PurchaseOrderSupplierLine free = quote(line, a, 1);
    service.accept(free);
    assertEquals(List.of(DATE, a, BigDecimal.TEN, new BigDecimal("12.00")),
        List.of(line.getEstimatedReceiptDate(), line.getSupplierPartner(), line.getPrice(),
            line.getInTaxPrice()));
    assertEquals(List.of(3, 1), List.of(free.getStateSelect(), free.getVersion()));
  }

  @Test
  void applySupplierPrice() throws DrarotixException {
    // 8 plus 20% tax gives 9.60, and with qty 2 an in-tax total of 19.20.
    service.applySupplierPrice(line, order, new BigDecimal(8));
    assertEquals(List.of(new BigDecimal("9.60"), new BigDecimal("19.20")),
        List.of(line.getInTaxPrice(), line.getInTaxTotal()));
  }

  @Test
  void getAcceptedSupplierLine() {
    // Only the accepted request of the line's own supplier qualifies, and the same instance from
    // the list is expected back.
    line.setSupplierPartner(a);
    quote(line, a, 1);
    quote(line, b, 3);
    assertSame(quote(line, a, 3), service.getAcceptedSupplierLine(line));
  }

  @Test
  void rules() {
    // A request already accepted in the store is not chosen again: b wins over a's later row, and
    // a's row alone gives no values.
    PurchaseOrderLine line = line(order, a, b);
    PurchaseOrderSupplierLine stored = quote(line, a, 3), other = quote(line, b, 1);
    controller.generateSuppliersRequests(request(line), new ActionResponse());
    assertEquals(List.of(a, b), suppliers(line));
    assertEquals(b, apply(line, row(stored, 200), row(other, 100)).get("supplierPartner"));
    assertEquals(Map.of(), apply(line, row(stored, 200)));
  }
}
