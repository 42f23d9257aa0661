package bd.nexus.ogm;

/** The label count of a probe, starting at 0. */
abstract class AbstractOgmLabelCountProbe implements OgmLabelCountLrProbe {
    private int labelCount = 0;

    @Override
    public double getParamVal() {
        return labelCount;
    }

    @Override
    public void incrementParamVal() {
        labelCount++;
    }
}
