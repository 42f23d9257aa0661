/*
 * A StandardDNAProcess for Illumina arrays. It always wraps the gender detection in Some and
 * reports SNP probes as present.
 */
package bd.nexus.settings.illumina

import bd.nexus.process.StandardDNAProcess
import bd.nexus.operations._
import legacy.bd.nexus.operations.QCOperation


class IlluminaProcess(segCallProcess : SegmentThenCall, 
		probeOperations : ProbeOperations, 
		qcOp : QCOperation,
		mosaicOp : MosaicCaller, 
		aneusomyOp : AneusomyOperation, 
		genderDetection : GenderDetection) 
	extends StandardDNAProcess(segCallProcess, 
	    probeOperations, qcOp, mosaicOp, aneusomyOp, 
	    Some(genderDetection))
{
	override def hasSnpProbes = true
}
