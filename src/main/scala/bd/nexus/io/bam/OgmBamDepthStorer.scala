package bd.nexus.io.bam

import bd.domainentities.core.Sample

/** The read (molecule) depth of a sample's OGM BAM. */
class OgmBamDepthStorer(sample: Sample) extends BamDepthStorer(sample)
