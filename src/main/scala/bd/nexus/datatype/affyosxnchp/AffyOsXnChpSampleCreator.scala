/*
 * Turns an OncoScan CHP file into a sample's raw data. storeRawData makes a scratch directory
 * named after the sample, and store reads the gender, dumps each segment in segmentMap to a text
 * file there, then stores every file in the sample's DNA data under one combined progress bar. The
 * key-value file also supplies summary factors, filtered through summaryKeyMap, and the
 * percent-tumor factor. An empty message string means success; anything else goes to addProblem,
 * and the scratch directory is deleted whatever the outcome.
 */
package bd.nexus.datatype.affyosxnchp

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

import legacy.bd.framework.ProgressDone
import org.apache.commons.io.FileUtils

import scala.collection.JavaConverters.iterableAsScalaIterableConverter

import bd.LegacyImplicits.progressToNotifier
import bd.domainentities.core.Project
import bd.domainentities.core.Sample
import bd.nexus.datatype.DefaultDNASampleCreator
import bd.nexus.datatype.FileProcessingType
import bd.nexus.readers.AffyOncoScanV3Reader
import legacy.bd.io.TabbedKeyValueStream

class AffyOsXnChpSampleCreator(
  fileProcessingType: FileProcessingType,
  manufacturer: String, platform: String, organism: String, build: String,
  user: String, host: String, project: Project,
  summaryKeyMap: Map[String, String] = Map[String, String](),
  segmentMap: Map[String, String] = AffyOsXnChpSampleCreator.segmentMap)
    extends DefaultDNASampleCreator(fileProcessingType, manufacturer, platform, organism, build, user, host, project) {

  override def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = {
    try {
      // The directory name keeps only letters and digits, e.g. "Tumor 12-A" gives "Tumor12A", and
      // it is relative to the working directory.
      val tempDir = new File(sample.name.filter { c => c.isLetter || c.isDigit }.replaceAll("\\W", ""))
      // mkdir is false when the directory exists or cannot be made, for example when two sample
      // names reduce to the same string; the sample is then deleted.
      if (tempDir.mkdir()) {
        try {
          val problem = store(sample, file, tempDir, progress)
          if (problem.isEmpty) {
            return true
          } else {
            addProblem(sample.name, problem)
    	    return false
          }
        } finally {
          // The directory goes with any files a failed store left in it.
          if (tempDir.exists) FileUtils.deleteQuietly(tempDir)
        }
      } else {
        sample.delete
        addProblem(sample.name, "Unable to create directory " + tempDir.getName)
    	return false
      }
    } catch {
      // Runtime exceptions propagate, so only I/O failures become a recorded problem.
      case e: RuntimeException => throw e
      case e: IOException => {
        addProblem(sample.name, e.getMessage)
    	return false
      }
    }
  }

  /* Stores extracted arrays and key values, returns "" if success, otherwise error msg
  */
  private def store(sample: Sample, file: File, tempDir: File, progress: ProgressDone): String = {

    // Read and store gender from chp file as "Male/Female/Unspecified"
    val reader = new AffyOncoScanV3Reader
    val gender = reader.readGender(file.getAbsolutePath)
    if (gender != null) {
      val standardGender = {
        // Gender is matched case-insensitively; any other value is stored as "Unspecified", and a
        // null gender leaves the factor unchanged.
        if ("Male".equalsIgnoreCase(gender)) "Male"
        else if ("Female".equalsIgnoreCase(gender)) "Female"
        else "Unspecified"
      }
      sample.updateFactors(Map(Sample.GENDER -> standardGender))
    }
    
    // readSegment shares this variable. After one dump returns a message, later segments are
    // skipped, and store returns that message.
    var readProblem = ""
    def readSegment(segment: String, fileName: String) {
      if (readProblem.isEmpty) {
        progress.setText("Retrieving " + segment)
        val reader = new AffyOncoScanV3Reader
        progress.setText("Reading segment " + segment)
        readProblem = reader.dumpDataset(file.getAbsolutePath, segment, new File(tempDir, AffyOsXnChpSampleCreator.RAW + fileName + ".txt"))              
      }
    }

    // Each entry k -> v writes segment k to tempDir/raw<v>.txt, e.g. "/ProbeSets/AllelicData"
    // becomes raw_snps.txt and "/ProbeSets/CopyNumber" becomes raw.txt.
    segmentMap.foreach({ case (k, v) => readSegment(k, v) })
    if (readProblem.isEmpty) {
      try {

        // update sample with key values from chp file
	    val files = tempDir.listFiles
        val keyValFile = files.find { f => f.getName.contains(AffyOsXnChpSampleCreator.OSCHP_KEYVALS) }
        if (keyValFile.isDefined) {
          setSummaryFactors(sample, keyValFile.get)
        }

        // store files in temp dir (e.g., segments and keyvalues from chp file)
      	val weight = (1.0 / files.size.toDouble)
		var total = 0.0
		var last = 0.0
        // Forwards everything to progress except setProgress, which adds only increases to total.
        // With four files, a first file reaching 1.0 gives 0.25 overall and a second gives 0.5;
        // last is reset per file.
        val newProg = new ProgressDone() {
			def setMeasureMode(mode: Boolean) = progress.setMeasureMode(mode)
			def setDone(done: Boolean) = progress.setDone(done)
		  	def isCancelled = progress.isCancelled
		  	def setText(text: String) = progress.setText(text)
		  	def setProgress(amount: Double){
		  	  if (amount > last){
		  	    total += amount - last
		  	    last = amount
		  	    progress.setProgress((weight * total).toFloat)	   
		  	  }
		  	}
		  	def setIndeterminate(indet: Boolean) = progress.setIndeterminate(indet)
		  	def getText = progress.getText			  	  	
        }
	    files.foreach { f =>
          progress.setText("Storing " + f.getName)
          // Percent tumor is read before storeFile because the file is deleted right after.
          if(f.getName.endsWith("raw-oschp-keyvals.txt")) {
           readPercentTumor(sample, f)
          }
          sample.dnaData.storeFile(f, newProg)
          last = 0.0
          f.delete            
        }
        sample.dnaData.setSourceFileNames(Array(file.getName))

      } catch {
        case e: IOException => readProblem = e.getMessage
      }
    }
    readProblem
  }
  
  /**
   * Scans space- or tab-split lines until the first field equals the key and stores the second
   * field as "%Tumor"; if the key never appears it returns, and the finally still closes the
   * reader.
   */
  private def readPercentTumor(sample:Sample, file: File) {
	val reader = new BufferedReader(new FileReader(file))
	try {
		var done = false
		var fields: Array[String] = null
		while (! done) {
		  var line = reader.readLine
		  if (line == null) return
		  fields = line.split("[ \t]")
		  done = fields(0) == AffyOsXnChpSampleCreator.PERCENT_TUMOR_KEY
		}
		sample.updateFactors(Map(AffyOsXnChpSampleCreator.PERCENT_TUMOR_ATTRIBUTE -> fields(1)))
	} finally {
	  reader.close
	}
  }

  /* Only report key values listed in summaryKeyMap.
   */
  private def setSummaryFactors(sample: Sample, file: File) {

    val stream = new TabbedKeyValueStream(file)
    try {
      // Only keys present in summaryKeyMap are kept, renamed to its values; toMap consumes the
      // iterator before the stream closes, and a repeated key keeps its last value.
      val summaryFactors = for {
        jmap <- stream.asScala.iterator
        factorName <- summaryKeyMap.get(jmap.get("key"))
      } yield (factorName, jmap.get("val"))

      sample.updateFactors(summaryFactors.toMap)

    } finally {
      stream.close
    }

  }

}

object AffyOsXnChpSampleCreator {
  val RAW = "raw"
  val OSCHP_LOH = "-oschp-LOH"
  val OSCHP_KEYVALS = "-oschp-keyvals"
  val PERCENT_TUMOR_KEY = "affymetrix-chipsummary-tuscan-percent-AC"
  val PERCENT_TUMOR_ATTRIBUTE = "%Tumor"

  /* maps segment names in chp file to filename extension for created files */
  def segmentMap: Map[String, String] = Map(
    "/Segments/LOH" -> OSCHP_LOH,
    "/ProbeSets/CopyNumber" -> "",
    "/ProbeSets/AllelicData" -> "_snps",
    "/Dset_IO_HDF5_Gdh/_&keyvals" -> OSCHP_KEYVALS)
}
