package bd.nexus.io.gtc

/** The values of one genotype-call (GTC) file, in the order of the loci of its bead pool manifest. */
trait GenotypeCalls {
  /** The file name of the bead pool manifest (BPM) the calls were made with. */
  def getSnpManifest(): String

  def getLogRRatiosIterator(): java.util.Iterator[java.lang.Float]

  def getBAlleleFrequencyIterator(): java.util.Iterator[java.lang.Float]
}
