/*
 * Builds the in-memory HPO graph, returned as HpoData, from an OWL ontology or a JSON adjacency
 * list, optionally preceded by a tab-separated genes-to-phenotype file. Gene data is read first
 * into pt2gene, which is then consulted as each PhenotypeImpl node is created, and gene2pt is
 * filled in step. The OWL path builds nodes recursively from superclasses, trims the root, keeps
 * only nodes reachable from it and drops supertype links to removed nodes. The JSON path creates
 * all nodes in one pass and links them in a second. The maps are instance fields shared by all
 * these steps.
 */
package bd.nexus.hpo;

import com.csvreader.CsvReader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import legacy.bd.util.CompletionException;

import org.apache.jena.ontology.ConversionException;
import org.apache.jena.ontology.OntClass;
import org.apache.jena.ontology.OntDocumentManager;
import org.apache.jena.ontology.OntModel;
import org.apache.jena.ontology.OntModelSpec;
import org.apache.jena.ontology.Ontology;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.util.iterator.ExtendedIterator;

/**
 * This class builds an in-memory representation of the HPO ontology.
 *
 */
public class HpOwlLoader {

    private static final String ROOT_ID = "HP:0000001";
    /**
     * Keyed by IDs in colon form. In the OWL path a null value marks a class that is under
     * construction or was abandoned. After trimming, the map is replaced by the set reachable from
     * the root.
     */
    private Map<String , PhenotypeImpl> ptypes = new TreeMap<>();
    private PhenotypeImpl root;
    /**
     * Phenotype ID (field 3, 0-based) to gene names (field 1); a gene is appended once per record
     * it occurs in.
     */
    private final Map<String , List<String>> pt2gene = new HashMap<>();
    /**
     * Inverse of pt2gene, filled as each node is created and before any trimming.
     */
    private final Map<String, List<Phenotype>> gene2pt = new HashMap<>();

    public HpoData loadOwl(InputStream genesToPhenotype, InputStream hpowl)
    throws IOException {
        // Genes must be loaded first because createPT reads pt2gene while building each node.
        loadPt2Gene(genesToPhenotype);
        return loadOwl(hpowl);
    }

    public HpoData loadOwl(InputStream hpowl)
            throws IOException {
        OntModel ontoModel = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
        OntDocumentManager dm = ontoModel.getDocumentManager();

        dm.setProcessImports(false);

        ontoModel
                .read(new InputStreamReader(hpowl, StandardCharsets.UTF_8), "http://purl.obolibrary.org/obo/hp.owl");
        
        String release = retrieveOntologyRelease(ontoModel.getOntology("http://purl.obolibrary.org/obo/hp.owl"));
        
        ExtendedIterator<OntClass> it = ontoModel.listClasses();

        // createPT recurses into superclasses, so one call may build many nodes, and later
        // iterations find them already built.
        while (it.hasNext()) {
            OntClass clazz = it.next();
            createPT(clazz);
        }
        // Drop placeholders of classes that were never completed
        ptypes.values().removeIf(Objects::isNull);

        // Order matters. trimRoot needs the root set by createPT, consolidateRoot then keeps only
        // nodes reachable from the trimmed root through subtypes, and pruneDanglingRefs removes
        // supertype links to nodes that fell out.
        trimRoot();

        ptypes = consolidateRoot(root);
        pruneDanglingRefs(root, ptypes);

        return new HpoData(release, root, new HashMap<>(ptypes), pt2gene, gene2pt);
    }    

    public HpoData loadJson(InputStream genesToPhenotype, Reader jsonReader) throws IOException {
        loadPt2Gene(genesToPhenotype);
        return loadJson(jsonReader);
    }
    
    /**
     * Every node is created before any link is made, so links may name IDs that appear later in
     * the file.
     */
    public HpoData loadJson(Reader jsonReader) {
        GsonBuilder gbuilder = new GsonBuilder();
        
        Gson gson = gbuilder.create();

        HpoAdjacencyList adjacencyList =  gson.fromJson(jsonReader, HpoAdjacencyList.class);
        
        // First pass to create phenotype objects from input HPO JSON
        for(Map.Entry<String, HpoAdjacencyList.HpoNodeInfo> entry : adjacencyList.getHpoNodeInfoById().entrySet()) {
            String id = entry.getKey();
            HpoAdjacencyList.HpoNodeInfo info  = entry.getValue();

            // Null when no gene was loaded for this ID, including when no genes file was read.
            List<String> genes = pt2gene.get(id);
            PhenotypeImpl phenotype = new PhenotypeImpl(id, info.getLabel(), info.getDescription(), genes);
            
            if(genes != null) {
                for (String phenotypeGenes : genes) {
                    List<Phenotype> phenotypes = gene2pt.computeIfAbsent(phenotypeGenes, k -> new ArrayList<>());
                    phenotypes.add(phenotype);
                }
            }

            ptypes.put(phenotype.getName(), phenotype);
        }

        // No trimming or reachability pass follows in this path, so every JSON node is kept.
        if(!ptypes.containsKey(ROOT_ID)) {
            throw new CompletionException("HPO JSON does not contain expected root node (\"" + ROOT_ID + "\")");
        }

        root = ptypes.get(ROOT_ID);

        // Second pass for creating links to parents and children.
        for(Map.Entry<String, HpoAdjacencyList.HpoNodeInfo> entry : adjacencyList.getHpoNodeInfoById().entrySet()) {
            String id = entry.getKey();
            HpoAdjacencyList.HpoNodeInfo adjacency  = entry.getValue();

            PhenotypeImpl phenotype = ptypes.get(id);
            
            // Each node records only its own side: supertypes from its superclass list and
            // subtypes from its subclass list. The graph is symmetric only if both lists in the
            // JSON agree.
            for(String supId : adjacency.getSuperclasses()) {
                PhenotypeImpl sup = lookupAdjacency(supId);
                phenotype.addSupertype(sup);
            }
            
            for(String subId : adjacency.getSubclasses()) {
                PhenotypeImpl sub = lookupAdjacency(subId);
                phenotype.addSubtype(sub);
            }
        }

        return new HpoData(adjacencyList.getHpoRelease(), root, new HashMap<>(ptypes), pt2gene, gene2pt);
    }
    
