package br.com.lordetia.esmeralda.temp_rory.jornada.journey_call;

import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A journey call (convocação) of one employee, as kept in the journey_call table. The fields are
 * plain and named after that table's columns (journey_call_id, employee_id, date,
 * receipt_timestamp, status, insert_time_millis), so both Gson and DatabaseUtils.getObjects can
 * fill it.
 */
public class JourneyCallItem {
    private static final String TAG = JourneyCallItem.class.getSimpleName();

    /**
     * The value is the status number stored locally and sent in JourneyCallAnswer.
     */
    public enum Status {
        WAITING(0),
        ACCEPTED(1),
        REFUSED(2);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no status has.
         */
        public static Status fromValue(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * One day of the call. The value is "yyyy-MM-dd" as the server sends it.
     */
    public static class CallDate {
        private final String value;

        public CallDate(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * "dd/MM/yyyy", the format DateTimeUtils.formatDate(long) gives for today.
         */
        public String getFormatted() {
            if (value.contains("/")) {
                return value;
            }
            return DateTimeUtils.formatDate(value);
        }
    }

    private int journeyCallId;
    private int employeeId;
    /**
     * The call's days: one "yyyy-MM-dd", several joined by commas, or a JSON array of them.
     */
    private String date;
    /**
     * When the call reached the device, in milliseconds.
     */
    private long receiptTimestamp;
    private int status;
    private long insertTimeMillis;

    public JourneyCallItem() {
    }

    public JourneyCallItem(int journeyCallId, int employeeId, String date, int status, long receiptTimestamp) {
        this.journeyCallId = journeyCallId;
        this.employeeId = employeeId;
        this.date = date;
        this.status = status;
        this.receiptTimestamp = receiptTimestamp;
    }

    public int getId() {
        return journeyCallId;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getDate() {
        return date;
    }

    public long getReceiptTimestamp() {
        return receiptTimestamp;
    }

    public Status getStatus() {
        return Status.fromValue(status);
    }

    /**
     * The days of the call in the stored order. A time after the day ("yyyy-MM-dd HH:mm:ss") is
     * dropped. Never null.
     */
    public List<CallDate> getDateList() {
        List<CallDate> dates = new ArrayList<>();
        if (date == null) {
            return dates;
        }

        String list = date.replace("[", "").replace("]", "").replace("\"", "");
        for (String part : list.split(",")) {
            String day = part.trim();
            if (day.isEmpty()) {
                continue;
            }
            if (day.length() > 10 && !day.contains("/")) {
                day = day.substring(0, 10);
            }
            dates.add(new CallDate(day));
        }
        return dates;
    }
}
