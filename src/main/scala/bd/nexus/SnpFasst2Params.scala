/*
 * Wraps one legacy CNLOHParameters value in an immutable case class with value equality.
 */
package bd.nexus

import legacy.bd.nexus.process.CNLOHParameters

case class SnpFasst2Params(lohParams: CNLOHParameters)
