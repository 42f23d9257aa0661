/*
 * Pairs one ChromosomeRegion with a value of any type. Chromosome, start and end read straight
 * through to the region, which ValuedGenome groups and sorts on.
 */
package legacy.bd.cgh;

/**
 * A region with a value; the position accessors are the region's.
 */
public class ValuedRegion<T> {
    private final ChromosomeRegion region;
    private final T value;

    public ValuedRegion(ChromosomeRegion region, T value) {
        this.region = region;
        this.value = value;
    }

    public ChromosomeRegion getRegion() {
        return region;
    }

    public T getValue() {
        return value;
    }

    public int chromosome() {
        return region.chromosome();
    }

    public int start() {
        return region.start();
    }

    public int end() {
        return region.end();
    }
}
