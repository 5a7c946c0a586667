package br.com.lordetia.esmeralda.events;

import br.com.lordetia.esmeralda.rest.models.JourneyHistoryEntity;

import java.util.List;

/**
 * The journey history of an employee arrived.
 */
public class JourneyHistoryReceived {
    private final List<JourneyHistoryEntity.Day> history;
    private final String employeeTimezone;

    public JourneyHistoryReceived(List<JourneyHistoryEntity.Day> history, String employeeTimezone) {
        this.history = history;
        this.employeeTimezone = employeeTimezone;
    }

    public List<JourneyHistoryEntity.Day> getHistory() {
        return history;
    }

    public String getEmployeeTimezone() {
        return employeeTimezone;
    }
}
