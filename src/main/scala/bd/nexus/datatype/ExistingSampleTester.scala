package bd.nexus.datatype

import bd.domainentities.core.{Project, Sample}

/**
 * Utility class to allow chaining of a series of tests on a Sample, updating an error message only if non-existent
 */
class ExistingSampleTester(val sample:Option[Sample],val errMessage:String="") {
  /**
   * Apply a single test, updating this object new error message from parameter method ONLY if no prior error found
   */
  def test(testFunction : Sample => String) : ExistingSampleTester = {
    // The first failing test wins: once a message is set, or when there is no sample, later tests
    // are skipped. Each failure returns a new tester rather than changing this one.
    if(sample.isDefined && errMessage.isEmpty) {
      val updatedMessage = testFunction(sample.get)
      // A null or empty result counts as a pass.
      if (updatedMessage != null && !updatedMessage.isEmpty) new ExistingSampleTester(sample, updatedMessage)
      else this
    } else this
  }

  def isFine():Boolean = errMessage.isEmpty
  def isFineOrElse(f : (String,String) => Unit) : Boolean = {
    val fine = isFine
    // Relies on a non-empty message implying a defined sample, which test guarantees. A tester
    // built directly with a message and no sample throws here.
    if(!fine) f(sample.get.name,errMessage)
    fine
  }
  def compareSampleType(sampleType:String):ExistingSampleTester = test{s =>
    if(s.sampleType == sampleType) ""
    else  s"Sample ${s.name} already exists but is associated with a different sample type ${s.sampleType}"
  }

  private def stagingTest(s:Sample) = {
    if(s.isStagedBySomebody.isDefined)
      s"Sample ${s.name} is being edited by: ${s.isStagedBySomebody.get._1} @ ${s.isStagedBySomebody.get._2}"
    else ""
  }
  private def lockingTest(s:Sample) = {
    if(s.isLocked) s"Sample ${s.name} is locked by: ${s.getLockedBy.get}"
    else ""
  }
  private def reviewTest(s:Sample) = if(s.isUnderReview) s"Sample ${s.name} is being reviewed" else ""
  def testStagedLockedUnderReview(): ExistingSampleTester = {
    // The order sets which message is reported: staging, then locking, then review.
    this.test(stagingTest).test(lockingTest).test(reviewTest)
  }
}

object ExistingSampleTester {
  /**
   * A name with no existing sample gives a tester that passes every test.
   */
  def apply(project:Project,sampleName:String) = {
    new ExistingSampleTester(project.existingSample(sampleName))
  }
}
