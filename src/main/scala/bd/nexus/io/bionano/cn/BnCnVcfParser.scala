package bd.nexus.io.bionano.cn

import java.io.InputStream

import scala.collection.JavaConverters._

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.primitive.IntFormat
import bd.collections.tbl.{Header, Tuple}
import bd.nexus.VcfFilterTag
import bd.nexus.io.bionano.sv.BnSvVcfParser.{chromName, info}
import bd.nexus.process.ogm.OgmSegmentCaller
import htsjdk.variant.vcf.VCFIteratorBuilder
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}

/**
 * The tables read from an OGM CNV VCF: CN calls, AOH calls (value 1), the filter tags of every
 * record and the segments with their log ratios.
 */
case class BnCnParsedSample(getEvents: GenomeData, getAohEvents: GenomeData, getFilterTags: GenomeData, getSegments: GenomeData)

/**
 * Reads an OGM CNV VCF. A record with SVTYPE=AOH is an AOH region; any other record with a copy
 * number (INFO CN) is a segment, called on its copy number, with log ratio log2(CN / ploidy)
 * where male sex chromosomes have ploidy 1. Records on chromosomes the organism lacks are skipped.
 */
class BnCnVcfParser(caller: OgmSegmentCaller, organism: OrganismInfo, gender: Gender /*may be null*/) {
  import BnCnVcfParser._

  def parseSample(in: InputStream): BnCnParsedSample = {
    val intHeader = Header("start" -> new IntFormat, "end" -> new IntFormat, "value" -> new IntFormat)
    val (calls, aoh) = (new GenomeDataBuilder(intHeader), new GenomeDataBuilder(intHeader))
    val (tags, segments) = (GenomeDataBuilder.stringValuesBuilder, GenomeDataBuilder.floatValuesBuilder)
    for (vc <- new VCFIteratorBuilder().open(in).asScala) {
      val chrom = chromName(organism, vc.getContig)
      val index = organism.getChromosomeIndex(chrom)
      if (index >= 0) {
        val (start, end) = (vc.getStart, vc.getEnd)
        if (info(vc, SVTYPE).contains(AOH)) aoh.add(chrom, Tuple(start, end, 1))
        else info(vc, CN).map(_.toDouble).foreach { cn =>
          val call = caller.call(cn, new ChromosomeRegion(organism, index, start, end), gender, organism)
          if (call != 0) calls.add(chrom, Tuple(start, end, call))
          val ploidy = if (gender == Gender.Male && organism.getChromosome(index).isXorY) 1 else 2
          segments.add(chrom, Tuple(start, end, math.log(cn / ploidy) / math.log(2)))
        }
        val raw = if (vc.filtersWereApplied && vc.isNotFiltered) Seq(VcfFilterTag.PASS_TAG_RAW) else vc.getFilters.asScala.toSeq.sorted
        val parsed = VcfFilterTag.deserializeSet(raw.asJava)
        tags.add(chrom, Tuple(start, end, VcfFilterTag.serializeSetWithAddition(parsed.getAcceptedTags, parsed.getRemainingTags)))
      }
    }
    BnCnParsedSample(calls.extract(), aoh.extract(), tags.extract(), segments.extract())
  }
}

object BnCnVcfParser {
  // INFO keys and values of the OGM CNV VCF
  val SVTYPE = "SVTYPE"
  val AOH = "AOH"
  val CN = "CN"
}
