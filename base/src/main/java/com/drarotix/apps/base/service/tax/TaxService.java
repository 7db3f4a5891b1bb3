/* Converts prices between ex-tax and in-tax through tax lines. */
package com.drarotix.apps.base.service.tax;

import com.drarotix.apps.base.db.TaxLine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

public class TaxService {

  /**
   * Adds the rates of the tax lines to an ex-tax price, or takes them off an in-tax one (inAti),
   * rounded half up to scale.
   */
  public BigDecimal convertUnitPrice(boolean inAti, Set<TaxLine> taxLineSet, BigDecimal price, int scale) {
    BigDecimal rate = BigDecimal.ZERO;
    if (taxLineSet != null) {
      for (TaxLine taxLine : taxLineSet) {
        rate = rate.add(taxLine.getValue());
      }
    }
    BigDecimal factor = BigDecimal.ONE.add(rate.movePointLeft(2));
    return inAti
        ? price.divide(factor, scale, RoundingMode.HALF_UP)
        : price.multiply(factor).setScale(scale, RoundingMode.HALF_UP);
  }
}
