/*
 * Groups the answeredQuestionnaires list of completed forms with a time_stamp value.
 */
package com.dalroto.model.jsonUtil.clinical;

import java.util.ArrayList;

public class CompletedFormsRoster {
  public ArrayList<CompletedForm> answeredQuestionnaires;
  public long time_stamp;
}
