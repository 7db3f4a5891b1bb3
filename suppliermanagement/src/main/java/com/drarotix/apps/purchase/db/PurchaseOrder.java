/* A purchase order of a company. */
package com.drarotix.apps.purchase.db;

import com.drarotix.apps.base.db.Company;
import com.drarotix.db.Model;

/**
 * Carries the company whose blockings decide which catalog suppliers get no request on the order's
 * lines.
 */
public class PurchaseOrder extends Model {

  private Company company;

  public Company getCompany() {
    return company;
  }

  public void setCompany(Company company) {
    this.company = company;
  }
}
