/*
 * Defines the "None" choice among aneusomy operation types: one label constant serves as both the
 * superclass name and the display name, and each getOperation call builds a new
 * EmptyAneusomyOperation.
 */
package bd.nexus.settings

import bd.nexus.operations.{AneusomyOperation, EmptyAneusomyOperation}
import legacy.bd.nexcommon.settings.AbstractOperationType

object EmptyAneusomyOperationType
{
    val EMPTY_OP_LABEL="None"
}

class EmptyAneusomyOperationType extends AbstractOperationType[AneusomyOperation](EmptyAneusomyOperationType.EMPTY_OP_LABEL)
{
    override def getOperation(): AneusomyOperation = new EmptyAneusomyOperation()

    override def getDisplayName(): String = EmptyAneusomyOperationType.EMPTY_OP_LABEL
}
