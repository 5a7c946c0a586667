package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

/**
 * One row of the journey history list: a day header (title = date, subtitle = weekday) or a
 * journey mark (title = time, subtitle = status text). Only journey rows built as selectable can
 * be selected for an edition request; the selection lives on the item.
 */
public class JourneyHistoryItem {
    private static final String TAG = JourneyHistoryItem.class.getSimpleName();

    /**
     * The value is the adapter's view type.
     */
    public enum Type {
        DAY(0),
        JOURNEY(1);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String title;
    private final String subtitle;
    private final Type type;
    private final String date;
    private final Integer journeyId;
    private final Integer originalStatus;
    /**
     * Epoch seconds, or null when the server sent no UTC time.
     */
    private final Long utcTime;
    private final boolean selectable;
    private boolean selected;

    /**
     * A row without journey data, such as a day header. It can never be selected.
     */
    public JourneyHistoryItem(String title, String subtitle, Type type) {
        this(title, subtitle, type, null, null, null, null, false);
    }

    public JourneyHistoryItem(String title, String subtitle, Type type, String date, Integer journeyId,
                              Integer originalStatus, Long utcTime, boolean selectableForEdit) {
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.date = date;
        this.journeyId = journeyId;
        this.originalStatus = originalStatus;
        this.utcTime = utcTime;
        this.selectable = type == Type.JOURNEY && selectableForEdit;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Type getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public Integer getJourneyId() {
        return journeyId;
    }

    public Integer getOriginalStatus() {
        return originalStatus;
    }

    public Long getUtcTime() {
        return utcTime;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * A row that is not selectable stays unselected.
     */
    public void setSelected(boolean selected) {
        this.selected = selected && selectable;
    }

    public void toggleSelected() {
        setSelected(!selected);
    }
}
