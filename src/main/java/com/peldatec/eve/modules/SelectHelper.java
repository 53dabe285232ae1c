/*
 * Assembles one SELECT from parts kept in lists, then produces it either as parameterised SQL to
 * run or as literal SQL text. Callers may add columns, joins, extra FROM tables, WHERE and HAVING
 * conditions, grouping and ordering in any order. build always emits them in clause order, and it
 * numbers the ? placeholders in the same pass that collects their values, so text and parameters
 * stay aligned. runSelect adds paging, getSelectCount wraps the query when DISTINCT, grouping or
 * HAVING would change the row count, and toString serves to embed the query as a sub-query.
 */
package com.peldatec.eve.modules;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds one SELECT over a base table and runs it on the module's DBManager. Columns, joins,
 * filters, grouping and ordering are added piece by piece; filters added with andFilter,
 * orFilter, inClause, likeClause and the date ranges are ANDed together.
 * <p>
 * Values handed in as values (not as SQL text) travel as statement parameters when the search
 * runs. toString() gives the same SQL with those values written as literals (strings quoted with
 * '' escaping, numbers plain, dates as timestamps), which is the form a sub-query is embedded in
 * another search. A helper made with a null DBManager serves only for toString().
 */
public class SelectHelper {

	/** A value of a filter: a parameter when run, a literal in toString(). */
	private static final class Value {
		/**
		 * Wrapping the object is how appendConditions tells a value from SQL text, since both may
		 * be Strings.
		 */
		private final Object value;

		private Value(Object value) {
			this.value = value;
		}
	}

	/**
	 * Used only by runSelect and getSelectCount; toString never touches it.
	 */
	private final DBManager dbm;
	private final String table;
	private boolean distinct = false;

	/** Select-list expressions and their aliases (null: none). */
	private final List<String> columns = new ArrayList<String>();
	/**
	 * Parallel to columns: entry i is the alias of column i, so the two lists always change
	 * together.
	 */
	private final List<String> aliases = new ArrayList<String>();
	/** " INNER JOIN t a ON ..." / " LEFT JOIN ..." in the order added. */
	private final List<String> joins = new ArrayList<String>();
	/** Tables listed in FROM after the joins; their join conditions go to WHERE. */
	private final List<String> tables = new ArrayList<String>();
	/** Each condition is a list of parts: String (SQL text) or Value. */
	private final List<List<Object>> where = new ArrayList<List<Object>>();
	/**
	 * Same part layout as where; emitted after GROUP BY.
	 */
	private final List<List<Object>> having = new ArrayList<List<Object>>();
	private final List<String> groupBy = new ArrayList<String>();
	/**
	 * Entries are raw SQL text, direction included.
	 */
	private final List<String> orderBy = new ArrayList<String>();

	public SelectHelper(DBManager dbm, String table) {
		this.dbm = dbm;
		this.table = table;
	}

	/**
	 * @param distinct true selects DISTINCT rows, so rows repeated by joins appear once.
	 */
	public SelectHelper(DBManager dbm, String table, boolean distinct) {
		// Chained first so the lists and table are set before distinct changes.
		this(dbm, table);
		this.distinct = distinct;
	}

	/**
	 * @param cols the columns selected, as setColumns.
	 */
	public SelectHelper(DBManager dbm, String table, String[] cols) {
		this(dbm, table);
		setColumns(cols);
	}

