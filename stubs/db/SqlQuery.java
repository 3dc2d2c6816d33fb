// Stand-in for androidx.sqlite's SupportSQLiteQuery as R8 left it for QueryWrapper (getArgCount
// removed): the SQL text and the step that binds its arguments.
package db;

public interface SqlQuery {
    String getSql();

    void bindTo(SqlProgram program);
}
