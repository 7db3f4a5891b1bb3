/*
 * Form actions for a purchase order line. One action generates supplier requests for the stored
 * line and then reloads the form. The other finds the supplier line newly accepted in the edited
 * form, applies it through the service and pushes the resulting values into the response without
 * saving anything. The acceptedAt values from the raw request decide between several acceptances.
 * Any exception is traced into the response rather than thrown.
 */
package com.drarotix.apps.suppliermanagement.web;

import com.drarotix.apps.base.service.exception.TraceBackService;
import com.drarotix.apps.purchase.db.PurchaseOrder;
import com.drarotix.apps.purchase.db.PurchaseOrderLine;
import com.drarotix.apps.purchase.db.repo.PurchaseOrderLineRepository;
import com.drarotix.apps.suppliermanagement.db.PurchaseOrderSupplierLine;
import com.drarotix.apps.suppliermanagement.service.PurchaseOrderSupplierLineService;
import com.drarotix.apps.suppliermanagement.service.PurchaseOrderSupplierService;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.ActionRequest;
import com.drarotix.rpc.ActionResponse;
import com.drarotix.rpc.Context;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class PurchaseOrderLineController {

  public void generateSuppliersRequests(ActionRequest request, ActionResponse response) {
    PurchaseOrderLine purchaseOrderLine = request.getContext().asType(PurchaseOrderLine.class);
    // The context copy is replaced by the stored record looked up by id, so this action needs a
    // line that has already been saved.
    purchaseOrderLine =
        Beans.get(PurchaseOrderLineRepository.class).find(purchaseOrderLine.getId());
    try {
      // While the stored line is not yet linked to an order, the parent form's order is passed in
      // explicitly.
      if (purchaseOrderLine.getPurchaseOrder() == null) {
        PurchaseOrder purchaseOrder = request.getContext().getParent().asType(PurchaseOrder.class);
        Beans.get(PurchaseOrderSupplierService.class)
            .generateSuppliersRequests(purchaseOrderLine, purchaseOrder);
      } else {
        Beans.get(PurchaseOrderSupplierService.class).generateSuppliersRequests(purchaseOrderLine);
      }
      // Reload so that the newly generated supplier requests appear in the form.
      response.setReload(true);
    } catch (Exception e) {
      TraceBackService.trace(response, e);
    }
  }

  public void applyAcceptedSupplierLine(ActionRequest request, ActionResponse response) {
    try {
      PurchaseOrderLine purchaseOrderLine = request.getContext().asType(PurchaseOrderLine.class);
      PurchaseOrderSupplierLineService purchaseOrderSupplierLineService =
          Beans.get(PurchaseOrderSupplierLineService.class);
      PurchaseOrderSupplierLine purchaseOrderSupplierLine =
          purchaseOrderSupplierLineService.getNewlyAcceptedSupplierLine(
              purchaseOrderLine.getPurchaseOrderSupplierLineList(), getAcceptedAtById(request));
      // With no newly accepted line, the response is left unchanged.
      if (purchaseOrderSupplierLine == null) {
        return;
      }
      Map<String, Object> values =
          purchaseOrderSupplierLineService.updatePurchaseOrderLine(
              purchaseOrderLine, getPurchaseOrder(request, purchaseOrderLine), purchaseOrderSupplierLine);
      // Each returned entry becomes a form field value; the line itself is not saved here.
      values.forEach(response::setValue);
    } catch (Exception e) {
      TraceBackService.trace(response, e);
    }
  }

  @SuppressWarnings("unchecked")
  protected Map<Long, Long> getAcceptedAtById(ActionRequest request) {
    Map<Long, Long> acceptedAtById = new HashMap<>();
    Object rawLines = request.getRawContext().get("purchaseOrderSupplierLineList");
    if (!(rawLines instanceof List)) {
      return acceptedAtById;
    }
    long position = 0;
    for (Map<String, Object> rawLine : (List<Map<String, Object>>) rawLines) {
      Object id = rawLine.get("id");
      Object acceptedAt = rawLine.get(PurchaseOrderSupplierLineService.ACCEPTED_AT_FIELD);
      // An unsaved row has no id yet: it is keyed by its position, as -1 - position.
      Long key = id instanceof Number ? ((Number) id).longValue() : -1 - position;
      position++;
      if (acceptedAt instanceof Number) {
        acceptedAtById.put(key, ((Number) acceptedAt).longValue());
      }
    }
    return acceptedAtById;
  }

  /**
   * Prefers the parent form's purchase order when the line is edited inside one, so the order as
   * currently shown is used. Otherwise it falls back to the line's own order, which may be null.
   */
  protected PurchaseOrder getPurchaseOrder(
      ActionRequest request, PurchaseOrderLine purchaseOrderLine) {
    Context parentContext = request.getContext().getParent();
    if (parentContext != null && parentContext.getContextClass() == PurchaseOrder.class) {
      return parentContext.asType(PurchaseOrder.class);
    }
    return purchaseOrderLine.getPurchaseOrder();
  }
}
