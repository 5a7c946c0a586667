/*
 * Reply that lists one employee's journey edition requests. Each Request has an id, a status, a
 * creation time, a start and end of the covered range, a reason, an optional refusal reason and
 * its entries. Each Entry carries a journey id, a status and the old and new times. All times are
 * longs with a Utc suffix, and the employee timezone is a separate string, so any local display
 * has to convert them using that timezone. The classes expose getters only and have no setters.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class JourneyEditionRequestsEntity extends Ack {

    private int employeeId;
    /**
     * Timezone name sent with the reply, kept as text.
     */
    private String employeeTimezone;
    private List<Request> requests;

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeTimezone() {
        return employeeTimezone;
    }

    public List<Request> getRequests() {
        return requests;
    }

    /**
     * One changed time point in a request.
     */
    public static class Entry {
        private int journeyId;
        private int status;
        private long oldTimeUtc;
        private long newTimeUtc;

        public int getJourneyId() {
            return journeyId;
        }

        public int getStatus() {
            return status;
        }

        public long getOldTimeUtc() {
            return oldTimeUtc;
        }

        public long getNewTimeUtc() {
            return newTimeUtc;
        }
    }

    /**
     * One submitted edition request as reported back.
     */
    public static class Request {
        private int id;
        private int status;
        private long createdAtUtc;
        /**
         * Start and end bound of the period the request covers.
         */
        private long startingRangeUtc;
        private long endingRangeUtc;
        private String reason;
        private List<Entry> entries;
        private String refusalReason;

        public int getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public long getCreatedAtUtc() {
            return createdAtUtc;
        }

        public long getStartingRangeUtc() {
            return startingRangeUtc;
        }

        public long getEndingRangeUtc() {
            return endingRangeUtc;
        }

        public String getReason() {
            return reason;
        }

        public List<Entry> getEntries() {
            return entries;
        }

        public String getRefusalReason() {
            return refusalReason;
        }
    }

}
