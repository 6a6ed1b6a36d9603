/*
 * Runs a shared statement with per-call parameters: it takes one from the inherited acquire, lets
 * the subclass bind params, calls g0, and releases it in a finally block.
 */
package app.db;

import androidx.room.h_2;

import n0.f_2;

public abstract class StatementBinder<T> extends SharedStatement {
    public StatementBinder(h_2 database) {
        super(database);
    }

    /**
     * 使用给定参数绑定到myStatement，然后执行语句。
     */
    public final void bindAndExecute(T params) {
        f_2 myStatement = acquire();
        try {
            bind(myStatement, params);
            myStatement.g0();
        } finally {
            release(myStatement);
        }
    }

    protected abstract void bind(f_2 statement, T params);
}
