package legacy.bd.cgh.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;

/**
 * One species and build: its chromosome table, where a chromosome's position is its 0-based
 * index, its genes and transcripts. PAR regions are those of the build.
 */
public class OrganismInfo {
    private final String species;
    private final String build;
    private final ChromosomeInfo[] chromosomes;
    private final Map<String, Integer> indexByName = new HashMap<>();
    private final ValuedGenome<String> genes;
    private final Set<String> geneNames = new HashSet<>();
    private final Map<String, Map<String, GeneTranscriptRecord>> transcripts = new HashMap<>();
    private final CanonicalGeneTranscriptData canonicalTranscripts;
    private final boolean extraChromStructureData;
    private final PARRegionData parRegionData;

    /**
     * Gene rows are {chromosome name, start, end, gene symbol}; transcript rows are {chromosome
     * name, start, end, gene symbol, transcript name}, the name taken without its version. Rows on
     * chromosomes missing from the table are skipped.
     *
     * @param chromosomes             in index order: chr1..chr22, chrX, chrY, then chrM if wanted
     * @param extraChromStructureData whether telomere and centromere data are present
     */
    public OrganismInfo(String species, String build, ChromosomeInfo[] chromosomes,
                        Iterable<String[]> genes, Iterable<String[]> transcripts,
                        CanonicalGeneTranscriptData canonicalTranscripts, boolean extraChromStructureData) {
        this.species = species;
        this.build = build;
        this.chromosomes = chromosomes;
        for (int i = 0; i < chromosomes.length; i++) {
            indexByName.put(chromosomes[i].name, i);
        }
        ValuedRegionListBuilder<String> geneRegions = ValuedRegionLists.create(this);
        for (String[] row : genes) {
            ChromosomeRegion region = region(row);
            if (region != null) {
                geneRegions.add(ValuedRegions.create(region, row[3]));
                geneNames.add(row[3]);
            }
        }
        this.genes = new ValuedGenome<>(this, geneRegions.extract());
        for (String[] row : transcripts) {
            ChromosomeRegion region = region(row);
            if (region != null) {
                String name = row[4].split("\\.")[0];
                this.transcripts.computeIfAbsent(row[3], g -> new HashMap<>())
                        .put(name, new GeneTranscriptRecord(row[3], name, region));
            }
        }
        this.canonicalTranscripts = canonicalTranscripts;
        this.extraChromStructureData = extraChromStructureData;
        this.parRegionData = new PARRegionData(this);
    }

    private ChromosomeRegion region(String[] row) {
        int index = getChromosomeIndex(row[0]);
        return index < 0 ? null
                : new ChromosomeRegion(this, index, Double.parseDouble(row[1]), Double.parseDouble(row[2]));
    }

    /**
     * Species and build, e.g. "Human hg19".
     */
    public String name() {
        return species + " " + build;
    }

    public String species() {
        return species;
    }

    public String build() {
        return build;
    }

    /**
     * -1 for a name the organism lacks.
     */
    public int getChromosomeIndex(String name) {
        Integer index = indexByName.get(name);
        return index != null ? index : -1;
    }

    /**
     * Null for an index outside the table.
     */
    public String getChromosomeByNumber(int index) {
        ChromosomeInfo chromosome = getChromosome(index);
        return chromosome != null ? chromosome.name : null;
    }

    public ChromosomeInfo getChromosome(int index) {
        return index >= 0 && index < chromosomes.length ? chromosomes[index] : null;
    }

    public ChromosomeInfo getChromosome(String name) {
        return getChromosome(getChromosomeIndex(name));
    }

    public ChromosomeInfo[] chromosomes() {
        return chromosomes;
    }

    public String[] chromosomeNames() {
        return Arrays.stream(chromosomes).map(c -> c.name).toArray(String[]::new);
    }

    public String[] autosomeChromosomeNames() {
        return Arrays.stream(chromosomes).filter(ChromosomeInfo::isAutosome).map(c -> c.name).toArray(String[]::new);
    }

    public boolean isValidChromosomeName(String name) {
        return indexByName.containsKey(name);
    }

    /**
     * The total length of the autosomes in base pairs.
     */
    public long autosomeSize() {
        return Arrays.stream(chromosomes).filter(ChromosomeInfo::isAutosome)
                .mapToLong(c -> (long) c.maxEnd - c.minStart + 1).sum();
    }

    /**
     * Gene regions valued with their symbol.
     */
    public ValuedGenome<String> genes() {
        return genes;
    }

    public Set<String> getGeneNames() {
        return Collections.unmodifiableSet(geneNames);
    }

    public GeneTranscriptRecord getTranscriptRecordOrNull(String gene, String transcriptWithoutVersion) {
        Map<String, GeneTranscriptRecord> records = transcripts.get(gene);
        return records != null ? records.get(transcriptWithoutVersion) : null;
    }

    public CanonicalGeneTranscriptData getGeneCanonicalTranscript() {
        return canonicalTranscripts;
    }

    public PARRegionData getPARRegionData() {
        return parRegionData;
    }

    public boolean hasExtraChromStructureData() {
        return extraChromStructureData;
    }
}
