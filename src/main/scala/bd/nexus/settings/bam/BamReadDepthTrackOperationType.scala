/*
 * Operation type for the BAM read-depth track analysis; it has no parameters and returns a new
 * consumer on each getOperation call.
 */
package bd.nexus.settings.bam

import bd.nexus.operations.bam.ReadDepthTrackBamConsumer
import legacy.bd.nexcommon.settings.AbstractOperationType

class BamReadDepthTrackOperationType()
extends AbstractOperationType[ReadDepthTrackBamConsumer]("BAM Read Depth Track Analysis")
{
    // Overridden Methods//
    def getOperation() = new ReadDepthTrackBamConsumer
}
