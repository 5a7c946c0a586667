package br.com.lordetia.esmeralda.manager.interfaces;

import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;

/**
 * A watcher of one device setting. While registered it reports every check of the setting to its
 * listener, as a new SettingChangeListener describing the setting at that moment.
 */
public interface SettingInterface {

    interface OnSettingChangedListener {
        void onSettingChanged(SettingChangeListener settingChangeListener);
    }

    void register(OnSettingChangedListener listener);

    void unregister();

    SettingChangeListener getSettingChangeListener();
}
