/*
 * Loads the classifier's settings from a Typesafe Config. fromTopKey selects the sub-block named
 * after the class, reading from ConfigFactory.load() by default, and apply reads one integer
 * timeout and two message strings from that block into an immutable holder.
 */
package bd.nexus.eventautomaticclassification

import com.typesafe.config.{Config, ConfigFactory}

object AutomaticClassifierConfig {
  /**
   * getSimpleName gives the bare class name, so the block must be named AutomaticClassifierConfig,
   * and renaming the class changes the key that is looked up.
   */
  final val topConfigKey = classOf[AutomaticClassifierConfig].getSimpleName
  final val timeoutWhileObtainingValuedGenomeForRegionListInMillisConfigKey =
    "timeoutWhileObtainingValuedGenomeForRegionListInMillis"
  final val scriptCompilationProblemMessageConfigKey =
    "scriptCompilationProblemMessage"
  final val scriptExecutionProblemMessageConfigKey =
    "scriptExecutionProblemMessage"

  def fromTopKey(c: Config = ConfigFactory.load()): AutomaticClassifierConfig = {
    AutomaticClassifierConfig(c getConfig topConfigKey)
  }

  /**
   * Each getter throws a Config exception if its key is missing or has the wrong type, so all
   * three keys are required and none has a default.
   */
  def apply(c: Config): AutomaticClassifierConfig = {
    val timeoutWhileObtainingValuedGenomeForRegionListInMillis =
      c getInt timeoutWhileObtainingValuedGenomeForRegionListInMillisConfigKey
    val scriptCompilationProblemMessage =
      c getString scriptCompilationProblemMessageConfigKey
    val scriptExecutionProblemMessage =
      c getString scriptExecutionProblemMessageConfigKey

    new AutomaticClassifierConfig(
      timeoutWhileObtainingValuedGenomeForRegionListInMillis,
      scriptCompilationProblemMessage,
      scriptExecutionProblemMessage
    )
  }

}

class AutomaticClassifierConfig(
  val timeoutWhileObtainingValuedGenomeForRegionListInMillis: Int,
  val scriptCompilationProblemMessage: String,
  val scriptExecutionProblemMessage: String
)
