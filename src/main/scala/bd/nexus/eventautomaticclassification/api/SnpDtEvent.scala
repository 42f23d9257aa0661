package bd.nexus.eventautomaticclassification.api

import legacy.bd.cgh.ValuedRegion

/** One allelic (SNP) call, e.g. 1 = AOH. */
case class SnpDtEvent(callVr: ValuedRegion[Integer])
