/*
 * A ProgressDone that drops every report except the text, which it keeps for getText, and never
 * asks a task to stop.
 */
package legacy.bd.framework;

/** A progress sink that reports nothing and is never cancelled. */
public class AbsorbingProgressDone implements ProgressDone {
    /**
     * Starts empty, so getText gives "" until setText is called.
     */
    private String text = "";

    public void setProgress(double amount) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setIndeterminate(boolean indeterminate) {
    }

    public void setMeasureMode(boolean mode) {
    }

    public boolean isCancelled() {
        return false;
    }

    public void setDone(boolean done) {
    }
}
