// Stand-in for androidx.sqlite's SupportSQLiteProgram, which QueryWrapper binds nothing to.
package db;

public interface SqlProgram {
}
