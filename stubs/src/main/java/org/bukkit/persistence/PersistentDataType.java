// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.persistence;

import java.util.function.Function;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class, Byte.class, c -> c, p -> p);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class, Integer.class, c -> c, p -> p);
    PersistentDataType<Long, Long> LONG = new Simple<>(Long.class, Long.class, c -> c, p -> p);
    PersistentDataType<Double, Double> DOUBLE = new Simple<>(Double.class, Double.class, c -> c, p -> p);
    PersistentDataType<String, String> STRING = new Simple<>(String.class, String.class, c -> c, p -> p);
    PersistentDataType<Byte, Boolean> BOOLEAN =
            new Simple<>(Byte.class, Boolean.class, c -> (byte) (c ? 1 : 0), p -> p != 0);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /**
     * Both conversions here take only the value. The library's versions also take a
     * PersistentDataAdapterContext.
     */
    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    record Simple<P, C>(Class<P> primitive, Class<C> complex, Function<C, P> to, Function<P, C> from)
            implements PersistentDataType<P, C> {
        public Class<P> getPrimitiveType() {
            return primitive;
        }

        public Class<C> getComplexType() {
            return complex;
        }

        public P toPrimitive(C value) {
            return to.apply(value);
        }

        public C fromPrimitive(P value) {
            return from.apply(value);
        }
    }
}
