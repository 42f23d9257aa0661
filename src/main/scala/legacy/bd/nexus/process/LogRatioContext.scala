package legacy.bd.nexus.process

/**
 * The expected copy numbers of a region in the sample and in what its log ratios are measured
 * against, e.g. ONE_TWO for a male chrX against a female control.
 */
final class LogRatioContext private(val sample: Int, val control: Int) {
  override def toString: String = s"$sample:$control"
}

object LogRatioContext {
  val TWO_TWO = new LogRatioContext(2, 2)
  val ONE_ONE = new LogRatioContext(1, 1)
  val ONE_TWO = new LogRatioContext(1, 2)
  val TWO_ONE = new LogRatioContext(2, 1)

  private val all = Seq(TWO_TWO, ONE_ONE, ONE_TWO, TWO_ONE)

  /** The context of those copy numbers, or null when there is none (nothing is called there). */
  def of(sample: Int, control: Int): LogRatioContext = all.find(c => c.sample == sample && c.control == control).orNull
}
