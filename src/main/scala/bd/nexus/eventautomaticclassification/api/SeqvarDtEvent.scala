package bd.nexus.eventautomaticclassification.api

import legacy.bd.cgh.ValuedRegion
import legacy.bd.cgh.model.ValuedRegionList

/** One sequence variant; the value is its SeqVarEvent value. */
case class SeqvarDtEvent(callVr: ValuedRegion[Integer], affectedGenes: ValuedRegionList[String], transcriptId: String)
