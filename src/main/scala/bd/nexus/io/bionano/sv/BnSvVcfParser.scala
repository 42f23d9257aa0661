package bd.nexus.io.bionano.sv

import java.io.InputStream

import scala.collection.JavaConverters._
import scala.collection.mutable

import bd.nexus.io.bionano.BngType
import bd.nexus.io.sv.SvBreakEnd.Direction
import bd.nexus.io.sv.SvBreakEnd.Direction.{LEFT, RIGHT}
import bd.nexus.io.sv.{SvBreakEnd, SvEvent, SvEvents, SvFusion, SvGenotypeInfo}
import htsjdk.variant.variantcontext.StructuralVariantType._
import htsjdk.variant.variantcontext.VariantContext
import htsjdk.variant.vcf.VCFIteratorBuilder
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

/**
 * Reads an OGM SV VCF into SV events, one per record; a BND record and its mate (MATEID) make one
 * event, read at the first of the two. A break end's direction is the side its junction lies on:
 * a deletion joins POS (RIGHT) to END (LEFT), a duplication END (RIGHT) back to POS (LEFT), an
 * inversion gives the fusions POS-END on both sides, an insertion one open fusion at each end.
 */
class BnSvVcfParser(organism: OrganismInfo) {
  import BnSvVcfParser._

  def parseSample(in: InputStream): SvEvents = {
    val records = new VCFIteratorBuilder().open(in).asScala.toList
    val byId = records.map(vc => vc.getID -> vc).toMap
    val seen = mutable.Set[String]()
    val events = records.filter { vc =>
      val mateFirst = info(vc, MATE_ID).exists(seen)
      seen += vc.getID
      !mateFirst
    }.map(toEvent(_, byId))
    new SvEvents(events.asJava)
  }

  private def toEvent(vc: VariantContext, byId: Map[String, VariantContext]): SvEvent = {
    val svType = vc.getStructuralVariantType
    val label = info(vc, BNG_TYPE).orNull
    val bngType = BngType.lookupVcfLabel(label)
    if (bngType.getExpectedHtsType != null && !bngType.getExpectedHtsType.contains(svType))
      throw new CompletionException(s"SV type $svType does not match $label at ${vc.getContig}:${vc.getStart}")

    def end(pos: Int, ciKey: String, dir: Direction) = breakEnd(vc.getContig, pos, vc.getAttributeAsIntList(ciKey, 0).asScala, dir)
    val (start, stop) = (vc.getStart, vc.getEnd)
    val fusions = svType match {
      case DEL => Seq(new SvFusion(end(start, CIPOS, RIGHT), end(stop, CIEND, LEFT)))
      case DUP => Seq(new SvFusion(end(start, CIPOS, LEFT), end(stop, CIEND, RIGHT)))
      case INV => Seq(new SvFusion(end(start, CIPOS, RIGHT), end(stop, CIEND, RIGHT)),
        new SvFusion(end(start, CIPOS, LEFT), end(stop, CIEND, LEFT)))
      case INS => Seq(new SvFusion(end(start, CIPOS, RIGHT), null), new SvFusion(end(stop, CIEND, LEFT), null))
      case BND =>
        val mate = info(vc, MATE_ID).flatMap(byId.get).map(bndEnd).getOrElse(altMateEnd(vc))
        Seq(new SvFusion(bndEnd(vc), mate))
      case _ => Seq(new SvFusion(end(start, CIPOS, null), end(stop, CIEND, null)))
    }

    val filters = if (vc.filtersWereApplied && vc.isNotFiltered) Set("PASS").asJava else vc.getFilters
    val genotype = if (vc.hasGenotypes) new SvGenotypeInfo(vc.getGenotype(0).getType) else null
    val vendorInfo = new BnSvInfo(bngType, Double.box(info(vc, PCNT_BNG).fold(Double.NaN)(_.toDouble)),
      info(vc, MOL_COUNT).map(s => Int.box(s.toInt)).orNull)
    new SvEvent(svType, vc.getAttributeAsInt(SVLEN, 0), if (vc.hasLog10PError) vc.getPhredScaledQual else NO_QUALITY,
      filters, genotype, info(vc, VAF).fold(Double.NaN)(_.toDouble), vc.getAlternateAllele(0).getDisplayString,
      fusions.asJava, vendorInfo)
  }

  private def breakEnd(contig: String, pos: Int, ci: Seq[Integer], dir: Direction): SvBreakEnd = {
    val (lo, hi) = if (ci.size == 2) (pos + ci.head, pos + ci(1)) else (pos, pos)
    new SvBreakEnd(chromName(organism, contig), pos, lo, hi, dir)
  }

  /** The break end of a BND record: it faces right when its ALT ends with the bracketed mate. */
  private def bndEnd(vc: VariantContext): SvBreakEnd = {
    val alt = vc.getAlternateAllele(0).getDisplayString
    breakEnd(vc.getContig, vc.getStart, vc.getAttributeAsIntList(CIPOS, 0).asScala, if (alt.endsWith("[") || alt.endsWith("]")) RIGHT else LEFT)
  }

  /** The mate named in a BND ALT: joined from the right ("[") it faces left. */
  private def altMateEnd(vc: VariantContext): SvBreakEnd = vc.getAlternateAllele(0).getDisplayString match {
    case BND_ALT(bracket, chr, pos) => breakEnd(chr, pos.toInt, Nil, if (bracket == "[") LEFT else RIGHT)
    case alt => throw new CompletionException(s"No mate in BND allele $alt at ${vc.getContig}:${vc.getStart}")
  }
}

object BnSvVcfParser {
  // INFO keys of the OGM SV VCF
  val BNG_TYPE = "Type"
  val PCNT_BNG = "Present_in_%_of_BNG_control_samples"
  val MOL_COUNT = "Self_molecule_count"
  val VAF = "VAF"
  val MATE_ID = "MATEID"
  val SVLEN = "SVLEN"
  val CIPOS = "CIPOS"
  val CIEND = "CIEND"

  private val NO_QUALITY = -10.0
  private val BND_ALT = """.*?([\[\]])([^:\[\]]+):(\d+)[\[\]].*""".r

  /** A missing or "." INFO value is None. */
  def info(vc: VariantContext, key: String): Option[String] = Option(vc.getAttributeAsString(key, null)).filter(_ != ".")

  /** The organism's name for a VCF contig: as is, numbered 1.. in the organism's order, or with "chr" added. */
  def chromName(organism: OrganismInfo, contig: String): String =
    if (organism.isValidChromosomeName(contig)) contig
    else if (contig.nonEmpty && contig.forall(_.isDigit)) organism.getChromosomeByNumber(contig.toInt - 1)
    else "chr" + contig
}
