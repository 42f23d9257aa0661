package bd.nexus.ogm;

import bd.nexus.msbam.MedianLrForEachParamVal;

/** A log-ratio probe whose parameter value is the number of OGM labels it covers. */
public interface OgmLabelCountLrProbe extends MedianLrForEachParamVal.Probe {

    int getStart();

    int getEnd();

    boolean hasLogRatio();

    void setLogRatio(double logRatio);

    void incrementParamVal();
}
