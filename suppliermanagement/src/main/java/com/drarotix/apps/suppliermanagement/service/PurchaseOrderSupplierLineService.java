/*
 * Applies a supplier's quoted line to a purchase order line. Acceptance first checks that the
 * supplier is not blocked for the order's company, then copies the supplier line's estimated
 * delivery date, partner and price onto the order line and recomputes it. Only after that is the
 * supplier line set to state 3 and saved. Every price change goes through setSupplierPrice, so the
 * price and the in-tax price always change together. updatePurchaseOrderLine also returns the
 * changed field values for a form response, and getNewlyAcceptedSupplierLine chooses which edited
 * line should be applied.
 */
package com.drarotix.apps.suppliermanagement.service;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.apps.base.db.Company;
import com.drarotix.apps.base.db.Partner;
import com.drarotix.apps.base.service.BlockingService;
import com.drarotix.apps.base.service.app.AppBaseService;
import com.drarotix.apps.base.service.tax.TaxService;
import com.drarotix.apps.purchase.db.PurchaseOrder;
import com.drarotix.apps.purchase.db.PurchaseOrderLine;
import com.drarotix.apps.purchase.service.PurchaseOrderLineService;
import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.apps.suppliermanagement.db.repo.PurchaseOrderSupplierLineRepository;
import com.drarotix.i18n.I18n;
import com.drarotix.inject.Beans;
import com.google.inject.persist.Transactional;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

public class PurchaseOrderSupplierLineService {
  /**
   * Key of the timestamp that the controller reads from the raw form data to rank acceptances
   * against each other.
   */
  public static final String ACCEPTED_AT_FIELD = "acceptedAt";

  @Inject PurchaseOrderSupplierLineRepository poSupplierLineRepo;
  @Inject PurchaseOrderLineService purchaseOrderLineService;
  @Inject TaxService taxService;
  @Inject AppBaseService appBaseService;

  /**
   * Rolls back on any exception, so a blocked supplier or a failing compute leaves neither the
   * order line nor the supplier line changed.
   */
  @Transactional(rollbackOn = Exception.class)
  public void accept(PurchaseOrderSupplierLine purchaseOrderSupplierLine) throws DrarotixException {
    PurchaseOrderLine purchaseOrderLine = purchaseOrderSupplierLine.getPurchaseOrderLine();
    // Runs before any field is touched, so a blocked supplier throws before the order line is
    // modified.
    checkSupplierBlocked(
        purchaseOrderSupplierLine.getSupplierPartner(),
        purchaseOrderLine.getPurchaseOrder().getCompany());

    updatePurchaseOrderLine(
        purchaseOrderLine, purchaseOrderLine.getPurchaseOrder(), purchaseOrderSupplierLine);

    // 3: accepted state
    purchaseOrderSupplierLine.setStateSelect(3);
    // The state is set only after the order line update succeeded, so a failed compute never
    // leaves a supplier line marked accepted.
    poSupplierLineRepo.save(purchaseOrderSupplierLine);
  }

  public void checkSupplierBlocked(Partner supplierPartner, Company company)
      throws DrarotixException {
    // A non-null blocking record for this partner and company means the supplier is blocked, and
    // the exception aborts the caller's transaction.
    if (Beans.get(BlockingService.class).getBlocking(supplierPartner, company, 6) != null) {
      throw new DrarotixException(
          5, I18n.get("This supplier is blocked:"), new Object[] {supplierPartner});
    }
  }

