/*
 * Event type that adds an origin host address, a date and a sequence number to this package's
 * EventObject. Each can be set through a constructor or a setter; seq starts at 0, and the other
 * two start as null.
 */
package com.selnoto.util;

import java.util.Date;

public class ChangeEventObject extends EventObject {
  protected String hostAddress = null;
  protected Date date = null;
  /**
   * Set only through setSeq; no constructor takes a sequence number.
   */
  protected int seq = 0;

  public ChangeEventObject(Object source) {
    super(source);
  }

  public ChangeEventObject(Object source, Object obj, String hostAddress, Date date) {
    super(source, obj);
    this.hostAddress = hostAddress;
    this.date = date;
  }

  public ChangeEventObject(Object source, String hostAddress, Date date) {
    super(source);
    this.hostAddress = hostAddress;
    this.date = date;
  }

  public void setHostAddress(String value) {
    hostAddress = value;
  }

  public String getHostAddress() {
    return hostAddress;
  }

  public void setDate(Date value) {
    date = value;
  }

  public Date getDate() {
    return date;
  }

  public void setSeq(int value) {
    seq = value;
  }

  public int getSeq() {
    return seq;
  }
}
