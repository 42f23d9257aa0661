/*
 * Turns an Agilent FE sample file into genome data: `run` reads the sample's first data file,
 * collects the red and green flag columns to filter on, and optionally loads a probe mapping and
 * reference B-allele counts from the resource store. `AgilentFE.toStandard` then converts the
 * rows. If its output has a BAF column, rows are split into log-ratio and BAF genome data;
 * otherwise only log-ratio data is returned, paired with empty data. Each run also records the
 * percent of counted rows that did not end up as probes, which `discardedPercent` returns
 * afterwards.
 */
package bd.nexus.process.agilent

import bd.collections.genome.GenomeData
import bd.collections.genome.GenomeDataBuilder
import bd.collections.tbl.Header
import bd.collections.tbl.SeqTuple
import bd.collections.tbl.TblIterator
import bd.collections.tbl.Tuple
import bd.common.util.Counter
import bd.dbentities.io.UserInputException
import bd.domainentities.core.DNASampleData
import bd.domainentities.core.Sample
import bd.nexus.datatype.AgilentFEFileType
import bd.nexus.io.AgilentFE
import bd.nexus.process.FileProcess
import legacy.bd.cgh.model.Gender
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.io.TabbedStringArrayInputStream
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots
import legacy.bd.util.CompletionException

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

/**
 * `flipRedGreen` is handed unchanged to `toStandard`, and `removeFlaggedSpotsOp` only supplies the
 * flag names to filter on.
 */