	public SelectHelper(DBManager dbm, String table, String[] cols, boolean distinct) {
		this(dbm, table, cols);
		this.distinct = distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	// ----------------------------------------------------------------- columns

	/** Replaces the selected columns; with none, the base table's columns (table.*) are selected. */
	public void setColumns(String[] cols) {
		// Clearing both keeps the lists parallel; null or empty cols leaves none, so build selects
		// table.*.
		columns.clear();
		aliases.clear();
		if (cols != null) {
			for (String col : cols) {
				addColumn(col);
			}
		}
	}

	public void addColumn(String col) {
		addColumn(col, false);
	}

	/** @param groupBy true also groups by the column. */
	public void addColumn(String col, boolean groupBy) {
		addAlias(col, null, groupBy);
	}

	/** Selects the expression under the alias the caller reads it by. */
	public void addAlias(String expression, String alias) {
		addAlias(expression, alias, false);
	}

	/** @param groupBy true also groups by the expression. */
	public void addAlias(String expression, String alias, boolean groupBy) {
		columns.add(expression);
		aliases.add(alias);
		if (groupBy) {
			// Groups by the expression, not the alias: addAlias("Part.num", "num", true) adds
			// Part.num to GROUP BY.
			addGroupBy(expression);
		}
	}

	/** Selects SUM(col) as the alias. */
	public void addSumColumn(String col, String alias) {
		// For example, addSumColumn("SOItem.qty", "total") selects "SUM(SOItem.qty) AS total";
		// nothing is grouped, so any other plain column needs addGroupBy.
		addAlias("SUM(" + col + ")", alias);
	}

	/** Selects COUNT(col) as the alias. */
	public void addCountColumn(String col, String alias) {
		addAlias("COUNT(" + col + ")", alias);
	}

	// ------------------------------------------------------------------- joins

	/** INNER JOIN table ON table.ID = otherCol. */
	public void addInnerJoin(String table, String otherCol) {
		// Each shorter overload fills in defaults and ends in addJoin.
		addInnerJoin(table, "ID", otherCol);
	}

	/** INNER JOIN table ON table.col = otherCol; a col holding a '.' is taken as it is. */
	public void addInnerJoin(String table, String col, String otherCol) {
		addInnerJoin(table, new String[]{col}, new String[]{otherCol});
	}

	/** INNER JOIN table ON table.cols[i] = otherCols[i] AND ... */
	public void addInnerJoin(String table, String[] cols, String[] otherCols) {
		addInnerJoin(table, cols, otherCols, null);
	}

	/** INNER JOIN table ON table.cols[i] ops[i] otherCols[i] AND ... */
	public void addInnerJoin(String table, String[] cols, String[] otherCols, String[] ops) {
		addJoin("INNER", table, null, cols, otherCols, ops, false);
	}

	/** INNER JOIN table alias ON alias.ID = otherCol; table may be a "(sub-query)". */
	public void addInnerJoinAlias(String table, String alias, String otherCol) {
		addInnerJoinAlias(table, alias, "ID", otherCol);
	}

	public void addInnerJoinAlias(String table, String alias, String col, String otherCol) {
		addInnerJoinAlias(table, alias, new String[]{col}, new String[]{otherCol});
	}

	public void addInnerJoinAlias(String table, String alias, String[] cols, String[] otherCols) {
		addJoin("INNER", table, alias, cols, otherCols, null, false);
	}

	/** LEFT JOIN table ON table.col = otherCol. */
	public void addLeftJoin(String table, String col, String otherCol) {
		addLeftJoin(table, new String[]{col}, new String[]{otherCol});
	}

	public void addLeftJoin(String table, String[] cols, String[] otherCols) {
		addJoin("LEFT", table, null, cols, otherCols, null, false);
	}

	/** LEFT JOIN table alias ON alias.col = otherCol; table may be a "(sub-query)". */
	public void addLeftJoinAlias(String table, String alias, String col, String otherCol) {
		addLeftJoinAlias(table, alias, new String[]{col}, new String[]{otherCol});
	}

	public void addLeftJoinAlias(String table, String alias, String[] cols, String[] otherCols) {
		addJoin("LEFT", table, alias, cols, otherCols, null, false);
	}

	/**
	 * LEFT JOIN table ON lefts[i] = rights[i] AND ..., both sides written as given (qualified
	 * columns or literals).
	 */
	public void addLeftJoinLiteral(String table, String[] lefts, String[] rights) {
		addJoin("LEFT", table, null, lefts, rights, null, true);
	}

	private void addJoin(String type, String table, String alias, String[] cols, String[] otherCols,
			String[] ops, boolean literal) {
		// With an alias, the join columns are qualified by the alias, matching "table alias" in
		// the text.
		String name = alias != null ? alias : table;
		StringBuilder join = new StringBuilder(" ").append(type).append(" JOIN ").append(table);
		if (alias != null) {
			join.append(" ").append(alias);
		}
		join.append(" ON ");
		// cols drives the loop, so otherCols, and ops when given, must be at least as long.
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				join.append(" AND ");
			}
			// Literal mode writes the left side as given; otherwise qualify adds the table or
			// alias.
			String col = literal ? cols[i] : qualify(name, cols[i]);
			// An op is trimmed and spaced again, so " < " and "<" give the same text; with no ops,
			// every pair uses "=".
			String op = ops == null ? "=" : ops[i].trim();
			// For example, addInnerJoin("Part", "ID", "Product.partID") adds " INNER JOIN Part ON
			// Part.ID = Product.partID"; the right side is never qualified.
			join.append(col).append(" ").append(op).append(" ").append(otherCols[i]);
		}
		// Joins are plain text and carry no parameters, which keeps every ? in WHERE and HAVING.
		joins.add(join.toString());
	}

	/** Adds table to FROM, joined by WHERE table.ID = otherCol. */
	public void addTable(String table, String otherCol) {
		addTable(table, "ID", otherCol);
	}

	/** Adds table to FROM, joined by WHERE table.col = otherCol. */
	public void addTable(String table, String col, String otherCol) {
		// For example, addTable("Part", "Product.partID") gives "FROM Product ..., Part" and
		// "Part.ID = Product.partID" among the WHERE conditions, in call order.
		tables.add(table);
		where.add(condition(qualify(table, col) + " = " + otherCol));
	}

	private static String qualify(String table, String col) {
		// Any '.' counts, so "a.ID" stays as it is and "ID" with table Part becomes "Part.ID".
		return col.indexOf('.') >= 0 ? col : table + "." + col;
	}

	// ----------------------------------------------------------------- filters

	/**
	 * ANDs the SQL condition as written into WHERE, or into HAVING when having is true (for
	 * conditions on aggregates).
	 */
	public void andFilter(String condition, boolean having) {
		(having ? this.having : where).add(condition("(" + condition + ")"));
	}

	/** col = value; a null value adds no filter. */
	public void andFilter(String col, Object value) {
		// Each short overload fills in the defaults of the five-argument form.
		andFilter(col, value, " = ", true, false);
	}

	/** col op value, for example op " < "; a null value adds no filter. */
	public void andFilter(String col, Object value, String op) {
		andFilter(col, value, op, true, false);
	}

	/** @param quote false writes the value as SQL text, for example another column. */
	public void andFilter(String col, Object value, boolean quote) {
		andFilter(col, value, " = ", quote, false);
	}

	public void andFilter(String col, Object value, boolean quote, boolean having) {
		andFilter(col, value, " = ", quote, having);
	}

	/**
	 * col op value into WHERE, or HAVING when having is true. quote true passes the value as a
	 * value; false writes it as SQL text (a column, or e.g. " IS NULL" with op " "). A null value
	 * adds no filter.
	 */
	public void andFilter(String col, Object value, String op, boolean quote, boolean having) {
		// Null means no filter, not IS NULL; to test for NULL, pass SQL text with quote false.
		if (value == null) {
			return;
		}
		// The op is trimmed and spaced, giving "col = " or "col < " before the value.
		List<Object> cond = condition(col + " " + op.trim() + " ");
		if (quote) {
			// For example, andFilter("Product.num", "A1") runs as "Product.num = ?" with parameter
			// A1, and prints as "Product.num = 'A1'" in toString.
			cond.add(new Value(value));
		}
		else {
			// The value's toString is pasted into the SQL as is.
			cond.add(value.toString());
		}
		(having ? this.having : where).add(cond);
	}

	/** (col = values[0] OR col = values[1] ...); a null or empty array adds no filter. */
	public void orFilter(String col, Object[] values) {
		if (values == null || values.length == 0) {
			return;
		}
		List<Object> cond = condition("(");
		for (int i = 0; i < values.length; i++) {
			// For example, orFilter("statusID", {10, 20}) gives "(statusID = ? OR statusID = ?)"
			// with parameters 10 and 20.
			cond.add((i > 0 ? " OR " : "") + col + " = ");
			cond.add(new Value(values[i]));
		}
		cond.add(")");
		where.add(cond);
	}

	/**
	 * (cols[0] ops[0] values[0] OR cols[1] ops[1] values[1] ...). The values are SQL text as the
	 * callers give them (numbers, quoted literals, or blank after an op such as " IS NULL"); a
	 * null value is NULL.
	 */
	public void orFilter(String[] cols, String[] ops, String[] values) {
		// Nothing here becomes a parameter; callers supply any quoting themselves, and ops and
		// values must be at least as long as cols.
		StringBuilder sql = new StringBuilder("(");
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				sql.append(" OR ");
			}
			// For example, cols {a, b}, ops {"=", "IS"} and values {"5", null} give "((a = 5) OR
			// (b IS NULL))".
			String value = values[i] == null ? "NULL" : values[i].trim();
			sql.append("(").append(cols[i]).append(" ").append(ops[i].trim());
			// A blank value writes no value at all, so an op such as " IS NULL" stands alone.
			if (value.length() > 0) {
				sql.append(" ").append(value);
			}
			sql.append(")");
		}
		sql.append(")");
		where.add(condition(sql.toString()));
	}

	/** col IN (values...); a null or empty array adds no filter. */
	public void inClause(String col, Object[] values) {
		inClause(col, values, true);
	}

	/**
	 * col IN (values...); quote false writes each value as SQL text, e.g. a sub-query's SQL.
	 * A null or empty array adds no filter.
	 */
	public void inClause(String col, Object[] values, boolean quote) {
		if (values == null || values.length == 0) {
			return;
		}
		// Parameters follow the element order, one ? each.
		List<Object> cond = condition(col + " IN (");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				cond.add(", ");
			}
			// For example, inClause("ID", {3, 5}) gives "ID IN (?, ?)"; with quote false and a
			// sub-query's toString() as the one value, it gives "ID IN (SELECT ...)".
			cond.add(quote ? new Value(values[i]) : String.valueOf(values[i]));
		}
		cond.add(")");
		where.add(cond);
	}

	/** Case-insensitive match of col against text that starts with value (value%). */
	public void likeClause(String col, String value) {
		likeClause(col, value, false, true);
	}

	/**
	 * Case-insensitive LIKE of col against the value, with a % wildcard put before it when
	 * anyStart and after it when anyEnd (both: the value anywhere in col). Wildcards the value
	 * holds itself are kept. A null or empty value adds no filter.
	 */
	public void likeClause(String col, String value, boolean anyStart, boolean anyEnd) {
		if (value == null || value.length() == 0) {
			return;
		}
		// For example, "AB" with the defaults becomes "AB%", which matches "abc" and "AB1" but not
		// "xAB".
		String pattern = (anyStart ? "%" : "") + value + (anyEnd ? "%" : "");
		// UPPER on both sides makes the match ignore case.
		List<Object> cond = condition("UPPER(" + col + ") LIKE UPPER(");
		cond.add(new Value(pattern));
		cond.add(")");
		where.add(cond);
	}

	/** from <= col <= to, into HAVING when having is true; a null end leaves that side open. */
	public void dateRangeFilter(String col, Date from, Date to, boolean having) {
		// Two separate conditions, both bounds inclusive; a null bound is dropped by andFilter's
		// null check.
		andFilter(col, from, " >= ", true, having);
		andFilter(col, to, " <= ", true, having);
	}

	/** from <= col <= to; a null end leaves that side open. */
	public void andFilterDateRange(String col, Date from, Date to) {
		dateRangeFilter(col, from, to, false);
	}

	/**
	 * Starts a condition's part list with its leading SQL text.
	 */
	private static List<Object> condition(String sql) {
		List<Object> cond = new ArrayList<Object>();
		cond.add(sql);
		return cond;
	}

	// ------------------------------------------------------- grouping, order

	public void addGroupBy(String col) {
		groupBy.add(col);
	}

	/** Orders by the column, which may carry its own " DESC". */
	public void orderBy(String col) {
		orderBy.add(col);
	}

	public void orderBy(String col, boolean descending) {
		// For example, orderBy("Part.num", true) adds "Part.num DESC".
		orderBy.add(descending ? col + " DESC" : col);
	}

	public void orderBy(String[] cols) {
		for (String col : cols) {
			orderBy(col);
		}
	}

	// --------------------------------------------------------------- running

	/** Runs the search; the caller closes the result set (or its statement). */
	public ResultSet runSelect() throws SQLException {
		return runSelect(0, 0);
	}

	/**
	 * Runs the search for count rows from row start (0 = the first); a count of 0 or less
	 * returns every row from start on.
	 */
	public ResultSet runSelect(int start, int count) throws SQLException {
		// build fills params in the same order the ? marks appear.
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = build(params, false);
		// For example, start 20 and count 10 add " LIMIT 10 OFFSET 20", which gives rows 21 to 30.
		if (count > 0) {
			sql.append(" LIMIT ").append(count);
		}
		// A start of 0 adds no OFFSET; a count of 0 with start 5 adds only " OFFSET 5".
		if (start > 0) {
			sql.append(" OFFSET ").append(start);
		}
		return dbm.select(sql.toString(), params.toArray());
	}

	/** The number of rows the search gives without paging. */
	public int getSelectCount() throws SQLException {
		List<Object> params = new ArrayList<Object>();
		String sql;
		// DISTINCT, GROUP BY or HAVING change how many rows come out, so the full query is counted
		// as a derived table; for example, 50 rows grouped into 3 customers count 3, not 50.
		if (distinct || !groupBy.isEmpty() || !having.isEmpty()) {
			sql = "SELECT COUNT(*) FROM (" + build(params, true) + ") counted";
		}
		else {
			// Without those, the select list and ordering cannot change the count, so only FROM
			// and WHERE are kept.
			StringBuilder count = new StringBuilder("SELECT COUNT(*)");
			appendFromWhere(count, params);
			sql = count.toString();
		}
		ResultSet rs = dbm.select(sql, params.toArray());
		try {
			// COUNT(*) always returns exactly one row.
			rs.next();
			return rs.getInt(1);
		}
		finally {
			// Closing the statement also closes its result set under JDBC.
			rs.getStatement().close();
		}
	}

	/** The search's SQL, values written as literals. */
	public String toString() {
		// Null params makes build write every value as a literal.
		return build(null, false).toString();
	}

	/**
	 * The SELECT. With params, values become ? and are added to params; without, literals.
	 * forCount names every column C1, C2 ... (so equal column names cannot clash in a derived
	 * table) and leaves out the ORDER BY.
	 */
	private StringBuilder build(List<Object> params, boolean forCount) {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (distinct) {
			sql.append("DISTINCT ");
		}
		// With no columns, only the base table's columns are selected, none from joined tables.
		if (columns.isEmpty()) {
			sql.append(table).append(".*");
		}
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columns.get(i));
			// Unique C1, C2 ... names let two selected columns both named ID sit in the derived
			// table; the caller's aliases are dropped.
			if (forCount) {
				sql.append(" AS C").append(i + 1);
			}
			else if (aliases.get(i) != null) {
				sql.append(" AS ").append(aliases.get(i));
			}
		}
		// WHERE values are collected before HAVING values, matching their order in the text.
		appendFromWhere(sql, params);
		appendList(sql, " GROUP BY ", groupBy);
		appendConditions(sql, " HAVING ", having, params);
		// Ordering does not change a count, so the count query leaves it out.
		if (!forCount) {
			appendList(sql, " ORDER BY ", orderBy);
		}
		return sql;
	}

	private void appendFromWhere(StringBuilder sql, List<Object> params) {
		// FROM order is the base table, then the joins, then the comma tables, then WHERE.
		sql.append(" FROM ").append(table);
		for (String join : joins) {
			sql.append(join);
		}
		for (String t : tables) {
			sql.append(", ").append(t);
		}
		appendConditions(sql, " WHERE ", where, params);
	}

	private static void appendList(StringBuilder sql, String keyword, List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			// An empty list appends nothing, not even the keyword.
			sql.append(i == 0 ? keyword : ", ").append(list.get(i));
		}
	}

	private static void appendConditions(StringBuilder sql, String keyword, List<List<Object>> conditions,
			List<Object> params) {
		for (int i = 0; i < conditions.size(); i++) {
			// Conditions are ANDed without added parentheses; andFilter(String, boolean) wraps its
			// own condition, and orFilter adds its own parentheses.
			sql.append(i == 0 ? keyword : " AND ");
			for (Object part : conditions.get(i)) {
				if (part instanceof Value) {
					Object value = ((Value) part).value;
					if (params == null) {
						sql.append(literal(value));
					}
					else {
						// Each Value becomes exactly one ? and one parameter.
						sql.append("?");
						params.add(parameter(value));
					}
				}
				else {
					sql.append(part);
				}
			}
		}
	}

	/** A value as a statement parameter: flags as 1/0, amounts as BigDecimal, dates as Timestamp. */
	private static Object parameter(Object value) {
		// Conversion to a column value is left to BaseRecord.toColumnValue; the checks below only
		// narrow the types that reach JDBC.
		Object v = BaseRecord.toColumnValue(value);
		if (v == null || v instanceof String || v instanceof Number || v instanceof Timestamp) {
			return v;
		}
		// Anything not null, String, Number or Timestamp travels as its toString().
		return v.toString();
	}

	/** A value as a SQL literal: strings quoted with '' escaping, numbers plain, dates as timestamps. */
	private static String literal(Object value) {
		Object v = parameter(value);
		if (v == null) {
			return "NULL";
		}
		if (v instanceof BigDecimal) {
			// toPlainString avoids exponent form: a BigDecimal of 1E+3 prints 1000.
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Number) {
			return v.toString();
		}
		if (v instanceof Timestamp) {
			// Milliseconds are kept; SimpleDateFormat formats in the JVM's default time zone.
			return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Timestamp) v) + "'";
		}
		// Quotes are doubled, so it's becomes 'it''s'.
		return "'" + v.toString().replace("'", "''") + "'";
	}
}
