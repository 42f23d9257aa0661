/*
 * Holds one CNLOHParameters value, the same legacy type that SnpFasst2Params wraps.
 */
package bd.nexus

import legacy.bd.nexus.process.CNLOHParameters

case class SnpRankSegmentationParams(cnLohParams: CNLOHParameters)
