/*
 * Turns input files, genders and names into SampleCreationData records, wrapping each non-null
 * file in its own typed holder and leaving null files as None. fromCollections chooses between a
 * paired layout and a one-to-one layout. In the paired layout there are twice as many array files
 * as seqvar files, and two consecutive array files share the other inputs. In the one-to-one
 * layout every array must have the same length. The private fromRow converts seqvar and BAM files
 * to ClientURI and reads name and data types from a SampleType before delegating to the public
 * fromRow, and each record rejects a blank sample type and classifies which kinds of data it
 * carries.
 */
package bd.nexus.datatype

import bd.nexus.platform.ClientURI
import bd.domainentities.core.SampleType
import java.io.File

object SampleCreationData{
  
  /**
   * Passing null through keeps absence visible, so the null checks in the public fromRow turn a
   * missing file into None.
   */
  private def toUriOrNull(file: File):ClientURI = if (file == null) null else new ClientURI(file.toURI)
  
  private def fromRow(arrayFile: File,
    seqVarFile: File,
    bamFile: File,
    svFile: File,
    gender: String,
    sampleType: SampleType,
    sampleName: Option[String]): SampleCreationData = {
    // Argument order matters: the SV data type comes before the sample name, and the seqvar data
    // type comes last, as the public overload declares.
    fromRow(
      arrayFile,
      toUriOrNull(seqVarFile),
      toUriOrNull(bamFile),
      svFile,
      gender,
      sampleType.name,
      sampleType.getSvDataType,
      sampleName,
      sampleType.getSNVDataType)
  }
  
  def fromRow(arrayFile: File,
    seqVarFile: ClientURI,
    bamFile: ClientURI,
    svFile: File,
    gender: String,
    sampleType: String,
    svDataType: String,
    sampleName: Option[String],
    seqVarDataType: String): SampleCreationData = {

    // Example: arrayFile and bamFile set, the others null, gives arrayData and bamData as Some and
    // the rest None, and isArrayOnly is then true because it ignores BAM data.
    val arrayData =
      if (arrayFile == null) None
      else Some(new ArraySampleCreationData(arrayFile))
    val seqvarData =
      if (seqVarFile == null) None
      else Some(new SeqVarSampleCreationData(
        seqVarFile,
        seqVarDataType))
    val svData =
      if (svFile == null) None
      else Some(new StructVarCreationData(svFile))
    val bamData =
      if (bamFile == null) None
      else Some(new BamCreationData(bamFile))

    new SampleCreationData(
      sampleType,
      svDataType,
      gender,
      arrayData,
      seqvarData,
      svData,
      bamData,
      sampleName)
  }
  
  /**
   * Creates two samples per step, one for each of two consecutive array files
   */
  private def fromExpControl(
      arrayFiles: Array[File],
      seqVarFiles: Array[File],
      bamFiles: Array[File],
      svFiles: Array[File],
      genders: Array[String],
      sampleType: SampleType,
      sampleNameOpt: Option[String]): Array[SampleCreationData]={
	  // The shared inputs are read at i / 2, so each needs at least arrayFiles.length / 2 entries.
	  // With 4 array files, i takes 0 and 2, array files 0 and 1 use index 0, and array files 2
	  // and 3 use index 1.
	  val resultBuffer = new scala.collection.mutable.ArrayBuffer[SampleCreationData](arrayFiles.length)
		// Steps through array files in pairs; with an odd count the last array file gets no
		// sample. Both samples of a pair share the pair's seqvar, BAM, SV and gender entries (index
		// i / 2) and the name.
		for(i <- 0 to arrayFiles.length-2 by 2){
		  resultBuffer += SampleCreationData.fromRow(
						arrayFiles(i),
						seqVarFiles(i / 2),
						bamFiles(i / 2),
						svFiles(i / 2),
						genders(i / 2),
						sampleType,
						sampleNameOpt)
			resultBuffer += SampleCreationData.fromRow(
						arrayFiles(i+1),
						seqVarFiles(i / 2),
						bamFiles(i / 2),
						svFiles(i / 2),
						genders(i / 2),
						sampleType,
						sampleNameOpt)
		}
		resultBuffer.toArray
  }
  
