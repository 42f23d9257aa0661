package bd.nexus.eventautomaticclassification.api

import java.util.UUID

import legacy.bd.cgh.ChromosomeRegion

/** One structural variant; svTypeName is the Bionano type name, e.g. "DELETION". */
case class SvDtEvent(svTypeName: String, uid: UUID, quality: Double, pcntBng: Double, length: Int, vaf: Double,
                     molCount: Int, regions: Iterable[ChromosomeRegion], fusions: Iterable[DtSvFusion])

/** The confidence region of each break end of a fusion. */
case class DtSvFusion(breakEndRegions: Iterable[ChromosomeRegion])
