/*
 * Provides linear correction as a database-based correction type; each correction file name it is
 * given yields a new LinearCorrection for that file.
 */
package bd.nexus.settings

import legacy.bd.nexus.operations.{LinearCorrection}

class LinearCorrectionType(systematicCorrectionFiles: List[String]) extends AbstractDBBasedCorrectionType("Linear Correction", systematicCorrectionFiles)
{
    override def getCorrectionOperation(correctionFileName: String): LinearCorrection =
        new LinearCorrection(correctionFileName)
}
