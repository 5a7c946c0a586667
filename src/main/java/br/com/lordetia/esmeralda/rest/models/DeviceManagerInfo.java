/*
 * Device policy payload that is built in one of two shapes. The list constructor carries the
 * blocked packages, user restrictions and custom restrictions, sets id to -1 and leaves the
 * schedule fields at 0. The schedule constructor carries id, days and a start and end time and
 * leaves all three lists null. Callers must therefore know which shape they hold before reading
 * the lists or the schedule.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class DeviceManagerInfo {
    private int id;
    /**
     * Stored in a single byte; the code does not define how its bits or value are read.
     */
    private byte days;
    private int startTime;
    private int endTime;
    private List<LockInfo> blocked_packages_list;
    private List<UserRestrictionInfo> user_restrictions_list;
    private List<CustomRestrictionInfo> custom_restrictions_list;

    /**
     * Sets id to -1 so this shape can be told apart from a schedule built with a real id; days,
     * startTime and endTime stay 0.
     */
    public DeviceManagerInfo(List<LockInfo> blocked_packages_list, List<UserRestrictionInfo> user_restrictions_list, List<CustomRestrictionInfo> custom_restrictions_list) {
        this.id = -1;
        this.blocked_packages_list = blocked_packages_list;
        this.user_restrictions_list = user_restrictions_list;
        this.custom_restrictions_list = custom_restrictions_list;
    }

    /**
     * Leaves all three lists null, so getBlockedPackageList and the other list getters return null
     * for this shape.
     */
    public DeviceManagerInfo(int id, byte days, int startTime, int endTime) {
        this.id = id;
        this.days = days;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte getDays() {
        return days;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    /**
     * The getter says Package while the matching setter says Packages; both use the same field.
     */
    public List<LockInfo> getBlockedPackageList() {
        return blocked_packages_list;
    }

    public void setBlockedPackagesList(List<LockInfo> blocked_packages_list) {
        this.blocked_packages_list = blocked_packages_list;
    }

    public List<UserRestrictionInfo> getUserRestrictionsList() {
        return user_restrictions_list;
    }

    public void setUserRestrictionsList(List<UserRestrictionInfo> user_restrictions_list) {
        this.user_restrictions_list = user_restrictions_list;
    }

    public List<CustomRestrictionInfo> getCustomRestrictionsList() {
        return custom_restrictions_list;
    }

    public void setCustomRestrictionsList(List<CustomRestrictionInfo> custom_restrictions_list) {
        this.custom_restrictions_list = custom_restrictions_list;
    }
}
