package legacy.bd.io;

public final class TabbedIO {
    private TabbedIO() {
    }

    /** Splits a line on tabs, keeping empty fields ("a\t\tb\t" gives a, "", b, ""). */
    public static String[] split(String line) {
        return line.split("\t", -1);
    }
}
