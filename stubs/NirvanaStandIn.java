// Stand-in for the Nirvana annotator: NOT Nirvana itself. Nirvana is a separate program that the
// processing server runs on a VCF (VcfCmdCoreParser) and whose JSON output it reads. This small
// JDK-only program writes JSON of the same shape: one position per VCF record, with its sample and
// one variant per alternate allele, annotated with the genes, transcripts and consequences of the
// rows of an annotation table (stubs/nirvana/annotations.tsv) that the variant overlaps.
//
// Run (JDK 17, no build needed):  java stubs/NirvanaStandIn.java <annotationTable> <input.vcf[.gz]>
// The JSON goes to standard output; errors go to standard error with a non-zero exit code.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class NirvanaStandIn {
    /** A table row: a region of a transcript and the consequence of variants in it. */
    record Annotation(String chromosome, int start, int end, String gene, String transcript, String consequence) {}

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/NirvanaStandIn.java <annotationTable> <input.vcf[.gz]>");
            System.exit(2);
        }
        try {
            String dataVersion = "";
            List<Annotation> table = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                String[] f = line.split("\t");
                if (line.startsWith("#dataVersion")) dataVersion = f[1];
                else if (!line.startsWith("#") && !line.isBlank())
                    table.add(new Annotation(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4], f[5]));
            }
            InputStream in = new BufferedInputStream(Files.newInputStream(Path.of(args[1])));
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            BufferedReader vcf = new BufferedReader(new InputStreamReader(gzip ? new GZIPInputStream(in) : in, StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("{\"header\":{\"annotator\":\"Nirvana stand-in\",\"dataVersion\":" + str(dataVersion)
                    + ",\"dataSources\":[{\"name\":\"annotation table\",\"version\":" + str(dataVersion) + "}]},\"positions\":[\n");
            String sep = "";
            for (String line; (line = vcf.readLine()) != null; ) {
                if (line.startsWith("#") || line.isBlank()) continue;
                out.append(sep).append(position(line.split("\t"), table));
                sep = ",\n";
            }
            System.out.print(out.append("\n]}\n"));
        } catch (Exception e) {
            System.err.println("Annotation failed: " + e);
            System.exit(1);
        }
    }

    private static String position(String[] f, List<Annotation> table) {
        int pos = Integer.parseInt(f[1]);
        List<String> alts = f[4].equals(".") ? List.of() : Arrays.asList(f[4].split(","));
        StringBuilder p = new StringBuilder("{\"chromosome\":" + str(f[0]) + ",\"position\":" + pos + ",\"refAllele\":" + str(f[3])
                + ",\"altAlleles\":" + strs(alts));
        if (!f[5].equals(".")) p.append(",\"quality\":").append(Double.parseDouble(f[5]));
        p.append(",\"filters\":").append(strs(f[6].equals(".") ? List.of("PASS") : Arrays.asList(f[6].split(";"))));
        if (f.length > 9) p.append(",\"samples\":[").append(sample(Arrays.asList(f[8].split(":")), f[9].split(":"))).append("]");
        p.append(",\"variants\":[");
        p.append(alts.stream().map(alt -> variant(f[0], pos, f[3], alt, table)).collect(Collectors.joining(",")));
        return p.append("]}").toString();
    }

    private static String sample(List<String> keys, String[] values) {
        List<String> fields = new ArrayList<>();
        int gt = keys.indexOf("GT"), dp = keys.indexOf("DP"), ad = keys.indexOf("AD");
        if (gt >= 0 && gt < values.length) fields.add("\"genotype\":" + str(values[gt]));
        if (dp >= 0 && dp < values.length && !values[dp].equals(".")) fields.add("\"totalDepth\":" + Integer.parseInt(values[dp]));
        if (ad >= 0 && ad < values.length && !values[ad].equals(".")) fields.add("\"alleleDepths\":[" + values[ad] + "]");
        return "{" + String.join(",", fields) + "}";
    }

    /** Shared leading, then trailing bases are left out; begin > end for an insertion. */
    private static String variant(String chromosome, int pos, String ref, String alt, List<Annotation> table) {
        int p = 0;
        while (p < ref.length() && p < alt.length() && ref.charAt(p) == alt.charAt(p)) p++;
        int s = 0;
        while (s < ref.length() - p && s < alt.length() - p && ref.charAt(ref.length() - 1 - s) == alt.charAt(alt.length() - 1 - s)) s++;
        String r = ref.substring(p, ref.length() - s), a = alt.substring(p, alt.length() - s);
        int begin = pos + p, end = begin + r.length() - 1;
        String type = r.isEmpty() ? "insertion" : a.isEmpty() ? "deletion"
                : r.length() == 1 && a.length() == 1 ? "SNV" : r.length() == a.length() ? "MNV" : "indel";
        String transcripts = table.stream()
                .filter(t -> t.chromosome.equals(chromosome) && t.start <= Math.max(begin, end) && Math.min(begin, end) <= t.end)
                .map(t -> "{\"transcript\":" + str(t.transcript) + ",\"hgnc\":" + str(t.gene)
                        + ",\"consequence\":" + strs(Arrays.asList(t.consequence.split(","))) + "}")
                .collect(Collectors.joining(","));
        return "{\"begin\":" + begin + ",\"end\":" + end + ",\"refAllele\":" + str(r) + ",\"altAllele\":" + str(a)
                + ",\"variantType\":" + str(type) + (transcripts.isEmpty() ? "" : ",\"transcripts\":{\"refSeq\":[" + transcripts + "]}") + "}";
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String strs(List<String> l) {
        return l.stream().map(NirvanaStandIn::str).collect(Collectors.joining(",", "[", "]"));
    }
}
