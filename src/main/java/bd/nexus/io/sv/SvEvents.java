package bd.nexus.io.sv;

import java.util.List;

/**
 * The SV events of one sample, as written to and read from JSON.
 */
public class SvEvents {
    private final List<SvEvent> svEventList;

    public SvEvents(List<SvEvent> svEventList) {
        this.svEventList = svEventList;
    }

    public List<SvEvent> getSvEventList() { return svEventList; }
}
