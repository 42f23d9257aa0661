/*
 * Turns an Illumina GTC genotype-calls file into two sets of genome data: LogR ratios and B allele
 * frequencies. The GTC stream is parsed first, and it names its bead pool manifest. That manifest
 * is then loaded from the resource store under the platform path. Each manifest locus is zipped
 * with its per-locus value, and loci that fail the filters are counted instead of kept. run also
 * stores the discarded fraction, which discardedPercent reports afterwards.
 */
package bd.nexus.datatype

import java.io.IOException

import bd.domainentities.core._
import bd.nexus.datatype.GTCFileType._
import bd.nexus.io.gtc.{BeadPoolManifest, GTCStreamParser, GTCVersionException, GenotypeCalls}
import bd.nexus.process.FileProcess
import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.common.io.Outputable
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

import collection.JavaConverters._

object GTCFileType {
  val NAME = "Illumina GTC"
  val BEAD_POOL_MANIFEST_FILE_EXT = ".bpm"
}

/**
  * This class represents a specific file type.
  */

class GTCFileType extends AbstractFileProcessingType(NAME) with FileProcessingType {
  override def getProcess(): GTCFileProcess = new GTCFileProcess
  override def gammaForPlatform() = 0.383
}

abstract class AbstractGtcFileProcess extends FileProcess  {

   /**
   * Given a GTC file, discover which bead pool manifest (BPM) was used to generate it and load it
   * from the resource store, below the platform path.
   */
  @throws[IOException]
  def findManifestResourceForGTC(gtc: GenotypeCalls) = {
    val manifestFileName = gtc.getSnpManifest
    val rs = resourceStore.get
    val  platformPathStr = pathToPlatform.get
    val remotePath = platformPathStr + "/" + manifestFileName

    // A missing manifest becomes a CompletionException that names both the file and the assay
    // folder.
    val bpmResource:Outputable = rs.stream(remotePath).getOrElse(throw new CompletionException("The manifest file " + manifestFileName + " associated with the GTC file was not found in the assay folder " + platformPathStr + "."))

    val bpmInputStream = bpmResource.toStreamable.inputStream

    // The manifest is built from the stream before the finally block closes it, and the stream is
    // closed even when construction throws.
    try {
      new BeadPoolManifest(bpmInputStream)
    }
    finally {
       bpmInputStream.close
    }
  }

  object GTCEventReader {

    case class ValueCounts(gd: GenomeData, removedNan: Int, removedInvalidChr: Int, removedLocus: Int)

    def readFloatVals(organism: OrganismInfo, probeIterator: Iterator[BeadPoolManifest.LocusEntry], floatValIterator: Iterator[java.lang.Float],
                       includeLocus: BeadPoolManifest.LocusEntry => Boolean = Function.const(true)):ValueCounts = {

      val builder = new GenomeDataBuilder(DNASampleData.doubleHeader)
      val validChromosomeNames = organism.chromosomeNames.toSet
      // zip stops at the shorter of the two iterators.
      val zipIter:Iterator[(BeadPoolManifest.LocusEntry, java.lang.Float)] = probeIterator.zip(floatValIterator)
      // Each pair lands in exactly one group, tested in order: locus filter, then chromosome, then
      // NaN. A NaN value on an unknown chromosome therefore counts as an invalid chromosome.
      val (includeLocusIter, removeLocusIter) = zipIter.partition { case(l, _) => includeLocus(l) }
      val (validChrIter, invalidChrIter) = includeLocusIter.partition { case(l, _) => validChromosomeNames.contains(illuminaChromosomeName(l.getChrName)) }
      val (validValueIter, nanValueIter) = validChrIter.partition { case(_, f) => isValidValue(f) }

      validValueIter.foreach { case (probeLocus, floatVal) =>
        // Start and end are both the MapInfo position, giving a single-base interval.
        builder.add(illuminaChromosomeName(probeLocus.getChrName), Tuple(probeLocus.getMapInfo.toInt, probeLocus.getMapInfo.toInt, floatVal.doubleValue))
      }
      ValueCounts(builder.extract, nanValueIter.size, invalidChrIter.size, removeLocusIter.size)
    }

    def isValidValue(x: Float):Boolean = {
      !(x.isNaN)
    }

    def illuminaChromosomeName(chr:String):String = {
      "chr" + (if(chr == "XY") "X" else chr)
    }

  }
}

class GTCFileProcess extends AbstractGtcFileProcess {
  /**
   * Holds 0.0 until run completes.
   */
  private var discarded:Float = _

  override def run(sample: Sample, orgInfo: legacy.bd.cgh.model.OrganismInfo) = {
    val dnaData = sample.dnaData
    // Only the first listed file is read.
    val gtcFileName = dnaData.listFilenames()(0)

    val gtcStream = dnaData.streamFile(gtcFileName)
    val gtcInput = gtcStream.toStreamable.inputStream

    try {
      val gtcParsed = new GTCStreamParser(gtcInput, false)
      val bpm = findManifestResourceForGTC(gtcParsed)
      val logRData = GTCEventReader.readFloatVals(orgInfo, bpm.getLocusIterator.asScala, gtcParsed.getLogRRatiosIterator.asScala)
      // This needs a fresh locus iterator, because the first read consumed the previous one.
      val bafData = GTCEventReader.readFloatVals(orgInfo, bpm.getLocusIterator.asScala, gtcParsed.getBAlleleFrequencyIterator.asScala)
      // For example, 10 invalid-chromosome and 5 NaN LogR loci out of 1000 give 0.015. The BAF
      // counts are not used.
      discarded = (logRData.removedInvalidChr + logRData.removedNan).toFloat / bpm.getNumLoci
      (logRData.gd, bafData.gd)
    }
    catch {
      // Read failures and unsupported GTC versions both surface as CompletionException.
      case e: IOException => throw new CompletionException(e)
      case e: GTCVersionException => throw new CompletionException("GTC file version " + e.getVersion + " is not supported. Only versions 4 or newer are supported.")
    }
    finally {gtcInput.close }
  }

  override def discardedPercent() = discarded

}
