/*
 * Optional sample and control genders plus the algorithm that Segment.genderSpecificCaller wraps.
 */
package bd.nexus

import legacy.bd.nexus.process.SegmentCallAlgorithm

case class GenderSpecificCallerParams(sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean],
                                      caller: SegmentCallAlgorithm)
