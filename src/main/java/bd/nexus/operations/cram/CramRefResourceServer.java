/*
 * Fetches CRAM reference FASTA files from the resource store and writes them under the system temp
 * directory, in a folder whose relative path is the resource key. The key built at construction
 * both addresses the store and names that local folder, so references of different species and
 * builds never share a file.
 */
package bd.nexus.operations.cram;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import bd.common.util.FileUtil;

/**
 * CRAM references of an organism build in the resource store, under
 * Organisms/&lt;species&gt;/&lt;build&gt;/CramReference/, copied to a local folder on first use.
 */
public class CramRefResourceServer implements CramRefResource {
    private final ResourceStore resourceStore;
    private final String key;

    public CramRefResourceServer(ResourceStore resourceStore, String speciesName, String buildName) {
        this.resourceStore = resourceStore;
        this.key = ResourceStore.ORGANISMS_DIR() + "/" + speciesName + "/" + buildName + "/CramReference";
    }

    public String getKey() {
        return key;
    }

    public Path fetchCramRef(String filename) throws IOException {
        // The local folder is created if missing, even when the reference then turns out to be
        // absent.
        Path folder = Files.createDirectories(new File(FileUtil.SYS_TEMP_DIR(), key).toPath());
        scala.Option<Outputable> fasta = resourceStore.stream(key + "/" + filename);
        // An absent FASTA is reported as null rather than as an exception; callers turn it into an
        // unavailable state.
        if (fasta.isEmpty()) return null;
        Path local = folder.resolve(filename);
        fasta.get().writeTo(local.toFile());
        scala.Option<Outputable> index = resourceStore.stream(key + "/" + filename + ".fai");
        // The .fai index is optional; without one only the FASTA is written and its path is still
        // returned.
        if (index.isDefined()) index.get().writeTo(new File(local + ".fai"));
        return local;
    }
}
