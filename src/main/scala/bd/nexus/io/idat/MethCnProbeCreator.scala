package bd.nexus.io.idat

import scala.collection.JavaConverters._

import bd.nexus.methcn.MethCnProbesByChrom

/** Total intensities of the manifest's loci from a green and a red IDAT. */
class MethCnProbeCreator {

  /**
   * Infinium I: A + B in the locus's colour; Infinium II: green + red of address A. Loci with an
   * address absent from an IDAT are left out.
   */
  def createProbes(loci: java.util.List[MethLocus], green: ParsedIdat, red: ParsedIdat): MethCnProbesByChrom = {
    val probes = new MethCnProbesByChrom
    loci.asScala.foreach { l =>
      val total =
        if (l.addressB == 0) for (g <- green.mean(l.addressA); r <- red.mean(l.addressA)) yield g + r
        else {
          val idat = if (l.red) red else green
          for (a <- idat.mean(l.addressA); b <- idat.mean(l.addressB)) yield a + b
        }
      total.foreach(t => probes.add(l.chromosome, l.name, l.position, t))
    }
    probes
  }
}
