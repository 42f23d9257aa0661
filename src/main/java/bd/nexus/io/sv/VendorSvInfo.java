package bd.nexus.io.sv;

/**
 * The vendor-specific part of an SV event.
 */
public abstract class VendorSvInfo {
    public abstract <T> T accept(SvInfoVisitor<T> visitor);
}
