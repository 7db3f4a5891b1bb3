/* Computes the totals of a purchase order line. */
package com.drarotix.apps.purchase.service;

import com.drarotix.apps.purchase.db.PurchaseOrder;
import com.drarotix.apps.purchase.db.PurchaseOrderLine;

import java.util.HashMap;
import java.util.Map;

public class PurchaseOrderLineService {

  /** Sets the line's ex-tax and in-tax totals (unit price × qty) and returns them by field name. */
  public Map<String, Object> compute(PurchaseOrderLine line, PurchaseOrder purchaseOrder) {
    line.setExTaxTotal(line.getPrice().multiply(line.getQty()));
    line.setInTaxTotal(line.getInTaxPrice().multiply(line.getQty()));
    Map<String, Object> values = new HashMap<>();
    values.put("exTaxTotal", line.getExTaxTotal());
    values.put("inTaxTotal", line.getInTaxTotal());
    return values;
  }
}
