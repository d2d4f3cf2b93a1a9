package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Value Object (serializable transfer object) for exchanging grouping activity
 * reports.
 * 
 */
@Deprecated
public class GeoGroupActivityReportTO implements NoObfuscate, Serializable {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    private static final transient Log log = LogFactory.getLog(GeoGroupActivityReportTO.class);

    public int noEntries = 0;

    public int sumOfCounters = 0;

    /**
     * Transient, so a deserialized copy holds 0, not -1. Deserialization of a Serializable class
     * runs none of its field initializers.
     */
    public transient int confirmedStatusId = -1;

    public long reportDateFrom;

    public long reportDateUntil;

    public int customerId;

    public String customerName;

    public Hashtable groupGeoActivity; // <Integer> GroupId -> Vector<GeoActivityTO>

    public Hashtable userData; // <Integer> userId -> UserTO

    public Hashtable groupData; // <Integer> groupId -> GroupTO

    public Hashtable statusData; // <Integer> statusId -> StatusTO

    public Hashtable sumOfCountersPerGroup; // <Integer> groupId -> number

    /**
     * Not transient, so the cache built by postProcessing is serialized with the report. The
     * receiving side can then answer getGroupStatusCount without rescanning.
     */
    private Hashtable groupIdStatusIdToCount; // <GroupIdStatusId> tupel<GroupId,StatusId> -> <Integer> count

    public Hashtable groupIdStatusIdToCountFake; // <GroupIdStatusId> tupel<GroupId,StatusId> -> <Integer> count

    public Hashtable sumOfCountersPerGroupFake; // <Integer> groupId -> number

    /**
     * Constructor
     * 
     * @param reportDateFrom
     * @param reportDateUntil
     * @param customerId
     * @param customerName
     */
    public GeoGroupActivityReportTO(long reportDateFrom, long reportDateUntil, int customerId, String customerName) {
        this.reportDateFrom = reportDateFrom;
        this.reportDateUntil = reportDateUntil;
        this.customerId = customerId;
        this.customerName = customerName;
        this.groupGeoActivity = null;
        this.userData = null;
        this.groupData = null;
        this.statusData = null;
        this.sumOfCountersPerGroup = null;
        this.groupIdStatusIdToCount = null;
        this.groupIdStatusIdToCountFake = null;
        this.sumOfCountersPerGroupFake = null;
    }

    /**
     * Rebuilds the cache from groupGeoActivity and replaces the fake maps with empty ones, so any
     * fakes set earlier are dropped. It must run after groupGeoActivity is filled: once the cache
     * exists, a pair missing from it counts as 0.
     */
    public void postProcessing() {
        log.info("report post processing started");
        this.groupIdStatusIdToCount = new Hashtable();
        this.groupIdStatusIdToCountFake = new Hashtable();
        this.sumOfCountersPerGroupFake = new Hashtable();
        computeGroupIdStatusIdToCountMap();
        log.info("report post processing completed");
    }

    /**
     * check if a group exists in this report
     * 
     * @param groupId
     * @return true if group exists, false otherwise
     */
    public boolean containsGroup(int groupId, boolean includeFake) {
        // With includeFake the fake map must exist, which means postProcessing has run. The int
        // key is boxed to Integer so it matches the Integer keys.
        if (includeFake && this.sumOfCountersPerGroupFake.containsKey(groupId)) {
            return true;
        }
        if (this.groupGeoActivity == null) {
            return false;
        }
        return this.groupGeoActivity.containsKey(groupId);
    }

    /**
     * get the activity of a group relative to the average group activity, capped at 1.0; a faked counter is
     * returned as is
     * 
     * @param groupId
     * @return activity index
     */
    public double getGroupActivityIndex(int groupId, boolean includeFake) {
        Integer groupActivity = null;
        if (includeFake) {
            // A faked value is returned as a raw count. It is neither divided by the average nor
            // capped at 1.0.
            groupActivity = (Integer) this.sumOfCountersPerGroupFake.get(new Integer(groupId));
            if (groupActivity != null) { return groupActivity.intValue(); }
        }
        if (this.sumOfCountersPerGroup != null) {
            groupActivity = (Integer) this.sumOfCountersPerGroup.get(new Integer(groupId));
        }
        if (groupActivity == null) { return 0.0; }
        // Example: sumOfCounters 300 over 3 groups gives avg 100, so a group with 50 yields 0.5
        // and one with 250 is capped to 1.0. An average of 0 yields 0.0 rather than dividing by
        // zero.
        int avg = getAverageGroupActivity();
        double index = avg != 0 ? groupActivity.intValue() / (double) avg : 0.0;
        return Math.min(index, 1.0);
    }

    /**
     * get the total average group activity <br>
     * by dividing the sum of all counters by the number of groups in this report
     * 
     * @return average activity per group, 0 if there are no groups
     */
    public int getAverageGroupActivity() {
        if (this.groupGeoActivity == null || this.groupGeoActivity.isEmpty()) { return 0; }
        // Integer division truncates: 10 counters over 4 groups gives 2. The divisor is the number
        // of groups in groupGeoActivity, not in sumOfCountersPerGroup.
        return (this.sumOfCounters / this.groupGeoActivity.size());
    }

