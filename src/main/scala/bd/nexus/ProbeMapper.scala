package bd.nexus

import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.cgh.ChromosomeRegion
import java.lang.{Double=>JDouble}
import java.util
import java.io.IOException
import legacy.bd.io.TabbedIO
import legacy.bd.nexcommon.io.AbstractDelimitedKeyValueStream
import legacy.bd.util.CompletionException
import legacy.bd.util.Maps
import java.io.InputStream
import bd.common.util.StringUtil.stripQuotes
import java.util.Map

/**
 * The probe mapper builds a map from probe name to ChromosomeRegion,
 * using the contents of a probemapping.txt file.  The mapping
 * supports two file formats, which are represented by the
 * ProbeMappingFormat class and its derived classes.
 */
class ProbeMapper {

  /**
   * Besides returning the map, this leaves the outcome in theMap, error and format.
   */
  def buildMap(org:OrganismInfo, stream:InputStream) = {

    // Try to extract a dictionary out of the file
    val kvs = new ProbeMappingLoaderStream(stream, "probe mapping")
    try {
      // The separate-column layout is tried first. The full-location layout is used only if any of
      // these four headers is missing. format is assigned before each check, so createMap reads
      // rows with whichever layout matched.
      format = SymbolChromosomeStartStop("Clone", "Chromosome", "start", "Stop")
      val absentStartStop = kvs.absentColumns(format.headers.toArray:_*)
      if (!absentStartStop.isEmpty) {
        format = SymbolFullLocation("ID", "Name")
        val absentFullLocation = kvs.absentColumns(format.headers.toArray:_*)
        if (!absentFullLocation.isEmpty) {
          // error is set only when both layouts lack columns. Then createMap is skipped.
          error = "absent columns: " + Set(absentStartStop).mkString(", ") + " or " + Set(absentFullLocation).mkString(", ")
        }
      }

      // If we recognized a format, build the map
      if (null == error)  theMap = createMap(org, kvs)
    }
    catch {
      // A read failure is reported through error instead of propagating, and finally still closes
      // the stream.
      case excep:IOException => error = excep.getMessage
    } finally {
      kvs.close
    }

    // Null if no layout matched or reading failed; error then gives the reason.
    theMap
  }

  var theMap:util.Map[String, ChromosomeRegion] = null

  /**
   * If we couldn't construct a map, this will say why
   */
  var error:String = null

  var format:ProbeMappingFormat = null

  /**
   * Create the mapping from the dictionaries in the kvs stream
   */
  private def createMap(org:OrganismInfo, kvs:AbstractDelimitedKeyValueStream) = {   
    val result = new util.HashMap[String, ChromosomeRegion]
    
    // get all of the dictionary entries in the key-value stream
    val it = kvs.iterator
    while (it.hasNext) {
      val map = it.next
      // A repeated symbol replaces the earlier row's region, because HashMap.put keeps the last
      // value.
      val region = format.getRegion(org, map)
      
      // Find the symbol and associate a region with it
      result.put(format.getSymbol(map), region)
    }
    
    result
  }
}

/**
 * Base class for probe mapping
 */
abstract class ProbeMappingFormat(val symbolColumn:String) {
  def headers() : List[String]
  /**
   * Null when the row has no entry for symbolColumn, and that null is then stored as a key.
   */
  def getSymbol(map:Map[String,String]) = map.get(symbolColumn)
  def getRegion(org:OrganismInfo, map:util.Map[String,String]) : ChromosomeRegion
}

/**
 * Mapping format for separate chromosome, start, end columns.
 * For example:
 * Clone	Gap	GenomeBuild	Chromosome	start	Stop
 * RP11-356I12	FALSE	hg19	chr12	43774531	43876065
 */
case class SymbolChromosomeStartStop
   (idCol:String,chrCol:String,startCol:String, endCol:String)
extends ProbeMappingFormat(idCol) {
  
  /**
   * A non-numeric start or stop value throws NumberFormatException, which buildMap does not catch.
   */
  def double(str:String) = JDouble.parseDouble(str)

  def headers() = {
    List(idCol, chrCol, startCol, endCol)
  }
         
  def getRegion(org:OrganismInfo, map:Map[String,String]) = {
    ChromosomeRegion.create(
            org, 
            map.get(chrCol), 
            double(map.get(startCol)), 
            double(map.get(endCol)))
  }
}

/**
 * Format for full location column:
 * For example:
 * ID	Name	Color
 * RP1-309B22	1.0			
 * RP1-309B22	chr1:52,131,426-52,314,365	0:0:255
 */
case class SymbolFullLocation
   (idCol:String,locationCol:String)
extends ProbeMappingFormat(idCol) {
  
  override def headers() = {
    List(idCol, locationCol)
  }
         
  override def getRegion(org:OrganismInfo, map:Map[String,String]) = {
      ChromosomeRegion.create(org,map.get(locationCol))
  }
}

/**
 * Stream bindings for probemapping.txt file
 */
class ProbeMappingLoaderStream(stream:InputStream, id:String) 
   extends AbstractDelimitedKeyValueStream(stream, id) {
  
  // The first line is taken as the tab-separated header. Column names have their quotes stripped
  // before they are indexed.
  index = try {
    val line = in.readLine
    Maps.indexMap(stripQuotes(TabbedIO.split(line)))
  } catch {
    case ioex:IOException => throw new CompletionException(ioex)
  }
}
