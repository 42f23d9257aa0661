/*
 * Turns a sample's copy-number VCF into stored calls. It opens the sample's first DNA file and
 * parses it with BnCnVcfParser, which is driven by an OgmSegmentCaller built from the configured
 * thresholds. It then writes copy-number calls, AOH calls, filter tags and segments back to the
 * sample's DNA data and returns both genome data sets.
 */
package bd.nexus.process.ogm

import bd.domainentities.core.Sample
import bd.nexus.io.bionano.cn.BnCnVcfParser
import bd.nexus.settings.CnCallThresholds
import bd.nexus.{DNAProcess, DNAProcessResult}
import legacy.bd.cgh.model.OrganismInfo
import bd.collections.genome.GenomeData

class OgmCnvProcess(thresholds: CnCallThresholds) extends DNAProcess {
  import OgmCnvProcess._

  /**
   * Runs the DNA Process. This will call the segCaller and store calls, segments and zygosity
   */
  override def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {
    val dnaData = sample.dnaData
    // Get the resource from the data store and parse the file
    val gender = sample.gender.orNull
    // Only the first listed filename is read, and an empty listing fails here on the index.
    val outputable = sample.dnaData.streamFile(sample.dnaData.listFilenames()(0))
    val segmentCaller = getSegmenter(thresholds)
    // A sample with no gender reaches the parser as null.
    val parser = new BnCnVcfParser(segmentCaller, organism, gender)

    val input = outputable.toStreamable.inputStream()
    // The finally closes the stream whether parsing succeeds or throws.
    val parsedSample = try parser.parseSample(input) finally input.close()

    val cnGenomeData = dnaData.storeCalls(parsedSample.getEvents, organism.autosomeSize)

    // AOH calls are stored against the copy-number genome data from the step above, so copy-number
    // calls must be stored first.
    val aohGenomeData = dnaData.storeSNPCalls(parsedSample.getAohEvents, cnGenomeData, organism.autosomeSize)

    dnaData.storeFilterTags(parsedSample.getFilterTags)
    dnaData.storeSegments(parsedSample.getSegments)

    DNAProcessResult(Some(cnGenomeData), Some(aohGenomeData))
  }
}

object OgmCnvProcess {

  def getSegmenter(thresholds: CnCallThresholds): OgmSegmentCaller = {
    // Threshold fields are passed in the constructor's positional order, so swapping two would
    // silently change the calls.
    new OgmSegmentCaller(
      thresholds.highGain,
      thresholds.gain,
      thresholds.loss,
      thresholds.bigLoss,
      thresholds.maleSexChromBigLoss,
      thresholds.maleSexChromGain,
      thresholds.maleSexChromHighGain
    )
  }
}
