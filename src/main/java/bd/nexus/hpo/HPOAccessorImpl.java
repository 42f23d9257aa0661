package bd.nexus.hpo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * This class provides access to the complete HPO datasource.
 *
 * Use {@link #loadHpOwlBlocking} or {@link #loadHpJsonBlocking} to load the HPO data.
 *
 * Conceptually, this class can expose two root phenotypes.
 *
 * HP:0000118 is "Phenotypic Abnormality", which includes the entire hierarchy of phenotype terms, with the exception
 * of the HP:0031797 "Clinical Course" branch.
 *
 * HP:0031797 is "Clinical Course".  Thus the set of all phenotypes is composed of
 * HP:0000118 + HP:0031797 + OTHER_PHENOTYPES, where OTHER_PHENOTYPES is a small set of phenotypes not included within
 * either major branch.  Note also that a handful of phenotypes occur within both branches.
 *
 * So one could redefine this class as exposing only the "Phenotypic Abnormality" tree, or as having the concept of two
 * root phenotypes ("Phenotypic Abnormality" and "Clinical Course").  Neither interpretation is perfect, unfortunately,
 * so both getRoot() and getPhenotypes() must often be treated carefully.
 *
 *
 */
public class HPOAccessorImpl extends HPOAccessor {

    private HpoData data;

    @Override
    public Collection<Phenotype> forGene(String gene)
    {
        // Returns the stored list itself, so callers must not modify it.
        List<Phenotype> r = data.getGene2pt().get(gene);
        if (r == null) {
            return Collections.emptyList();
        } else {
            return r;
        }
    }

    @Override
    public Collection<Phenotype> getAll() {
        return data.getPtypes().values();
    }

    @Override
    public Phenotype getRoot() {
        return data.getRoot();
    }

    @Override
    public Phenotype get(String id) {
        return data.getPtypes().get(id);
    }

    @Override
    public Collection<Phenotype> search(String target)
    {
        return andSearch(HPO.tokenize(target));
    }

    private Collection<Phenotype> andSearch(Map<String,Integer> query) {
        List<Phenotype> result = new ArrayList<>();
        TERMS:
        for (Phenotype t : data.getPtypes().values())
        {
            // Every token of the query must appear in the term's text, exactly or as a substring
            // of one of its tokens; otherwise the term is skipped.
            Map<String,Integer> v = HPO.tokenize(t.toString());
            // All of the queries tokens must be present.
            for (String x : query.keySet()) {
                if ( ! v.containsKey(x)) {
                    boolean partial = false;
                    for (String j : v.keySet()) {
                        if (j.contains(x)) {
                            partial = true;
                        }
                    }
                    if (! partial) {
                        continue TERMS;
                    }
                }
            }
            result.add(t);
        }
        return result;
    }

    public Collection<Phenotype> search(Map<String,Integer> query)
    {
        // Keyed by score, terms with equal scores sharing one list; values come out in ascending
        // score order.
        Map<Double,List<Phenotype>> result = new TreeMap<>();
        for (Phenotype t : data.getPtypes().values())
        {
            double labelScore = HPO.score(t.getLabel(), query);
            double descriptionScore = HPO.score(t.getDescription(), query);
            double s = labelScore + descriptionScore;
            // Terms whose label does not match at all are left out even if the description
            // matches.
            if (labelScore > 0.0)
                result.computeIfAbsent(s, k -> new ArrayList<>()).add(t);
        }
        return result.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    @Override
    public Set<Phenotype> getPhenotypes(ChromosomeRegion event, ValuedRegionList<String> genes)
    {
        Set<Phenotype> result = new HashSet<>();
        for (ValuedRegion<String> x : genes)
        {
            // Only genes overlapping the event contribute; unknown gene names are ignored.
            if (x.getRegion().overlaps(event))
            {
                List<Phenotype> ys = data.getGene2pt().get(x.getValue());
                if (ys != null)
                    result.addAll(ys);
            }
        }
        return result;
    }

    @Override
    public Set<Phenotype> getPhenotypes(ChromosomeRegion event, ValuedGenome<String> genes)
    {
        // Only genes on the event's chromosome are considered.
        ValuedRegionList<String> v = genes.get(event.chromName());
        return getPhenotypes(event, v);
    }

    /**
     * Replaces any previously loaded data; the accessor is unusable until one of the load methods
     * has run.
     */
    public void loadHpOwlBlocking(InputStream genesToPhenotype, InputStream hpowl) throws IOException {
        HpOwlLoader loader = new HpOwlLoader();
        data = loader.loadOwl(genesToPhenotype, hpowl);
    }
    
    public void loadHpJsonBlocking(InputStream genesToPhenotype, Reader jsonReader)  throws IOException {
        HpOwlLoader loader = new HpOwlLoader();
        data = loader.loadJson(genesToPhenotype, jsonReader);
    }

    @Override
    public Set<String> getAllGenes() {
        return data.getGene2pt().keySet();
    }

    @Override
    public String getOntologyRelease() {
        return data.getRelease();
    }

}
