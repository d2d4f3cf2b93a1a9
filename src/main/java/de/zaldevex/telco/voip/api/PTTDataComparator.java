package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.MyGroup;

import java.util.Comparator;

/**
 * Orders {@link ClientData} by alias and {@link MyGroup} by group status (subscribed, then member,
 * then the rest) and name; with {@link #orderAlphabeticallyByName(boolean)} groups are ordered by
 * name only. Names compare ignoring case.
 */
public class PTTDataComparator implements Comparator<Object> {
  private boolean byName = false;

  public void orderAlphabeticallyByName(boolean byName) {
    this.byName = byName;
  }

  public int compare(Object o1, Object o2) {
    if (o1 instanceof ClientData && o2 instanceof ClientData) {
      return compareNames(((ClientData) o1).getAlias(), ((ClientData) o2).getAlias());
    }
    if (o1 instanceof MyGroup && o2 instanceof MyGroup) {
      MyGroup g1 = (MyGroup) o1;
      MyGroup g2 = (MyGroup) o2;
      if (!byName) {
        int c = g1.getCompareValueGroupStatus(0) - g2.getCompareValueGroupStatus(0);
        if (c != 0)
          return c;
      }
      return compareNames(g1.group == null ? null : g1.group.getGroupName(),
          g2.group == null ? null : g2.group.getGroupName());
    }
    return 0;
  }

  private static int compareNames(String n1, String n2) {
    if (n1 == null || n2 == null)
      return n1 == null ? (n2 == null ? 0 : 1) : -1;
    return n1.compareToIgnoreCase(n2);
  }
}
