/*
 * Holds one shared, fixed list of 25 integers that reads the same forwards and backwards, rising
 * from 7 to 25 and falling back to 7; getPattern hands back that same list object on every call.
 */
package app.pattern;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PatternHolder {

    public static final PatternHolder INSTANCE = new PatternHolder();

    private PatternHolder() {
    }

    private static final List pattern = CollectionsKt.listOf(7, 11, 15, 17, 19, 21, 21, 23, 23, 25, 25, 25, 25, 25, 25, 25, 23, 23, 21, 21, 19, 17, 15, 11, 7);

    public final List getPattern() {
        return pattern;
    }
}
