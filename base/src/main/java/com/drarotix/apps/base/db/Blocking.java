/* A blocking of a partner, of one type (blockingSelect), for the companies it covers. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

import java.util.Set;

public class Blocking extends Model {

  private Integer blockingSelect;
  private Set<Company> companySet;

  public Integer getBlockingSelect() {
    return blockingSelect;
  }

  public void setBlockingSelect(Integer blockingSelect) {
    this.blockingSelect = blockingSelect;
  }

  public Set<Company> getCompanySet() {
    return companySet;
  }

  public void setCompanySet(Set<Company> companySet) {
    this.companySet = companySet;
  }
}
