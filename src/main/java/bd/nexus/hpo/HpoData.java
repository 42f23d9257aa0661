/*
 * Holds one release's data in final fields: the root phenotype, phenotypes by string key, a map
 * from string keys to gene-name lists, and a map from string keys to phenotype lists. Lombok @Data
 * supplies getters, equals, hashCode and toString.
 */
package bd.nexus.hpo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public final class HpoData
{
    private final String release;
    private final Phenotype root;
    private final Map<String, Phenotype> ptypes;
    private final Map<String, List<String>> pt2gene;
    private final Map<String, List<Phenotype>> gene2pt;

    public HpoData(
            String release,
            Phenotype root,
            Map<String, Phenotype> ptypes,
            Map<String, List<String>> pt2gene,
            Map<String, List<Phenotype>> gene2pt)
    {
        this.release = release;
        this.root = root;
        this.ptypes = ptypes;
        this.pt2gene = pt2gene;
        this.gene2pt = gene2pt;
    }
}
