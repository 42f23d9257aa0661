package bd.nexus.msbam;

/** A multiscale reference as read: its header settings and its bin groups. */
public class MsBamReferenceInfo {
    public final MsBamConfig config;
    public final MsBamBinGroups binGroups;

    public MsBamReferenceInfo(MsBamConfig config, MsBamBinGroups binGroups) {
        this.config = config;
        this.binGroups = binGroups;
    }
}
