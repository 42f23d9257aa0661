package bd.nexus.transcripts;

/**
 * A generic representation for various levels of interest, ordered from least to most interesting.
 */
public enum InterestLevel {
    UNKNOWN,
    NOT_INTERESTING,
    MAYBE_INTERESTING,
    INTERESTING,
    VERY_INTERESTING;

    public static int compare(InterestLevel query, InterestLevel reference) {
        // Positive when query ranks above reference, by declaration order.
        return query.ordinal() - reference.ordinal();
    }
}
