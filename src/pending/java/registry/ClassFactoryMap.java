/*
 * Builds a map from each Entry's Class to its b_2 factory, once, in the constructor. Entries that
 * share a Class overwrite one another, and the one iterated last wins. The Set must hold only
 * Entry objects, or the cast in the loop throws.
 */
package registry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import b3.b_2;

public class ClassFactoryMap {
    private final Map factories = new HashMap();

    public ClassFactoryMap(Set entries) {
        for (Entry entry : (Set<Entry>) entries) {
            factories.put(entry.getType(), entry.getFactory());
        }
    }

    public static class Entry {
        private final Class type;
        private final b_2 factory;

        public Entry(Class cls, b_2 factory) {
            type = cls;
            this.factory = factory;
        }

        final b_2 getFactory() {
            return factory;
        }

        final Class getType() {
            return type;
        }
    }
}
