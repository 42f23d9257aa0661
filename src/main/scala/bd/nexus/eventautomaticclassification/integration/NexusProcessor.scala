package bd.nexus.eventautomaticclassification.integration

import bd.nexus.eventautomaticclassification.api.{CnDtEvent, SeqvarDtEvent, SnpDtEvent, SvDtEvent}

/** A compiled rule. A null event list is taken as empty. */
trait NexusProcessor {
  def processEvents(cnEvents: List[CnDtEvent], snpEvents: List[SnpDtEvent], seqVarEvents: List[SeqvarDtEvent],
                    svEvents: List[SvDtEvent], context: DtProcContext): DtClassifications
}
