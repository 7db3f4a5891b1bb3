/* A stock move; its statusSelect changes only through its actions. */
package com.drarotix.apps.stock.db;

import com.drarotix.db.Model;

public class StockMove extends Model {

  private Integer statusSelect;

  public Integer getStatusSelect() {
    return statusSelect;
  }

  public void setStatusSelect(Integer statusSelect) {
    this.statusSelect = statusSelect;
  }
}
