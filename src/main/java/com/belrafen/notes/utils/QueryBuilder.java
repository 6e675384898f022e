/*
 * Assembles a SQL SELECT string piece by piece. The constructor fixes the column list and table,
 * the setters add WHERE, GROUP BY, ORDER BY, LIMIT and OFFSET text, and build joins these in that
 * fixed order. Each clause carries its own leading space, so unused clauses simply add nothing.
 */
package com.belrafen.notes.utils;

public class QueryBuilder {
	
	private String 		select = "SELECT";
	private String 		from = " FROM ";
	private String 		where = "";
	private String 		groupBy = "";
	private String 		orderBy = "";
	private String 		limitOffset = "";
	private String cachedSql = "";
	
	/**
	 * For example, cols {"a","b"} and table "t" give "SELECT a, b FROM t", while null cols give
	 * "SELECT * FROM t".
	 */
	public QueryBuilder (String[] cols, String table) { 
		
		if (cols == null) {
			select = select + " *";
		} else {
			StringBuilder scols = new StringBuilder ();
			for (int i = 0; i < cols.length; i++) {
				if (i > 0) scols.append (",");
				scols.append (" ");
				scols.append (cols [i]);
			}
			select = select + scols.toString ();
		}
		from = from + table; 
	}
	
	public QueryBuilder (QueryBuilder qb) {
		// Copies the source's clause strings, so later calls on either builder leave the other
		// unchanged.
		cachedSql = qb.build ();
		select = qb.getSelect ();
		from = qb.getFrom ();
		where = qb.getWhere ();
		groupBy = qb.getGroupBy ();
		orderBy = qb.getOrderBy ();
		limitOffset = qb.getLimitOffset ();
	}
	   
	public void where (String str) { 
		// Conditions of two characters or fewer are ignored. Each kept condition is wrapped in
		// parentheses and joined to earlier ones with AND, so "a=1" then "b=2" gives " WHERE (a=1)
		// AND (b=2)".
		if (str != null && str.length () > 2) {
			if (where.isEmpty ())
				where = " WHERE (";
			else 
				where = where + " AND (";
			where = where + str + ")";
		}
	}
	
	public void groupBy (String str) {
		// Only the first non-empty value is kept, and later calls are ignored.
		if (groupBy.isEmpty () && str != null && !str.isEmpty ())
			groupBy = " GROUP BY " + str; 
	}
	
	public void orderBy (String str) {
		if (orderBy.isEmpty () && str != null && !str.isEmpty ())
			orderBy = " ORDER BY " + str;
	}
	
	public void limit (int limit) {
		// Only the first limit is kept.
		if (limitOffset.isEmpty ())
			limitOffset = " LIMIT " + limit;
	}
	
	public void offset (int offset) {
		// The offset is ignored unless limit was called first, so OFFSET always follows a LIMIT.
		if (!limitOffset.isEmpty ()) 
			limitOffset = limitOffset + " OFFSET " + offset;
	}

	private String getSelect () { return select; }
	private String getFrom () { return from; }
	private String getWhere () { return where; }
	private String getGroupBy () { return groupBy; }
	private String getOrderBy () { return orderBy; }
	private String getLimitOffset () { return limitOffset; }
	
	public String build () {
		// Cached
		cachedSql = select + from + where + groupBy + orderBy + limitOffset;
		return cachedSql;
	}
}
