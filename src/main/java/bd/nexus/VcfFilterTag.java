/*
 * Names the FILTER tags the code recognises and converts tag sets to and from semicolon-delimited
 * text. Parsing is lenient: recognised names go into an EnumSet, and any other piece is kept
 * verbatim in a sorted remainder list. serializeSetWithAddition can then write those unknown
 * pieces back after the known ones.
 */
package bd.nexus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public enum VcfFilterTag {
    PASS,
    LowConfidence,
    Masked,
    PoorMoleculeSupport
    ;

    public static final String FILTER_TAG_DELIMITER = ";";
    public static final String PASS_TAG_RAW = "PASS";

    public static String serialize(VcfFilterTag tag) {
        return tag.name();
    }
    /**
     * Strict: valueOf is case-sensitive and throws IllegalArgumentException for anything but an
     * exact constant name, so "pass" fails.
     */
    public static VcfFilterTag deserialize(String s) {
        return VcfFilterTag.valueOf(s);
    }

    public static Optional<VcfFilterTag> deserializeRelaxed(String s) {
        try {
            return Optional.of(VcfFilterTag.valueOf(s));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Joins in the set's iteration order, which for an EnumSet is declaration order, e.g. {Masked,
     * PASS} gives "PASS;Masked"; an empty set gives an empty string.
     */
    public static String serializeSet(Set<VcfFilterTag> tagSet) {
        return tagSet.stream()
            .map(VcfFilterTag::serialize)
            .collect(Collectors.joining(FILTER_TAG_DELIMITER));
    }

    /**
     * Extra raw tags follow the known ones in collection order, e.g. {PASS} with [b, a] gives
     * "PASS;b;a".
     */
    public static String serializeSetWithAddition(Set<VcfFilterTag> tagSet, Collection<String> addition) {
        String result = serializeSet(tagSet);
        if (!addition.isEmpty()) {
            result += FILTER_TAG_DELIMITER + String.join(FILTER_TAG_DELIMITER, addition);
        }
        return result;
    }

    public static DeserializedVcfFilterTagsResult deserializeSet(String s) {
        // Splitting an empty string yields one empty piece, which would otherwise land in the
        // remainder.
        if (s.isEmpty()) {
            return VcfFilterTag.deserializeSet(Collections.emptyList());
        }
        // split drops trailing empty pieces but keeps inner ones, so "PASS;;Masked" leaves one
        // empty string in the remainder.
        return VcfFilterTag.deserializeSet(Arrays.asList(s.split(FILTER_TAG_DELIMITER)));
    }

    // Deserializes tags, processing what tags can be processed while keeping unknown ones
    public static DeserializedVcfFilterTagsResult deserializeSet(Iterable<String> s) {
        EnumSet<VcfFilterTag> accepted = EnumSet.noneOf(VcfFilterTag.class);
        List<String> remainder = new ArrayList<>();
        // For example, "Masked;foo;PASS;bar" gives accepted {PASS, Masked} and remainder [bar,
        // foo]. Repeats of a known tag collapse in the set, while repeated unknown tags are all
        // kept.
        for (String rawTag : s) {
            Optional<VcfFilterTag> validTagOpt = deserializeRelaxed(rawTag);
            if (validTagOpt.isPresent()) {
                accepted.add(validTagOpt.get());
            } else {
                remainder.add(rawTag);
            }
        }
        remainder.sort(String::compareTo); // for consistent element ordering
        return new DeserializedVcfFilterTagsResult(accepted, remainder);
    }

    /**
     * Created only by deserializeSet; the getters return the stored collections themselves, so
     * changes made through them are seen by every holder of this result.
     */
    public static class DeserializedVcfFilterTagsResult {
        private final Set<VcfFilterTag> acceptedTags;
        private final List<String> remainingTags;

        private DeserializedVcfFilterTagsResult(Set<VcfFilterTag> acceptedTags, List<String> remainingTags) {
            this.acceptedTags = acceptedTags;
            this.remainingTags = remainingTags;
        }

        public Set<VcfFilterTag> getAcceptedTags() {
            return acceptedTags;
        }

        public List<String> getRemainingTags() {
            return remainingTags;
        }
    }

}
