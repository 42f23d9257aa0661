package legacy.bd.util;

/** A callback from A to B. */
public interface Fun<A, B> {
    B eval(A a);
}
