package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/** One VCF position with its sample and variants, in the annotator's JSON field names. */
public class IAEPosition {
    private String chromosome;
    private int position;
    private String refAllele;
    private List<String> altAlleles;
    private Double quality;
    private List<String> filters;
    private List<IAESample> samples;
    private List<IAEVariant> variants;

    /** A VCF record: its alleles, quality (null when missing), FILTER labels and one sample. */
    public IAEPosition(String chromosome, int position, String refAllele, List<String> altAlleles, Double quality,
                       List<String> filters, IAESample sample) {
        this.chromosome = chromosome;
        this.position = position;
        this.refAllele = refAllele;
        this.altAlleles = altAlleles;
        this.quality = quality;
        this.filters = filters;
        this.samples = sample == null ? null : new ArrayList<>(List.of(sample));
    }

    public String getChromosome() { return chromosome; }

    public int getPosition() { return position; }

    /** The FILTER labels ("PASS" when the record passed). */
    public List<String> getFilters() { return filters == null ? List.of() : filters; }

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
