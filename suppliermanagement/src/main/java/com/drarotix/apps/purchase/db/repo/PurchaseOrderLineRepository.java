/* The repository of purchase order lines. */
package com.drarotix.apps.purchase.db.repo;

import com.drarotix.apps.purchase.db.PurchaseOrderLine;
import com.drarotix.db.JpaRepository;

/**
 * Ties the generic repository to PurchaseOrderLine by handing its class to the JpaRepository
 * constructor.
 */
public class PurchaseOrderLineRepository extends JpaRepository<PurchaseOrderLine> {

  public PurchaseOrderLineRepository() {
    super(PurchaseOrderLine.class);
  }
}
