package legacy.bd.cgh;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A span of one chromosome: the organism's 0-based chromosome index and inclusive start and end
 * positions. Positions are given as doubles and rounded to the nearest integer. Without an
 * organism the region takes the one set by setOrganism.
 */
public class ChromosomeRegion {
    private static final Pattern LOCATION = Pattern.compile("([^:\\s]+):(\\d+)-(\\d+)");
    private static volatile OrganismInfo globalOrganism;
    private static volatile boolean threadDumpDisabled;

    private final OrganismInfo organism;
    private final int chromosome;
    private final int start;
    private final int end;

    public ChromosomeRegion(OrganismInfo organism, int chromosome, double start, double end) {
        this.organism = orGlobal(organism);
        // A region built with no organism at all is reported with the stack that built it.
        if (this.organism == null && !threadDumpDisabled) {
            Thread.dumpStack();
        }
        this.chromosome = chromosome;
        this.start = (int) Math.round(start);
        this.end = (int) Math.round(end);
    }

    /**
     * Sets the organism of regions, lists and genomes built without one; null clears it.
     */
    public static void setOrganism(OrganismInfo organism) {
        globalOrganism = organism;
    }

    public static OrganismInfo globalOrganism() {
        return globalOrganism;
    }

    public static OrganismInfo orGlobal(OrganismInfo organism) {
        return organism != null ? organism : globalOrganism;
    }

    public static void disableThreadDump(boolean disable) {
        threadDumpDisabled = disable;
    }

    /**
     * Parses "chr1:52,131,426-52,314,365" (commas optional); null when the text is not such a
     * location or names a chromosome the organism lacks.
     */
    public static ChromosomeRegion create(OrganismInfo organism, String location) {
        Matcher m = LOCATION.matcher(location.replace(",", "").trim());
        if (!m.matches()) {
            return null;
        }
        return create(organism, m.group(1), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
    }

    /**
     * Null when the organism has no chromosome of that name.
     */
    public static ChromosomeRegion create(OrganismInfo organism, String chromName, double start, double end) {
        OrganismInfo org = orGlobal(organism);
        int index = org.getChromosomeIndex(chromName);
        return index < 0 ? null : new ChromosomeRegion(org, index, start, end);
    }

    public static int chrToIndexWithCheck(OrganismInfo organism, String chromName)
            throws legacy.bd.util.DataCheckException {
        int index = orGlobal(organism).getChromosomeIndex(chromName);
        if (index < 0) {
            throw new legacy.bd.util.DataCheckException("Unknown chromosome " + chromName);
        }
        return index;
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    public int chromosome() {
        return chromosome;
    }

    public String chromName() {
        return organism.getChromosomeByNumber(chromosome);
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    public int length() {
        return end - start + 1;
    }

    /**
     * Same chromosome and at least one shared position.
     */
    public boolean overlaps(ChromosomeRegion other) {
        return chromosome == other.chromosome && start <= other.end && other.start <= end;
    }
}
