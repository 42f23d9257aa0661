package bd.nexus.hpo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.CompletionException;

/**
 * Interface for accessing HPO and related resources.
 *
 * @see HPOAccessorImpl
 */
public abstract class HPOAccessor {

    /**
     * Return HPO terms related to the given region.  Includes HPO terms related to genes
     * overlapping the region.
     */
    public abstract Set<Phenotype> getPhenotypes(ChromosomeRegion event, ValuedGenome<String> genes);
    public abstract Set<Phenotype> getPhenotypes(ChromosomeRegion event, ValuedRegionList<String> genes);

    /**
     * True if x itself or any ancestor is in observed, so a region tagged with a subtype matches a
     * broader observed term.
     */
    private boolean matches(Phenotype x, Set<Phenotype> observed) {
        if (observed.contains(x)) {
            return true;
        } else {
            return matches(x.getSupertypes(), observed);
        }
    }

    /**
     * Walks supertypes depth first; a node reachable by several paths may be visited more than
     * once.
     */
    private boolean matches(List<Phenotype> xs, Set<Phenotype> observed) {
        if (xs == null) {
            return false;
        }
        for (Phenotype x : xs) {
            if (observed.contains(x))
                return true;
            if (matches(x.getSupertypes(), observed))
                return true;
        }
        return false;
    }

    /**
     * Return true if the given genomic region is related to any of the given phenotypes
     * or to one of their subtypes.
     * @param phenotypes      The HPO terms to check against
     */
    public boolean isRelatedToPhenotype(ChromosomeRegion event, Set<Phenotype> phenotypes, ValuedGenome<String> genes) {
        Set<Phenotype> xs = getPhenotypes(event, genes);

        for (Phenotype x: xs)
        {
            if (matches(x, phenotypes))
                return true;
        }
        return false;
    }

    public Set<String> validateIds(Set<String> ids) {
        return ids.stream().filter(id -> null != get(id)).collect(Collectors.toSet());
    }
    public void validateIdsThrowException(Set<String> ids) {
        Set<String> validIds = validateIds(ids);
        // Sizes differ exactly when some ID returned null from get, since validIds is a subset of
        // ids.
        if (validIds.size() != ids.size()) {
            Set<String> invalids = new HashSet<>(ids);
            invalids.removeAll(validIds);
            // The message names every unknown ID so the caller can show it to the user.
            throw new CompletionException("Unrecognized phenotype(s): " + String.join(", ", invalids) + ". Please re-enter and correct the HPO selection.");
        }
    }

    public abstract Phenotype get(String id);
    public abstract Collection<Phenotype> forGene(String gene);
    public abstract Collection<Phenotype> getAll();
    public abstract Collection<Phenotype> search(String target);
    public abstract Phenotype getRoot();
    public abstract Set<String> getAllGenes();
    public abstract String getOntologyRelease();
}
