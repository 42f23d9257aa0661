/*
 * Parses the "##Key=value" header lines once into a key-to-values map and serves typed getters
 * over it. Each single-valued getter reads the first value of its key and throws
 * CompletionException when the key is absent. The path-list getters instead return an empty list.
 */
package bd.nexus.msbam;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import legacy.bd.util.CompletionException;

/**
 * The settings in the header of a multiscale reference file: lines "##Key=value" (BamInputFile and
 * RawDepthFile may repeat).
 */
public class MsBamConfig {
    private final HashMap<String, List<String>> values = new HashMap<>();

    /**
     * Lines without the "##" prefix or with an empty key are skipped. The value is everything
     * after the first "=", trimmed, so "##A=b=c" maps A to "b=c".
     */
    public static MsBamConfig fromLines(ArrayList<String> headerLines) {
        MsBamConfig config = new MsBamConfig();
        for (String line : headerLines) {
            int eq = line.indexOf('=');
            if (line.startsWith("##") && eq > 2) {
                config.values.computeIfAbsent(line.substring(2, eq), k -> new ArrayList<>()).add(line.substring(eq + 1).trim());
            }
        }
        return config;
    }

    private String value(String key) {
        List<String> list = values.get(key);
        if (list == null) throw new CompletionException("The MSR reference header lacks " + key);
        // Repeated keys keep their file order; single-valued getters use the first.
        return list.get(0);
    }

    private List<Path> paths(String key) {
        // An absent key gives an empty list rather than an error.
        return values.getOrDefault(key, new ArrayList<>()).stream().map(Paths::get).collect(Collectors.toList());
    }

    public int getMinimumBinWidth() {
        // Text that is not a number throws NumberFormatException from the parse call.
        return Integer.parseInt(value("MinimumBinWidth"));
    }

    public Path getBinnableRegionsFile() {
        return Paths.get(value("BinnableRegionsFile"));
    }

    public int getAverageReadLength() {
        return Integer.parseInt(value("AverageReadLength"));
    }

    public long getTargetNucsPerBin() {
        return Long.parseLong(value("TargetNucsPerBin"));
    }

    public long getMinimumNucsPerBin() {
        return Long.parseLong(value("MinimumNucsPerBin"));
    }

    public int getMaximumNeighborBinGap() {
        return Integer.parseInt(value("MaximumNeighborBinGap"));
    }

    public boolean getAllowBinGroupOverlap() {
        // Boolean.parseBoolean is true only for "true" in any case; any other text gives false.
        return Boolean.parseBoolean(value("AllowBinGroupOverlap"));
    }

    public String getBuilderVersion() {
        return value("BuilderVersion");
    }

    public String getBuilderBuildNumber() {
        return value("BuilderBuildNumber");
    }

    public int getInfoTotalBinGroups() {
        return Integer.parseInt(value("TotalBinGroups"));
    }

    public String getGenomeBuild() {
        return value("GenomeBuild");
    }

    public List<Path> getBamInputFiles() {
        return paths("BamInputFile");
    }

    public List<Path> getRawDepthFiles() {
        return paths("RawDepthFile");
    }

    /** False when the header does not set it. */
    public boolean getStringentReadChecks() {
        // Presence is checked first because value throws on an absent key.
        return values.containsKey("StringentReadChecks") && Boolean.parseBoolean(value("StringentReadChecks"));
    }
}
