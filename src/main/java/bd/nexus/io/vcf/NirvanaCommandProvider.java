package bd.nexus.io.vcf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The command line that runs Nirvana for a genome build: {input} stands for the VCF file, and the
 * JSON is read from its standard output. The processing.config properties {@code nirvana.command.<build>}
 * and {@code nirvana.command} (any build) override the built-in commands.
 */
public class NirvanaCommandProvider {
    static final String KEY = "nirvana.command";
    private static final String DEFAULT = "dotnet Nirvana/Nirvana.dll -c Data/Cache/%1$s/Both"
            + " -r Data/References/Homo_sapiens.%1$s.Nirvana.dat --sd Data/SupplementaryAnnotation/%1$s -i {input} -o -";
    private static final Map<String, String> ASSEMBLIES = Map.of("hg19", "GRCh37", "hg38", "GRCh38");
    private static final NirvanaCommandProvider INSTANCE = new NirvanaCommandProvider();

    private Properties commands = new Properties();

    private NirvanaCommandProvider() {}

    public static NirvanaCommandProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void setCommands(Properties properties) {
        commands = (Properties) properties.clone();
    }

    /** The program and its arguments (the command split at white space). */
    public synchronized List<String> getCommand(String genomeBuild) {
        String assembly = ASSEMBLIES.get(genomeBuild);
        String command = commands.getProperty(KEY + "." + genomeBuild,
                commands.getProperty(KEY, assembly == null ? null : String.format(DEFAULT, assembly)));
        if (command == null) throw new IllegalArgumentException("No Nirvana command for genome build " + genomeBuild);
        return Arrays.asList(command.trim().split("\\s+"));
    }
}
