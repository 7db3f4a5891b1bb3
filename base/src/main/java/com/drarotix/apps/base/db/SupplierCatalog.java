/* A supplier's offer of a product, at a price. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

import java.math.BigDecimal;

public class SupplierCatalog extends Model {

  /**
   * The offering partner; BlockingService looks up its blockings by type and company.
   */
  private Partner supplierPartner;
  /**
   * Built from decimal text, such as 10.50, so its scale is kept.
   */
  private BigDecimal price;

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
}
