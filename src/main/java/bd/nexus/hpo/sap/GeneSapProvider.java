/*
 * Supplies a map from string keys to integers via getPhenotypes and, per gene name, a score that
 * may be absent.
 */
package bd.nexus.hpo.sap;

import java.util.Map;
import java.util.Optional;

public interface GeneSapProvider
{
    Map<String, Integer> getPhenotypes();
    Optional<Double> getSapScore(String gene);
}