class AgilentFEFileProcess(flipRedGreen: Boolean,
                           removeFlaggedSpotsOp: RemoveFlaggedSpots)
  extends FileProcess {

  /**
   * Overwritten by each `run` and stays 0 until one finishes.
   */
  private var discardedPrct: Float = 0

  def run(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData) = {
    println("run Agilent FE File Process")
    val pmTxt = "probeMapper.txt"
    // A mapping is loaded only when both the store and platform path are set and the file is
    // listed; a listed file that cannot be streamed throws instead of falling back to None.
    val probeMapper = if (resourceStore.isDefined && pathToPlatform.isDefined) {
      val files = resourceStore.get.getFileNames(pathToPlatform.get)
      if (files.contains(pmTxt)) {
        val outputable = resourceStore.get.stream(s"${pathToPlatform.get}/$pmTxt")
          .getOrElse(throw new RuntimeException("Agilent FE probe mapper"))
        val pmReader = outputable.toStreamable.reader()
        Some(try {
          AgilentFE.getProbeMapping(pmReader, organism)
        } finally {
          pmReader.close()
        })
      } else None
    } else None

    val dnaData = sample.dnaData
    // Only the first listed filename is read; any other files of the sample are ignored.
    val streamable = dnaData.streamFile(dnaData.listFilenames()(0)).toStreamable
    val reader = streamable.reader()
    try {
      val baseIterator = AgilentFE.read(reader)
      val flagInds = new ListBuffer[Int]()

      // A missing flag column stops the run with a user-facing error rather than silently keeping
      // flagged spots.
      def getChannelSpecificFlagInd(flagCol: String, baseIterator: TblIterator, flagInds: ListBuffer[Int]) {
        val ind = baseIterator.header.names.indexOf(flagCol)
        if (ind == -1) throw new UserInputException("Flag column " + flagCol + " cannot be found.")
        flagInds += ind
      }

      // Each flag name F adds two indexes, rF then gF, so both channels are checked.
      def getFlagIndexes(flag: String, baseIterator: TblIterator, flagInds: ListBuffer[Int]) {
        getChannelSpecificFlagInd("r" + flag, baseIterator, flagInds)
        getChannelSpecificFlagInd("g" + flag, baseIterator, flagInds)
      }

      /**
        * Agilent spots can be flagged, and flagged spots are ignored in the analysis.
        * A row is kept only if none of the given flag columns holds the value 1.
        */
      def removeFlaggedSpots(flagIndList: List[Int], row: Tuple): Boolean = {
        // For example, flag values 0 and 2 keep the row, while 0 and 1 drop it.
        flagIndList.forall(ind => row.i(ind) != 1)
      }

      // Flag indexes must be gathered here, before `toStandard` receives the filter built from
      // them.
      removeFlaggedSpotsOp.getFlags.foreach(getFlagIndexes(_, baseIterator, flagInds))
      val referenceGenotype = sample.dnaData.getAttributeVal(DNASampleData.REF_GENOTYPE)
      val referenceBAlleleCounts =
        // With no reference genotype, no reference file is read and an empty map is passed on.
        if (referenceGenotype.isEmpty) Map.empty[String, Int]
        else {
          getReferenceBAlleleCounts(referenceGenotype, sample.controlGender)
        }
      val (iter, counter) = AgilentFE.toStandard(organism, baseIterator, flipRedGreen,
        removeFlaggedSpots(flagInds.toList, _),
        referenceBAlleleCounts, probeMapper,
        sample.gender)

      if (iter.header.names.contains(AgilentFE.baf)) {
        // it's a CNV+LOH file
        val result = createLogRatioAndSnpGenomeData(iter)
        // The kept count sums both outputs, so a row with both log ratio and BAF counts twice.
        setDiscardedPercent(result._1.size() + result._2.size(), counter)
        result
      } else {
        val gdLrr = GenomeData.create(iter)
        setDiscardedPercent(gdLrr.size(), counter)
        (gdLrr, GenomeData.empty())
      }
    } finally {
      reader.close()
    }
  }

  private def setDiscardedPercent(numProbes: Int, counter: Counter): Unit = {
    // Worked example: 800 probes against a `currentCount` of 1000 gives (1 - 0.8) * 100 = 20.
    discardedPrct = (1 - (numProbes.toFloat / counter.currentCount)) * 100
  }

  def discardedPercent() = discardedPrct

  private def getReferenceBAlleleCounts(referenceGenotype: String,
                                        controlGender: Option[Gender]): Map[String, Int] = {
    // The control gender is demanded before the reference file is looked up, so a missing gender
    // fails even when no file exists.
    val cGender: Gender = controlGender.getOrElse(throw new CompletionException("Control Gender not specified, it is required for Agilent SNP analysis"))
    val optionStream = resourceStore.get.stream(AgilentFEFileType.AgilentSNPReferenceFileDir + "/" + referenceGenotype)
    if (optionStream.isDefined) {
      val stream = new TabbedStringArrayInputStream(optionStream.get.toStreamable.reader(), null, true)
      controlGender.map(g => if (g == Gender.Male) Sample.MALE)
      val gender = cGender match {
        case Gender.Male => Sample.MALE
        case Gender.Female => Sample.FEMALE
        case _ => throw new CompletionException("Control gender must be either male or female for Agilent SNP analysis")
      }

      // The stream is closed whether loading succeeds or throws.
      try loadReferenceBAlleleCount(stream, gender, referenceGenotype) finally stream.close()
    } else Map.empty
  }

  /**
   * Expects a header row starting with reference_id and holding a gender column, then
   * per-reference metadata rows, then a probe_id header row and probe rows; returns probe id
   * mapped to its B-allele count.
   */
  private def loadReferenceBAlleleCount(in: TabbedStringArrayInputStream, controlGender: String,
                                        referenceFileName: String): Map[String, Int] = {
    val headers = in.next
    // genderCol starts at -1 and rises before each test, so on a match it equals that header's
    // index. For example, headers reference_id, name, gender give 2.
    var genderCol = -1
    var found = false
    var i = 0
    while (i < headers.length && !found) {
      genderCol += 1
      if (Sample.GENDER.equalsIgnoreCase(headers(i))) found = true
      i += 1
    }

    if (!found) throw new CompletionException("Could not find Gender column in the Reference file " + referenceFileName)
    if (!headers(0).equalsIgnoreCase("reference_id")) throw new CompletionException("Could not find REFERENCE_ID column in the Reference file " + referenceFileName)
    var row = in.next
    var matched = 0
    var refId: Option[String] = None
    // Takes the first metadata row whose gender cell equals or starts with the wanted gender,
    // ignoring case, and keeps its first cell as the reference id; "female" does not match "male".
    while (!row(0).equalsIgnoreCase("probe_id") && matched == 0) {
      if (row(genderCol).equalsIgnoreCase(controlGender) || row(genderCol).toLowerCase.startsWith(controlGender.toLowerCase)) {
        matched = 1
        refId = Some(row(0))

      }
      row = in.next
    }

    if (refId.isEmpty) throw new CompletionException("Could not find reference id for gender " + controlGender + " in the Reference file " + referenceFileName)

    // Skips any remaining metadata rows so that row lands on the probe_id header row.
    while (row != null && !row(0).equalsIgnoreCase("probe_id")) {
      row = in.next
    }

    // Reached when the file ends before any probe_id row.
    if (!row(0).equalsIgnoreCase("probe_id")) throw new CompletionException("Could not find probe_id column in the Reference file " + referenceFileName)
    val headerList = IndexedSeq(row: _*)
    // For reference id R1 the columns looked for are R1|genotype and R1|is_doubly_cut.
    val genotypeName = refId.get + "|genotype"
    val doublyCutColName = refId.get + "|is_doubly_cut"
    var genotypeCol = headerList.indexWhere(_.equalsIgnoreCase(genotypeName))

    // Fall back to the plain column name when the reference-specific one is missing
    if (genotypeCol == -1) {
      genotypeCol = headerList.indexWhere(_.equalsIgnoreCase("genotype"))
    }
    var isDoublyCutCol = headerList.indexWhere(_.equalsIgnoreCase(doublyCutColName))
    if (isDoublyCutCol == -1) {
      isDoublyCutCol = headerList.indexWhere(_.equalsIgnoreCase("is_doubly_cut"))
    }

    if (genotypeCol < 0 || isDoublyCutCol < 0) {
      throw new CompletionException("Expected columns genotype and is_doubly_cut not in reference file " + referenceFileName)
    }
    val probeIDCol = 0
    val builder = Map.newBuilder[String, Int]
    while (in.hasNext) {
      val line = in.next
      // Doubly cut probes get a count of 0 whatever their genotype.
      val isDoubleCut = line(isDoublyCutCol).toInt == 1
      val value = if (isDoubleCut) 0
      else {
        val genotype = line(genotypeCol)
        if (genotype.length > 1) {
          // AA or BB gives 2, AB gives 1, and a one-character genotype such as A also gives 1.
          if (genotype.charAt(0) equals genotype.charAt(1)) 2 // same char, so AA or BB
          else 1 // different chars, so it's AB
        } else 1
      }
      // If a probe id repeats, the later row's value replaces the earlier one.
      builder += line(probeIDCol) -> value
    }
    builder.result
  }

  /**
   * Uses column 0 as the chromosome key, columns 1 and 2 as the position pair, 3 as log ratio and
   * 4 as BAF. NaN values are skipped per builder, so the two results can differ in size.
   */
  private def createLogRatioAndSnpGenomeData(iter: TblIterator): (GenomeData, GenomeData) = {
    val valueHeader: Header = DNASampleData.doubleHeader
    val lrBuilder = new GenomeDataBuilder(valueHeader)
    val bafBuilder = new GenomeDataBuilder(valueHeader)
    iter.iter.foreach { r =>
      val lr = r.f(3)
      if (!lr.isNaN) lrBuilder.add(r.s(0), Tuple.compound(new SeqTuple(Array(r.i(1), r.i(2))), Tuple.singleton(lr)))
      val baf = r.f(4)
      if (!baf.isNaN) bafBuilder.add(r.s(0), Tuple.compound(new SeqTuple(Array(r.i(1), r.i(2))), Tuple.singleton(baf)))
    }

    (lrBuilder.extract(), bafBuilder.extract())
  }
}
