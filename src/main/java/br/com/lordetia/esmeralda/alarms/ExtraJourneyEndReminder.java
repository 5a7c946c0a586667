package br.com.lordetia.esmeralda.alarms;

/**
 * Alarm to schedule notifications to remind user that an extra journey ends in a specified amount
 * of time.
 */
public class ExtraJourneyEndReminder extends JourneyReminder {
    @Override
    protected String getJourneyType() {
        return "a jornada extra";
    }

    @Override
    protected String getJourneyPeriod() {
        return "término";
    }

    @Override
    protected boolean repeatAlarm() {
        // Like the journey-end reminder, it keeps reminding until the extra journey is closed.
        return true;
    }
}
