/*
 * Reads raw methylation probes for one DNA sample from a pair of Illumina .idat files. It loads
 * the locus manifest from the resource store under the platform path, sorts the sample's two
 * filenames into green and red, and parses each file. It then passes the loci and both parsed
 * files to MethCnProbeCreator. Every input stream is closed in a finally block, even when parsing
 * throws. Missing settings or a missing manifest fail through throw helpers whose return types
 * match the value expected, so they can sit inside getOrElse.
 */
package bd.nexus.datatype

import bd.common.io.Outputable
import bd.dbentities.core.ResourceStore
import bd.domainentities.core.DNASampleData
import bd.nexus.io.idat._
import bd.nexus.methcn.MethCnProbesByChrom
import java.util.{List => JList}
import legacy.bd.util.CompletionException

/**
 * Methylation data from Illumina .idat files.
 */
class IlluminaMethIdatFileProcess extends IlluminaMethFileProcess {

  override def readRawProbes(dnaSampleData : DNASampleData) : MethCnProbesByChrom = {
    // The manifest is read first, so a missing store, platform path or manifest fails before any
    // sample file is opened.
    val methLoci = readManifest()
    val idatFileNames = distinguishIdatFileNames(dnaSampleData.listFilenames)
    val greenIdat = readIdat(dnaSampleData, idatFileNames.greenFileName)
    val redIdat = readIdat(dnaSampleData, idatFileNames.redFileName)
    new MethCnProbeCreator().createProbes(methLoci, greenIdat, redIdat)
  }

  private def readIdat(
    dnaSampleData : DNASampleData, idatFileName : String) : ParsedIdat =
  {
    val idatInputStream =
      dnaSampleData.streamFile(idatFileName).toStreamable.inputStream
    try {
      new IdatParser().parse(idatInputStream)
    } finally {
      idatInputStream.close
    }
  }

  private case class IdatFileNames(
    greenFileName : String, redFileName : String)

  private def distinguishIdatFileNames(fileNames : Array[String]) :
    IdatFileNames =
  {
    // The two names may come in either order; any count other than two, or a pair that is not one
    // green and one red name, raises IllegalArgumentException.
    if (fileNames.length != 2) {
      val msg = s"Expected exactly 2 filenames (${fileNames.mkString(" ")})"
      throw new IllegalArgumentException(msg)
    }
    if (IlluminaMethIdatSampleCreator.isGreenFileName(fileNames(0)) &&
        IlluminaMethIdatSampleCreator.isRedFileName(fileNames(1)))
    {
      IdatFileNames(fileNames(0), fileNames(1))
    } else if (IlluminaMethIdatSampleCreator.isGreenFileName(fileNames(1)) &&
        IlluminaMethIdatSampleCreator.isRedFileName(fileNames(0)))
    {
      IdatFileNames(fileNames(1), fileNames(0))
    } else {
      val msg = s"Expected 1 green and 1 red filename " +
        s"(${fileNames.mkString(" ")})"
      throw new IllegalArgumentException(msg)
    }
  }

  private def readManifest() : JList[MethLocus] = {
    // The throw helpers never return; their declared types only let them stand as the getOrElse
    // fallback.
    val nonOptResourceStore = resourceStore getOrElse {
      throwMissingResourceStore()
    }
    val nonOptPathToPlatform = pathToPlatform getOrElse {
      throwMissingPathToPlatform()
    }
    // With pathToPlatform "p" this gives "p/IdatManifest.tsv".
    val manifestPath =
      s"${nonOptPathToPlatform}/${IlluminaMethIdatFileProcess.MANIFEST_FILENAME}"
    val manifestStreamable =
      (nonOptResourceStore stream manifestPath getOrElse {
        throwMissingManifest(manifestPath)
      }).toStreamable
    val manifestInputStream = manifestStreamable.inputStream
    try {
      new MethManifestParser().parse(manifestInputStream)
    } finally {
      manifestInputStream.close
    }
  }

  private def throwMissingResourceStore() : ResourceStore = {
    val msg = "resourceStore needs to be specified for methylation CN "+
              ".idat file processing."
    throw new IllegalArgumentException(msg)
  }

  private def throwMissingPathToPlatform() : String = {
    val msg = "pathToPlatform needs to be specified for methylation CN "+
              ".idat file processing."
    throw new IllegalArgumentException(msg)
  }

  /**
   * A missing manifest raises CompletionException, unlike the missing settings, which raise
   * IllegalArgumentException.
   */
  private def throwMissingManifest(manifestPath : String) : Outputable = {
    val msg = s"Manifest (${manifestPath}) needed for methylation CN .idat " +
      "file processing."
    throw new CompletionException(msg)
  }
}

object IlluminaMethIdatFileProcess {
  val MANIFEST_FILENAME = "IdatManifest.tsv"
}
