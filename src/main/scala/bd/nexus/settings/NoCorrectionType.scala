/*
 * Defines an operation type, named by the companion's NAME, that supplies NoOpCorrection as its
 * Correction.
 */
package bd.nexus.settings

import legacy.bd.nexcommon.settings.AbstractOperationType
import legacy.bd.nexus.operations.{Correction, NoOpCorrection}

class NoCorrectionType extends AbstractOperationType[Correction](NoCorrectionType.NAME)
{
    /**
     * Each call returns a new NoOpCorrection instance.
     */
    def getOperation(): Correction = new NoOpCorrection
}

object NoCorrectionType
{
    /**
     * Passed to AbstractOperationType's constructor as this type's name.
     */
    val NAME = "No Correction"
}
