/*
 * Two constants, Male and Female; in ordinal order Male comes first.
 */
package legacy.bd.cgh.model;

public enum Gender {
    Male, Female
}
