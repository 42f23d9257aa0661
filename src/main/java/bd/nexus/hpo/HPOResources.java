/*
 * Locates and opens the HPO input files for an organism in a resource store, under the store's
 * organisms directory followed by the organism name. The exists checks look for a file name in
 * that directory's listing. The three retrieve methods all go through retrieveHPOResource, which
 * builds the same path with the file name appended and opens it as a stream.
 */
package bd.nexus.hpo;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.ResourceStore$;

import java.io.IOException;
import java.io.InputStream;

import scala.Option;

public final class HPOResources {

    private static final String GENES_TO_PHENOTYPES_FILENAME = "ALL_SOURCES_ALL_FREQUENCIES_genes_to_phenotype.txt";
    private static final String HP_OWL_FILENAME = "hp.owl";
    private static final String HPO_JSON_FILENAME = "hpo.json.gz";

    /**
     * Checks only that the name is listed, not that the file can be opened.
     */
    public static boolean genesToPhenoTypeFileExists(ResourceStore resourceStore, String organism) {
        return resourceStore.getFileNames(ResourceStore$.MODULE$.ORGANISMS_DIR() + "/" + organism).contains(GENES_TO_PHENOTYPES_FILENAME);
    }
    
    public static boolean hpoJsonFileExists(ResourceStore resourceStore, String organism) {
        return resourceStore.getFileNames(ResourceStore$.MODULE$.ORGANISMS_DIR() + "/" + organism).contains(HPO_JSON_FILENAME);
    }

    /**
     * Retrieve the genes_to_phenotype file from the resource store.
     * 
     * @param resourceStore The resource store
     * @param organism The selected organism.
     * @return The streaming file contents of HPO genes_to_phenotypes file.
     */
    public static InputStream retrieveGenesToPhenotypeFile(ResourceStore resourceStore, String organism) throws IOException {
        return retrieveHPOResource(resourceStore, organism, GENES_TO_PHENOTYPES_FILENAME);
    }

    public static InputStream retrieveHPOOWLFile(ResourceStore resourceStore, String organism) throws IOException {
        return retrieveHPOResource(resourceStore, organism, HP_OWL_FILENAME);
    }

    public static InputStream retrieveHPOJson(ResourceStore resourceStore, String organism) throws IOException {
        return retrieveHPOResource(resourceStore, organism, HPO_JSON_FILENAME);
    }

    private static InputStream retrieveHPOResource(ResourceStore resourceStore, String organism, String filename) throws IOException {
        Option<Outputable> outputableOption = resourceStore.stream(ResourceStore$.MODULE$.ORGANISMS_DIR() + "/" + organism + "/" + filename);

        // An empty option means the store has no such file. It is reported as an IOException
        // naming only the file, so callers handle a missing file the same way as a read failure.
        if(outputableOption.isDefined()){
            return outputableOption.get().toStreamable().inputStream();
        }else {
            throw new IOException("File " + filename + " not found.");
        }
    }

}
