package legacy.bd.nexus.operations

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.util.Try

import org.apache.commons.math.linear.{Array2DRowRealMatrix, LUDecompositionImpl}

import legacy.bd.io.TabbedIO
import legacy.bd.nexus.process.SingleChannel

object AbstractFileBasedCorrection {
  /** Terms per correction file name, shared by all corrections. */
  private val terms = new ConcurrentHashMap[String, Map[(String, Int, Int), Double]]
}

/**
 * Removes the part of the log ratios that follows a polynomial (of degree) in the probes'
 * systematic terms: the polynomial is fitted to the sample's log ratios by least squares and its
 * non-constant part subtracted. The terms come from the correction file, tab-delimited lines of
 * chromosome, start, end and term (other lines are skipped); probes without a term are kept.
 */
abstract class AbstractFileBasedCorrection(correctionFileName: String, degree: Int) extends Correction {
  import AbstractFileBasedCorrection.terms

  def termsCached(): Boolean = terms.containsKey(correctionFileName)

  def cacheTerms(is: InputStream): Unit = {
    val lines = new BufferedReader(new InputStreamReader(is)).lines.iterator.asScala
    terms.put(correctionFileName, lines.flatMap(l => Try {
      val Array(chrom, start, end, term, _*) = TabbedIO.split(l.trim)
      (chrom, start.toInt, end.toInt) -> term.toDouble
    }.toOption).toMap)
  }

  def correct(sc: SingleChannel): SingleChannel = {
    val byProbe = terms.getOrDefault(correctionFileName, Map())
    def term(p: legacy.bd.cgh.ValuedRegion[java.lang.Double]) = byProbe.get((p.getRegion.chromName, p.start, p.end))
    val fitted = sc.lrr.asScala.flatMap(p => term(p).map(t => (t, p.getValue.doubleValue))).filterNot(_._2.isNaN).toSeq
    def sum(f: ((Double, Double)) => Double) = fitted.map(f).sum
    val a = Array.tabulate(degree + 1, degree + 1)((i, j) => sum(p => math.pow(p._1, i + j)))
    val b = Array.tabulate(degree + 1)(i => sum(p => p._2 * math.pow(p._1, i)))
    val c = try new LUDecompositionImpl(new Array2DRowRealMatrix(a)).getSolver.solve(b)
            catch { case _: Exception => return sc }
    Probes.map(sc, p => p.getValue - term(p).fold(0.0)(t => (1 to degree).map(k => c(k) * math.pow(t, k)).sum))
  }
}

class LinearCorrection(correctionFileName: String) extends AbstractFileBasedCorrection(correctionFileName, 1)

class QuadraticCorrection(correctionFileName: String) extends AbstractFileBasedCorrection(correctionFileName, 2)
