/*
 * Holds one sample's entry for batch loading: its name, type, data file, reference, processing
 * setting and optional extra input paths. Optional paths default to "". Only file, gender and
 * status can change after construction.
 */
package bd.nexus.datatype

import scala.beans.BeanProperty

class BatchSampleLoadingData(
  val sampleName:           String,
  val sampleType:           String,
  var file:                 String,
  val reference:            String,
  val procSetting:          String,
  val seqVarFile:           String = "",
  val seqVarProcSetting:    String = "",
  val bamFile:              String = "",
  val svVcfFile:            String = ""
) {

  /**
   * Both start as "". BeanProperty adds Java-style getters and setters for gender and status.
   */
  @BeanProperty var gender: String = ""
  @BeanProperty var status: String = ""

  /**
   * Gives file a Java-style setter alongside the Scala var's own setter.
   */
  def setFile(newFile: String): Unit = this.file = newFile
}

object BatchSampleLoadingData {

  /**
   * refFile is stored as the reference field.
   */
  def apply(
    sampleName:          String,
    sampleType:          String,
    file:                String,
    refFile:             String,
    procSetting:         String,
    seqVarFile:          String,
    seqVarProcSetting:   String,
    bamFile:             String,
    svVcfFile:           String
  ): BatchSampleLoadingData =
    new BatchSampleLoadingData(sampleName, sampleType, file, refFile, procSetting,
      seqVarFile, seqVarProcSetting, bamFile, svVcfFile)

  /**
   * Leaves seqVarFile, seqVarProcSetting, bamFile and svVcfFile as "".
   */
  def apply(
    sampleName:  String,
    sampleType:  String,
    file:        String,
    refFile:     String,
    procSetting: String
  ): BatchSampleLoadingData =
    new BatchSampleLoadingData(sampleName, sampleType, file, refFile, procSetting)
}
