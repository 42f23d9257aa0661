package bd.nexus

import legacy.bd.framework.ProgressDone

/** A progress over several samples, each reporting to its own sub progress. */
trait MultiProgressDone extends ProgressDone {
  def getSubProgress(name: String): ProgressDone
}
