package br.com.lordetia.esmeralda.events;

import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

/**
 * The data of an OS changed. mainData holds the new data; oldStatus is the status it had before.
 */
public class OSInfoChanged {
    private final MainData mainData;
    private final int oldStatus;

    public OSInfoChanged(MainData mainData, int oldStatus) {
        this.mainData = mainData;
        this.oldStatus = oldStatus;
    }

    public MainData getMainData() {
        return mainData;
    }

    public int getOldStatus() {
        return oldStatus;
    }
}
