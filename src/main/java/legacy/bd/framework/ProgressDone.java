package legacy.bd.framework;

/** A Progress that is also told when the task is done. */
public interface ProgressDone extends Progress {
    void setDone(boolean done);
}
