package br.com.lordetia.esmeralda.events;

/**
 * Progress of a file upload or download, in percent (0 to 100).
 */
public class FileProgress {
    private final String path;
    private final int progress;

    public FileProgress(String path, int progress) {
        this.path = path;
        this.progress = progress;
    }

    public String getPath() {
        return path;
    }

    public int getProgress() {
        return progress;
    }
}
