/*
 * Holds one message tab: the text returned by getTitle paired with the fragment shown for that
 * tab, both set once in the constructor.
 */
package br.com.lordetia.esmeralda.temp_rory.message;

import androidx.fragment.app.Fragment;

@SuppressWarnings("FieldCanBeLocal")
public class MessagePageList {

        private String message;
        @SuppressWarnings("rawtypes")
        private Fragment fragment;

        public MessagePageList(String message, Fragment fragment) {
            this.message  = message;
            this.fragment = fragment;
        }

        public String getTitle() {
            return message;
        }

        public Fragment getFragment() {
            return fragment;
        }
}
