package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

/**
 * Journey history of an employee, grouped by day as the server sends it. employeeTimezone is the
 * IANA id of the employee's official zone, used to show the UTC times.
 */
public class JourneyHistoryEntity extends Ack {
    private String employeeTimezone;
    private List<Day> history;

    public String getEmployeeTimezone() {
        return employeeTimezone;
    }

    public List<Day> getHistory() {
        return history;
    }

    /**
     * monthDay and weekDay are display texts made by the server.
     */
    public static class Day {
        private String monthDay;
        private String weekDay;
        private List<Journey> journeys;

        public String getMonthDay() {
            return monthDay;
        }

        public String getWeekDay() {
            return weekDay;
        }

        public List<Journey> getJourneys() {
            return journeys;
        }
    }

    /**
     * One journey mark. time is the server's display text; utcTime is in seconds and is null on
     * entries that carry no official time, as are id and status on entries that cannot be edited.
     */
    public static class Journey {
        private Integer id;
        private Integer status;
        private String time;
        private String statusDisplayText;
        private Long utcTime;
        private boolean selectableForEdit;

        public Integer getId() {
            return id;
        }

        public Integer getStatus() {
            return status;
        }

        public String getTime() {
            return time;
        }

        public String getStatusDisplayText() {
            return statusDisplayText;
        }

        public Long getUtcTime() {
            return utcTime;
        }

        public boolean isSelectableForEdit() {
            return selectableForEdit;
        }
    }
}
