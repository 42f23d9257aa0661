package bd.domainentities.core

import java.net.InetAddress

import bd.common.util.CleanCallable
import bd.dbentities.core.{DataStore, LPath}

/** A project of a user's store (or the system's): its samples are the keys under name:samples. */
class Project(ds: DataStore, name: String) {
  private val samplesPath = LPath(name, "samples")
  private def samplesStore = ds.subDataStore(samplesPath)

  /** A handle on the sample, which need not exist. */
  def sample(sampleName: String): Sample = new Sample(ds.subDataStore(samplesPath ++ Seq(sampleName)), sampleName)

  def existingSample(sampleName: String): Option[Sample] = Some(sample(sampleName)).filter(_.exists)

  def sampleNames: Seq[String] = samplesStore.keys("")

  def samples: Seq[Sample] = sampleNames.map(sample)

  /** The samples that have DNA data. */
  def dnaSampleNames: Seq[String] = sampleNames.filter(n => samplesStore.exists(LPath(n, Sample.DNA)))

  def sampleNamesWithFactorValue(factor: String, value: String): Seq[String] =
    sampleNames.filter(sample(_).factorValue(factor) == value)

  /** Drops what the sample holds from earlier reads. */
  def reload(sample: Sample): Unit = sample.loadFactors()

  /**
   * Runs the call with the sample staged by this machine's user and host, and unstages it after;
   * a checked exception from the call is rethrown as a RuntimeException.
   */
  def transactSampleWithThrowRuntime(sample: Sample, call: CleanCallable[Unit]): Unit = {
    sample.stage(System.getProperty("user.name"), InetAddress.getLocalHost.getHostName)
    try call.call()
    catch {
      case e: RuntimeException => throw e
      case e: Exception => throw new RuntimeException(e)
    } finally sample.unStage(false)
  }
}
