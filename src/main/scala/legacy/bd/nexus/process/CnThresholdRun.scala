package legacy.bd.nexus.process

/**
 * Calls by ascending thresholds: a value below thresholds(0) gets calls(0), one between
 * thresholds(i - 1) and thresholds(i) gets calls(i), one above the last gets the last call. A value
 * equal to a threshold gets the call farther from 0 (the gain or loss). NaN thresholds are skipped.
 */
class CnThresholdRun(val calls: Array[Int], val thresholds: Array[Double]) {
  require(calls.length == thresholds.length + 1)

  def call(value: Double): Int = {
    var i = 0
    while (i < thresholds.length && !(value < thresholds(i) ||
      value == thresholds(i) && math.abs(calls(i)) > math.abs(calls(i + 1)))) i += 1
    calls(i)
  }
}
