/*
 * Holds one completed form entry: type, name, id, creation time, dates.
 */
package com.dalroto.model.jsonUtil.clinical;

public class CompletedForm {
  public String type;
  public long created;
  public String startDate;
  public String endDate;
  public String name;
  public long id;
}
