package de.pellerio.tine.apps.alarmview;

import java.io.Serializable;

import javax.swing.SortOrder;

public class ColumnState implements Serializable, Comparable<ColumnState> {

  private static final long serialVersionUID = -3954138097813168332L;
  private Object            header;
  private int               idx;
  private int               width;
  private SortOrder         sortOrder;

  /**
   * @return the width
   */
  public int getWidth() {
    return width;
  }

  /**
   * @return the header
   */
  public Object getHeader() {
    return header;
  }

  /**
   * @return the idx
   */
  public int getIdx() {
    return idx;
  }

  /**
   * @param idx the idx to set
   */
  public void setIdx(int idx) {
    this.idx = idx;
  }

  /**
   * @param header the header to set
   */
  public void setHeader(Object header) {
    this.header = header;
  }

  /**
   * @param width the width to set
   */
  public void setWidth(int width) {
    this.width = width;
  }

  
  /**
   * @param sortOrder the sortOrder to set
   */
  public void setSortOrder(final SortOrder sortOrder) {
    this.sortOrder = sortOrder;
  }
  
  /** 
   * @return the sort order (ascending, descending or unsorted)
   */
  public SortOrder getSortOrder() {
    return this.sortOrder;
  }

  @Override
  public int compareTo(ColumnState o) {
    if (o == null) {
      return -1;
    }
    return this.idx - o.idx;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + idx;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof ColumnState) {
      return compareTo((ColumnState) obj) == 0;
    }
    return false;
  }

  
}
