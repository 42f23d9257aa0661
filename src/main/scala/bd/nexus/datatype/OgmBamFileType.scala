/*
 * Supplies the OGM BAM processing type and its sample creator. Subclasses provide the type name
 * and the step adapters. The type exposes the operations of two adapters, fetched by name, and
 * hands out an OgmBamDNASampleCreator. That creator stores each BAM together with an index file
 * that must sit beside it, and derives sample names from the file name minus the OGM BAM
 * extension.
 */
package bd.nexus.datatype

import java.io.File
import bd.common.util.FileUtil
import bd.domainentities.core.Sample
import bd.nexus.operations.bam.BamIterativeSupplier.{
  BAM_INDEX_FILE_EXTENSION,
  OGM_BAM_FILE_EXTENSION
}
import bd.nexus.operations.bam.baf.BafFromOgmBamConsumer
import bd.nexus.operations.bam.ReadDepthTrackBamConsumer
import legacy.bd.framework.MapProgress
import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.util.CompletionException
import bd.domainentities.core.Project

abstract class OgmBamFileType(fileTypeName: String,
                              adapters: Array[StepAdapter[_]])
    extends AbstractFileProcessingType(fileTypeName, adapters) with FileProcessingType {

  override def getDNASampleCreator(manufacturer: String,
                                   platform: String,
                                   organism: String,
                                   build: String,
                                   user: String,
                                   host: String,
                                   project: Project): DefaultDNASampleCreator =
    new OgmBamDNASampleCreator(this,
                               manufacturer,
                               platform,
                               organism,
                               build,
                               user,
                               host,
                               project)

  /**
   * A match with a single case: if the adapter's operation is not a BafFromOgmBamConsumer, a
   * MatchError is thrown rather than null returned. getReadDepthConsumer below works the same way
   * for ReadDepthTrackBamConsumer.
   */
  def getBafConsumer
    : BafFromOgmBamConsumer = getStepAdapter("BAF from OGM.BAM").getOperation match {
    case x: BafFromOgmBamConsumer => x
  }

  def getReadDepthConsumer
    : ReadDepthTrackBamConsumer = getStepAdapter("Read Depth Track").getOperation match {
    case x: ReadDepthTrackBamConsumer => x
  }
}

class OgmBamDNASampleCreator(fileProcessingType: FileProcessingType,
                             manufacturer: String,
                             platform: String,
                             organism: String,
                             build: String,
                             user: String,
                             host: String,
                             project: Project)
    extends DefaultDNASampleCreator(fileProcessingType,
                                    manufacturer,
                                    platform,
                                    organism,
                                    build,
                                    user,
                                    host,
                                    project) {

  override def storeRawData(sample: Sample,
                            file: File,
                            progress: ProgressDone) = {

    // The index extension is appended to the full BAM path rather than replacing the BAM
    // extension. The index must therefore be in the same directory, named as the BAM file followed
    // by that extension.
    val baiFile: File = new File(
      file.getAbsolutePath + BAM_INDEX_FILE_EXTENSION)
    // The index is stored before the BAM, and the progress range is split into two halves. The BAM
    // is stored only when the index was.
    if (baiFile.exists) {
      super.storeRawData(sample, baiFile, new MapProgress(progress, 0, 0.5)) &&
      super.storeRawData(sample, file, new MapProgress(progress, 0.5, 0.5))
    } else
      // A missing index fails this store call before either file is stored.
      throw new CompletionException(
        "The BAM file is not paired with an index file (ogm.bam.bai).")
  }

  /**
   * Uses the bare file name without its directory and strips only the OGM BAM extension, replacing
   * the parent's naming.
   */
  override def sampleName(file: File) =
    FileUtil.removeFilenameExtension(file.getName, OGM_BAM_FILE_EXTENSION)
}
