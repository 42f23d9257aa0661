/*
 * Builds the processing pipeline for BAM input from step adapters looked up by name. getProcess
 * combines a BAF consumer, a copy-number consumer and a read-depth consumer into a BamFileProcess.
 * Subclasses supply the copy-number consumer, and samples are created by a DefaultDNASampleCreator
 * bound to this type.
 */
package bd.nexus.datatype

import bd.domainentities.core.Project

import legacy.bd.nexcommon.settings.StepAdapter
import bd.nexus.operations.bam.ProbesBamIterativeConsumer
import bd.nexus.operations.bam.ReadDepthTrackBamConsumer
import bd.nexus.operations.bam.baf.BafFromBamConsumer
import bd.nexus.process.bam.BamFileProcess

/**
 * File type for bam files
 */
abstract class BAMFileType(fileTypeName: String, stepAdapters: Array[StepAdapter[_]]) extends AbstractFileProcessingType(fileTypeName, stepAdapters) with FileProcessingType {

  override def getDNASampleCreator(manufacturer: String,
    platform: String,
    organism: String,
    build: String,
    user: String,
    host: String,
    project: Project) = new DefaultDNASampleCreator(this, manufacturer, platform, organism, build, user, host, project)

  /**
   * Provides a new instance of a BamFileProcess
   */
  override def getProcess(): BamFileProcess = new BamFileProcess(getBafConsumer, getCnConsumer, getReadDepthConsumer)

  /**
   * The match has only one case, so if the adapter's operation is of any other type a MatchError
   * is thrown rather than a null being returned.
   */
  def getBafConsumer: BafFromBamConsumer = getStepAdapter("BAF from BAM").getOperation match {
    case f: BafFromBamConsumer => f
  }

  /**
   * Abstract, so each concrete BAM file type decides which step adapter provides copy-number data
   * and may narrow the return type.
   */
  def getCnConsumer: ProbesBamIterativeConsumer

  def getReadDepthConsumer: ReadDepthTrackBamConsumer = getStepAdapter("Read Depth Track").getOperation match {
    case f: ReadDepthTrackBamConsumer => f
  }
}
