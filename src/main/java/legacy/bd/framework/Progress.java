package legacy.bd.framework;

/** Receives the progress of a task and tells it whether it was cancelled. */
public interface Progress {
    /** amount is the fraction done, 0 to 1 */
    void setProgress(double amount);

    void setText(String text);

    String getText();

    void setIndeterminate(boolean indeterminate);

    void setMeasureMode(boolean mode);

    boolean isCancelled();
}
