/* Registers the stock part's observers, so that save and mass-update requests reach them. */
package com.drarotix.apps.stock.module;

import com.drarotix.apps.stock.service.observer.StockMoveStatusGuardObserver;
import com.google.inject.AbstractModule;

public class StockModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(StockMoveStatusGuardObserver.class);
  }
}
