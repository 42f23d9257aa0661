/*
 * ngCGH BAM operation type with one integer parameter, REF_READS_PER_CN, defaulting to 20. Each
 * getOperation passes its current value to a new NgCghBamConsumer.
 */
package bd.nexus.settings.bam

import bd.nexus.operations.bam.{NgCghBamConsumer, ProbesBamIterativeConsumer}
import bd.nexus.settings.BAMParam
import legacy.bd.nexcommon.settings.AbstractOperationType

class NgCghBamOperationType extends AbstractOperationType[ProbesBamIterativeConsumer]("ngCGH BAM Processing") {
  addParamValue(BAMParam.REF_READS_PER_CN, 20)  
  override def getOperation(): NgCghBamConsumer = {
    new NgCghBamConsumer( getIntValue( BAMParam.REF_READS_PER_CN ) )
  }
}
