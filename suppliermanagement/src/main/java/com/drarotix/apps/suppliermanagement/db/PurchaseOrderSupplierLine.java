/* A supplier request on a purchase order line: price, delivery date, state (3: accepted). */
package com.drarotix.apps.suppliermanagement.db;

import com.drarotix.apps.base.db.Partner;
import com.drarotix.apps.purchase.db.PurchaseOrderLine;
import com.drarotix.db.Model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One supplier's offer on one purchase order line; the tests use stateSelect 1 for an open request
 * and 3 for an accepted one.
 */
public class PurchaseOrderSupplierLine extends Model {

  /**
   * Matches mappedBy on the line's list; the three-argument constructor leaves it null, so callers
   * set it before saving.
   */
  private PurchaseOrderLine purchaseOrderLine;
  private Partner supplierPartner;
  private BigDecimal price;
  private Integer stateSelect;
  /**
   * The tests expect accepting the request to copy this date onto the line's estimatedReceiptDate.
   */
  private LocalDate estimatedDelivDate;

  public PurchaseOrderSupplierLine() {}

  public PurchaseOrderSupplierLine(BigDecimal price, Integer stateSelect, Partner supplierPartner) {
    this.price = price;
    this.stateSelect = stateSelect;
    this.supplierPartner = supplierPartner;
  }

  public PurchaseOrderLine getPurchaseOrderLine() {
    return purchaseOrderLine;
  }

  public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
    this.purchaseOrderLine = purchaseOrderLine;
  }

  public Partner getSupplierPartner() {
    return supplierPartner;
  }

  public void setSupplierPartner(Partner supplierPartner) {
    this.supplierPartner = supplierPartner;
  }

  public BigDecimal getPrice() {
    return price;
  }

  public void setPrice(BigDecimal price) {
    this.price = price;
  }

  public Integer getStateSelect() {
    return stateSelect;
  }

  public void setStateSelect(Integer stateSelect) {
    this.stateSelect = stateSelect;
  }

  public LocalDate getEstimatedDelivDate() {
    return estimatedDelivDate;
  }

  public void setEstimatedDelivDate(LocalDate estimatedDelivDate) {
    this.estimatedDelivDate = estimatedDelivDate;
  }
}
