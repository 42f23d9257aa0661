/*
 * Answers overlap queries for one sample by passing them to the query client, after filling in the
 * sample types when the caller gave none.
 */
package bd.nexus.eventautomaticclassification

import bd.dbentities.query.QueryClient
import bd.dnacomputation.score.OverlappingClassificationProducer

class DefaultOverlappingClassificationProducer(
  sampleName: String,
  genomeBuild: String,
  sampleTypeNamesCache: SampleTypeNamesCache,
  queryClient: QueryClient
)
  extends OverlappingClassificationProducer {
  override def getOverlapping(
    classification: String,
    eventType: String,
    sampleTypes: Array[String],
    includeDup: Boolean,
    earliestDate: String,
    chr: String,
    start: Int,
    end: Int
  ): Map[String, Seq[Int]] = {
    // An empty array stands for every sample type known for this genome build, which is fetched
    // through the shared cache; a non-empty array is passed on unchanged.
    val effectiveSampleTypes =
      if(sampleTypes.isEmpty)
        sampleTypeNamesCache.getSampleTypeNamesForBuild(genomeBuild)
      else
        sampleTypes

    queryClient.retrieveSampleCallsHavingClassification(
      classification,
      eventType, effectiveSampleTypes, includeDup, earliestDate, chr, start, end)
  }

  override def getSampleName: String = sampleName
}
