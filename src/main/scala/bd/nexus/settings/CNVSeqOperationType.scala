/*
 * Registers a "Window Size" parameter defaulting to 2000 and builds a CNVSeqAnalysis from its
 * current value.
 */
package bd.nexus.settings

import legacy.bd.nexcommon.settings._
import bd.nexus.operations._

class CNVSeqOperationType extends AbstractOperationType[BAMAnalysis]("CNV_SEQ"){
    addParamValue("Window Size", 2000)

   @Override def getOperation(): BAMAnalysis = new CNVSeqAnalysis(getIntValue("Window Size"))
}
