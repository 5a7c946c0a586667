package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class JourneyProfileInfo {
    private int id;
    private String jsonOptions;
    private byte days;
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
     * Defaults: id -1, days -1 and empty options. members stays null.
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
     * Equality is by id only. The argument must be a non-null JourneyProfileInfo or the cast
     * fails.
     */
    @Override
    public boolean equals(Object journeyProfileInfo) {
        return this.id == ((JourneyProfileInfo) journeyProfileInfo).getId();
    }
}
