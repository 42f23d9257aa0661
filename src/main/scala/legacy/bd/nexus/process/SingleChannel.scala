package legacy.bd.nexus.process

import legacy.bd.cgh.model.ValuedRegionList

/**
 * One channel's probe log ratios (lrr), with a second list of probe values carried along
 * unchanged, through systematic correction and recentering.
 */
class SingleChannel(val lrr: ValuedRegionList[java.lang.Double], val second: ValuedRegionList[_])
