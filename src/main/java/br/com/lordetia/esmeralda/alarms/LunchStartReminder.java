package br.com.lordetia.esmeralda.alarms;

/**
 * Alarm to schedule notifications to remind user that lunch starts in a specified amount of time.
 */
public class LunchStartReminder extends JourneyReminder {
    @Override
    protected String getJourneyType() {
        return "o almoço";
    }

    @Override
    protected String getJourneyPeriod() {
        return "início";
    }

    @Override
    protected boolean repeatAlarm() {
        return false;
    }
}