    /**
     * get the number of persons in a group which has at last visited this status not cashed in this report <br>
     * <b>call getGroupStatusCount(x,y) for faster requests</b>
     * 
     * @param groupId
     * @param statusId
     * @return number of persons
     */
    public int getGroupStatusCountNonCashed(int groupId, int statusId) {
        if (this.groupGeoActivity == null) { return 0; }
        if (!this.groupGeoActivity.containsKey(groupId)) { return 0; }
        Vector groupEntries = (Vector) this.groupGeoActivity.get(groupId);
        int count = 0;
        // Linear scan in which entries of the same status are summed. Two entries for status 4
        // with counts 2 and 3 give 5.
        for (int i = 0; i < groupEntries.size(); i++) {
            GeoActivityTO geoActivity = (GeoActivityTO) groupEntries.elementAt(i);
            if (statusId == geoActivity.statusId) {
                count += geoActivity.count;
            }
        }
        return count;
    }

    /**
     * let a group appear like n counter have visited this state
     * 
     * @param groupId
     * @param statusId
     * @param n
     */
    public void fakeGroupStatusCount(int groupId, int statusId, int n) {
        // Both maps exist only after postProcessing. The per-group fake keeps only the last n set
        // for that group, whatever status it came with.
        this.groupIdStatusIdToCountFake.put(new GroupIdStatusId(groupId, statusId), n);
        this.sumOfCountersPerGroupFake.put(groupId, n);
    }

    /**
     * unfake the group count
     * 
     * @param groupId
     * @param statusId
     */
    public void deFakeGroupStatusCount(int groupId, int statusId) {
        // Removes the group's whole fake sum, even if other statuses of the group are still faked.
        this.groupIdStatusIdToCountFake.remove(new GroupIdStatusId(groupId, statusId));
        this.sumOfCountersPerGroupFake.remove(groupId);
    }

    /**
     * get the number of persons in a group which has at last visited this status cached in this report <br>
     * improved method for getGroupStatusCountNonCashed(x,y)
     * 
     * @param groupId
     * @param statusId
     * @return number of persons cached
     */
    public int getGroupStatusCount(int groupId, int statusId, boolean includeFakes) {
        GroupIdStatusId groupIdStatusId = new GroupIdStatusId(groupId, statusId);
        if (includeFakes) {
            Integer faked = (Integer) this.groupIdStatusIdToCountFake.get(groupIdStatusId);
            if (faked != null) { return faked.intValue(); }
        }
        // This fallback is taken only before postProcessing. Afterwards only the cache is used,
        // and it is not updated when groupGeoActivity changes.
        if (this.groupIdStatusIdToCount == null) {
            // Note: fallback
            log.warn("No Cache for <GroupId><StatusId> -> count availiable, use non cache method");
            return getGroupStatusCountNonCashed(groupId, statusId);
        }
        Integer count = (Integer) this.groupIdStatusIdToCount.get(groupIdStatusId);
        if (count == null) { return 0; }
        return count.intValue();
    }

    /**
     * helper method transforms GroupId/StatusId-values into single hash for faster process
     */
    private void computeGroupIdStatusIdToCountMap() {
        if (this.groupIdStatusIdToCount == null) {
            this.groupIdStatusIdToCount = new Hashtable();
        }
        // chek in condition
        if (this.groupGeoActivity == null) { return; }
        // enumerate all groups
        for (Enumeration groupEnum = this.groupGeoActivity.keys(); groupEnum.hasMoreElements();) {
            Integer groupId = (Integer) groupEnum.nextElement();
            if (groupId == null) {
                continue;
            }
            // enumerate all groups status<->count pairs
            Enumeration geoActEnum = ((Vector) this.groupGeoActivity.get(groupId)).elements();
            for (; geoActEnum.hasMoreElements();) {
                // a geo activity contains statusid -> count pair
                GeoActivityTO geoAct = (GeoActivityTO) geoActEnum.nextElement();
                // build tupel of group an status
                GroupIdStatusId groupIdStatusId = new GroupIdStatusId(groupId, geoAct.statusId);
                // sum up the counts per tupel
                Integer count = (Integer) this.groupIdStatusIdToCount.get(groupIdStatusId);
                // Repeated status entries within one group are summed, the same as the uncached
                // scan, so both lookups agree.
                if (count == null) {
                    this.groupIdStatusIdToCount.put(groupIdStatusId, geoAct.count);
                } else {
                    this.groupIdStatusIdToCount.put(groupIdStatusId, count.intValue() + geoAct.count);
                }
            }
        }
    }

