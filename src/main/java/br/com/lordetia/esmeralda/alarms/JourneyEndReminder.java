package br.com.lordetia.esmeralda.alarms;

/**
 * Alarm to schedule notifications to remind user that a journey ends in a specified amount of time.
 */
public class JourneyEndReminder extends JourneyReminder {
    @Override
    protected String getJourneyType() {
        return "a jornada";
    }

    @Override
    protected String getJourneyPeriod() {
        return "término";
    }

    @Override
    protected boolean repeatAlarm() {
        // Only the journey-end reminder schedules repeating follow-ups after its first
        // notification.
        return true;
    }
}
