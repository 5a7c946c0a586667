/*
 * Journey profile with an id, a days value, a JSON options string and a member id list. Two
 * profiles are treated as the same when their ids match, so they can be deduplicated or looked up
 * in hash-based collections by id alone.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class JourneyProfileInfo {
    private int id;
    private String jsonOptions;
    private byte days;
    /**
     * No constructor sets this list, so getMemberList returns null unless it is filled elsewhere.
     */
    private List<Integer> members;

    public List<Integer> getMemberList() {
        return members;
    }

    public int getId() {
        return id;
    }

    public byte getDays() {
        return days;
    }

    public String getJsonOptions() {
        return jsonOptions;
    }


    /**
     * Placeholder profile with id -1, days -1 and empty options.
     */
    public JourneyProfileInfo() {
        this(-1, (byte) -1, "");
    }

    public JourneyProfileInfo(int id, byte days, String jsonOptions) {
        this.id = id;
        this.days = days;
        this.jsonOptions = jsonOptions;
    }

    /**
     * Equality is by id only. null or an object of another type is not equal.
     */
    @Override
    public boolean equals(Object journeyProfileInfo) {
        if (!(journeyProfileInfo instanceof JourneyProfileInfo))
            return false;
        return this.id == ((JourneyProfileInfo) journeyProfileInfo).getId();
    }

    /**
     * Returns the id itself, which keeps it consistent with the id-only equals.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
