/*
 * Immutable triple of reference, heterozygous and alternate BAF values. It serves both as cluster
 * centers and as componentwise differences between them.
 */
package bd.nexus.operations.bam.baf;

/** The reference, heterozygous and alternate BAF cluster centers (or shifts of them). */
public class OgmBafClusters {
    public static final OgmBafClusters ZERO = new OgmBafClusters(0, 0, 0);

    private final double ref;
    private final double het;
    private final double alt;

    public OgmBafClusters(double ref, double het, double alt) {
        this.ref = ref;
        this.het = het;
        this.alt = alt;
    }

    /**
     * Componentwise difference, e.g. (0.1, 0.5, 0.9) minus (0.05, 0.45, 0.95) gives (0.05, 0.05,
     * -0.05).
     */
    public OgmBafClusters subtract(OgmBafClusters other) {
        return new OgmBafClusters(ref - other.ref, het - other.het, alt - other.alt);
    }

    public double getRef() {
        return ref;
    }

    public double getHet() {
        return het;
    }

    public double getAlt() {
        return alt;
    }
}
