/*
 * Reads HDF5 files through jhdf. dumpDataset writes one dataset as a tab-separated table, with a
 * header of column names followed by one line per row, and returns an error message, or an empty
 * string on success. readGender looks up a key/value dataset and returns the value paired with the
 * Y gender-call key.
 */
package bd.nexus.readers;

import io.jhdf.HdfFile;
import io.jhdf.api.Dataset;
import io.jhdf.exceptions.HdfException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import legacy.bd.util.CompletionException;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AffyOncoScanV3Reader {

    public String dumpDataset(String fileName, String datasetName, File outfile) {
        String retMessage = "";

        // The nested try closes the writer before the HDF file, and HdfException or IOException
        // from either is turned into the returned message rather than thrown.
        try(HdfFile hdfFile = new HdfFile(Paths.get(fileName))) {
            try(PrintWriter writer = new PrintWriter(new BufferedWriter((new FileWriter(outfile))))) {
                Dataset dataset = hdfFile.getDatasetByPath(datasetName);
                // The data is treated as a map from column name to a primitive or String array,
                // and each array is indexed up to getSize() rows.
                Map<String, Object> dataMap = (Map<String, Object>) dataset.getData();
                writeData(writer, dataMap, dataset.getSize());
            }
        } catch(HdfException hdfe) {
            retMessage = "HDF5 error while reading file " + fileName + ". Dataset: " + datasetName;
        } catch(IOException ioe) {
            String msg = ioe.getMessage();
            // An IOException without a message is reported as "End of File".
            retMessage = msg != null && msg.length() > 0 ? msg : "End of File";
        }

        return retMessage;
    }

    private void writeData(PrintWriter writer, Map<String, Object> dataColumns, long rowCount) {
        // The header follows keySet() order and rowStrings walks values() of the same map, so each
        // cell lines up under its column name.
        writer.println(String.join("\t", new ArrayList<>(dataColumns.keySet())));
        for(int i = 0; i < rowCount; i++) {
            List<String> row = rowStrings(dataColumns, i);
            writer.println(String.join("\t", row));
        }
    }

    @NotNull
    private static List<String> rowStrings(Map<String, Object> dataMap, int i) {
        return dataMap.values()
                .stream()
                .map(v -> arrayValueToString(v, i))
                .collect(Collectors.toList());
    }

    @Nullable
    private static String arrayValueToString(Object arrayObject, int index) {
        // Returns null for any other array type, which String.join then writes as the text "null"
        // in that cell.
        if(arrayObject instanceof short[]) {
            short[] data = (short[]) arrayObject;
            return Short.toString(data[index]);
        }
        if(arrayObject instanceof int[]) {
            int[] data = (int[]) arrayObject;
            return Integer.toString(data[index]);
        }
        if(arrayObject instanceof long[]) {
            long[] data = (long[]) arrayObject;
            return Long.toString(data[index]);
        }
        if(arrayObject instanceof float[]) {
            float[] data = (float[]) arrayObject;
            return Float.toString(data[index]);
        }
        if(arrayObject instanceof double[]) {
            double[] data = (double[]) arrayObject;
            return Double.toString(data[index]);
        }
        if(arrayObject instanceof String[]) {
            String[] data = (String[]) arrayObject;
            return data[index];
        }
        return null;
    }

    public String readGender(String fileName) {
        String gender;
        try(HdfFile hdfFile = new HdfFile(Paths.get(fileName))) {
            Dataset dataset = hdfFile.getDatasetByPath("/Dset_IO_HDF5_Gdh/_&keyvals");
            Map<String, String[]> dataMap = (Map<String, String[]>) dataset.getData();
            String[] keys = dataMap.get("key");
            String[] vals = dataMap.get("val");
            // keys and vals are parallel arrays, and indexOf gives -1 when the key is missing,
            // which leads to "Unspecified".
            int keyIndex = ArrayUtils.indexOf(keys, "affymetrix-chipsummary-Y-gender-call");
            if(0 <= keyIndex) {
                gender = vals[keyIndex];
            } else {
                gender = "Unspecified";
            }
        } catch(HdfException hdf5ex) {
            // Unlike dumpDataset, an HDF5 failure here is thrown with the file name appended
            // instead of being returned as text.
            throw new CompletionException(hdf5ex, " when getting gender from " + fileName);
        }
        return gender;
    }
}