  public Map<String, Object> updatePurchaseOrderLine(
      PurchaseOrderLine purchaseOrderLine,
      PurchaseOrder purchaseOrder,
      PurchaseOrderSupplierLine purchaseOrderSupplierLine)
      throws DrarotixException {
    purchaseOrderLine.setEstimatedReceiptDate(purchaseOrderSupplierLine.getEstimatedDelivDate());
    purchaseOrderLine.setSupplierPartner(purchaseOrderSupplierLine.getSupplierPartner());
    // The price is set before compute so that the totals it derives use the supplier's price.
    setSupplierPrice(purchaseOrderLine, purchaseOrderSupplierLine.getPrice());

    Map<String, Object> values = new HashMap<>();
    values.put("price", purchaseOrderLine.getPrice());
    values.put("inTaxPrice", purchaseOrderLine.getInTaxPrice());
    // Added after price and inTaxPrice, so any same-named keys in compute's result replace those
    // two entries.
    values.putAll(purchaseOrderLineService.compute(purchaseOrderLine, purchaseOrder));
    values.put("estimatedReceiptDate", purchaseOrderLine.getEstimatedReceiptDate());
    values.put("supplierPartner", purchaseOrderLine.getSupplierPartner());
    return values;
  }

  /**
   * A line qualifies when its form state is 3 and it is either unsaved (null id) or its stored
   * copy is not yet in state 3. Among the qualifying lines, the highest acceptedAt wins, and lines
   * missing from the map count as 0. An unsaved line is looked up as -1 - its position in the list,
   * as the controller keys it. For example, lines with acceptedAt 100 and 250 both qualify, and the
   * 250 one is returned.
   */
  public PurchaseOrderSupplierLine getNewlyAcceptedSupplierLine(
      List<PurchaseOrderSupplierLine> purchaseOrderSupplierLineList,
      Map<Long, Long> acceptedAtById) {

    // A null or empty list yields null, which the controller treats as nothing to apply.
    if (CollectionUtils.isEmpty(purchaseOrderSupplierLineList)) {
      return null;
    }

    // Lines accepted in the form but not yet stored as accepted; the latest acceptance wins
    return purchaseOrderSupplierLineList.stream()
        .filter(
            line ->
                line.getStateSelect() == 3
                    && (line.getId() == null
                        || poSupplierLineRepo.find(line.getId()).getStateSelect() != 3))
        .max(
            Comparator.comparingLong(
                line ->
                    acceptedAtById.getOrDefault(
                        line.getId() != null
                            ? line.getId()
                            : -1 - purchaseOrderSupplierLineList.indexOf(line),
                        0L)))
        .orElse(null);
  }

  /**
   * Builds an unsaved line only; nothing is persisted here.
   */
  public PurchaseOrderSupplierLine create(Partner supplierPartner, BigDecimal price) {
    return new PurchaseOrderSupplierLine(price, 1, supplierPartner);
  }

  /**
   * Same price update as accept, but it returns no field map and does not change any supplier line
   * state.
   */
  public void applySupplierPrice(
      PurchaseOrderLine purchaseOrderLine, PurchaseOrder purchaseOrder, BigDecimal price)
      throws DrarotixException {
    setSupplierPrice(purchaseOrderLine, price);
    purchaseOrderLineService.compute(purchaseOrderLine, purchaseOrder);
  }

  protected void setSupplierPrice(PurchaseOrderLine purchaseOrderLine, BigDecimal price) {
    purchaseOrderLine.setPrice(price);
    // The in-tax price is derived from the given price through the line's tax lines and rounded to
    // the application's unit-price decimal count.
    purchaseOrderLine.setInTaxPrice(
        taxService.convertUnitPrice(
            false,
            purchaseOrderLine.getTaxLineSet(),
            price,
            appBaseService.getNbDecimalDigitForUnitPrice()));
  }

  /**
   * Returns the first supplier line in state 3 whose partner equals the order line's current
   * supplier. The result is null when the list is empty or nothing matches, and if several lines
   * match, list order decides.
   */
  public PurchaseOrderSupplierLine getAcceptedSupplierLine(PurchaseOrderLine purchaseOrderLine) {
    if (CollectionUtils.isEmpty(purchaseOrderLine.getPurchaseOrderSupplierLineList())) {
      return null;
    }
    return purchaseOrderLine.getPurchaseOrderSupplierLineList().stream()
        .filter(
            supplierLine ->
                supplierLine.getStateSelect() == 3
                    && Objects.equals(
                        supplierLine.getSupplierPartner(), purchaseOrderLine.getSupplierPartner()))
        .findFirst()
        .orElse(null);
  }
}
