/* Finds the blockings of partners. */
package com.drarotix.apps.base.service;

import com.drarotix.apps.base.db.Blocking;
import com.drarotix.apps.base.db.Company;
import com.drarotix.apps.base.db.Partner;

import java.util.Objects;

public class BlockingService {

  /** The partner's blocking of that type that covers the company, or null. */
  public Blocking getBlocking(Partner partner, Company company, int blockingType) {
    if (partner == null || partner.getBlockingList() == null) {
      return null;
    }
    return partner.getBlockingList().stream()
        .filter(
            blocking ->
                Objects.equals(blocking.getBlockingSelect(), blockingType)
                    && blocking.getCompanySet() != null
                    && blocking.getCompanySet().contains(company))
        .findFirst()
        .orElse(null);
  }
}
