/* A purchase order line: a product bought at a price, with its supplier requests. */
package com.drarotix.apps.purchase.db;

import com.drarotix.apps.base.db.Partner;
import com.drarotix.apps.base.db.Product;
import com.drarotix.apps.base.db.TaxLine;
import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.db.Model;

import jakarta.persistence.OneToMany;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/**
 * Holds what is bought (product, qty, unit prices with and without tax, tax lines), the supplier
 * chosen for it and the requests sent to candidate suppliers. PurchaseOrderLineService multiplies
 * each unit price by qty into exTaxTotal and inTaxTotal, and PurchaseOrderSupplierService fills
 * the request list from the product's supplier catalogs. The tests expect accepting a request to
 * copy its supplier, price and delivery date onto this line.
 */
public class PurchaseOrderLine extends Model {

  /**
   * May be null; the request generator then needs an order passed to it to find the company.
   */
  private PurchaseOrder purchaseOrder;
  /**
   * Must be set before requests are generated, since the generator reads its catalog list without
   * a null check.
   */
  private Product product;
  private BigDecimal qty;
  private BigDecimal price;
  /**
   * In the tests a price of 10 under one 20% tax line gives 12.00, and with qty 2 an inTaxTotal of
   * 24.00.
   */
  private BigDecimal inTaxPrice;
  private Set<TaxLine> taxLineSet;
  private LocalDate estimatedReceiptDate;
  private Partner supplierPartner;
  /**
   * mappedBy names the back-reference on each request, which the generator sets before saving it;
   * a null list is replaced by an empty one when the product has catalogs.
   */
  @OneToMany(mappedBy = "purchaseOrderLine")
  private List<PurchaseOrderSupplierLine> purchaseOrderSupplierLineList;
  private BigDecimal exTaxTotal;
  private BigDecimal inTaxTotal;

  public PurchaseOrder getPurchaseOrder() {
    return purchaseOrder;
  }

  public void setPurchaseOrder(PurchaseOrder purchaseOrder) {
    this.purchaseOrder = purchaseOrder;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public BigDecimal getQty() {
    return qty;
  }

  public void setQty(BigDecimal qty) {
    this.qty = qty;
  }

  public BigDecimal getPrice() {
    return price;
  }

  public void setPrice(BigDecimal price) {
    this.price = price;
  }

  public BigDecimal getInTaxPrice() {
    return inTaxPrice;
  }

  public void setInTaxPrice(BigDecimal inTaxPrice) {
    this.inTaxPrice = inTaxPrice;
  }

  public Set<TaxLine> getTaxLineSet() {
    return taxLineSet;
  }

  public void setTaxLineSet(Set<TaxLine> taxLineSet) {
    this.taxLineSet = taxLineSet;
  }

  public LocalDate getEstimatedReceiptDate() {
    return estimatedReceiptDate;
  }

  public void setEstimatedReceiptDate(LocalDate estimatedReceiptDate) {
    this.estimatedReceiptDate = estimatedReceiptDate;
  }

  public Partner getSupplierPartner() {
    return supplierPartner;
  }

  public void setSupplierPartner(Partner supplierPartner) {
    this.supplierPartner = supplierPartner;
  }

  public List<PurchaseOrderSupplierLine> getPurchaseOrderSupplierLineList() {
    return purchaseOrderSupplierLineList;
  }

  public void setPurchaseOrderSupplierLineList(List<PurchaseOrderSupplierLine> purchaseOrderSupplierLineList) {
    this.purchaseOrderSupplierLineList = purchaseOrderSupplierLineList;
  }

  public BigDecimal getExTaxTotal() {
    return exTaxTotal;
  }

  public void setExTaxTotal(BigDecimal exTaxTotal) {
    this.exTaxTotal = exTaxTotal;
  }

  public BigDecimal getInTaxTotal() {
    return inTaxTotal;
  }

  public void setInTaxTotal(BigDecimal inTaxTotal) {
    this.inTaxTotal = inTaxTotal;
  }
}
