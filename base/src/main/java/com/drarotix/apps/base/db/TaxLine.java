/* A tax rate, in %. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

import java.math.BigDecimal;

public class TaxLine extends Model {

  /**
   * A percentage: TaxService adds these values and moves the point two places, so 20 gives a
   * factor of 1.20.
   */
  private BigDecimal value;

  public BigDecimal getValue() {
    return value;
  }

  public void setValue(BigDecimal value) {
    this.value = value;
  }
}
