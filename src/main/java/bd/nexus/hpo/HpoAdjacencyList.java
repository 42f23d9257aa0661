/*
 * Flattens an in-memory phenotype tree into a map from phenotype id to an HpoNodeInfo, and tags
 * the map with a release string. Each HpoNodeInfo holds the label, the description and the ids of
 * the direct supertypes and subtypes. fromMem walks breadth-first from the given root along
 * subtypes only, so a node that is reachable only through supertypes is not stored. Neighbours are
 * kept as id strings, so a lookup in the map returns ids, not Phenotype objects.
 */
package bd.nexus.hpo;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

public class HpoAdjacencyList {
    private final String hpoRelease;
    private final Map<String, HpoNodeInfo> hpoNodeInfoById;

    private HpoAdjacencyList(String hpoRelease, Map<String, HpoNodeInfo> hpoNodeInfos)
    {
        this.hpoRelease = hpoRelease;
        this.hpoNodeInfoById = hpoNodeInfos;
    }

    /**
     * A node with several parents can be queued more than once, but the visited check stores it
     * only once.
     */
    public static HpoAdjacencyList fromMem(String hpoRelease, Phenotype root)
    {
        Set<String> visited = new HashSet<>();
        Deque<Phenotype> queue = new ArrayDeque<>();
        queue.add(root);
        var adjacencies = new HashMap<String, HpoNodeInfo>();

        while(!queue.isEmpty())
        {
            Phenotype p = queue.remove();
            String id = p.getId();
            if(!visited.contains(id))
            {
                HpoNodeInfo adjacency = new HpoNodeInfo(p.getLabel(), p.getDescription(), getIds(p.getSupertypes()), getIds(p.getSubtypes()));
                adjacencies.put(id, adjacency);
                // Children are queued even if already stored; repeats are dropped when they are
                // dequeued, not here.
                queue.addAll(p.getSubtypes());
                visited.add(id);
            }
        }

        return new HpoAdjacencyList(hpoRelease, adjacencies);
    }

    private static List<String> getIds(Collection<Phenotype> list)
    {
        return list.stream().map(Phenotype::getId).collect(Collectors.toList());
    }

    public String getHpoRelease() { return this.hpoRelease; }

    public Map<String, HpoNodeInfo> getHpoNodeInfoById() { return this.hpoNodeInfoById; }

    @Data
    static final class HpoNodeInfo
    {
        private final String label;
        private final String description;
        private final List<String> superclasses;
        private final List<String> subclasses;

        public HpoNodeInfo(String label, String description, List<String> superclasses, List<String> subclasses)
        {
            this.label = label;
            this.description = description;
            this.superclasses = superclasses;
            this.subclasses = subclasses;
        }
    }
}
