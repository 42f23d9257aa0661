/*
 * Builds Illumina methylation samples through the Illumina DNA sample creation flow, changing only
 * two steps: each input file is split with a methylation splitter, and each sample is marked with
 * the methylation reference type before its raw file is stored.
 */
package bd.nexus.datatype

import java.io.File

import bd.domainentities.core.Project
import bd.domainentities.core.Sample

import legacy.bd.framework.ProgressDone
import bd.nexus.readers.IlluminaMethylationSplitter
import bd.nexus.readers.IlluminaFileSplitter

import bd.domainentities.core.MethCnReference

class IlluminaMethylationSampleCreator(
    fileProcessingType:        FileProcessingType,
    manufacturer:              String,
    platform:                  String,
    organism:                  String,
    build:                     String,
    user:                      String,
    host:                      String,
    project: Project) extends IlluminaDNASampleCreator(
  fileProcessingType,
  manufacturer,
  platform,
  organism,
  build,
  user,
  host,
  project) with CnRefSampleCreator {

  /**
   * Returns a methylation splitter for each input file instead of the DNA one.
   */
  override def getFileSplitter(file: File): IlluminaFileSplitter = new IlluminaMethylationSplitter(file)

  override def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = {
    // annotate ArrayData as methylation data
    storeRefToSample(sample, MethCnReference.ENTITY_TYPE)
    // Raw file storage runs after the reference is stored, and its result is returned unchanged.
    super.storeRawData(sample, file, progress)
  }
}
