/*
 * Holds an SQL string as a query with nothing to bind: getSql returns it as given, and bindTo
 * leaves the program untouched. kind only affects toString, where 2 gives "<SELECT 1>" for SELECT
 * 1 and any other kind uses Object's default. The no-arg constructor leaves query null.
 */
package app.billing;

import db.SqlProgram;
import db.SqlQuery;

/**
 * 将 SQL 字符串包装为不绑定参数的查询。
 */
public final class QueryWrapper implements SqlQuery {

	public final int kind;

	public String query;

	public QueryWrapper() {
		this.kind = 0;
	}

	public QueryWrapper(String input, int i) {
		this.kind = i;
		switch (i) {
			case 2:
				this.query = input;
				break;
			case 3:
				this.query = input;
				break;
			default:
				this.query = input;
				break;
		}
	}

	@Override
	public String getSql() {
		return this.query;
	}

	@Override
	public void bindTo(SqlProgram writer) {

	}

	@Override
	public String toString() {
		switch (this.kind) {
			case 2: {
				String sb = this.query;
				return "<" + sb + ">";
			}
			default:
				return super.toString();
		}
	}
}
