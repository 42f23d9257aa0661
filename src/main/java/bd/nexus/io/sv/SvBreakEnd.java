package bd.nexus.io.sv;

import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * One side of a fusion: its chromosome and position, the confidence interval start..end around
 * the position, and the side the joined sequence lies on (null when undirected).
 */
public class SvBreakEnd {
    public enum Direction { LEFT, RIGHT }

    private final String chr;
    private final int pos;
    private final int start;
    private final int end;
    private final Direction direction;

    public SvBreakEnd(String chr, int pos, int start, int end, Direction direction) {
        this.chr = chr;
        this.pos = pos;
        this.start = start;
        this.end = end;
        this.direction = direction;
    }

    public String getChr() { return chr; }

    public int getPos() { return pos; }

    public int getStart() { return start; }

    public int getEnd() { return end; }

    public Optional<Direction> getDirection() { return Optional.ofNullable(direction); }

    public ChromosomeRegion createConfidenceRegion(OrganismInfo organism) {
        return new ChromosomeRegion(organism, organism.getChromosomeIndex(chr), start, end);
    }
}
