/* Tests the supplier requests of purchase order lines as the platform runs them. */
package com.drarotix.apps.suppliermanagement.web;

import static org.junit.jupiter.api.Assertions.*;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.apps.base.db.*;
import com.drarotix.apps.purchase.db.PurchaseOrder;
import com.drarotix.apps.purchase.db.PurchaseOrderLine;
import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.apps.suppliermanagement.service.PurchaseOrderSupplierLineService;
import com.drarotix.db.JpaRepository;
import com.drarotix.db.Model;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.*;

import org.junit.jupiter.api.Test;

class PurchaseOrderLineControllerTest {

  final Company company = save(new Company());
  final Partner a = save(new Partner()), b = save(new Partner()), blocked = save(new Partner());
  final PurchaseOrder order = new PurchaseOrder();
  final PurchaseOrderSupplierLineService service = Beans.get(PurchaseOrderSupplierLineService.class);
  final PurchaseOrderLineController controller = new PurchaseOrderLineController();

  PurchaseOrderLineControllerTest() {
    Blocking blocking = new Blocking();
    blocking.setBlockingSelect(6);
    blocking.setCompanySet(Set.of(company));
    blocked.setBlockingList(List.of(blocking));
    order.setCompany(company);
    save(order);
  }

  @SuppressWarnings("unchecked")
  static <T extends Model> T save(T model) {
    return JpaRepository.of((Class<T>) model.getClass()).save(model);
  }

  PurchaseOrderLine line(PurchaseOrder purchaseOrder, Partner... suppliers) {
    Product product = new Product();
    product.setSupplierCatalogList(new ArrayList<>());
    for (Partner supplier : suppliers) {
      SupplierCatalog catalog = new SupplierCatalog();
      catalog.setSupplierPartner(supplier);
      product.getSupplierCatalogList().add(catalog);
    }
    TaxLine taxLine = new TaxLine();
    taxLine.setValue(new BigDecimal(20));
    PurchaseOrderLine line = new PurchaseOrderLine();
    line.setPurchaseOrder(purchaseOrder);
    line.setProduct(product);
    line.setQty(new BigDecimal(2));
    line.setPrice(BigDecimal.ONE);
    line.setTaxLineSet(Set.of(taxLine));
    line.setPurchaseOrderSupplierLineList(new ArrayList<>());
    return save(line);
  }

  PurchaseOrderSupplierLine supplierLine(PurchaseOrderLine line, Partner supplier, int state) {
    PurchaseOrderSupplierLine supplierLine =
        new PurchaseOrderSupplierLine(new BigDecimal(5), state, supplier);
    supplierLine.setPurchaseOrderLine(line);
    supplierLine.setEstimatedDelivDate(LocalDate.of(2030, 1, 1));
    line.getPurchaseOrderSupplierLineList().add(supplierLine);
    return save(supplierLine);
  }

  ActionRequest request(PurchaseOrderLine line, Object... rows) {
    Map<String, Object> values = new HashMap<>(Map.of("id", line.getId()));
    values.put("purchaseOrderSupplierLineList", List.of(rows));
    return new ActionRequest(
        new Context(values, PurchaseOrderLine.class,
            new Context(Map.of("id", order.getId()), PurchaseOrder.class)));
  }

  static List<Partner> suppliers(PurchaseOrderLine line) {
    return line.getPurchaseOrderSupplierLineList().stream()
        .map(s -> s.getId() == null ? null : s.getSupplierPartner()).toList();
  }

  Map<String, Object> apply(PurchaseOrderLine line, Object... rows) {
    ActionResponse response = new ActionResponse();
    controller.applyAcceptedSupplierLine(request(line, rows), response);
    return response.getValues();
  }

  @Test
  void generateSuppliersRequests() {
    for (PurchaseOrderLine line : List.of(line(order, a, blocked, b), line(null, a, blocked, b))) {
      ActionResponse response = new ActionResponse();
      controller.generateSuppliersRequests(request(line), response);
      assertTrue(response.isReload());
      assertEquals(List.of(a, b), suppliers(line));
    }
  }

  @Test
  void applyAcceptedSupplierLine() {
    PurchaseOrderLine line = line(order);
    PurchaseOrderSupplierLine first = supplierLine(line, a, 1), second = supplierLine(line, b, 1);
    Map<String, Object> values =
        apply(line, Map.of("id", first.getId(), "stateSelect", 3, "acceptedAt", 200),
            Map.of("id", second.getId(), "stateSelect", 3, "acceptedAt", 100));
    assertEquals(a, values.get("supplierPartner"));
    assertEquals(new BigDecimal("12.00"), values.get("inTaxTotal"));
    assertEquals(BigDecimal.ONE, line.getPrice());
    assertEquals(1, first.getStateSelect());
  }

  @Test
  void accept() throws DrarotixException {
    PurchaseOrderLine line = line(order);
    PurchaseOrderSupplierLine refused = supplierLine(line, blocked, 1);
    assertThrows(DrarotixException.class, () -> Beans.get(PurchaseOrderSupplierLineService.class).accept(refused));
    assertEquals(BigDecimal.ONE, line.getPrice());
    assertEquals(0, refused.getVersion());
    PurchaseOrderSupplierLine supplierLine = supplierLine(line, a, 1);
    service.accept(supplierLine);
    assertEquals(List.of(LocalDate.of(2030, 1, 1), a, new BigDecimal(5), new BigDecimal("6.00")),
        List.of(line.getEstimatedReceiptDate(), line.getSupplierPartner(), line.getPrice(), line.getInTaxPrice()));
    assertEquals(3, supplierLine.getStateSelect());
    assertEquals(1, supplierLine.getVersion());
  }

  @Test
  void applySupplierPrice() throws DrarotixException {
    PurchaseOrderLine line = line(order);
    service.applySupplierPrice(line, order, new BigDecimal(8));
    assertEquals(new BigDecimal("9.60"), line.getInTaxPrice());
    assertEquals(new BigDecimal("19.20"), line.getInTaxTotal());
  }

  @Test
  void getAcceptedSupplierLine() {
    PurchaseOrderLine line = line(order);
    line.setSupplierPartner(a);
    supplierLine(line, a, 1);
    supplierLine(line, b, 3);
    assertSame(supplierLine(line, a, 3), service.getAcceptedSupplierLine(line));
  }

  @Test
  void rules() {
    PurchaseOrderLine line = line(order, a, b);
    PurchaseOrderSupplierLine stored = supplierLine(line, a, 3), other = supplierLine(line, b, 1);
    controller.generateSuppliersRequests(request(line), new ActionResponse());
    assertEquals(List.of(a, b), suppliers(line));
    assertEquals(b, apply(line, Map.of("id", stored.getId(), "stateSelect", 3, "acceptedAt", 200),
        Map.of("id", other.getId(), "stateSelect", 3, "acceptedAt", 100)).get("supplierPartner"));
    assertEquals(Map.of(), apply(line, Map.of("id", stored.getId(), "stateSelect", 3)));
  }
}
