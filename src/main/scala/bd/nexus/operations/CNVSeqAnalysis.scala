/*
 * Implements execute by logging the window size under this class's logger, and doing nothing else.
 */
package bd.nexus.operations

import java.util.logging.Logger

class CNVSeqAnalysis(windowSize: Int) extends BAMAnalysis {

  override def execute(): Unit = {
    Logger.getLogger(getClass.getName).info("execute CNVSeqAnalysis operation: window size = " + windowSize)

  }
}
