package bd.nexus.io.gtc

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets.UTF_8

/**
 * The probe list of a GxA platform (probes.bdi): tab-separated lines "require<TAB>name" (a probe
 * the platform's manifest must hold) or "remove<TAB>name" (a probe left out of the results);
 * other lines are ignored.
 */
class GxaProbesParser(in: InputStream) {
  private val (require, remove) = {
    val (req, rem) = (new java.util.HashSet[String], new java.util.HashSet[String])
    val reader = new BufferedReader(new InputStreamReader(in, UTF_8))
    Iterator.continually(reader.readLine).takeWhile(_ != null).map(_.split("\t")).foreach {
      case Array("require", name) => req.add(name)
      case Array("remove", name) => rem.add(name)
      case _ =>
    }
    (req, rem)
  }

  def getRequireProbes(): java.util.Collection[String] = require

  def getRemoveProbes(): java.util.Collection[String] = remove
}
