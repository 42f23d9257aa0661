package bd.nexus.operations.cram;

import bd.dbentities.core.ResourceStore;
import bd.nexus.msbam.CramRefUtil;
import bd.nexus.operations.bam.BamIterativeSupplier;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;

import legacy.bd.util.CompletionException;

/**
 * Attaches a CRAM reference source to a reader factory only when the input is CRAM; the reference
 * state is looked up through a shared cache.
 */
public class ProcCramRefManager {

    private static final ValidationStringency DEFAULT_VALIDATION_STRINGENCY = ValidationStringency.SILENT;

    /*~ Non-static singleton CramRefCache reference ~*/

    private final ProcCramRefCache cramRefCache;

    /*~ CramRefResource instance with specific organism ~*/

    private final CramRefResource cramRefResource;

    /**
     * The cache is the process-wide singleton, so managers created for different species or builds
     * share it.
     */
    public static ProcCramRefManager create(ResourceStore resourceStore, String speciesName, String buildName) {
        // Get singleton cram ref cache
        ProcCramRefCache cramRefCache = ProcCramRefCache.getSingletonInstance();
        // Create a specific CramRefResource instance with a given organism
        CramRefResource cramRefResource = new CramRefResourceServer(resourceStore, speciesName, buildName);
        // Return process CRAM ref manager
        return new ProcCramRefManager(cramRefCache, cramRefResource);
    }

    /**
     * Must be called before the caller opens samInput with readerFactory, since the reference
     * source has to be set first.
     */
    public void addCramRefToReaderIfNeeded(SamReaderFactory readerFactory, SamInputResource samInput) {
        // Get or update CRAM reference state for sample
        CramRefState cramRefState = updateRefState(samInput);
        // Add CRAM reference source to readerFactory if it's needed
        if(cramRefState.isCramRefNeeded()) {
            // If CRAM reference is absent, subsequent operations requiring reference will fail
            if(cramRefState.isCramRefAbsent()) throw new CompletionException(cramRefState.getCramRefAbsentMessage());
            // ...otherwise, it's now safe to reference the CRAM reference and use it with the reader
            readerFactory.referenceSource(cramRefState.getCramRefSource());
        }
    }

    /**
     * A separate reader factory is opened only to read the type and header; the caller's factory
     * is left untouched.
     */
    private CramRefState updateRefState(SamInputResource samInput) {
        ValidationStringency validationStringency =
                BamIterativeSupplier.getValidationStringencyFromSystemProperty(DEFAULT_VALIDATION_STRINGENCY);
        // Use default reader factory ordering
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(validationStringency);
        try(SamReader reader = readerFactory.open(samInput)) {
            // Non-CRAM files don't need CramRef handling
            if(reader.type() != SamReader.Type.CRAM_TYPE) return new CramRefBamState();
            // CRAM files do need CramRef handling
            return updateCramRefState(reader.getFileHeader());
        } catch(IOException e) {
            // An unreadable header does not throw here; it becomes an unavailable state, which
            // addCramRefToReaderIfNeeded reports if a reference is needed.
            return new CramRefUnavailableState("Unable to read CRAM file header: " + e.getMessage());
        }
    }

    /**
     * The reference filename comes from the header, and the cache keys its state on the resource
     * and this filename.
     */
    private CramRefState updateCramRefState(SAMFileHeader header) {
        String filename = CramRefUtil.cramRefFilenameFromHeader(header);
        return cramRefCache.updateCramRefState(cramRefResource, filename);
    }

    public ProcCramRefManager(ProcCramRefCache cramRefCache, CramRefResource cramRefResource) {
        this.cramRefCache = cramRefCache;
        this.cramRefResource = cramRefResource;
    }
}
