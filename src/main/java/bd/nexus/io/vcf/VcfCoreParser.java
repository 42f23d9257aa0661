package bd.nexus.io.vcf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.nexus.operations.snv.VcfFilterLabelOperation;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import legacy.bd.cgh.model.OrganismInfo;

/** Reads the positions of a VCF, each with its variants, one per alternate allele in allele order. */
public abstract class VcfCoreParser {
    private final List<VcfInfoParser> infoParsers = new ArrayList<>();

    public void addInfoParser(VcfInfoParser infoParser) {
        infoParsers.add(infoParser);
    }

    /** The positions of the records that prefilterOp retains, read as the iterator advances. */
    public abstract Iterator<IAEPosition> beginPositions(InputStream in, VcfFilterLabelOperation prefilterOp,
                                                         IAEExclusionStrategy exclusionStrategy) throws IOException;

    public abstract void close() throws IOException;

    protected boolean hasInfoParsers() {
        return !infoParsers.isEmpty();
    }

    protected void setInfoHeader(VCFHeader header) {
        infoParsers.forEach(p -> p.setHeader(header));
    }

    protected void parseInfo(VariantContext vc, IAEPosition position) {
        infoParsers.forEach(p -> p.parse(vc, position));
    }

    public enum Type {
        STANDARD_42 {
            @Override
            public VcfCoreParser newParser(OrganismInfo org) {
                return new VcfCoreParserStandard42();
            }
        },
        /** The records are annotated by the Nirvana program. */
        NIRVANA_COMMAND {
            @Override
            public VcfCoreParser newParser(OrganismInfo org) {
                return new VcfCmdCoreParser(org);
            }
        };

        public abstract VcfCoreParser newParser(OrganismInfo org);
    }
}
