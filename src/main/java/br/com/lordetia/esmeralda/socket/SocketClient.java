package br.com.lordetia.esmeralda.socket;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.util.Base64;
import android.util.Log;

import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMBlockedAppList;
import br.com.lordetia.esmeralda.data.TMCustomRestrictionList;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.rest.EsmeraldaWebserviceClient;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.SocketResponse;
import br.com.lordetia.esmeralda.runtime.SyncRuntime;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote-administration session that the server opens with a push (CreateSocket): a support user
 * (userId) and a room (roomId) on the server side. The app never listens on a port.
 *
 * Transport: one HTTP request from the device, POST {WEBSERVICE_URL}/mobile/socket with the
 * webservice headers and the body {"userId", "roomId"}. The server keeps the response open and
 * writes one command per line, each a JSON object {"id", "command", ...parameters}. The session
 * ends when the response ends, on the command "close", or after IDLE_TIMEOUT without a line (an
 * empty line keeps it alive). Each answer goes out through SocketResponse (POST
 * /mobile/socket_response) as {"userId", "roomId", "id", "command", "ack", "result" | "error"}.
 *
 * Commands (what the app's toolkit for the socket does):
 *   wifi_list                                   scanned networks with their security and status
 *   wifi_add {ssid, password, security}         WifiUtil.addNetwork
 *   wifi_connect {ssid, security}               connect to a saved network
 *   wifi_remove {ssid, security}                remove a saved network
 *   db_select {packageName, database, table, columns[], where, orderBy, start, max}
 *                                               SyncRuntime.selectQuery (rows of text)
 *   db_query {packageName, database, query}     SyncRuntime.execQuery (rows of text)
 *   image {path, maxArea, quality}              the image resized to about maxArea pixels, JPEG, Base64
 *   app_icon {packageName, maxArea}             the app's icon, PNG, Base64
 *   custom_restrictions                         the active custom restrictions
 *   blocked_apps                                the blocked apps
 *   user_restriction {restriction, value | delete}    set (or drop) a user restriction over the socket
 *   custom_restriction {restriction, value | delete}  set (or drop) a custom restriction over the socket
 *   close                                       ends the session
 */
public class SocketClient {
    private static final String TAG = SocketClient.class.getSimpleName();

    private static final long IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    /**
     * Rooms with a session running, so a repeated push does not open a second one.
     */
    private static final Set<String> openRooms = Collections.synchronizedSet(new HashSet<>());

    private final String userId;

    public SocketClient(String userId) {
        this.userId = userId;
    }

    /**
     * Starts the session on its own thread and returns at once.
     */
    public void openSocket(Context context, String roomId) throws JSONException {
        JSONObject join = new JSONObject();
        join.put("userId", userId);
        join.put("roomId", roomId);

        if (!openRooms.add(roomId)) {
            Log.i(TAG, "[openSocket] room " + roomId + " already open");
            return;
        }

        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                run(appContext, roomId, join);
            } finally {
                openRooms.remove(roomId);
            }
        }, TAG + "-" + roomId).start();
    }

    private void run(Context context, String roomId, JSONObject join) {
        EsmeraldaWebserviceClient client = new EsmeraldaWebserviceClient(context);
        OkHttpClient httpClient = client.createClient(context);
        httpClient.setReadTimeout(IDLE_TIMEOUT, TimeUnit.MILLISECONDS);

        Request request = new Request.Builder()
                .url(client.createEndpoint("socket"))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        join.toString()))
                .build();

        Log.i(TAG, "[run] opening room " + roomId);
        try {
            Response response = httpClient.newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "[run] refused: HTTP " + response.code());
                    return;
                }

                BufferedSource source = response.body().source();
                for (String line; (line = source.readUtf8Line()) != null; ) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }

                    JSONObject command;
                    try {
                        command = new JSONObject(line);
                    } catch (JSONException e) {
                        Log.e(TAG, "[run] not a command: " + line);
                        continue;
                    }

                    // Lines without a command (e.g. a plain {"ack":true}) carry nothing to do.
                    String name = command.optString("command", null);
                    if (name == null) {
                        continue;
                    }
                    if (name.equals("close")) {
                        break;
                    }
                    execute(context, roomId, name, command);
                }
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            Log.e(TAG, "[run] room " + roomId + " closed: " + e.getMessage());
        }
        Log.i(TAG, "[run] room " + roomId + " ended");
    }

    private void execute(Context context, String roomId, String name, JSONObject command) {
        Log.i(TAG, "[execute] " + name);
        try {
            switch (name) {
                case "wifi_list":
                    // Answered when the scan results arrive.
                    WifiUtil.getWifiList(context, results ->
                            answer(context, roomId, command, wifiList(context, results), null));
                    return;
                case "wifi_add":
                    answer(context, roomId, command, WifiUtil.addNetwork(context,
                            command.getString("ssid"), command.optString("password", null),
                            command.getString("security")), null);
                    return;
                case "wifi_connect":
                    answer(context, roomId, command, WifiUtil.connectToNetwork(context,
                            savedNetwork(context, command)), null);
                    return;
                case "wifi_remove":
                    answer(context, roomId, command, WifiUtil.removeNetwork(context,
                            savedNetwork(context, command).networkId), null);
                    return;
                case "db_select":
                    answer(context, roomId, command, rows(SyncRuntime.selectQuery(
                            command.getString("packageName"), command.getString("database"),
                            command.getString("table"), strings(command.getJSONArray("columns")),
                            command.optString("where", null), command.optString("orderBy", null),
                            command.optInt("start", 0), command.optInt("max", 100))), null);
                    return;
                case "db_query":
                    answer(context, roomId, command, rows(SyncRuntime.execQuery(
                            command.getString("packageName"), command.getString("database"),
                            command.getString("query"))), null);
                    return;
                case "image":
                    answer(context, roomId, command, base64(BitmapUtils.getByteArray(
                            BitmapUtils.resizeImage(new File(command.getString("path")),
                                    command.getInt("maxArea")),
                            Bitmap.CompressFormat.JPEG, command.optInt("quality", 80))), null);
                    return;
                case "app_icon": {
                    Bitmap icon = BitmapUtils.drawableToBitmap(context.getPackageManager()
                            .getApplicationIcon(command.getString("packageName")));
                    if (command.has("maxArea")) {
                        icon = BitmapUtils.resizeImage(icon, command.getInt("maxArea"));
                    }
                    answer(context, roomId, command, base64(BitmapUtils.getByteArray(icon,
                            Bitmap.CompressFormat.PNG, 100)), null);
                    return;
                }
                case "custom_restrictions":
                    answer(context, roomId, command,
                            TMCustomRestrictionList.getCustomRestrictionsJSON(context), null);
                    return;
                case "blocked_apps":
                    answer(context, roomId, command, blockedApps(context), null);
                    return;
                case "user_restriction": {
                    UserRestrictions restrictions = UserRestrictions.getInstance(context);
                    String restriction = command.getString("restriction");
                    if (command.optBoolean("delete", false)) {
                        restrictions.deleteSocketRestriction(restriction);
                    } else {
                        restrictions.changeSocketRestriction(restriction,
                                command.getBoolean("value"));
                    }
                    answer(context, roomId, command, true, null);
                    return;
                }
                case "custom_restriction": {
                    CustomRestrictions restrictions = CustomRestrictions.getInstance(context);
                    int restriction = command.getInt("restriction");
                    if (command.optBoolean("delete", false)) {
                        restrictions.deleteSocketRestriction(restriction);
                    } else {
                        restrictions.changeSocketRestriction(restriction,
                                command.getBoolean("value"));
                    }
                    answer(context, roomId, command, true, null);
                    return;
                }
                default:
                    answer(context, roomId, command, null, "Comando desconhecido: " + name);
            }
        } catch (Exception e) {
            // Missing parameters, permissions (PermissionNotGrantedException), root or shell
            // failures all go back as the command's error.
            Log.e(TAG, "[execute] " + name, e);
            answer(context, roomId, command, null,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Queues the answer to one command. A null error means success.
     */
    private void answer(Context context, String roomId, JSONObject command, Object result,
                        String error) {
        try {
            JSONObject answer = new JSONObject();
            answer.put("userId", userId);
            answer.put("roomId", roomId);
            answer.put("id", command.opt("id"));
            answer.put("command", command.optString("command"));
            answer.put("ack", error == null);
            if (error == null) {
                answer.put("result", result == null ? JSONObject.NULL : result);
            } else {
                answer.put("error", error);
            }
            RequestManager.getInstance(context).enqueue(new SocketResponse(context, answer));
        } catch (JSONException e) {
            Log.e(TAG, "[answer]", e);
        }
    }

    private static WifiConfiguration savedNetwork(Context context, JSONObject command)
            throws JSONException {
        WifiConfiguration configuration = WifiUtil.getWifiConfiguration(context,
                command.getString("ssid"), command.getString("security"));
        if (configuration == null) {
            throw new IllegalArgumentException("Rede não cadastrada: " + command.getString("ssid"));
        }
        return configuration;
    }

    private static JSONArray wifiList(Context context, List<ScanResult> results) {
        JSONArray list = new JSONArray();
        // null when scanning is not allowed on this device.
        if (results == null) {
            return list;
        }
        for (ScanResult result : results) {
            try {
                JSONObject network = new JSONObject();
                network.put("ssid", result.SSID);
                network.put("bssid", result.BSSID);
                network.put("security", WifiUtil.getNetworkSecurity(result.capabilities));
                network.put("level", result.level);
                network.put("status", WifiUtil.getNetworkStatus(context, result));
                list.put(network);
            } catch (JSONException e) {
                Log.e(TAG, "[wifiList]", e);
            }
        }
        return list;
    }

    private static JSONArray blockedApps(Context context) throws JSONException {
        JSONArray list = new JSONArray();
        for (PackageInfo info : TMBlockedAppList.getBlockedAppList(
                DBHelper.getInstance(context).getReadableDatabase())) {
            JSONObject app = new JSONObject();
            app.put("packageName", info.packageName);
            app.put("appName", info.applicationInfo.name);
            app.put("installTime", info.firstInstallTime);
            app.put("system", (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            app.put("uid", info.applicationInfo.uid);
            app.put("internet", info.requestedPermissions != null);
            app.put("version", info.versionName);
            list.put(app);
        }
        return list;
    }

    private static String[] strings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    private static JSONArray rows(List<String[]> rows) {
        JSONArray list = new JSONArray();
        for (String[] row : rows) {
            JSONArray values = new JSONArray();
            for (String value : row) {
                values.put(value);
            }
            list.put(values);
        }
        return list;
    }

    private static String base64(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Imagem inválida");
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
