package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bin groups of a multiscale reference per chromosome, in the organism's chromosome order;
 * every chromosome of the organism is present, possibly without groups.
 */
public class MsBamBinGroups {

    /** Reference file formats, named by the magic first line of the file. */
    public enum FileFormat {
        V1("##fileformat=MSBAMREF1", "1");

        private final String magicLine;
        private final String versionString;

        FileFormat(String magicLine, String versionString) {
            this.magicLine = magicLine;
            this.versionString = versionString;
        }

        /** Null for a line that names no known format. */
        public static FileFormat fromMagicHeaderLine(String line) {
            for (FileFormat format : values()) {
                if (format.magicLine.equals(line.trim())) return format;
            }
            return null;
        }

        public String getVersionString() {
            return versionString;
        }
    }

    private final LinkedHashMap<String, ArrayList<MsBamBinGroup>> groups;

    public MsBamBinGroups(LinkedHashMap<String, ArrayList<MsBamBinGroup>> groups) {
        this.groups = groups;
    }

    public Iterable<Map.Entry<String, ArrayList<MsBamBinGroup>>> byChromosome() {
        return groups.entrySet();
    }

    public List<MsBamBinGroup> ofChromosome(String name) {
        List<MsBamBinGroup> chromGroups = groups.get(name);
        return chromGroups != null ? chromGroups : Collections.emptyList();
    }
}
