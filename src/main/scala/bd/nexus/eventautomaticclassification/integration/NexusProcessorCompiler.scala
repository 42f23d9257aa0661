/*
 * Turns a rule script into a running NexusProcessor. The script is wrapped into the Processor
 * class source and compiled in memory by one shared Global. Its errors are gathered into a
 * ScriptCompilationException. Otherwise the compiled class is loaded from the in-memory output and
 * instantiated. compile is synchronized because the settings, the reporter and the compiler are
 * reused across calls.
 */
package bd.nexus.eventautomaticclassification.integration

import java.io.File

import bd.nexus.eventautomaticclassification.processor.ScriptToProcessorSourceClassTransformer
import bd.scalalivecompiler.api.ProgressListener

import scala.reflect.internal.util.{AbstractFileClassLoader, BatchSourceFile}
import scala.reflect.io.VirtualDirectory
import scala.tools.nsc.{Global, Settings}
import scala.tools.nsc.reporters.StoreReporter

/**
 * Compiles rule scripts in memory into a class named Processor, in a unit named Processor.scala,
 * so compile errors read "Processor.scala:<line>: error: <message>". One compiler serves all
 * compiles, one at a time.
 */
class NexusProcessorCompiler(defaults: NexusIntegrationDefaults) {
  private val settings = new Settings
  settings.processArguments(defaults.compilerOptions.toList, processAll = true)
  settings.classpath.value = defaults.classpath.mkString(File.pathSeparator)
  private val reporter = new StoreReporter
  private val global = new Global(settings, reporter)

  def compile(source: String, progressListener: Option[ProgressListener] = None): NexusProcessor = synchronized {
    val output = new VirtualDirectory("(memory)", None)
    // Each compile gets a fresh virtual directory, so its class loader never sees classes of an
    // earlier script.
    settings.outputDirs.setSingleOutput(output)
    // Clears the messages of the previous compile; without this, old errors would fail the new
    // script.
    reporter.reset()
    val run = new global.Run {
      override def progress(current: Int, total: Int): Unit = progressListener.foreach(_.onProgress(current, total))
    }
    val code = ScriptToProcessorSourceClassTransformer.transform(source)
    run.compileSources(List(new BatchSourceFile(defaults.sourceFileName, code)))
    val errors = reporter.infos.toSeq.filter(_.severity == reporter.ERROR)
    if (errors.nonEmpty)
      throw new ScriptCompilationException(errors.map { e =>
        (if (e.pos.isDefined) s"${defaults.sourceFileName}:${e.pos.line}: " else "") + "error: " + e.msg
      }.mkString("\n"))
    // The loader's parent is the loader of NexusProcessor, so the compiled class extends that same
    // trait and the cast succeeds.
    new AbstractFileClassLoader(output, classOf[NexusProcessor].getClassLoader)
      .loadClass(defaults.processorClassName).getConstructor().newInstance().asInstanceOf[NexusProcessor]
  }
}

object NexusProcessorCompiler {
  private var sharedInstance: NexusProcessorCompiler = _

  /** The process-wide compiler; defaults are asked for only when it is first made. */
  def getSharedInstance(defaults: () => NexusIntegrationDefaults): NexusProcessorCompiler = synchronized {
    // Set under the object's lock, so concurrent first callers share a single compiler.
    if (sharedInstance == null) sharedInstance = new NexusProcessorCompiler(defaults())
    sharedInstance
  }
}

class ScriptCompilationException(message: String) extends Exception(message)