    /**
     * internal check whether the given counts match the non cached counts of this report
     * 
     * @param testForFakes
     * @return true if all counts match, false otherwise
     */
    private boolean checkForFakes(Hashtable testForFakes) {
        for (Enumeration cflEnum = testForFakes.keys(); cflEnum.hasMoreElements();) {
            GroupIdStatusId cflGroupIdStatusId = (GroupIdStatusId) cflEnum.nextElement();
            Integer cflCount = (Integer) testForFakes.get(cflGroupIdStatusId);
            int noCachedCount = getGroupStatusCountNonCashed(cflGroupIdStatusId.groupId, cflGroupIdStatusId.statusId);
            if (noCachedCount != cflCount.intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * represent anaytics values as string
     */
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat();
        // The pattern carries German literal text and is formatted in the default locale and time
        // zone. DateFormat.format accepts a Number and reads it as epoch milliseconds.
        sdf.applyPattern("EEEE', 'dd. MMMM yyyy 'um' HH:mm:ss");
        StringBuffer s = new StringBuffer();
        s.append("report: from " + sdf.format(new Long(this.reportDateFrom)) + " until "
                + sdf.format(new Long(this.reportDateUntil)) + " for customer " + this.customerName + "("
                + this.customerId + ")\n");
        int size = 0;
        if (this.groupGeoActivity != null) {
            size = this.groupGeoActivity.size();
        }
        s.append("- - - GroupGeoActivity - - - keys=" + size + "\n");
        // The remaining sections are printed only when groupGeoActivity has entries. Otherwise the
        // output ends after the key count.
        if (size > 0) {
            Enumeration keyGroup = this.groupGeoActivity.keys();
            Enumeration valGeosNext;
            int values = 0;
            while (keyGroup.hasMoreElements()) {
                Integer group = (Integer) keyGroup.nextElement();
                valGeosNext = ((Vector) this.groupGeoActivity.get(group)).elements();
                // values counts every activity entry across all groups, and each following section
                // resets it.
                for (; valGeosNext.hasMoreElements(); values++) {
                    GeoActivityTO geoActTO = (GeoActivityTO) valGeosNext.nextElement();
                    s.append("groupId=" + group.intValue() + " -> " + geoActTO + "\n");
                }
            }
            s.append("VALUES=" + values + "\n");
            s.append("ACTIVITIES=" + this.noEntries + "\n");
            s.append("SUM OF ALL COUNTERS=" + this.sumOfCounters + "\n");
            s.append("COUNTERS PER GROUP:\n");
            Enumeration valCounterInt = this.sumOfCountersPerGroup != null ? this.sumOfCountersPerGroup.keys() : null;
            for (values = 0; valCounterInt != null && valCounterInt.hasMoreElements(); values++) {
                Integer group = (Integer) valCounterInt.nextElement();
                s.append("groupId=" + group.intValue() + " -> "
                        + ((Integer) this.sumOfCountersPerGroup.get(group)).intValue() + "\n");
            }
            s.append("VALUES=" + values + "\n");
            s.append("GROUPS:\n");
            Enumeration valGroupInt = this.groupData != null ? this.groupData.keys() : null;
            for (values = 0; valGroupInt != null && valGroupInt.hasMoreElements(); values++) {
                Integer group = (Integer) valGroupInt.nextElement();
                s.append("groupId=" + group.intValue() + " -> " + ((GroupTO) this.groupData.get(group)).toString()
                        + "\n");
            }
            s.append("VALUES=" + values + "\n");
            s.append("USERS:\n");
            Enumeration valUserInt = this.userData != null ? this.userData.keys() : null;
            for (values = 0; valUserInt != null && valUserInt.hasMoreElements(); values++) {
                Integer user = (Integer) valUserInt.nextElement();
                s.append("userId=" + user.intValue() + " -> " + ((UserTO) this.userData.get(user)).toString() + "\n");
            }
            s.append("VALUES=" + values + "\n");
            s.append("STATES:\n");
            Enumeration valStatusInt = this.statusData != null ? this.statusData.keys() : null;
            for (values = 0; valStatusInt != null && valStatusInt.hasMoreElements(); values++) {
                Integer status = (Integer) valStatusInt.nextElement();
                s.append("stateId=" + status.intValue() + " -> " + ((StatusTO) this.statusData.get(status)).getName()
                        + "\n");
            }
            s.append("VALUES=" + values);
        }
        return s.toString();
    }

    /**
     * Non-static inner class, so each key holds a reference to its report, and that report is
     * serialized along with it.
     */
    class GroupIdStatusId implements Serializable {

        /** serialVersionUID */
        private static final long serialVersionUID = 1L;

        private int groupId;

        private int statusId;

        public GroupIdStatusId(int groupId, int statusId) {
            this.groupId = groupId;
            this.statusId = statusId;
        }

        public boolean equals(Object other) {
            if (other == null) { return false; }
            if (!(other instanceof GeoGroupActivityReportTO.GroupIdStatusId)) { return false; }
            GeoGroupActivityReportTO.GroupIdStatusId otherTupel = (GeoGroupActivityReportTO.GroupIdStatusId) other;
            if (otherTupel.groupId != this.groupId || otherTupel.statusId != this.statusId) { return false; }
            return true;
        }

        public int hashCode() {
            // The group id goes into the upper 16 bits and the status id is OR-ed into the lower
            // ones: group 3 with status 5 gives 196613. Status ids of 65536 or more, or negative
            // ones, overlap the group bits. equals still compares both ids, so such keys only
            // share hash buckets.
            int out = this.groupId << 16 | this.statusId;
            return out;
        }

    }

}
