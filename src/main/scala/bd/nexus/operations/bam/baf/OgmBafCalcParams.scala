package bd.nexus.operations.bam.baf

/** Labels covered by fewer molecules, and molecules of lower mapping quality, are left out. */
class OgmBafCalcParams(val minLabelCoverage: Int, val minMapQ: Int, val clusterFile: String)
