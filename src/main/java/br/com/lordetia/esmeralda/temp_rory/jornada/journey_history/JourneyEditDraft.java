/*
 * Holds an editable snapshot of a team member's selected journey markings plus a free-text reason,
 * and checks whether that snapshot can be confirmed. The constructor copies only qualifying
 * history items into Entry objects. Each entry later receives a new UTC time through
 * setNewTimeUtc. validateForConfirmation then reports the first problem as a Portuguese message,
 * or null when the draft is ready. The entry list is fixed at construction, so only the reason and
 * each entry's new time change afterwards.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JourneyEditDraft {
    private final int teamMemberId;
    private final String teamMemberName;
    private final String employeeTimezone;
    private final List<Entry> entries;
    /**
     * Starts as an empty string rather than null, and setReason keeps it non-null, so
     * validateForConfirmation can call trim without a null check.
     */
    private String reason = "";

    public JourneyEditDraft(
            int teamMemberId,
            String teamMemberName,
            String employeeTimezone,
            List<JourneyHistoryItem> items
    ) {
        this.teamMemberId = teamMemberId;
        this.teamMemberName = teamMemberName;
        this.employeeTimezone = employeeTimezone;
        entries = new ArrayList<>();

        for (JourneyHistoryItem item : items) {
            // Both flags must hold. A selected item that is not selectable is left out without
            // notice, so the entry count can be lower than the number of selected rows.
            if (item.isSelected() && item.isSelectable()) {
                entries.add(new Entry(
                        item.getDate(),
                        item.getJourneyId(),
                        item.getOriginalStatus(),
                        item.getUtcTime(),
                        item.getTitle(),
                        item.getSubtitle()
                ));
            }
        }
    }

    public int getTeamMemberId() {
        return teamMemberId;
    }

    public String getTeamMemberName() {
        return teamMemberName;
    }

    public String getEmployeeTimezone() {
        return employeeTimezone;
    }

    public List<Entry> getEntries() {
        // Read-only view, so callers cannot add or remove entries, but each Entry stays mutable
        // through setNewTimeUtc.
        return Collections.unmodifiableList(entries);
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = (reason == null) ? "" : reason;
    }

    /**
     * Checks run in a fixed order and the first failure wins: no entries, invalid timezone, blank
     * reason, then for each entry in turn missing metadata, missing new time and unchanged minute.
     * Returns null only when every check passes.
     */
    public String validateForConfirmation() {
        if (entries.isEmpty()) {
            return "Nenhuma marcação foi selecionada.";
        }
        if (!JourneyTimezoneValidator.isValidIanaTimezone(employeeTimezone)) {
            return "O fuso oficial do colaborador ainda não está disponível.";
        }
        if (reason.trim().isEmpty()) {
            return "Informe o motivo da solicitação.";
        }

        for (Entry entry : entries) {
            if (entry.getJourneyId() == null
                    || entry.getStatus() == null
                    || entry.getOldTimeUtc() == null) {
                return "Não é possível confirmar: os metadados UTC da marcação ainda não estão disponíveis.";
            }
            if (entry.getNewTimeUtc() == null) {
                return "Escolha um novo horário para todas as marcações.";
            }
            // Reached only after both times were checked for null, which matters because
            // sameDisplayedMinute unboxes them.
            if (sameDisplayedMinute(entry.getNewTimeUtc(), entry.getOldTimeUtc())) {
                return "O novo horário deve ser diferente do horário original.";
            }
        }
        return null;
    }

    /**
     * Compares whole minutes counted from epoch seconds. floorDiv rounds toward negative infinity,
     * so negative values group consistently. For example, 1000 and 1019 both give 16 and count as
     * the same minute, while 1019 and 1020 give 16 and 17 and pass.
     */
    private boolean sameDisplayedMinute(Long newTimeUtc, Long oldTimeUtc) {
        return Math.floorDiv(newTimeUtc, 60L) == Math.floorDiv(oldTimeUtc, 60L);
    }

    public static final class Entry {
        private final String date;
        private final Integer journeyId;
        private final Integer status;
        private final Long oldTimeUtc;
        private final String oldTimeDisplay;
        private final String statusDisplayText;
        /**
         * Null until the user picks a time. It is the only mutable field of an entry.
         */
        private Long newTimeUtc;

        private Entry(
                String date,
                Integer journeyId,
                Integer status,
                Long oldTimeUtc,
                String oldTimeDisplay,
                String statusDisplayText
        ) {
            this.date = date;
            this.journeyId = journeyId;
            this.status = status;
            this.oldTimeUtc = oldTimeUtc;
            this.oldTimeDisplay = oldTimeDisplay;
            this.statusDisplayText = statusDisplayText;
        }

        public String getDate() {
            return date;
        }

        public Integer getJourneyId() {
            return journeyId;
        }

        public Integer getStatus() {
            return status;
        }

        public Long getOldTimeUtc() {
            return oldTimeUtc;
        }

        public String getOldTimeDisplay() {
            return oldTimeDisplay;
        }

        public String getStatusDisplayText() {
            return statusDisplayText;
        }

        public Long getNewTimeUtc() {
            return newTimeUtc;
        }

        public void setNewTimeUtc(Long newTimeUtc) {
            this.newTimeUtc = newTimeUtc;
        }
    }
}
