package bd.nexus.operations.cram;

import java.io.IOException;
import java.nio.file.Path;

/** Where CRAM reference FASTA files come from. */
public interface CramRefResource {

    /** Names the source; references are cached per key and file name. */
    String getKey();

    /** The reference as a local file (its .fai beside it when there is one); null when absent. */
    Path fetchCramRef(String filename) throws IOException;
}
