package bd.nexus.datatype

import java.io.IOException
import bd.collections.genome.GenomeData
import bd.dbentities.core.ResourceStore
import bd.domainentities.core.{DNASampleData, Sample}
import bd.nexus.io.gtc._
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException
import scala.collection.JavaConverters._

object GxACytoFileType {
  val NAME = "GxA-Cyto GTC"
  val PROBE_LIST_FILENAME = "probes.bdi"

  /**
    * Fraction of the required probes that must be present in the manifest
    * for the validation to pass
    */
  val REQUIRED_PROBE_THRESHOLD = 0.95
}

/**
  * A file processing type for GTC files produced by the Illumina GxA.
  */
class GxACytoFileType extends AbstractFileProcessingType(
                                        GxACytoFileType.NAME) with FileProcessingType {
  /**
    * Return the process reading GTC files of this type.
    */
  override def getProcess() = new GxACytoFileProcess()

  override def gammaForPlatform() = 0.337
}

class GxACytoFileProcess extends AbstractGtcFileProcess {

  import GxACytoFileType._

  /**
   * Holds the value from the last successful run only. It is 0 until a run completes.
   */
  private var discarded: Float = _

  override def run(sample:Sample, orgInfo: OrganismInfo): (GenomeData, GenomeData) = {

    val dnaData = sample.dnaData
    // Only the first listed file is read as the GTC.
    val gtcFileName = dnaData.listFilenames()(0)
    val gtcStream = dnaData.streamFile(gtcFileName)
    val gtcInput = gtcStream.toStreamable.inputStream()

    val attrPlatformName = dnaData.getAttributeVal(DNASampleData.PLATFORM)
    try {
      // Validate and extract data from the GTC and BPM files
      val gtcParsed = new GTCStreamParser(gtcInput,false)
      val bpm = findManifestResourceForGTC(gtcParsed)
      val gxaProbes = loadGxaProbes()
      if (!isValidGxaManifest(gxaProbes, bpm)) {
        // Show the platform name from the sample attributes rather than the
        // description in the manifest
        throw new CompletionException("Not a " + attrPlatformName + " array")
      }
      val removeProbeNames = gxaProbes.getRemoveProbes
      val includeProbePredicate =
        (l: BeadPoolManifest.LocusEntry) => !removeProbeNames.contains(l.getName)

      // Read GTC into Genome Data
      val logRData = GTCEventReader.readFloatVals(
                      orgInfo,
                      bpm.getLocusIterator.asScala,
                      gtcParsed.getLogRRatiosIterator.asScala,
                      includeProbePredicate
                    )

      // The manifest is iterated again from the start with the same predicate, so the LogR and BAF
      // data cover the same loci.
      val bafData = GTCEventReader.readFloatVals(
                      orgInfo,
                      bpm.getLocusIterator.asScala,
                      gtcParsed.getBAlleleFrequencyIterator.asScala,
                      includeProbePredicate
                    )
      // This is a fraction of the kept loci, not a percentage. For example, with 1000 loci, 50
      // dropped by the remove list and 19 with an invalid chromosome or NaN, the result is 19/950
      // ≈ 0.02. The sum is converted to Float first, so the division is floating point.
      discarded = (logRData.removedInvalidChr + logRData.removedNan
                  ).asInstanceOf[Float] /
                                (bpm.getNumLoci - logRData.removedLocus)
      (logRData.gd, bafData.gd)

    } catch {
      case ex:IOException =>
        throw new CompletionException(ex);
      // Catch the VersionException if thrown, as we can give a nicer error
      // than the default
      case ex:GTCVersionException =>
        // Any other exception propagates unchanged.
        throw new CompletionException(
            "GTC file version " + ex.getVersion() +
            " is not supported. Only versions 4 or newer are supported."
                                     );
    } finally {
      // Closed on every path, including validation failure.
      gtcInput.close();
    }
  }

  override def discardedPercent() = discarded

  /**
    * Load the gxa probes file associated with this specific
    * (sub-)platform type.
    *
    * @return A Parser initialised with the probe information, can be
    *         queried for the require / remove probes.
    */
  @throws[IOException]
  def loadGxaProbes(): GxaProbesParser = {
    val rs:ResourceStore = resourceStore.get
    val platformPathStr = pathToPlatform.get
    val remotePath = platformPathStr + "/" + PROBE_LIST_FILENAME

    // Look up the probe list file.
    val probeListResource =
      rs.stream(remotePath).getOrElse {
        // if we don't have the file then just yell and throw...
        throw new CompletionException(s"$PROBE_LIST_FILENAME not found in the assay folder $platformPathStr.");
      }

    val probeListStream = probeListResource.toStreamable().inputStream()
    try {
      // Parse the GXA Probe list
      new GxaProbesParser(probeListStream)
    } catch{
      // Only the message is kept. The security exception is not attached as the cause.
      case ex:java.security.GeneralSecurityException => {
        // Just wrap the security ex generated from parsing in a
        // completion ex.
        throw new CompletionException(s"Problem loading GxA info from $PROBE_LIST_FILENAME in $platformPathStr.")
      }
    } finally {
      probeListStream.close()
    }
  }

  def isValidGxaManifest(gxaProbes: GxaProbesParser,
                         bpm: BeadPoolManifest): Boolean = {

    val requireProbeNames = gxaProbes.getRequireProbes

    val requiredCount = bpm.getLocusIterator.asScala.count { locus =>
      val name = locus.getName
      requireProbeNames.contains(name)
    }
    // Strictly greater. With 200 required probes, at least 191 must be present. A manifest locus
    // listed twice counts twice. An empty require list always fails.
    requiredCount > (requireProbeNames.size() * REQUIRED_PROBE_THRESHOLD)
  }
}
