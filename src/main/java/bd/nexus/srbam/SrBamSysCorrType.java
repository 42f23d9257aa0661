package bd.nexus.srbam;

/** The bin parameters a self-reference log ratio may be corrected for. */
public enum SrBamSysCorrType {
    /** Share of G and C among the read bases of the bin. */
    GC_CONTENT(false),
    /** Occurrences of the OGM label motif CTTAAG per read base of the bin. */
    WORD_COUNT(true);

    public static final String WORD = "CTTAAG";

    private final boolean wordCount;

    SrBamSysCorrType(boolean wordCount) {
        this.wordCount = wordCount;
    }

    public boolean isWordCount() {
        return wordCount;
    }
}