    /**
     * Throws instead of returning null, so one unknown ID in any adjacency list stops the whole
     * load.
     */
    private PhenotypeImpl lookupAdjacency(String id) {
        PhenotypeImpl adjacent = ptypes.get(id);
        if(adjacent == null) {
            String msg = "Unexpected phenotype ID in adjacency list (" + id + ")";
            throw new CompletionException(msg);
        }
        
        return adjacent;
    }
    
    /**
     * Returns null for a class with no HP local name, for one still in progress or abandoned (null
     * placeholder), for one with no label, and for a non-root class built while the root is unset.
     * The list overload drops these nulls.
     */
    private Phenotype createPT(OntClass clazz) {
        if (clazz == null) {
            return null;
        }
        String clzName = clazz.getLocalName();
        if (clzName == null) {
            return null;
        }
        if ( ! clzName.startsWith("HP")) {
            return null;
        }
        // Local names use an underscore, e.g. HP_0000118 becomes HP:0000118.
        String name = clzName.replace("_", ":");

        PhenotypeImpl result = ptypes.get(name);
        if (result != null)
            return result;
        if (ptypes.containsKey(name)) {
            return null;
        }

        // Prevent a conflict from occurring via recursion
        ptypes.put(name, null);

        // The null placeholder is left in place here, so later visits also return null and loadOwl
        // removes the entry.
        String label = clazz.getLabel(null);
        if (label == null)
            return null;
        String desc = clazz.getComment(null);

        // Recursive call!
        List<Phenotype> st = createPT(getSuperclasses(clazz));
        List<String> genes = pt2gene.get(name);
        // st holds the supertypes already built. A supertype still under construction higher in
        // the recursion yields null and is left out, which ends cycles.
        result = new PhenotypeImpl(st, name, label, desc, genes);

        // Because supertypes are built first, a class whose superclass chain reaches the root
        // finds root already set here. A class built while root is still unset is dropped and
        // keeps its placeholder.
        if (isRoot(name)) {
            root = result;
        } else if (root == null) {
            return null;
        }

        ptypes.put(name, result);
        for (Phenotype x : st) {
            ((PhenotypeImpl) x).addSubtype(result);
        }

        if (genes != null) {
            for (String x : genes) {
                List<Phenotype> ps = gene2pt.computeIfAbsent(x, k -> new LinkedList<>());
                ps.add(result);
            }
        }

        return result;
    }

