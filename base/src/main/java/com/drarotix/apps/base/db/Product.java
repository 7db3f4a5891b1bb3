/* A product, with the supplier catalogs that offer it. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

import java.util.List;

public class Product extends Model {

  private List<SupplierCatalog> supplierCatalogList;

  public List<SupplierCatalog> getSupplierCatalogList() {
    return supplierCatalogList;
  }

  public void setSupplierCatalogList(List<SupplierCatalog> supplierCatalogList) {
    this.supplierCatalogList = supplierCatalogList;
  }
}
