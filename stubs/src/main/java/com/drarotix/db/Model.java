/* Stands in for the platform: the base class of every model, with its id and its version. */
package com.drarotix.db;

public abstract class Model {

  private Long id;
  private Integer version;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  /** Two records are the same when they are of one class and have one id; unsaved ones only when identical. */
  @Override
  public boolean equals(Object other) {
    return this == other
        || other != null && other.getClass() == getClass() && id != null && id.equals(((Model) other).id);
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}
