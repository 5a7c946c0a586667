package br.com.lordetia.esmeralda.alarms;

/**
 * Alarm to schedule notifications to remind user that lunch ends in a specified amount of time.
 */
public class LunchEndReminder extends JourneyReminder {
    @Override
    protected String getJourneyType() {
        return "o almoço";
    }

    @Override
    protected String getJourneyPeriod() {
        return "término";
    }

    @Override
    protected boolean repeatAlarm() {
        return false;
    }
}
