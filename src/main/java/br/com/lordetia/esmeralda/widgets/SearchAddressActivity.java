/*
 * Lets the user type an address, pick a match returned by a web geocoding service, and hands the
 * choice back to the caller as the activity result. Each edit updates currentText and the status
 * bar, and the AutoCompleteTextView runs AutoCompleteAdapter's filter. On a worker thread,
 * performFiltering waits, drops queries that are no longer current, calls the service and parses a
 * JSON array into Address objects. publishResults runs on the UI thread and either swaps the
 * adapter's list or shows a message, reading outcome codes packed into FilterResults.count.
 * Tapping a suggestion puts its text and coordinates into the result Intent under the four public
 * keys and finishes.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.lordetia.esmeralda.BuildConfig;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.temp_rory.BaseActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAddressActivity extends BaseActivity {

    private static final String TAG = SearchAddressActivity.class.getCanonicalName();

    /**
     * These are the extra keys of the result Intent set on item click: ADDRESS and ADDITIONAL_INFO
     * hold strings, and LATITUDE and LONGITUDE hold doubles.
     */
    public static final String ADDRESS = "ADDRESS";
    public static final String ADDITIONAL_INFO = "ADDITIONAL_INFO";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";

    private ConstraintLayout status;
    private ProgressBar statusLoading;
    private TextView statusLabel;

    private AutoCompleteTextView search;
    // Copy of the field's text, updated on the UI thread and read by the filter thread.
    private volatile String currentText = "";
    /**
     * These negative codes go into FilterResults.count when a query fails, and publishResults maps
     * each one to a message. They lie between 0 and -1000, the count used for discarded queries,
     * so the range check in publishResults can tell the two apart.
     */
    private static final int ERROR_INTERNAL = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_TIMEOUT = -3;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        search = (AutoCompleteTextView) findViewById(R.id.search_address);

        status = (ConstraintLayout) findViewById(R.id.status);
        statusLoading = (ProgressBar) findViewById(R.id.loading);
        statusLabel =  (TextView) findViewById(R.id.status_label);

        final AutoCompleteAdapter adapter = new AutoCompleteAdapter(this);
        search.setAdapter(adapter);

        search.addTextChangedListener(new TextWatcher() {

            private String textBefore;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentText = s.toString();

                // With three or more characters a query is expected, so the searching status is
                // shown; shorter text hides the status bar. Example: typing "rua" shows it, and
                // deleting back to "ru" hides it.
                if (s.length() > 2) {
                    setLoading(true);
                } else {
                    setLoading(false);
                }

                // When the text really changed, suggestions for the previous text are hidden until
                // publishResults delivers new ones. textBefore was captured by beforeTextChanged
                // for this same edit.
                if (!s.toString().equals(textBefore)) {
                    search.dismissDropDown();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // getItemAtPosition goes through the adapter's overridden getItem, so this is the
                // Address from the current data list.
                Address addr = (Address) parent.getItemAtPosition(position);

                Intent resultData = new Intent();

                resultData.putExtra(ADDRESS, addr.getAddress());
                resultData.putExtra(ADDITIONAL_INFO, addr.getAdditionalInfo());
                resultData.putExtra(LATITUDE, addr.getLatitude());
                resultData.putExtra(LONGITUDE, addr.getLongitude());

                // RESULT_OK with the four extras is the only result this activity sets, so leaving
                // any other way gives the caller no data.
                setResult(RESULT_OK, resultData);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focusing the field and forcing the soft keyboard visible on every resume lets the user
        // type at once.
        search.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Shows the status bar with the searching label and spinner, or hides the whole bar. Either
     * way it replaces any message left by showError.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            statusLabel.setText("Pesquisando endereços...");
            statusLoading.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);

        } else {
            status.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the status bar visible with the given message but hides the spinner with INVISIBLE, so
     * the label keeps its position.
     */
    private void showError(String error) {
        statusLabel.setText(error);
        statusLoading.setVisibility(View.INVISIBLE);
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Backs the list with its own data list rather than ArrayAdapter's storage. getCount, getItem
     * and getView all read data, which publishResults replaces on each successful response.
     */
    private class AutoCompleteAdapter extends ArrayAdapter<Address> implements Filterable {

        /**
         * The request URL is built once per adapter and ends in "q=", so each query only has to be
         * encoded and appended.
         */
        private String server;

        /**
         * Current suggestions. publishResults replaces this reference instead of mutating the
         * list, so the list built on the worker thread is handed over whole.
         */
        private ArrayList<Address> data = new ArrayList<>();

        AutoCompleteAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
            List<String> options = new ArrayList<>();

            // The last confirmed location is read only once, so the coordinates sent are those
            // known when the screen opened. Example: at -23.5, -46.6 the URL becomes
            // WEBSERVICE_URL + "/mobile/geocode?lat=-23.5&lng=-46.6&q="; without a location it is
            // WEBSERVICE_URL + "/mobile/geocode?q=".
            Location actual = LocationManager.getLastConfirmedLocation(context);
            if (actual != null) {
                options.add("lat=" + actual.getLatitude());
                options.add("lng=" + actual.getLongitude());
            }

            options.add("q=");
            server = BuildConfig.WEBSERVICE_URL + "/mobile/geocode?" + TextUtils.join("&", options);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The superclass inflates or reuses simple_list_item_2 and writes getItem's toString,
            // which is the query, into text1. The lines below overwrite it with the first address
            // line and hide the second line.
            View item = super.getView(position, convertView, parent);
            TextView line1 = (TextView) item.findViewById(android.R.id.text1);
            TextView line2 = (TextView) item.findViewById(android.R.id.text2);

            Address value = data.get(position);

            line1.setText(value.getAddress());
            line2.setVisibility(View.GONE);

            return item;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Address getItem(int position) {
            return data.get(position);
        }

        /**
         * Returns the string under the key, or "" when the key is missing or the lookup throws.
         * This lets an entry without secondLine still parse.
         */
        private String getStringOrEmpty(JSONObject json, String value) {
            String returnValue;

            try {
                returnValue = json.getString(value);

            } catch (Exception ex) {
                returnValue = "";
            }

            return returnValue;
        }

        private void addIfNotEmpty(List<String> items, String value) {
            if (!value.isEmpty()) {
                items.add(value);
            }
        }

        @Override
        public Filter getFilter() {

            // A new Filter is built on each call. performFiltering runs on the Filter's worker
            // thread, and publishResults runs on the UI thread with its return value.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    // A null constraint skips the request and leaves the default count of 0, which
                    // publishResults treats as no results.
                    if (constraint != null) {

                        InputStream inputStream = null;
                        HttpURLConnection connection = null;

                        try {
                            // Wait before querying; queries that are no longer the current text are discarded.
                            ManagerUtils.waitFor(2000);

                            // A discarded query gets count -1000, which matches no branch in
                            // publishResults, so the list and status bar are left for the newer
                            // query. Example: if "rua a" is typed and then "rua ab" during the
                            // wait, the "rua a" request stops here.
                            if (!constraint.toString().equals(currentText)) {
                                Log.d(TAG, "Descartando pesquisa atrasada: (" + constraint.toString() + "), atual = ("+currentText+")");

                                results.count = -1000;
                                return results;
                            }

                            // URLEncoder applies form encoding, so "rua das flores" is appended as
                            // "rua+das+flores".
                            String encoded = server + URLEncoder.encode(constraint.toString(), "utf-8");

                            Log.d(TAG, "encoded="+encoded);

                            URL url = new URL(encoded);
                            connection = (HttpURLConnection) url.openConnection();

                            // The value returned by Device.getEncryptedIMEI is sent in an "imei"
                            // request header.
                            connection.setRequestProperty("imei", Device.getEncryptedIMEI(getContext()));

                            // getResponseCode sends the request, and the body is then read from
                            // the same connection.
                            Log.d(TAG, "HTTP CODE="+connection.getResponseCode());

                            inputStream = connection.getInputStream();
                            // Lines are concatenated without newlines. JSON treats line breaks
                            // between tokens as whitespace, so parsing does not depend on them.
                            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);

                            StringBuilder responseStrBuilder = new StringBuilder();

                            String inputStr;
                            while ((inputStr = streamReader.readLine()) != null) {
                                responseStrBuilder.append(inputStr);
                            }

                            // The check runs again after the download, since the user may have
                            // typed while the request was in flight.
                            if (!constraint.toString().equals(currentText)) {
                                Log.d(TAG, "Descartando resultado atrasado: (" + constraint.toString() + "), atual = ("+currentText+")");

                                results.count = -1000;
                                return results;
                            }

                            JSONArray json = new JSONArray(responseStrBuilder.toString());

                            // An empty array returns the default count of 0, which publishResults
                            // shows as a request to be more specific.
                            if (json.length() == 0) {
                                Log.d(TAG, "Nenhum resultado retornado");
                                return results;
                            }

                            Log.d(TAG, "size="+json.length()+"");

                            ArrayList<Address> addrs = new ArrayList<>();

                            for (int i = 0; i < json.length(); i++) {
                                JSONObject address = json.getJSONObject(i);

                                String firstLine = getStringOrEmpty(address,"firstLine");
                                String secondLine = getStringOrEmpty(address,"secondLine");

                                // getDouble throws when lat or lng is missing or not numeric. The
                                // generic catch below then turns the whole response into
                                // ERROR_INTERNAL.
                                double lat = address.getDouble("lat");
                                double lng = address.getDouble("lng");

                                // The query is stored with each Address, so its toString keeps the
                                // typed text in the field when AutoCompleteTextView fills it on
                                // selection.
                                addrs.add(new Address(firstLine, secondLine, constraint.toString(), lat, lng));
                            }

                            results.values = addrs;
                            results.count = addrs.size();

                        } catch (FileNotFoundException ex) {
                            results.count = ERROR_TIMEOUT;

                        } catch (SocketException | UnknownHostException ex) {
                            results.count = ERROR_CONNECTION;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ACRA.getErrorReporter().handleException(ex);

                            results.count = ERROR_INTERNAL;

                        } finally {

                            // This cleanup runs on every path, including the early discard
                            // returns, so the stream and connection are released each time.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    ACRA.getErrorReporter().handleException(ex);
                                }
                            }

                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A positive count replaces data with the parsed list, refreshes the drop-down
                    // and hides the status bar.
                    if (results != null && results.count > 0) {
                        data = (ArrayList<Address>) results.values;
                        notifyDataSetChanged();
                        setLoading(false);

                    } else if (results.count == 0) {
                        data = new ArrayList<>();
                        notifyDataSetChanged();
                        showError("Por favor, seja mais específico");

                    } else if (results.count < 0 && results.count > -1000) {
                        data = new ArrayList<>();
                        notifyDataSetInvalidated();

                        if (results != null && results.count < 0) {
                            if (results.count == ERROR_TIMEOUT) {
                                showError("Conexão intermitente. Tente mais tarde");

                            } else if (results.count == ERROR_CONNECTION) {
                                showError("Verifique sua conexão com a Internet");

                            } else {
                                showError("Erro ao realizar a busca");
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * A suggestion entry holding the first and second response lines, the query that produced it,
     * and its coordinates.
     */
    private class Address {

        private String address;
        private String additionalInfo;
        private String query;
        private double latitude;
        private double longitude;

        public Address(String address, String additionalInfo, String query, double latitude, double longitude) {
            this.address = address;
            this.additionalInfo = additionalInfo;
            this.query = query;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        @NonNull
        @Override
        public String toString() {
            return query;
        }
    }

}
