/*
 * A region valued with an int, whose double positions ChromosomeRegion rounds to integers.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public class IntRegion extends ValuedRegion<Integer> {
    public IntRegion(OrganismInfo organism, int chromosome, double start, double end, int value) {
        super(new ChromosomeRegion(organism, chromosome, start, end), value);
    }
}
