package legacy.bd.cgh

/**
 * A probe value with the number of the channel it was measured on.
 */
class ChannelVal(val value: Double, val channel: Int)
