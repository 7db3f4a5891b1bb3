/* The repository of supplier requests on purchase order lines. */
package com.drarotix.apps.suppliermanagement.db.repo;

import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.db.JpaRepository;

public class PurchaseOrderSupplierLineRepository extends JpaRepository<PurchaseOrderSupplierLine> {

  public PurchaseOrderSupplierLineRepository() {
    super(PurchaseOrderSupplierLine.class);
  }
}
