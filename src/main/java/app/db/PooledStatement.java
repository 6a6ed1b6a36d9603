/*
 * Records SQL argument bindings in memory and replays them onto another statement, reusing
 * instances through a static pool keyed by capacity. acquire takes the smallest pooled instance
 * whose capacity covers the argument count, or allocates a new one; release puts it back and trims
 * the pool. Each binding method stores a type tag and a value at a 1-based index, and b walks
 * indexes 1 to bindCount and forwards each one.
 */
package app.db;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import n0.e_2;

public class PooledStatement implements e_2, n0.d_2 {
    /**
     * Guarded by synchronizing on itself; putting a capacity that is already a key replaces the
     * earlier instance.
     */
    static final TreeMap<Integer, PooledStatement> POOL = new TreeMap<>();

    private volatile String sql;
    // Bound type per index: 1 null, 2 long, 3 double, 4 string, 5 blob
    private final int[] types;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;
    final int capacity;
    int bindCount;

    private PooledStatement(int capacity) {
        this.capacity = capacity;
        // Arrays are sized capacity + 1 because binding indexes are 1-based and slot 0 is never
        // used.
        types = new int[capacity + 1];
        longs = new long[capacity + 1];
        doubles = new double[capacity + 1];
        strings = new String[capacity + 1];
        blobs = new byte[capacity + 1][];
    }

    public static PooledStatement acquire(String query, int argumentCount) {
        synchronized (POOL) {
            Map.Entry<Integer, PooledStatement> entry =
                    POOL.ceilingEntry(argumentCount);
            if (entry != null) {
                POOL.remove(entry.getKey());
                PooledStatement statement = entry.getValue();
                statement.init(query, argumentCount);
                return statement;
            }
        }
        PooledStatement statement = new PooledStatement(argumentCount);
        statement.init(query, argumentCount);
        return statement;
    }

    private static void trimPool() {
        // Called only from release under the POOL lock; above 15 entries it drops the largest
        // capacities until 10 remain, so 16 entries lose 6.
        if (POOL.size() > 15) {
            int keysToRemove = POOL.size() - 10;
            Iterator<Integer> iterator = POOL.descendingKeySet().iterator();
            while (keysToRemove-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public String a() {
        return sql;
    }

    @Override
    public void b(n0.d_2 statement) {
        for (int index = 1; index <= bindCount; index++) {
            // A tag with no case, such as the initial 0, forwards nothing for that index.
            switch (types[index]) {
                case 1:
                    statement.w(index);
                    break;
                case 2:
                    statement.n(index, longs[index]);
                    break;
                case 3:
                    statement.k(index, doubles[index]);
                    break;
                case 4:
                    statement.e(index, strings[index]);
                    break;
                case 5:
                    statement.o(index, blobs[index]);
                    break;
            }
        }
    }

    void init(String query, int argumentCount) {
        sql = query;
        bindCount = argumentCount;
    }

    @Override
    public void w(int index) {
        types[index] = 1;
    }

    @Override
    public void n(int index, long value) {
        types[index] = 2;
        longs[index] = value;
    }

    @Override
    public void k(int index, double value) {
        types[index] = 3;
        doubles[index] = value;
    }

    @Override
    public void e(int index, String value) {
        types[index] = 4;
        strings[index] = value;
    }

    @Override
    public void o(int index, byte[] value) {
        types[index] = 5;
        blobs[index] = value;
    }

    public void release() {
        synchronized (POOL) {
            POOL.put(capacity, this);
            trimPool();
        }
    }

    @Override
    public void close() {
    }
}
