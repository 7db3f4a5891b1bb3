/*
 * Ties the inherited workflow status guard to stock moves by naming StockMove as its guarded model
 * class.
 */
package com.drarotix.apps.stock.service.observer;

import com.drarotix.apps.base.service.observer.WorkflowStatusGuardObserver;
import com.drarotix.apps.stock.db.StockMove;
import com.drarotix.db.Model;

/** Applies the workflow status guard to {@code StockMove} entities. */
public class StockMoveStatusGuardObserver extends WorkflowStatusGuardObserver {

  /**
   * This override is the class's only member, so all other guard behaviour comes from the
   * inherited observer.
   */
  @Override
  protected Class<? extends Model> getGuardedModel() {
    return StockMove.class;
  }
}
