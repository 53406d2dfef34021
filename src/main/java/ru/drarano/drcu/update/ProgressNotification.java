/*
 * Holds the display fields of one progress update. The update helpers fill it through
 * package-private setters that return this for chaining, and callbacks read it through the public
 * getters.
 */
package ru.drarano.drcu.update;

public class ProgressNotification {
    private String contentText;
    private String title;
    private String tickerText;
    private String subText;
    private boolean ongoing;
    private int max = 0;
    private int progress = 0;
    /**
     * The bar counts as indeterminate, with max and progress at 0, until setProgress is called.
     */
    private boolean indeterminate = true;

    ProgressNotification() {

    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    public String getSubText() {
        return subText;
    }

    public String getTickerText() {
        return tickerText;
    }

    public String getTitle() {
        return title;
    }

    public String getContentText() {
        return contentText;
    }

    public boolean hasSubText() {
        return subText != null;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    ProgressNotification setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }

    ProgressNotification setSubText(String subText) {
        this.subText = subText;
        return this;
    }

    ProgressNotification setTicker(String tickerText) {
        this.tickerText = tickerText;
        return this;
    }

    ProgressNotification setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Setting any max and progress makes the bar determinate; no setter can make it indeterminate
     * again.
     */
    ProgressNotification setProgress(int max, int progress) {
        this.max = max;
        this.progress = progress;
        indeterminate = false;
        return this;
    }

    ProgressNotification setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }
}
