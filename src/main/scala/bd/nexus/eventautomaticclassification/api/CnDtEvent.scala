package bd.nexus.eventautomaticclassification.api

import legacy.bd.cgh.ValuedRegion

/** One copy-number call: -2 homozygous loss, -1 loss, 1 gain, 2 amplification. */
case class CnDtEvent(callVr: ValuedRegion[Integer])
