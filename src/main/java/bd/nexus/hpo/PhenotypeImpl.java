/*
 * A mutable phenotype node. Supertypes are kept in a list that is passed in or created, subtypes
 * in a hash set filled through addSubtype, and a number is parsed once from the "HP:" name.
 * Equality and hashing use only that number, so in this set and in the sets callers build, two
 * nodes with the same number count as one. isAssignableFrom climbs supertypes to test ancestry,
 * and trimSubtypes prunes the subtree toward a wanted set, using up that set as it goes.
 */
package bd.nexus.hpo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class PhenotypeImpl implements Phenotype {

    private final String name;
    private final int idNum;
    private final String label, desc;
    private final List<String> genes;
    private final List<Phenotype> st;
    private final Set<Phenotype> subt = new HashSet<Phenotype>();

    PhenotypeImpl(List<Phenotype> st, String name, String label, String desc, List<String> genes) {
        super();
        this.st = st == null ? new ArrayList<Phenotype>() : st;
        this.name = name;
        this.label = label;
        this.desc = desc;
        this.genes = genes == null ? Collections.emptyList() : genes;
        this.idNum = parseIdNum(name);
    }

    PhenotypeImpl(String name, String label, String desc, List<String> genes) {
        this(new ArrayList<Phenotype>(), name, label, desc, genes);
    }

    /**
     * Skips the "HP:" prefix and any leading zeros, so "HP:0000118" yields 118; a name without the
     * prefix yields 0.
     */
    private int parseIdNum(String idStr) {
        if (idStr.startsWith("HP:")) {
            int i = 3;
            while (i < idStr.length() && idStr.charAt(i) == '0') {
                i++;
            }
            return Integer.parseInt(idStr.substring(i));
        }
        return 0;
    }

    @Override
    public int getIdNum() {
        return idNum;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public List<String> getGenes() {
        return genes;
    }

    @Override
    public List<Phenotype> getSupertypes() {
        return st;
    }

    @Override
    public Set<Phenotype> getSubtypes() {
        return subt;
    }

    public String getName() {
        return name;
    }

    /**
     * Trim subtree down to set of nodes in toKeep. NOTE, this method modifies
     * toKeep during the tree walk.
     */
    void trimSubtypes(Set<Phenotype> toKeep) {
        // Siblings are dropped only when at least one child is a keeper, and then only those leading
        // to no keeper still sought; if no child is a keeper, every child stays and the search
        // continues below.
        Iterator<Phenotype> it = subt.iterator();
        Collection<Phenotype> toRemove = new ArrayList<Phenotype>(); // avoid concurrent modification error
        boolean foundKeeper = false;
        while (it.hasNext()) {
            Phenotype p = it.next();
            if (toKeep.contains(p)) {
                // toKeep is shared by the whole recursion, so a keeper found in one branch is no
                // longer sought in later branches or deeper levels.
                toKeep.remove(p); // found path to keeper
                foundKeeper = true;
            } else {
                toRemove.add(p); // might be on path to keeper
            }
        }
        if (foundKeeper) {
            // A non-keeper child survives if it is an ancestor of some keeper still sought, tested
            // by climbing that keeper's supertypes.
            toRemove.removeIf(p -> toKeep.stream().anyMatch(p::isAssignableFrom));
            toRemove.forEach(subt::remove);
        }
        // Recursion visits every remaining child, kept ones included, and stops once every keeper
        // has been found.
        if (!toKeep.isEmpty()) {
            for (Phenotype child : subt) {
                // The cast requires every subtype to be a PhenotypeImpl; any other Phenotype
                // raises ClassCastException here.
                PhenotypeImpl childImpl = (PhenotypeImpl) child;
                childImpl.trimSubtypes(toKeep);
            }
        }
    }

    //------------- mutators --------
    void addSupertype(Phenotype t) {
        st.add(t);
    }

    void addSubtype(Phenotype t) {
        subt.add(t);
    }

    @Override
    public boolean isAssignableFrom(Phenotype other) {
        if (other == null) {
            return false;
        }
        // The match is by identity, not by equals, so another object with the same number matches
        // only through the supertype climb below.
        if (other == this) {
            return true;
        }
        for (Phenotype x : other.getSupertypes()) {
            if (isAssignableFrom(x)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getId() + " " + getLabel();
    }

    @Override
    public int hashCode() {
        // Uses the same number as equals, which keeps hashing consistent with equality.
        return getIdNum();
    }

    @Override
    public boolean equals(Object obj) {
        // Any Phenotype implementation with the same number counts as equal, not only
        // PhenotypeImpl.
        if (obj instanceof Phenotype) {
            Phenotype that = (Phenotype) obj;
            return getIdNum() == that.getIdNum();
        }
        return false;
    }

}
