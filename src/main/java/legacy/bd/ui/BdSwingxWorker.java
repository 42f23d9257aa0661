package legacy.bd.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.ProgressDone;

/**
 * Runs compute on a background thread (headless: there is no dialog and no event thread). On
 * success the result is kept for bdGet and finishUp(false) is called on that thread; when compute
 * throws, failed() is called instead.
 *
 * @param <T> result type
 * @param <V> type of intermediate results (not used here)
 */
public abstract class BdSwingxWorker<T, V> {
    private volatile T result;

    protected abstract T compute(ProgressDone progress) throws Exception;

    protected void finishUp(boolean cancelled) {
    }

    protected void failed() {
    }

    /** The result of compute, or null before it has finished. */
    public T bdGet() {
        return result;
    }

    /** @param showProgress ignored: there is no progress dialog */
    public void start(boolean showProgress) {
        Thread thread = new Thread(() -> {
            try {
                result = compute(new AbsorbingProgressDone());
            } catch (Exception e) {
                Logger.getLogger(BdSwingxWorker.class.getName()).log(Level.WARNING, "Background task failed", e);
                failed();
                return;
            }
            finishUp(false);
        }, getClass().getName());
        thread.setDaemon(true);
        thread.start();
    }
}
