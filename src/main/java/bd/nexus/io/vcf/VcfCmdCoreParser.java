package bd.nexus.io.vcf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.stream.StreamSupport;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.core.NirvanaHeader;
import bd.nexus.operations.snv.VcfFilterLabelOperation;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Has the VCF annotated by the Nirvana program (the command of NirvanaCommandProvider for the
 * organism's build) and reads the positions from its JSON output; INFO parsers read the VCF record of
 * each position. A failure of the program surfaces at close.
 */
public class VcfCmdCoreParser extends VcfCoreParser {
    private final OrganismInfo organism;
    private Path vcfFile;
    private Path errFile;
    private Process process;
    private NirvanaJsonReader reader;
    private VCFIterator records;

    public VcfCmdCoreParser(OrganismInfo organism) {
        this.organism = organism;
    }

    @Override
    public Iterator<IAEPosition> beginPositions(InputStream in, VcfFilterLabelOperation prefilterOp,
                                                IAEExclusionStrategy exclusionStrategy) throws IOException {
        vcfFile = Files.createTempFile("nirvana", ".vcf");
        Files.copy(in, vcfFile, StandardCopyOption.REPLACE_EXISTING);
        errFile = Files.createTempFile("nirvana", ".err");
        List<String> command = NirvanaCommandProvider.getInstance().getCommand(organism.build()).stream()
                .map(a -> a.replace("{input}", vcfFile.toString())).toList();
        process = new ProcessBuilder(command).redirectError(errFile.toFile()).start();
        process.getOutputStream().close();
        return readOutput(process.getInputStream(), prefilterOp, exclusionStrategy);
    }

    /** The positions of a Nirvana JSON output that prefilterOp retains. */
    protected Iterator<IAEPosition> readOutput(InputStream json, VcfFilterLabelOperation prefilterOp,
                                               IAEExclusionStrategy exclusionStrategy) throws IOException {
        reader = new NirvanaJsonReader(json, exclusionStrategy);
        if (vcfFile != null && hasInfoParsers()) {
            records = new VCFIteratorBuilder().open(vcfFile);
            setInfoHeader(records.getHeader());
        }
        Iterable<IAEPosition> all = () -> reader;
        return StreamSupport.stream(all.spliterator(), false)
                .filter(p -> prefilterOp.retains(p.getFilters()))
                .peek(p -> {
                    if (records != null) parseInfo(recordOf(p), p);
                }).iterator();
    }

    /** The header of the Nirvana output, null when there was none. */
    public NirvanaHeader getNirvanaHeader() {
        return reader == null ? null : reader.getHeader();
    }

    /** The next VCF record at the position (Nirvana writes one position per record, in order). */
    private VariantContext recordOf(IAEPosition p) {
        while (records.hasNext()) {
            VariantContext vc = records.next();
            if (vc.getContig().equals(p.getChromosome()) && vc.getStart() == p.getPosition()) return vc;
        }
        throw new IllegalStateException("No VCF record at " + p.getChromosome() + ":" + p.getPosition());
    }

    /** Waits for Nirvana; a non-zero exit throws SubprocessException with the end of its error output. */
    @Override
    public void close() throws IOException {
        try {
            if (records != null) records.close();
            if (process == null) return;
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                List<String> err = new String(Files.readAllBytes(errFile)).lines().toList();
                throw new SubprocessException(String.join("\n", err.subList(Math.max(0, err.size() - 5), err.size())), exitCode);
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Nirvana", e);
        } finally {
            if (vcfFile != null) Files.deleteIfExists(vcfFile);
            if (errFile != null) Files.deleteIfExists(errFile);
        }
    }

    /** Nirvana exited with a non-zero code. */
    public static class SubprocessException extends IOException {
        private final int exitCode;

        public SubprocessException(String message, int exitCode) {
            super(message);
            this.exitCode = exitCode;
        }

        public int getExitCode() {
            return exitCode;
        }
    }
}