  def fromCollections(
      arrayFiles: Array[File],
      seqVarFiles: Array[File],
      bamFiles: Array[File],
      svFiles: Array[File],
      genders: Array[String],
      sampleType: SampleType, 
      fileType: String,
      sampleNames: Array[String]): Array[SampleCreationData] = {

    // Example: 4 array files and 2 seqvar files select the paired layout. Two empty arrays also
    // satisfy 0 == 0 and yield no samples, and bamFiles, svFiles and genders get no length check
    // on this branch.
    if(arrayFiles.length == 2*seqVarFiles.length){
      // Only the Illumina methylation idat type takes a name here: the first entry is used for
      // every sample, and sampleNames.head throws if sampleNames is empty. Other types get no
      // names.
      val sampleName = if(IlluminaMethIdatFileType.NAME == fileType)
        Some(sampleNames.head)
      else
        None
      fromExpControl(arrayFiles, seqVarFiles, bamFiles, svFiles, genders,
      	sampleType, sampleName)
    }
    else{
    		// sampleNames may be empty, in which case every sample gets None as its name;
    		// otherwise it must match arrayFiles in length like the other inputs.
    		if(Array(genders, seqVarFiles, bamFiles, svFiles)
    		.exists(_.length != arrayFiles.length) ||
    		(!sampleNames.isEmpty && sampleNames.length != arrayFiles.length))
    			throw new IllegalArgumentException(
    			    "Input arrays of files, seqvar files, bam "+
    				"files and genders sampleNames(if not empty) should be of equal size.")
    		// The comprehension yields an IndexedSeq, which the trailing toArray converts to the
    		// declared Array type.
    		for { i <- arrayFiles.indices } yield SampleCreationData.fromRow(
    				arrayFiles(i),
    				seqVarFiles(i),
    				bamFiles(i),
    				svFiles(i),
    				genders(i),
    				sampleType,
    				if(sampleNames.isEmpty) None else Some(sampleNames(i)))
    }.toArray
  }
}

/**
 * Class to abstract the introduction of both seq var and cyto data to create a sample
 */
class SampleCreationData(
  val sampleType: String,
  val svDataType: String,
  val gender: String,
  val arrayData: Option[ArraySampleCreationData],
  val seqvarData: Option[SeqVarSampleCreationData],
  val svData: Option[StructVarCreationData],
  val bamData: Option[BamCreationData],
  val sampleName: Option[String] = None) {

  /**
   * Some basic checks to rule out some error situations
   */
  if (sampleType == null || sampleType.trim() == "") {
    // Runs during construction, so no record can exist with a null type or a type that trims to
    // empty, for example "  ".
    throw new IllegalArgumentException("sample type can not be empty")
  }

  /**
   * The first four predicates ignore bamData, while isBamOnly requires all three other kinds to be
   * absent. A record with array and SV data matches none of the five predicates.
   */
  def isArrayOnly: Boolean = arrayData.isDefined && seqvarData.isEmpty && svData.isEmpty

  def isArrayAndSeqVar: Boolean = arrayData.isDefined && seqvarData.isDefined && svData.isEmpty

  def isSeqVarOnly: Boolean = seqvarData.isDefined && arrayData.isEmpty && svData.isEmpty

  def isSvOnly: Boolean = svData.isDefined && arrayData.isEmpty && seqvarData.isEmpty

  def isBamOnly: Boolean = bamData.isDefined && arrayData.isEmpty && seqvarData.isEmpty && svData.isEmpty
}

/**
 * Being sealed, these holders can be extended only within this file.
 */
sealed class ArraySampleCreationData(val arrayFile: File)

sealed class SeqVarSampleCreationData(val seqVarFile: ClientURI, val dataType: String)

sealed class StructVarCreationData(val svFile: File)

sealed class BamCreationData(val bamFile: ClientURI)
