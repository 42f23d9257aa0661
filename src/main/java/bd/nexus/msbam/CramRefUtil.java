package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceRecord;

public class CramRefUtil {

    /** The file name of the reference in the first @SQ UR tag (path and scheme dropped); null without one. */
    public static String cramRefFilenameFromHeader(SAMFileHeader header) {
        for (SAMSequenceRecord sequence : header.getSequenceDictionary().getSequences()) {
            String ur = sequence.getAttribute(SAMSequenceRecord.URI_TAG);
            if (ur != null) return ur.substring(ur.lastIndexOf('/') + 1);
        }
        return null;
    }
}
