/*
 * Runs a plain sh process and talks to it without blocking. send writes one command line to the
 * shell's stdin, while two background threads read stdout and stderr and hand each chunk to the
 * listener, flagged as an error when it came from stderr. isFinished turns true once either reader
 * thread stops, and close ends stdin so the shell can exit.
 */
package br.com.lordetia.esmeralda.runtime;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AsyncRuntime {
    private BufferedWriter mWriter;
    /**
     * Set by whichever reader thread ends first. It is volatile so that a poll from another thread
     * sees the write.
     */
    private volatile boolean isFinished = false;

    public interface OnMessageListener {
        void onMessageReceived(String text, boolean error);
    }

    /**
     * Both readers start here, so the listener may be called before the constructor returns.
     */
    public AsyncRuntime(final OnMessageListener listener) throws IOException {
        Process process = Runtime.getRuntime().exec("sh");

        mWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

        startThread(listener, process.getInputStream(), false);
        startThread(listener, process.getErrorStream(), true);
    }

    private void startThread(final OnMessageListener listener, final InputStream reader,
            final boolean isError) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStreamReader in = new InputStreamReader(reader);
                char[] buffer = new char[5 * 1024];

                try {
                    // The listener runs on these background threads and gets raw chunks of up to
                    // 5120 chars, so a line may span several calls.
                    for (int len; (len = in.read(buffer)) != -1;) {
                        listener.onMessageReceived(new String(buffer, 0, len), isError);
                    }

                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Also reached after a read error, so true does not mean the stream ended
                // normally.
                isFinished = true;
            }
        }).start();
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void send(String msg) throws IOException {
        // The newline ends the command so sh runs it, and the flush pushes it past the buffer at
        // once.
        mWriter.write(msg, 0, msg.length());
        mWriter.newLine();
        mWriter.flush();
    }

    /**
     * Only stdin is closed; the reader threads stop on their own once the shell exits and its
     * output ends.
     */
    public void close() throws IOException {
        mWriter.close();
    }
}
