/*
 * Pairs two break ends, either of which may be null, and exposes them one at a time or as a list.
 * The list is built on first request and cached, and it leaves out null ends. Equality and hashing
 * use only the two break ends.
 */
package bd.nexus.io.sv;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode
public class SvFusion {
    private final SvBreakEnd breakEnd1;
    private final SvBreakEnd breakEnd2;

    /**
     * Excluded from equals and hashCode and marked transient; it is filled by getBreakEnds on
     * first call and reused after that.
     */
    @EqualsAndHashCode.Exclude
    private transient List<SvBreakEnd> breakEndList = null;

    public SvFusion(final SvBreakEnd breakEnd1, final SvBreakEnd breakEnd2)
    {
        this.breakEnd1 = breakEnd1;
        this.breakEnd2 = breakEnd2;
    }

    public List<SvBreakEnd> getBreakEnds()
    {
        if (breakEndList == null)
        {
            breakEndList = makeBreakEndList(breakEnd1, breakEnd2);
        }
        return breakEndList;
    }

    /**
     * Keeps break end 1 before break end 2 and drops nulls, so two nulls give an empty list; every
     * result is unmodifiable.
     */
    private static List<SvBreakEnd> makeBreakEndList(
            final @Nullable SvBreakEnd breakEnd1, final @Nullable SvBreakEnd breakEnd2)
    {
        final List<SvBreakEnd> result;
        if (breakEnd1 != null && breakEnd2 != null)
        {
            result = Collections.unmodifiableList(Arrays.asList(breakEnd1, breakEnd2));
        }
        else if (breakEnd1 != null)
        {
            result = Collections.singletonList(breakEnd1);
        }
        else if (breakEnd2 != null)
        {
            result = Collections.singletonList(breakEnd2);
        }
        else
        {
            result = Collections.emptyList();
        }
        return result;
    }

    public SvBreakEnd getBreakEnd1()
    {
        return breakEnd1;
    }

    public SvBreakEnd getBreakEnd2()
    {
        return breakEnd2;
    }
}
