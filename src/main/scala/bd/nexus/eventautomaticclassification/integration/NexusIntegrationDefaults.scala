package bd.nexus.eventautomaticclassification.integration

import java.io.File
import java.net.URL
import java.util.jar.JarFile

import scala.collection.mutable

/**
 * How rule scripts are compiled. The class path is built here rather than taken from the compiler's
 * -usejavacp, which sees nothing when the JVM was started from a manifest-only jar (as Maven's test
 * runner and `java -jar` do): each entry's manifest Class-Path is followed as well.
 */
case class NexusIntegrationDefaults(processorClassName: String = "Processor",
                                    sourceFileName: String = "Processor.scala",
                                    classpath: Seq[File] = NexusIntegrationDefaults.defaultClasspath(),
                                    compilerOptions: Seq[String] = Seq("-nowarn", "-encoding", "UTF-8"))

object NexusIntegrationDefaults {
  def defaultClasspath(): Seq[File] = {
    val found = mutable.LinkedHashSet[File]()
    def add(f: File): Unit = if (f.exists && found.add(f.getCanonicalFile) && f.isFile) {
      val jar = new JarFile(f)
      try Option(jar.getManifest).flatMap(m => Option(m.getMainAttributes.getValue("Class-Path"))).foreach(
        _.split(" ").filter(_.nonEmpty).foreach(e => add(new File(new URL(f.toURI.toURL, e).toURI))))
      finally jar.close()
    }
    System.getProperty("java.class.path").split(File.pathSeparator).filter(_.nonEmpty).foreach(p => add(new File(p)))
    Seq(Predef.getClass, classOf[NexusProcessor]).foreach(c =>
      add(new File(c.getProtectionDomain.getCodeSource.getLocation.toURI)))
    found.toSeq
  }
}
