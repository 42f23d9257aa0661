/*
 * LOH parameters and optional sample and control genders, which Segment turns into a
 * GenderSpecificSnpCaller.
 */
package bd.nexus

import legacy.bd.nexus.process.AbstractCNLOHParameters

case class GenderSpecificSnpCallerParams(lohParams: AbstractCNLOHParameters, sampleIsMale: Option[Boolean],
                                         controlIsMale: Option[Boolean])
