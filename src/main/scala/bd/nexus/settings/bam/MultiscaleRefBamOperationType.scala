/*
 * Operation type that declares no parameters of its own; each getOperation call wraps the
 * constructor's sysCorrCalculator in a new MultiscaleRefBamConsumer.
 */
package bd.nexus.settings.bam

import bd.nexus.msbam.MsBamSysCorrCalculator
import bd.nexus.operations.bam.{MultiscaleRefBamConsumer, ProbesBamIterativeConsumer}
import legacy.bd.nexcommon.settings.AbstractOperationType

class MultiscaleRefBamOperationType(sysCorrCalculator: MsBamSysCorrCalculator) extends AbstractOperationType[ProbesBamIterativeConsumer]("Multiscale Reference BAM Processing") {
  
  override def getOperation(): MultiscaleRefBamConsumer = {
    new MultiscaleRefBamConsumer(sysCorrCalculator)
  }
  
}
