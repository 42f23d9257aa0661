package legacy.bd.cgh.model;

/**
 * One chromosome of an organism: valid positions are minStart..maxEnd (1..length), the p arm
 * runs to centromereLocation and the q arm from it.
 */
public class ChromosomeInfo {
    public final String name;
    public final int minStart;
    public final int maxEnd;
    public final int centromereLocation;
    private final boolean acrocentric;

    public ChromosomeInfo(String name, int length, int centromereLocation, boolean acrocentric) {
        this.name = name;
        this.minStart = 1;
        this.maxEnd = length;
        this.centromereLocation = centromereLocation;
        this.acrocentric = acrocentric;
    }

    public boolean isXorY() {
        return name.equals("chrX") || name.equals("chrY");
    }

    public boolean isM() {
        return name.equals("chrM");
    }

    public boolean isAutosome() {
        return !isXorY() && !isM();
    }

    public boolean isAcrocentric() {
        return acrocentric;
    }
}