    private List<Phenotype> createPT(List<OntClass> clazzes) {
        List<Phenotype> result = new ArrayList<>();
        for (OntClass k : clazzes) {
            Phenotype t = createPT(k);
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    private List<OntClass> getSuperclasses(OntClass clazz) {
        try {
            List<OntClass> result = clazz.listSuperClasses(true).toList();

            // Fall back to the single superclass when no direct superclass is listed
            if(result.size() == 0 && clazz.hasSuperClass()) {
                
                result = Collections.singletonList(clazz.getSuperClass());
            }
            
            return result;

        } catch(ConversionException e) {
            String msg = "Unable to parse HPO OWL input: " + e.getMessage() + " (ConversionException)";
            throw new CompletionException(msg);
        }
    }
    
    /**
     * Retrieve the HPO ontology release by inspecting the given {@link Ontology}.
     * 
     * Given an ontology containing the following property:
     * <pre>
     * &lt;owl:versionIRI rdf:resource="http://purl.obolibrary.org/obo/hp/releases/YYYY-MM-DD/hp.owl"/&gt;
     * </pre>
     * this method should return "YYYY-MM-DD".
     * If a different resource is found or such a property cannot be found this method returns null.
     * 
     * @param ontology The {@link Ontology} model loaded from hp.owl HPO file.
     * @return The HPO ontology release corresponding to the loaded hp.owl file.
     */
    private String retrieveOntologyRelease(Ontology ontology) {
        // Stops at the first property whose object is a resource with local name hp.owl, whatever
        // the property is.
        StmtIterator iterator = ontology.listProperties();
        String uri = null;
        while(uri == null && iterator.hasNext()) {
            Statement stm = iterator.next();
            RDFNode node = stm.getObject();
            
            if(node.isResource()) {
                Resource resource = node.asResource();
                String name = resource.getLocalName();
                
                if("hp.owl".equals(name)) {
                    uri = resource.getURI();
                }
            }
        }
        
        String retrievedRelease = null;
        if(uri != null && !uri.isEmpty()) {
            String prefix = "http://purl.obolibrary.org/obo/hp/releases/";
            String suffix = "/hp.owl";
            
            // A matching URI has the releases prefix and the trailing /hp.owl stripped, leaving
            // the segment between them. Any other URI leaves the release null.
            if(uri.startsWith(prefix)) {
                String result = uri.substring(prefix.length());
                if(result.endsWith(suffix)) {
                    retrievedRelease = result.substring(0, result.length() - suffix.length());
                }
            }
        }
        
        return retrievedRelease;
    }

    private Map<String, PhenotypeImpl> consolidateRoot(PhenotypeImpl root) {
        Map<String, PhenotypeImpl> result = new HashMap<>();
        consolidateRootRecursive(root, result);

        return result;
    }

    /**
     * The accumulator check stops revisits of nodes reached through several parents, so each node
     * is added once and cycles end.
     */
    private void consolidateRootRecursive(PhenotypeImpl node, Map<String, PhenotypeImpl> accumulator) {
        if ( ! accumulator.containsKey(node.getId())) {
            accumulator.put(node.getId(), node);

            for (Phenotype child : node.getSubtypes()) {
                consolidateRootRecursive((PhenotypeImpl) child, accumulator);
            }
        }
    }

    /**
     * Walks down subtypes and removes from each node's supertype list any parent no longer in
     * graph. Without a visited set, a node under several parents is visited once per path.
     */
    private void pruneDanglingRefs(Phenotype node, Map<String, PhenotypeImpl> graph) {
        Set<Phenotype> parentsToRemove = new HashSet<>();

        // Find dangling binds between parent and children
        for (Phenotype parent : node.getSupertypes()) {
            if (! graph.containsKey(parent.getId())) {
                parentsToRemove.add(parent);
            }
        }

        // Fix
        node.getSupertypes().removeAll(parentsToRemove);

        // Recursive call!
        for (Phenotype child : node.getSubtypes()) {
            pruneDanglingRefs(child, graph);
        }
    }

    /**
     * Trims the subtypes of the root down to the chains leading to "Phenotypic Abnormality" and
     * "Clinical Course".
     *
     */
    private void trimRoot() {
        Set<Phenotype> searchIds = new HashSet<>();
        String k;
        // Phenotypic Abnormality
        k = "HP:0000118";
        if (ptypes.containsKey(k)) {
            searchIds.add(ptypes.get(k));
        }

        // Clinical Course
        k = "HP:0031797";
        if (ptypes.containsKey(k)) {
            searchIds.add(ptypes.get(k));
        }

        // Gather all ontological nodes between root and the search nodes.
        Set<Phenotype> toKeep = new HashSet<>();
        // toKeep holds each branch root that exists plus all its ancestors except the root itself.
        // If neither branch ID is present, it stays empty.
        for (Phenotype p : searchIds) {
            accumulateUp(p, toKeep);
        }

        // Trim!
        root.trimSubtypes(toKeep);
    }

    /**
     * Accumulate the ontological chain back to the root.
     */
    private void accumulateUp(Phenotype node, Set<Phenotype> accum) {
        accum.add(node);

        if (node.getSupertypes() == null || node.getSupertypes().isEmpty()) {
            return;
        }

        // The root is never entered, and recursion also stops at nodes with no supertypes. Shared
        // ancestors are revisited, but the set keeps them once.
        for (Phenotype parent : node.getSupertypes()) {
            if (! parent.getId().equals(ROOT_ID)) {
                accumulateUp(parent, accum);
            }
        }
    }

    private void loadPt2Gene(InputStream genesToPhenotype)
    throws IOException
    {
        CsvReader r = new CsvReader(new BufferedReader(new InputStreamReader(genesToPhenotype, StandardCharsets.UTF_8)));
        // Cleared first, so each load replaces the previous gene mapping. Records with fewer than
        // four fields are skipped rather than failing the load.
        pt2gene.clear();

        r.setDelimiter('\t');
        r.setTrimWhitespace(false);
        while (r.readRecord())
        {
            String[] line = r.getValues();
            if (line.length < 4)
                continue;
            String gene = line[1];
            String id = line[3];

            List<String> list = pt2gene.computeIfAbsent(id, k -> new ArrayList<>());
            list.add(gene);
        }
    }

    private static boolean isRoot(String id) {
        return id.equals(ROOT_ID);
    }


}
