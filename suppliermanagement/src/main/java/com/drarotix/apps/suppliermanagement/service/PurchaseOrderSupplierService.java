/*
 * Generates the supplier requests of a purchase order line: one per supplier of the product's
 * catalogs that is not blocked for the order's company and has no request on the line yet.
 */
package com.drarotix.apps.suppliermanagement.service;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.apps.base.db.Company;
import com.drarotix.apps.base.db.Partner;
import com.drarotix.apps.base.db.SupplierCatalog;
import com.drarotix.apps.purchase.db.PurchaseOrder;
import com.drarotix.apps.purchase.db.PurchaseOrderLine;
import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.apps.suppliermanagement.db.repo.PurchaseOrderSupplierLineRepository;
import com.google.inject.persist.Transactional;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Works through the product's catalogs in order: each supplier is first checked against the
 * company's blockings, then against the requests already on the line, and a new request is linked
 * to the line, appended to its in-memory list and saved. Because that list is read and grown in
 * the same loop, a supplier listed in two catalogs still gets one request.
 */
public class PurchaseOrderSupplierService {

  @Inject PurchaseOrderSupplierLineService poSupplierLineService;
  @Inject PurchaseOrderSupplierLineRepository poSupplierLineRepo;

  public void generateSuppliersRequests(PurchaseOrderLine purchaseOrderLine) {
    generateSuppliersRequests(purchaseOrderLine, null);
  }

  /** The company is the given order's, else that of the line's own order. */
  @Transactional
  public void generateSuppliersRequests(
      PurchaseOrderLine purchaseOrderLine, PurchaseOrder purchaseOrder) {
    // Throws NullPointerException when no order is given and the line has none either.
    Company company =
        (purchaseOrder != null ? purchaseOrder : purchaseOrderLine.getPurchaseOrder()).getCompany();
    List<SupplierCatalog> catalogs = purchaseOrderLine.getProduct().getSupplierCatalogList();
    // A product without a catalog list returns before the line's request list is touched, even if
    // that list is null.
    if (catalogs == null) {
      return;
    }
    // From here the line always has a list for the stream and add below.
    if (purchaseOrderLine.getPurchaseOrderSupplierLineList() == null) {
      purchaseOrderLine.setPurchaseOrderSupplierLineList(new ArrayList<>());
    }
    List<PurchaseOrderSupplierLine> requests = purchaseOrderLine.getPurchaseOrderSupplierLineList();
    for (SupplierCatalog catalog : catalogs) {
      Partner supplier = catalog.getSupplierPartner();
      // A supplier requested earlier, including in this loop, is skipped. Example: catalogs a,
      // blocked, b on an empty list give requests for a and b; a second run adds none.
      if (isBlocked(supplier, company)
          || requests.stream().anyMatch(r -> Objects.equals(r.getSupplierPartner(), supplier))) {
        continue;
      }
      PurchaseOrderSupplierLine request = poSupplierLineService.create(supplier, catalog.getPrice());
      request.setPurchaseOrderLine(purchaseOrderLine);
      // Appending before the next catalog lets the duplicate check see this request.
      requests.add(request);
      poSupplierLineRepo.save(request);
    }
  }

  /**
   * Any DrarotixException from the check counts as blocked; other exceptions propagate.
   */
  protected boolean isBlocked(Partner supplier, Company company) {
    try {
      poSupplierLineService.checkSupplierBlocked(supplier, company);
      return false;
    } catch (DrarotixException e) {
      return true;
    }
  }
}
