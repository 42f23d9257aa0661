/*
 * Opens a VCF with htsjdk's VCFIterator and keeps the records whose filter labels the prefilter
 * retains. Each kept record becomes a position with its alleles, quality, filters, first-sample
 * genotype and one trimmed variant per alternate allele, and the registered INFO parsers then
 * annotate it. The stream is lazy, so records are read only as the returned iterator advances. The
 * iterator field stays open until close is called.
 */
package bd.nexus.io.vcf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.operations.snv.VcfFilterLabelOperation;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;

/** Reads a VCF 4.2 (plain or gzip) with htsjdk; the sample is the first of the file. */
public class VcfCoreParserStandard42 extends VcfCoreParser {
    /**
     * Held so close can release the input after iteration; null until beginPositions runs.
     */
    private VCFIterator records;

    @Override
    public Iterator<IAEPosition> beginPositions(InputStream in, VcfFilterLabelOperation prefilterOp,
                                                IAEExclusionStrategy exclusionStrategy) throws IOException {
        records = new VCFIteratorBuilder().open(in);
        // The info parsers get the header before any record is mapped, as VepCsqInfoParser learns
        // its CSQ columns from it.
        setInfoHeader(records.getHeader());
        // Wraps the single iterator as a one-shot Iterable so it can be streamed.
        Iterable<VariantContext> all = () -> records;
        return StreamSupport.stream(all.spliterator(), false)
                .filter(vc -> prefilterOp.retains(filterLabels(vc)))
                .map(vc -> {
                    IAEPosition position = toPosition(vc);
                    // Runs after toPosition, so the info parsers find the variants already set in
                    // alternate-allele order.
                    parseInfo(vc, position);
                    return position;
                }).iterator();
    }

    @Override
    public void close() throws IOException {
        if (records != null) records.close();
    }

    static List<String> filterLabels(VariantContext vc) {
        // A record with no failing filter, whether PASS or unfiltered, is given the single label
        // "PASS" for the prefilter and the position.
        return vc.isFiltered() ? new ArrayList<>(vc.getFilters()) : List.of("PASS");
    }

    private static IAEPosition toPosition(VariantContext vc) {
        List<String> alts = vc.getAlternateAlleles().stream().map(Allele::getDisplayString).toList();
        Genotype g = vc.getNSamples() > 0 ? vc.getGenotype(0) : null;
        // The genotype becomes allele indexes joined by "|" when phased, else "/", with "." for a
        // no-call; e.g. reference and second alternate unphased give "0/2". It is null when the
        // record has no samples.
        IAESample sample = g == null ? null : new IAESample(
                g.getAlleles().stream().map(a -> a.isCalled() ? String.valueOf(vc.getAlleleIndex(a)) : ".")
                        .collect(Collectors.joining(g.isPhased() ? "|" : "/")),
                g.hasDP() ? g.getDP() : null,
                g.hasAD() ? java.util.Arrays.stream(g.getAD()).boxed().toList() : null);
        // Quality is null when the record carries none.
        IAEPosition position = new IAEPosition(vc.getContig(), vc.getStart(), vc.getReference().getDisplayString(), alts,
                vc.hasLog10PError() ? vc.getPhredScaledQual() : null, filterLabels(vc), sample);
        List<IAEVariant> variants = new ArrayList<>();
        for (String alt : alts) variants.add(variant(vc.getStart(), vc.getReference().getDisplayString(), alt));
        position.setVariants(variants);
        return position;
    }

    /** The variant of an alternate allele, Nirvana-style: shared leading then trailing bases left out. */
    static IAEVariant variant(int pos, String ref, String alt) {
        // p counts the shared leading bases; s counts shared trailing bases only within what p
        // left, so no base is trimmed twice.
        int p = 0;
        while (p < ref.length() && p < alt.length() && ref.charAt(p) == alt.charAt(p)) p++;
        int s = 0;
        while (s < ref.length() - p && s < alt.length() - p
                && ref.charAt(ref.length() - 1 - s) == alt.charAt(alt.length() - 1 - s)) s++;
        String r = ref.substring(p, ref.length() - s);
        String a = alt.substring(p, alt.length() - s);
        // Example: pos 100, ref "ATG", alt "A" gives p=1, s=0, r "TG" and a "", a deletion
        // spanning 101 to 102.
        String type = r.isEmpty() ? "insertion" : a.isEmpty() ? "deletion"
                : r.length() == 1 && a.length() == 1 ? "SNV" : r.length() == a.length() ? "MNV" : "indel";
        // For an insertion r is empty, so the end is one before the start; e.g. ref "A", alt "AT"
        // at 100 gives 101 to 100.
        return new IAEVariant(pos + p, pos + p + r.length() - 1, r, a, type);
    }
}
