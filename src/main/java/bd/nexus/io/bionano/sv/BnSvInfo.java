package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.io.sv.VendorSvInfo;

/**
 * The OGM part of an SV event. The percentage of control samples with the SV and the supporting
 * molecule count are null when the VCF lacks them.
 */
public class BnSvInfo extends VendorSvInfo {
    private final BngType bngType;
    private final Double pcntBng;
    private final Integer molCount;

    public BnSvInfo(BngType bngType, Double pcntBng, Integer molCount) {
        this.bngType = bngType;
        this.pcntBng = pcntBng;
        this.molCount = molCount;
    }

    public BngType getBngType() { return bngType; }

    public Double getPcntBng() { return pcntBng; }

    public Integer getMolCount() { return molCount; }

    @Override
    public <T> T accept(SvInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
