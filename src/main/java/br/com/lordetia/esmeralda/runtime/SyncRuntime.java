/*
 * Runs shell commands either as root, through the command that UserRestrictions supplies, or as
 * plain sh. An instance keeps one shell open: send writes lines to it, sendWait cuts each answer
 * out with echoed markers, and openDatabase followed by sendQuery drives sqlite3 inside that same
 * shell. The static helpers start a one-shot process instead. They drain stderr while a separate
 * thread collects stdout, and they throw if stderr held anything. The query helpers wrap columns
 * in hex(), then split the output on newlines and pipes and decode it back.
 */
package br.com.lordetia.esmeralda.runtime;

import android.content.Context;
import android.os.Build;

import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SyncRuntime {
    @SuppressWarnings("unused")
    private static final String TAG = SyncRuntime.class.getName();
    private BufferedWriter mWriter;
    private BufferedReader mReader;
    private BufferedReader mError;

    private static String getRootCmd(Context context) {
        return UserRestrictions.getInstance(context).getRootCmd();
    }

    public static String getRemountCmd(String mode, String partition) {
        StringBuilder sb = new StringBuilder();

        sb.append("mount -o ");

        // From Android N on, the mode comes before remount; before that, it comes after. For
        // example, ("rw", "system") on API 24 gives mount -o rw,remount '/system'.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sb.append(mode + ",remount");
        } else {
            sb.append("remount," + mode);
        }

        sb.append(" ").append(shellQuote("/" + partition));

        return sb.toString();
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' (close, escaped quote, reopen),
     * so it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static void sendCmdSequence(Context context, String[] cmds) throws IOException {
        sendCmdSequence(getRootCmd(context), cmds);
    }

    /**
     * Writes each command as its own line and then closes stdin. It neither waits for the process
     * nor reads its output.
     */
    private static void sendCmdSequence(String runnable, String[] cmds) throws IOException {
        Process process = Runtime.getRuntime().exec(runnable);
        BufferedWriter writer =  new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

        for (String cmd : cmds) {
            writer.write(cmd, 0, cmd.length());
            writer.newLine();
            writer.flush();
        }

        writer.close();
    }

    public SyncRuntime(Context context, boolean root) throws IOException {
        // Root mode uses the configured root command, while the static send helpers use su.
        String runnable = root ? getRootCmd(context) : "sh";

        Process process = Runtime.getRuntime().exec(runnable);

        mWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        mReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        mError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    }

    public void send(String msg) throws IOException {
        mWriter.write(msg, 0, msg.length());
        mWriter.newLine();
        mWriter.flush();
    }

    /**
     * After the command, a marker is echoed to stderr and stderr is read up to it; a second
     * marker is echoed to stdout and stdout is read up to that meanwhile, on its own thread, so a
     * command whose output fills the pipe is not left blocked. Any stderr text throws, and that
     * stdout is dropped.
     */
    public String sendWait(String msg) throws IOException {
        send(msg);

        // Both markers run after the command in the same shell, so each lands after all of the
        // command's output on its own stream.
        send(">&2 echo '\\0'");
        send("echo '\\0'");

        // Read result
        FutureTask<String> result = new FutureTask<>(() -> readUpToMarker(mReader));

        // Started before stderr is read, so both pipes drain at the same time.
        new Thread(result).start();

        // Read error
        StringBuilder builder = new StringBuilder(readUpToMarker(mError));

        if (builder.length() == 0) {
            builder.append(get(result));
        } else {
            // The failed command's stdout is read up to its marker too and dropped, so the next
            // call doesn't return it.
            get(result);

            throw new IOException(builder.toString());
        }

        return builder.toString();
    }

    /**
     * The lines before the marker, each ending in a newline.
     */
    private static String readUpToMarker(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();

        String line;

        for (;;) {
            line = reader.readLine();

            if (line == null) {
                throw new IOException("Shell closed before the marker");
            }

            // The marker is a line made of one NUL character. Text before it on the same line is
            // kept as an ordinary line, not treated as the marker.
            if (line.equals("\0")) {
                break;
            }

            builder.append(line);
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Unlike readError, this treats end of stream as an error instead of returning null.
     */
    public String readLine() throws IOException {
        String line = mReader.readLine();

        if (line == null) {
            throw new IOException("Shell closed before the answer");
        }

        return line;
    }

    public String readError() throws IOException {
        return mError.readLine();
    }

    public long getSystemPartitionSize() throws IOException {
        // Only the first line of the answer is read and passed to parseResult.
        send("df | grep /system | awk '{print $2}'");
        return parseResult(readLine());
    }

    public long getSystemPartitionFree() throws IOException {
        send("df | grep /system | awk '{print $4}'");
        return parseResult(readLine());
    }

    public void close() throws IOException {
        closeWriter();
        closeReader();
    }

    public void closeWriter() throws IOException {
        mWriter.close();
    }

    public void closeReader() throws IOException {
        mReader.close();
        mError.close();
    }

    /**
     * A trailing K, M or G scales the number by 1024, 1024² or 1024³; otherwise the whole text is
     * parsed. For example, "1.5G" gives 1.5 × 1073741824 = 1610612736, "512M" gives 536870912, and
     * "2048" gives 2048. The multiplication is done in float. An empty string throws from charAt.
     */
    public static long parseResult(String output) {
        long typeFactor = 1;

        int pos = 1;
        switch (output.charAt(output.length() - 1)) {
            case 'K':
                typeFactor = 1024;
                break;
            case 'M':
                typeFactor = 1024 * 1024;
                break;
            case 'G':
                typeFactor = 1024 * 1024 * 1024;
                break;
            default:
                pos = 0;
        }

        float value = Float.parseFloat(output.substring(0, output.length() - pos));

        return (long) (value * typeFactor);
    }

    public static byte[] sendCmd(Context context, boolean root, String command) throws IOException {
        String runnable = root ? getRootCmd(context) : "sh";

        // Passed as an argument array with -c, so the command string reaches the shell as one
        // argument.
        Process process = Runtime.getRuntime().exec(new String[] {
                runnable, "-c", command
        });

        InputStream inputStream = process.getInputStream();
        InputStream errorStream = process.getErrorStream();

        byte[] buffer =  new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        FutureTask<byte[]> result = readAll(inputStream);

        // Stderr is drained fully while stdout is read on its own thread, so a command whose
        // output fills the pipe is not left blocked; any stderr bytes throw with that text and
        // stdout is discarded.
        for (int len; -1 != (len = errorStream.read(buffer));) {
            outputStream.write(buffer, 0, len);
        }

        errorStream.close();

        // Stdin is never written or closed here, so the command must not wait for input.
        if (outputStream.size() > 0) {
            inputStream.close();
            throw new IOException(new String(outputStream.toByteArray()));
        }

        outputStream.write(get(result));

        inputStream.close();

        return outputStream.toByteArray();
    }

    public static void installApk(Context context, boolean root, String apk) throws IOException {
        try {
            sendCmd(context, root, "pm install -r " + shellQuote(apk));
        } catch (IOException ex) {
            // Only stderr text holding both INSTALL and FAILED is rethrown. Any other IOException
            // is swallowed, and the method returns as if the install succeeded.
            if (ex.getMessage().contains("INSTALL") && ex.getMessage().contains("FAILED")) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    public static String getFilePath(Context context, String fileName) throws IOException {
        // Runs a non-root shell and returns the first PATH entry, in PATH order, that holds a file
        // with this name.
        byte[] str = sendCmd(context, false, "echo $PATH");

        String[] paths = new String(str).trim().split(":");

        File file;

        for (String path : paths) {
            file = new File(path, fileName);

            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }

        throw new IOException("File " + fileName + " not found!");
    }

    public static void mvFile(Context context, String srcFile, String dstFile) throws IOException {
        mvFile(getRootCmd(context), srcFile, dstFile);
    }

    /**
     * The partition is the first path component: "/system/app/x.apk" splits into "", "system",
     * "app" and "x.apk", so /system is remounted read-write before the mv. srcFile must therefore
     * be absolute.
     */
    public static void mvFile(String runnable, String srcFile, String dstFile) throws IOException {
        sendCmdSequence(runnable, new String[] {
                getRemountCmd("rw", srcFile.split(File.separator)[1]),
                "mv " + shellQuote(srcFile) + " " + shellQuote(dstFile)
        });
    }

    public void openDatabase(String packageName, String database) throws IOException {
        // Starts sqlite3 inside the held shell, so later send and sendQuery lines go to sqlite3
        // until it exits.
        send("sqlite3 " + shellQuote(Device.getDatabasesDir(packageName) + "/" + database));
    }

    public List<String[]> sendQuery(String query) throws IOException {
        send(query + ";");
        // SELECT NULL prints an empty line, which the loop below takes as the end of the query's
        // rows.
        send("SELECT NULL;");

        String line;

        List<String[]> results = new ArrayList<>();

        for (;;) {
            line = readLine();

            if (line.isEmpty()) {
                break;
            }

            // Rows are split on pipes but not hex-decoded.
            results.add(parseQueryLine(line, false));
        }

        // Error text is checked only if it is already available to read, and only its first line
        // is thrown.
        if (mError.ready()) {
            throw new IOException(readError());
        }

        return results;
    }

    private static String getProg(boolean root) {
        // Root here always means su, whatever command UserRestrictions holds.
        return root ? "su" : "sh";
    }

    public static byte[] send(boolean root, String[] commands) throws IOException {
        Process process = Runtime.getRuntime().exec(getProg(root));
        OutputStream outputStream =  process.getOutputStream();

        for (String command : commands) {
            outputStream.write((command + "\n").getBytes());
            outputStream.flush();
        }

        // Closing stdin lets the shell exit after the last command, which getResult needs because
        // it reads both streams to their end.
        outputStream.close();

        return getResult(process);
    }

    public static byte[] send(boolean root, String command) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[] {
                getProg(root), "-c", command
        });

        return getResult(process);
    }

    private static byte[] getResult(Process process) throws IOException {
        InputStream inputStream = process.getInputStream();
        InputStream errorStream = process.getErrorStream();

        byte[] buffer = new byte[1024];

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Stdout is read on its own thread meanwhile, as in sendCmd.
        FutureTask<byte[]> result = readAll(inputStream);
        int len;

        while (-1 != (len = errorStream.read(buffer))) {
            outputStream.write(buffer, 0, len);
        }

        // Any stderr output throws with that text, and stdout is dropped even when the command
        // also printed there.
        if (outputStream.size() > 0) {
            inputStream.close();
            errorStream.close();

            throw new IOException(new String(outputStream.toByteArray()));
        }

        errorStream.close();

        outputStream.write(get(result));

        inputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Reads the stream to its end on a thread of its own; get gives the bytes.
     */
    private static FutureTask<byte[]> readAll(InputStream inputStream) {
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            for (int len; -1 != (len = inputStream.read(buffer));) {
                outputStream.write(buffer, 0, len);
            }

            return outputStream.toByteArray();
        });

        new Thread(task).start();

        return task;
    }

    private static <T> T get(FutureTask<T> task) throws IOException {
        try {
            // A failure inside the task comes back as an IOException wrapping its cause, and
            // interruption becomes an InterruptedIOException.
            return task.get();
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    public static List<String[]> selectQuery(String packageName, String database, String table,
            String[] columns, String where, String orderBy, int start, int maxReturn) throws IOException {
        StringBuilder query = new StringBuilder("SELECT ");

        // Each column is wrapped in hex(), and "x AS y" becomes "hex(x) AS y". Hex values hold
        // only hex digits, so a pipe or newline in the data cannot break the row and column split.
        for (String val : columns) {
            int asPos = val.indexOf(" AS ");

            if (asPos != -1) {
                query.append("hex(").append(val.substring(0, asPos)).append(")");
                query.append(val.substring(asPos));
            } else {
                query.append("hex(").append(val).append(")");
            }

            query.append(", ");
        }

        // Swaps the trailing ", " for the FROM clause. For example, {"name", "_id AS id"} on table
        // t with start 0 and maxReturn 10 gives SELECT hex(name), hex(_id) AS id FROM t LIMIT
        // 0,10.
        query.replace(query.length() - 2, query.length(), " FROM " + table);

        if (where != null) {
            query.append(" WHERE ").append(where);
        }

        if (orderBy != null) {
            query.append(" ORDER BY ").append(orderBy);
        }

        // SQLite reads LIMIT a,b as offset a and row count b.
        query.append(" LIMIT ")
                .append(Integer.toString(start))
                .append(",")
                .append(Integer.toString(maxReturn));

        return convertQueryResult(sendQuery(packageName, database, query.toString()), true);
    }

    public static List<String[]> execQuery(String packageName, String database,
            String query) throws IOException {
        return convertQueryResult(sendQuery(packageName, database, query), false);
    }

    public static List<String[]> convertQueryResult(byte[] result, boolean hex) {
        List<String[]> results = new ArrayList<>();

        if (result.length > 0) {
            // One array per output line. Empty output gives an empty list, and split drops
            // trailing empty lines.
            String[] lines = new String(result).split("\\n");

            for (String line : lines) {
                results.add(parseQueryLine(line, hex));
            }
        }

        return results;
    }

    public static byte[] sendQuery(String packageName, String database,
            String query) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[] {
                getProg(true), "-c", "sqlite3 "
                        + shellQuote(Device.getDatabasesDir(packageName) + "/" + database)
        });
        OutputStream outputStream = process.getOutputStream();

        // The query ends with ";\n" and stdin is then closed, so sqlite3 runs this one statement
        // and exits.
        outputStream.write((query + ";\n").getBytes());
        outputStream.flush();
        outputStream.close();

        return getResult(process);
    }

    public static byte[] getFile(String path) throws IOException {
        // The whole file is read into memory as root.
        return send(true, "cat " + shellQuote(path));
    }

    public static String[] parseQueryLine(String line, boolean decode) {
        int val;
        List<String> value = new ArrayList<>();

        // The extra "| " puts a pipe after the last field. "a|b" becomes "a|b| ", which yields "a"
        // and "b", and the leftover " " has no pipe, so it ends the loop. An empty line yields one
        // empty field.
        line += "| ";

        for (;;) {
            if (-1 == (val = line.indexOf("|"))) {
                break;
            }

            if (decode) {
                value.add(hexToString(line.substring(0, val)));
            } else {
                value.add(line.substring(0, val));
            }

            line = line.substring(val + 1);
        }

        return value.toArray(new String[value.size()]);
    }

    private static String hexToString(String value) {
        // Bytes become text with the platform default charset.
        return new String(hexToByteArray(value));
    }

    public static byte[] hexToByteArray(String value) {
        int length = value.length();
        byte data[] = new byte[length / 2];

        // Takes two hex digits per byte, so "4142" gives {0x41, 0x42}. An odd length throws on
        // charAt(i + 1).
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4) +
                    Character.digit(value.charAt(i + 1), 16));
        }

        return data;
    }
}
