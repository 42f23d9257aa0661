package bd.nexus.hpo;

import java.util.List;
import java.util.Set;

/**
 * One HPO term with its genes and its links up and down the ontology.
 */
public interface Phenotype {
    int getIdNum();

    String getId();

    String getLabel();

    String getDescription();

    List<String> getGenes();

    List<Phenotype> getSupertypes();

    Set<Phenotype> getSubtypes();

    /** True if other is this term or lies below it. */
    boolean isAssignableFrom(Phenotype other);
}
