package legacy.bd.framework;

/**
 * Maps a sub-task's progress p onto offset + scale * p of the target, so that several sub-tasks
 * share one progress range. Done is not passed on: the target is done only when all parts are.
 */
public class MapProgress implements ProgressDone {
    private final ProgressDone target;
    private final double offset;
    private final double scale;

    public MapProgress(ProgressDone target, double offset, double scale) {
        this.target = target;
        this.offset = offset;
        this.scale = scale;
    }

    public void setProgress(double amount) {
        target.setProgress(offset + scale * amount);
    }

    public void setText(String text) {
        target.setText(text);
    }

    public String getText() {
        return target.getText();
    }

    public void setIndeterminate(boolean indeterminate) {
        target.setIndeterminate(indeterminate);
    }

    public void setMeasureMode(boolean mode) {
        target.setMeasureMode(mode);
    }

    public boolean isCancelled() {
        return target.isCancelled();
    }

    public void setDone(boolean done) {
    }
}
