package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/** One VCF position with its sample and variants, in the annotator's JSON field names. */
public class IAEPosition {
    private String chromosome;
    private int position;
    private Double quality;
    private List<IAESample> samples;
    private List<IAEVariant> variants;

    public String getChromosome() { return chromosome; }

    public int getPosition() { return position; }

    public boolean hasQuality() { return quality != null; }

    public double getQuality() { return quality; }

    /** The first sample, null when there is none. */
    public IAESample getSample() { return samples == null || samples.isEmpty() ? null : samples.get(0); }

    public List<IAEVariant> getVariants() {
        if (variants == null) variants = new ArrayList<>();
        return variants;
    }

    public void setVariants(List<IAEVariant> variants) { this.variants = new ArrayList<>(variants); }
}
