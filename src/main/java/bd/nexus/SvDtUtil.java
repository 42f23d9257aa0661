/*
 * Builds an SvDtEvent from a structural-variant call by reading vendor details through visitors on
 * its vendor info: a type name, a percentage, a length, a molecule count and the effective
 * chromosome regions. Each fusion becomes a DtSvFusion made of breakend confidence regions. Java
 * lists are wrapped as Scala iterables because the event constructors take those.
 */
package bd.nexus;

import bd.nexus.eventautomaticclassification.api.DtSvFusion;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.io.sv.SvLengthVisitor;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

import scala.collection.JavaConversions;

public class SvDtUtil {

    /**
     * Molecule count passed on when the vendor info has none.
     */
    private static final int MOL_COUNT_NOT_FOUND = -1;

    /**
     * The visitor handles BnSvInfo and returns the name of its type value. SvInfoVisitor is
     * implemented through this single visit method, which is why method references such as
     * BnSvInfo::getMolCount act as visitors below.
     */
    private static String getSvTypeName(SvEvent svEvent) {
        return svEvent.getVendorSvInfo().accept(new SvInfoVisitor<String>() {
            @Override
            public String visit(BnSvInfo bnSvInfo) {
                return bnSvInfo.getBngType().name();
            }
        });
    }

    /**
     * Gets the chromosome regions for the SV
     *
     * @param organism    organism this SV call belongs to
     * @param svEvent     the SV call
     * @return the chromosome regions for the SV
     */
    private static List<ChromosomeRegion> getSvRegions(OrganismInfo organism, SvEvent svEvent) {
        SvEffectiveRegionVisitor svEffectiveRegionVisitor = new SvEffectiveRegionVisitor(svEvent, organism);
        return svEvent.getVendorSvInfo().accept(svEffectiveRegionVisitor);
    }

    private static List<DtSvFusion> getDtSvFusions(OrganismInfo organism, SvEvent svEvent) {
        List<SvFusion> fusions = svEvent.getSvFusions();
        return fusions.stream().map(svFusion -> createDtSvFusion(organism, svFusion)).collect(Collectors.toList());
    }

    private static DtSvFusion createDtSvFusion(OrganismInfo organism, SvFusion svFusion) {
        // One confidence region per breakend, in breakend order.
        Collection<ChromosomeRegion> bndRegions = svFusion.getBreakEnds()
                .stream()
                .map(bnd -> bnd.createConfidenceRegion(organism))
                .collect(Collectors.toList());
        scala.collection.Iterable<ChromosomeRegion> bndIterable = JavaConversions.collectionAsScalaIterable(bndRegions);
        return new DtSvFusion(bndIterable);
    }

    private static double getSvPcntBng(SvEvent svEvent) {
        // The parser gives NaN for a missing percentage, so there is always a value to unbox.
        return svEvent.getVendorSvInfo().accept(BnSvInfo::getPcntBng);
    }

    private static int getSvLength(SvEvent svEvent) {
        // The visitor's numeric result is narrowed to int by intValue.
        return svEvent.getVendorSvInfo().accept(new SvLengthVisitor(svEvent)).intValue();
    }

    private static int getSvMolCount(SvEvent svEvent) {
        try {
            return svEvent.getVendorSvInfo().accept(BnSvInfo::getMolCount);
        } catch (NullPointerException npe) {
            // a missing molecule count fails on unboxing and is reported as MOL_COUNT_NOT_FOUND
            return MOL_COUNT_NOT_FOUND;
        }
    }

    /**
     * Every detail is read before the event is built, so any visitor failure, other than the
     * molecule count's missing value, propagates and no event is created; uid, quality and VAF
     * come straight from the call.
     */
    public static SvDtEvent asDtSvEventDetails(OrganismInfo organism, SvEvent svEvent) {
        String bngTypeName = getSvTypeName(svEvent);
        double svPcntBng = getSvPcntBng(svEvent);
        int svLength = getSvLength(svEvent);
        int svMolCount = getSvMolCount(svEvent);
        List<ChromosomeRegion> regions = getSvRegions(organism, svEvent);
        List<DtSvFusion> fusions = getDtSvFusions(organism, svEvent);
        return new SvDtEvent(bngTypeName, svEvent.getUid(), svEvent.getQuality(), svPcntBng, svLength, svEvent.getVaf(), svMolCount, JavaConversions.collectionAsScalaIterable(regions), JavaConversions.collectionAsScalaIterable(fusions));
    }

}
