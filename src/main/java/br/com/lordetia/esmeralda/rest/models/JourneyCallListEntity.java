package br.com.lordetia.esmeralda.rest.models;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * Journey calls (convocações) of an intermittent employee.
 */
public class JourneyCallListEntity extends Ack {
    private List<JourneyCallEntity> list;

    public List<JourneyCallEntity> getList() {
        return list;
    }

    /**
     * status holds a JourneyCallItem.Status value. date holds the called dates, as one text or as
     * a JSON array of texts; insertTimeMillis is when the call was created, in ms.
     */
    public static class JourneyCallEntity {
        private int id;
        private int employeeId;
        private JsonElement date;
        private int status;
        private long insertTimeMillis;

        public int getId() {
            return id;
        }

        public int getEmployeeId() {
            return employeeId;
        }

        /**
         * The dates as stored locally: a text as is, an array as its JSON text, e.g.
         * ["2024-05-02","2024-05-03"]. Null when absent.
         */
        public String getDate() {
            if (date == null || date.isJsonNull()) {
                return null;
            }
            return date.isJsonPrimitive() ? date.getAsString() : date.toString();
        }

        public int getStatus() {
            return status;
        }

        public long getInsertTimeMillis() {
            return insertTimeMillis;
        }
    }
}
