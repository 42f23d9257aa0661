/*
 * Logs into a Nexus server on localhost as admin, takes that user's system project, and times a
 * fixed run of read-only sample queries. The object body runs top to bottom, so the login and
 * `project` must be set before any helper that touches `project` is called. As written, the body
 * runs only the factor query, the male-sample listing and the sample count. The fill, gender,
 * delete and other print helpers are defined but not called.
 */
package bd.nexus

import bd.domainentities.core.NexusUser

object ScalaDBPerformanceTest extends App {

  /**
   * Creates samples start..end (inclusive) with factors "factor #1".."factor #5" set to "value",
   * plus gender from index parity, e.g. 4 gives male and 5 gives female.
   */
  private def fill(start:Int, end:Int): Unit = {
    var factorValues = Map[String,String]()
    for (fact <- 1 to 5) {
      factorValues += ((factorName+fact) -> factorValue)
    }

    for (s <- start to end) {
      val sample = project.sample(sampleName(s))
      sample.create
      val fvs = factorValues + ("gender" -> (if (s % 2 == 0) "male" else "female"))
      sample.updateFactors(fvs)
    }
  }

  private def listSamples(): Unit = {
    println("getting samples")
    val samples = project.samples
    println("size = " + samples.size)
  }

  val factorName = "factor #"
  val factorValue = "value"
  NexusUser.login("localhost", 8081, "admin", "<password>")
  val user = NexusUser.user
  val project = user.systemProject
  val sampleBase = "A typical sample name "

  private def sampleName(index:Int) = sampleBase + index

  private def setSexValues(): Unit = {
    var male = true
    // The flag flips only for names that resolve to an existing sample, so gender alternates over
    // those samples in `sampleNames` order.
    for (name <- project.sampleNames) {
      val os = project.existingSample(name)
      if (os.isDefined) {
        os.get.updateFactors(Map("gender" -> (if (male) "male" else "female")))
        male = !male
      }
    }
  }

  private def queryFactors(): Unit = {
    val client = NexusUser.user.queryClient
    client.retrieveSampleNames("factor:gender=male")
  }

  val start = System.currentTimeMillis
  queryFactors()
  printMaleSamples()
  printSampleCount()
  // Covers only the three calls above; integer division truncates, so 2500 ms prints 2.
  println("Done: " + (System.currentTimeMillis() - start)/1000 + " seconds")

  // Deletes samples named base + N with N in [start, end]; other names are skipped
  private def deleteGeneratedSamples(base: String, start:Int, end:Int): Unit = {
    for (sn <- project.sampleNames) {
      // The length check keeps the substring non-empty; non-numeric suffixes throw
      // NumberFormatException and are skipped.
      if (sn.startsWith(base) && sn.length > base.length) {
        try {
          val num = Integer.parseInt(sn.substring(base.length))
          if (num >= start && num <= end) {
            project.sample(sn).delete
          }
        } catch {
          case e: NumberFormatException => None
        }
      }
    }
  }

  private def printSamplesWithDNA() = {
    for (n <- project.dnaSampleNames) {
      println(n)
    }
  }

  private def printMaleSamples() = {
    for (s <- project.sampleNamesWithFactorValue("gender", "male")) {
      println(s)
    }
  }

  private def printSampleNames() = {
    for (n <- project.sampleNames) {
      println(n)
    }
    println("Length = " + project.sampleNames.length)
  }

  private def printSampleCount() = {
    println("# of Samples: " + project.sampleNames.size)
  }

  private def attachRawFiles = {
  }
}
