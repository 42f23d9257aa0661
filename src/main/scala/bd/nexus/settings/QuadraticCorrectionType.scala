/*
 * Provides quadratic correction as a database-based correction type; each correction file name it
 * is given yields a new QuadraticCorrection for that file.
 */
package bd.nexus.settings

import legacy.bd.nexus.operations.{QuadraticCorrection}

class QuadraticCorrectionType(systematicCorrectionFiles: List[String]) extends AbstractDBBasedCorrectionType("Quadratic Correction", systematicCorrectionFiles)
{
    override def getCorrectionOperation(correctionFileName: String): QuadraticCorrection =
        new QuadraticCorrection(correctionFileName)
}
