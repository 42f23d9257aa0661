/*
 * Wraps one legacy MosaicCNLOHParameters value, unlike the CNLOHParameters held by sibling
 * classes.
 */
package bd.nexus

import legacy.bd.nexus.process.MosaicCNLOHParameters

case class SnpFasst3Params(lohParams: MosaicCNLOHParameters)
