/* A partner, such as a supplier, with its blockings. */
package com.drarotix.apps.base.db;

import com.drarotix.db.Model;

import java.util.List;

public class Partner extends Model {

  private List<Blocking> blockingList;

  public List<Blocking> getBlockingList() {
    return blockingList;
  }

  public void setBlockingList(List<Blocking> blockingList) {
    this.blockingList = blockingList;
  }
}
