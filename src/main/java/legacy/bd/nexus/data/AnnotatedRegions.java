package legacy.bd.nexus.data;

import java.util.TreeMap;

import legacy.bd.cgh.ValuedGenome;

/**
 * The organism's repeatable CNV track: regions valued with their annotation, one value per column.
 */
public class AnnotatedRegions {
    public final ValuedGenome<RegionData> valuedGenome;
    public final String[] columns;

    public AnnotatedRegions(ValuedGenome<RegionData> valuedGenome, String[] columns) {
        this.valuedGenome = valuedGenome;
        this.columns = columns;
    }

    public static AnnotatedRegions empty() {
        return new AnnotatedRegions(new ValuedGenome<>(null, new TreeMap<>()), new String[0]);
    }

    /**
     * The annotation of one region, aligned with the columns.
     */
    public static class RegionData {
        public final String[] values;

        public RegionData(String[] values) {
            this.values = values;
        }
    }
}
