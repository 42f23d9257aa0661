package bd.nexus.eventautomaticclassification.integration

import java.util.UUID

import bd.nexus.eventautomaticclassification.dsl.ClassificationResult
import legacy.bd.cgh.model.ValuedRegionList

/** One result per input event, in input order (SV results keyed by the event's uid). */
case class DtClassifications(cn: ValuedRegionList[ClassificationResult], snp: ValuedRegionList[ClassificationResult],
                             seqvar: Seq[ClassificationResult], sv: Seq[(UUID, ClassificationResult)])
