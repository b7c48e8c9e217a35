/*
 * Accumulates the pieces of one SQL SELECT as text and renders them through a Dialect: select
 * items, FROM entries (tables, subqueries, join keywords and ON conditions), WHERE, GROUP BY,
 * HAVING, ORDER BY and MAPJOIN hints, with optional DROP and INSERT prefixes and a CREATE column
 * list. Add methods may be called in any order, because toBuffer and getSelectSql always emit the
 * clauses in SQL order. WHERE entries may carry @@ markers. The markers are dropped when the query
 * renders itself, but getWhere replaces them with a table alias when it copies the filters into a
 * parent's join condition. One StringBuilder field is reset and reused by many methods.
 */
package com.mj.dsl.olap.sql;

import com.mj.dsl.olap.sql.mysql.MysqlDialect;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.SqlUtil;
import com.mj.dsl.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 代表一个SQL查询，用于翻译sql
 *
 */
public class SqlQuery implements Serializable{
    private String id;
	private static final long serialVersionUID = 1543157474874041158L;
	private boolean distinct;
    private boolean allowHint;
    private boolean generateFormattedSql;
    /**
     * Scratch buffer shared by the add and render methods. Each method that uses it resets it
     * first, so a returned string must be taken with toString before the next call that touches
     * it.
     */
    private final StringBuilder buf;
    /**
     * Holds the output table's column definitions plus its name and partition, filled through
     * addCreate and addCreateInfo.
     */
    private  CreateClauseList create;//创建目标表
    private  ClauseList select;
    private  ClauseList where;
    private  ClauseList groupBy;
    private  ClauseList orderBy;
    private  ClauseList having;
    private String insert;
    private String drop;
    
    private  FromClauseList from;
    /**
     * Holds rendered SELECT text of union parts; any entry switches the rendered FROM to the parts
     * joined by UNION ALL, in parentheses aliased u, instead of the from list.
     */
    private List<String> unionFrom;//union子查询from
    private String preSql;
    private int sqlMode;//sql模式
    
    /**
     * Maps each added select expression to the alias it was given, or to null when none was given.
     * A later non-duplicate addSelect of the same expression replaces the entry, and getAlias
     * reads it back.
     */
    private final Map<String, String> columnAliases =
            new HashMap<String, String>();
    /**
     * Aliases already used in FROM. addFromQuery and addFromTable reject repeats, and the join
     * methods use the list to decide whether a side still has to be added.
     */
    private final List<String> fromAliases;
    private Dialect dialect;
    private ClauseList hint; //mapjoin hint

    /**
     * The dialect supplies quoting, ORDER BY items and the join and alias rules.
     * generateFormattedSql is passed to every clause list when rendering.
     */
    public SqlQuery(boolean generateFormattedSql, Dialect dialect) {
    	this.buf = new StringBuilder();
        this.generateFormattedSql = generateFormattedSql;
        this.select = new ClauseList(true);
        this.from = new FromClauseList(true);
        this.where = new ClauseList(false);
        this.groupBy = new ClauseList(false);
        this.having = new ClauseList(false);
        this.orderBy = new ClauseList(false);
        this.create = new CreateClauseList();
        this.fromAliases = new ArrayList<String>();
        this.dialect = dialect;
        this.hint = new ClauseList(false);
        this.unionFrom = new ArrayList<String>();
        
    }
    
    /**
     * Stores one DROP statement and replaces any earlier one. toBuffer writes it before everything
     * else, but getSelectSql does not write it.
     */
    public void addDrop(String tableName){
        this.drop="DROP TABLE IF EXISTS "+tableName+";\n";
    }
    
    public String getDrop(){
        return this.drop;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }
    /**
     * 获取输出表名
     * @return
     */
    public String getOutputTableName(){
    	if (this.create==null){
    		return null;
    	}
    	return this.create.getTableName();
    }
    /**
     * Renders through getSelectSql and copies the result back into the shared buffer. Unlike
     * toString, the DROP and INSERT prefixes are not included.
     */
    public String getSql() {
        String sql = getSelectSql();
        buf.setLength(0);
        buf.append(sql);
        return buf.toString();
    }
    /**
     * 清空order by
     */
    public void clearOrder(){
        if ((this.orderBy!=null)&&this.orderBy.size()>0){
            this.orderBy.clear();
        }
    }
    public String getSelectSql() {
    	String prefix="";
        buf.setLength(0);
        String hint=this.getHintSql();
        if (StringUtil.isBlank(hint)){
        	String first = distinct ? "SELECT DISTINCT " : "SELECT ";
        	select.toBuffer(buf,this.generateFormattedSql, prefix, first, ", ", "", "");
        }else{
        	String first = "SELECT"+hint ;
        	select.toBuffer(buf,this.generateFormattedSql, prefix, first, ", ", "", "");
        }
        // Any union part replaces the from list entirely. Two parts render as FROM( then part1,
        // UNION ALL and part2 separated by newlines, then )u.
        if (unionFrom.size()>0){
        	this.buf.append("\nFROM(");
        	this.buf.append(String.join("\nUNION ALL\n", unionFrom));
        	this.buf.append(")u");
        }else{
        	from.toBuffer(buf,this.generateFormattedSql, prefix, " FROM ", "\n", "", "");
        }
        // WHERE is rendered from a stripped copy, so the stored filters keep their @@ markers for
        // getWhere.
        ClauseList nwhere=this.cleanColumnMark();
        nwhere.toBuffer(buf,this.generateFormattedSql, prefix, " WHERE ", " AND ", "", "");
        groupBy.toBuffer(buf,this.generateFormattedSql, prefix, " GROUP BY ", ", ", "", "");
        having.toBuffer(buf,this.generateFormattedSql, prefix, " HAVING ", " AND ", "", "");
        orderBy.toBuffer(buf, this.generateFormattedSql, prefix, " ORDER BY ", ", ", "", "");
        return buf.toString();
    }
    /**
     * Produces the same output as getSelectSql, except that the formatting flag comes from the
     * argument and union parts are never used: FROM always comes from the from list.
     */
    public String getSelectSql(boolean generateFormattedSql) {
    	String prefix="";
        buf.setLength(0);
        String hint=this.getHintSql();
        if (StringUtil.isBlank(hint)){
        	String first = distinct ? "SELECT DISTINCT " : "SELECT ";
        	select.toBuffer(buf,generateFormattedSql, prefix, first, ", ", "", "");
        }else{
        	String first = "SELECT"+hint ;
        	select.toBuffer(buf,generateFormattedSql, prefix, first, ", ", "", "");
        }
        from.toBuffer(buf,generateFormattedSql, prefix, " FROM ", "\n", "", "");
        ClauseList nwhere=this.cleanColumnMark();
        nwhere.toBuffer(buf,generateFormattedSql, prefix, " WHERE ", " AND ", "", "");
        groupBy.toBuffer(buf,generateFormattedSql, prefix, " GROUP BY ", ", ", "", "");
        having.toBuffer(buf,generateFormattedSql, prefix, " HAVING ", " AND ", "", "");
        orderBy.toBuffer(buf, generateFormattedSql, prefix, " ORDER BY ", ", ", "", "");
        return buf.toString();
    }

    /**
     * 移除@@标签
     * @return
     */
    private ClauseList cleanColumnMark(){
        // Builds a new list on each call, leaving the stored where list unchanged. For example,
        // '@@status = 1' becomes 'status = 1'.
        ClauseList nwhere=new ClauseList(false);
        if (ArrayListUtil.isBlank(where)==false){
            for(String str:where){
                nwhere.add(str.replaceAll("@@", ""));
            }  
        }
        return nwhere;
    }
    /**
     * 添加hint
     * @param tableAlias
     */
    public void addHint(String tableAlias){
    	// Duplicates are ignored, so each alias appears once in the MAPJOIN list, in insertion
    	// order.
    	if (hint.contains(tableAlias)){
    		return;
    	}
    	hint.add(tableAlias);
    }
    /**
     * 取得hint语句
     * @return
     */
    private String getHintSql(){
    	if (hint.size()>0){
            StringBuilder hintBuf=new StringBuilder();
            hintBuf.append("/*+ MAPJOIN(");
            for(String hintstr:hint){
                hintBuf.append(hintstr).append(",");
            }
            hintBuf.delete(hintBuf.length()-1, hintBuf.length());
            hintBuf.append(")*/ ");
            return hintBuf.toString();
        }
        return null;
    }

    public String getCreateSql() {
    	buf.setLength(0);
        return buf.toString();
    }
    
    /**
     * Returns null for a blank insert. Otherwise it returns the statement plus a newline, built in
     * the shared buffer.
     */
    public String getInsertSql(){
    	if (StringUtil.isBlank(this.insert)){
    		return null;
    	}
    	buf.setLength(0);
    	buf.append(this.insert).append("\n");
        return buf.toString();
    }
    /**
     * Each call adds one column definition: the expression, then four spaces and the type when a
     * type is given, then ' comment ' and the comment single-quoted by SqlUtil when a comment is
     * given.
     */
    public void addCreate(String expression,String type,String comment){
        this.buf.setLength(0);
        this.buf.append(expression);
        if (type!=null){
            this.buf.append("    ").append(type);
        }
        if (comment!=null){
            this.buf.append(" comment ").append(SqlUtil.singleQuoteString(comment));
        }
        this.create.add(this.buf.toString());
    }
    public void addInsert(String insert){
    	this.insert=insert;
    }
    /**
     * A partition is recorded only when both the partition expression and its data type are
     * non-null.
     */
    public void addCreateInfo(String tableName,String ptExpr,String ptDataType,boolean createAS){
    	this.create.setTableName(tableName);
    	this.create.setCreateAs(createAS);
    	if (ptExpr!=null && ptDataType!=null){
    		this.create.addPartition(ptExpr, ptDataType);
    	}
    }
    /**
     * Writes 'expression AS alias' only when the alias is non-null and differs from the
     * expression: ('t.cnt','cnt') gives 't.cnt AS cnt', and ('cnt','cnt') gives 'cnt'. The
     * duplicate check compares this full text, so the same expression under another alias is added
     * again. The given alias is returned even when nothing is added, and it may be null.
     */
    public String addSelect(String expression, String alias) { 
        buf.setLength(0);
        buf.append(expression);//select tmall.cnt as inline_view_hubadd
        if (alias != null &&!expression.equals(alias)) {
            buf.append(" AS ");
            buf.append(alias);
        }
        String expr=buf.toString();
        if(select.contains(expr)){
        	return alias;//包含alias
        }
        select.add(buf.toString());
        columnAliases.put(expression, alias);
        return alias;
    }
    /**
     * 
     * @param expression 表达式
     * @param alias  别名
     * @param duplicate 是否允许重复 
     * @return
     */
    public String addSelect(String expression, String alias,boolean duplicate) { 
        buf.setLength(0);
        buf.append(expression);//select tmall.cnt as inline_view_hubadd
        if (alias != null &&!expression.equals(alias)) {
            buf.append(" AS ");
            buf.append(alias);
        }
        String expr=buf.toString();
        if (duplicate==false){
            if(select.contains(expr)){
                return alias;//包含alias
            }
        }
        select.add(buf.toString());
        columnAliases.put(expression, alias);
        return alias;
    }
    public String addSelect(String expression) {
        return addSelect(expression, null);
    }
    /**
     * The GROUP BY entry is added even when the select item was a duplicate. Calling twice with
     * the same arguments therefore gives one select item but two GROUP BY entries.
     */
    public String addSelectGroupBy(String expression, String alias) {
        String selectAlias = addSelect(expression, alias);
        addGroupBy(expression, selectAlias);
        return selectAlias;
    }
    /**
     * 
     * @param expression
     * @param alias
     * @param duplicate
     * @return
     */
    public String addSelectGroupBy(String expression, String alias,boolean duplicate) {
        String selectAlias = addSelect(expression, alias,duplicate);
        addGroupBy(expression, selectAlias);
        return selectAlias;
    }
    /**
     * Returns null both for unknown expressions and for expressions added without an alias.
     */
    public String getAlias(String expression) {
        return columnAliases.get(expression);
    }
    /**
     * Joins the three parts with no spaces between them, so ('(', 'a > 1', ')') gives '(a > 1)'.
     * The builder is sized to the total length.
     */
    public void addWhere(String exprLeft,String exprMid,String exprRight) {
        int len = exprLeft.length() + exprMid.length() + exprRight.length();
        StringBuilder buf = new StringBuilder( len);
        buf.append(exprLeft);
        buf.append(exprMid);
        buf.append(exprRight);
        addWhere(buf.toString());
    }
    /**
     * The assertion runs only when assertions are enabled; otherwise null or empty text goes into
     * the list as given.
     */
    public void addWhere(String expression) {
        assert expression != null && !expression.equals("");
        where.add(expression);
    }
    public void addGroupBy(String expression) {
        assert expression != null && !expression.equals("");
        groupBy.add(expression);
    }
    /**
     * Dialects that require it group by the quoted select alias instead of by the expression.
     */
    public void addGroupBy(String expression, String alias) {
        if (dialect.requiresGroupByAlias()) {
            addGroupBy(dialect.quoteIdentifier(alias));
        } else {
            addGroupBy(expression);
        }
    }
    public void addHaving(String expression) {
        assert expression != null && !expression.equals("");
        having.add(expression);
    }
    public void addOrderBy(
            String expr,
            boolean ascending,
            boolean prepend,
            boolean nullable) {
        addOrderBy(expr,ascending,prepend,nullable,true);
    }
    /**
     * The dialect builds the item, including direction and null ordering. A blank result falls
     * back to the bare expression, which drops the direction. With prepend the item is placed
     * first, so it becomes the primary sort key.
     */
    public void addOrderBy(
            String expr,
            boolean ascending,
            boolean prepend,
            boolean nullable,boolean collateNullsLast) {
        String orderExpr=this.dialect.generateOrderItem(
                expr, nullable, ascending,collateNullsLast);
        //无法生成order by时使用原表达式
        if (StringUtil.isBlank(orderExpr)){
            orderExpr=expr;
        }
        if (prepend) {
            orderBy.add(0, orderExpr);
        } else {
            orderBy.add(orderExpr);
        }
    }
    /**
     * 添加子from
     * @param query
     * @param alias
     * @param failIfExists 
     * @return
     */
    public boolean addFromQuery(SqlQuery query, String alias,
            boolean failIfExists) {
        assert alias != null;
        assert alias.length() > 0;
        // An alias already in FROM throws when failIfExists is set. Otherwise nothing is added and
        // false is returned.
        if (fromAliases.contains(alias)) {
            if (failIfExists) {
                throw SqlUtil.newInternal("query already contains alias '" + alias + "'");
            }
            return false;
        }
        buf.setLength(0);
        if (this.dialect.allowsAs() || query.getSqlMode()==Constants.SQL_MODE_DISTRIUTE) {
            buf.append('(');
            buf.append(query.toString());
            buf.append(')');
            if (this.dialect.allowsSubQueryAs()){
            	buf.append(" AS ");
            }
        } else {
            buf.append(query.getFromTable());
            buf.append(' ');
        }
        this.dialect.quoteIdentifier(alias, buf);
        fromAliases.add(alias);
        this.from.add(buf.toString());
        return true;
    }
    /**
     * 获取From表
     * @return
     */
    public String getFromTable(){
    	if (ArrayListUtil.isBlank(this.from)){
    		return null;
    	}
    	return this.from.get(0);
    }
    /**
     * 添加关联子条件，用于union
     * @param query
     */
    public void addUnionFrom(SqlQuery query) {
        unionFrom.add(query.getSelectSql());
    }
    
    /**
     * Builds schema.name, with the schema only when it is non-blank, then ' as ' or a space
     * depending on the dialect, then the quoted alias. A null alias adds no alias and is never
     * registered, so the duplicate check never blocks such tables. Hints are appended only when
     * allowHint is set, and a non-null filter goes to WHERE wrapped in parentheses.
     */
    public boolean addFromTable(
            String schema,
            String name,
            String alias,
            String filter,
            Map<String,String> hints,
            boolean failIfExists) {

        if (fromAliases.contains(alias)) {
            if (failIfExists) {
                throw SqlUtil.newInternal("query already contains alias '" + alias + "'");
            }
            return false;
        }

        buf.setLength(0);
        if (StringUtil.isBlank(schema)==false){
        	buf.append(schema).append(".");
        }
        
        buf.append(name);
        if (alias != null) {
            SqlUtil.assertTrue(
                alias.length() > 0);
            if (this.dialect.allowsAs()) {
                buf.append(" as ");
            } else {
                buf.append(' ');
            }
            this.dialect.quoteIdentifier(alias, buf);
            fromAliases.add(alias);
        }
        if (allowHint){
        	this.dialect.appendHintsAfterFromClause(buf, hints);
        }
        this.from.add(buf.toString());

        if (filter != null) {
            addWhere("(", filter, ")");
        }
        return true;
    }
    public void addFrom(String expr){
        this.from.add(expr);
    }
    
    /**
     * 生成SQL语句
     * 
     */
    @Override
    public String toString() {
        // Renders the full statement through toBuffer into the shared buffer.
        buf.setLength(0);
        toBuffer(buf,"");
        return buf.toString();
    }


    /**
     * Writes the DROP statement, then INSERT with a newline, then the same SELECT clauses as
     * getSelectSql into the given builder. Here the hint form is 'SELECT ' plus the hint, with a
     * space after SELECT.
     */
    public void toBuffer(StringBuilder buf,String prefix) {
    	if (!StringUtil.isBlank(this.drop)){
            buf.append(this.drop);
        }
        if (!StringUtil.isBlank(this.insert)){
            buf.append(this.insert).append("\n");
        }
		String hint=this.getHintSql();
		if (StringUtil.isBlank(hint)) {
			String first = distinct ? "SELECT DISTINCT " : "SELECT ";
			select.toBuffer(buf, this.generateFormattedSql, prefix, first, ", ", "", "");
		} else {
			String first = "SELECT " + hint;
			select.toBuffer(buf, this.generateFormattedSql, prefix, first, ", ", "", "");
		}
		if (unionFrom.size() > 0) {
			buf.append("\nFROM(");
			buf.append(String.join("\nUNION ALL\n", unionFrom));
			buf.append(")u");
		} else {
			from.toBuffer(buf, this.generateFormattedSql, prefix, " FROM ",
					"\n", "", "");
		}
		ClauseList nwhere = this.cleanColumnMark();
		nwhere.toBuffer(buf, this.generateFormattedSql, prefix, " WHERE ",
					" AND ", "", "");
		groupBy.toBuffer(buf, this.generateFormattedSql, prefix, " GROUP BY ",
					", ", "", "");
		having.toBuffer(buf, this.generateFormattedSql, prefix, " HAVING ",
					" AND ", "", "");
		orderBy.toBuffer(buf, this.generateFormattedSql, prefix, " ORDER BY ",
					", ", "", "");
    }
    
    /**
     * Takes the last create entry as the table name and removes it from the list, so each call
     * consumes one entry. The header text is passed where the other render calls pass the prefix.
     */
    public void toCreateBuffer(StringBuilder buf){
    	String tableName=create.get(create.size()-1);
    	create.remove(create.size()-1);
    	String first="create external table if not exists "+tableName+"(";
    	create.toBuffer(buf,this.generateFormattedSql,  first, "", ", ", "", "");
    }
    public boolean addFrom(SqlQuery sqlQuery, String alias, boolean failIfExists){
        return this.addFromQuery(sqlQuery, alias, failIfExists);
    }

    /**
     * 添加join关系
     * @param left  左表
     * @param leftAlias
     * @param leftKey
     * @param right 右表
     * @param rightAlias
     * @param rightKey
     * @param failIfExists
     * @param joinType
     * @return
     */
    public boolean addJoin(SqlQuery left,
    		String leftAlias,
    		String leftKey,
    		SqlQuery right,
    		String rightAlias,
    		String rightKey,
    		boolean failIfExists,
    		String joinType) {
    	String lwhere=null,rwhere=null;
        if (!fromAliases.contains(leftAlias)) {
            this.addFrom(left, leftAlias, failIfExists);
            // When the dialect does not allow queries in FROM, this side's filters are carried
            // into the join condition instead, through getWhere with the alias. For example, a
            // right filter '@@x = 1' with alias b makes the condition end in ' AND (b.x = 1)'.
            if (left.hasWhere() && this.dialect.allowsFromQuery()==false){
            	lwhere=left.getWhere(leftAlias);
			}
        }
        if (!fromAliases.contains(rightAlias)) {
            this.from.add(" "+joinType+" ");
            this.addFrom(right, rightAlias, failIfExists);
            this.from.add(" ON ");
            if (right.hasWhere() && this.dialect.allowsFromQuery()==false){
            	rwhere=right.getWhere(rightAlias);
			}
        }else{
            this.from.add(" AND ");
        }
        buf.setLength(0);
        this.dialect.quoteIdentifier(
        		buf,
                leftKey);
        buf.append(" = ");
        this.dialect.quoteIdentifier(buf,rightKey);
        if (lwhere!=null){
        	buf.append(lwhere);
        }
        if (rwhere!=null){
        	buf.append(rwhere);
        }
        String condition=buf.toString();
        if (this.dialect.allowsJoinOn()) {
            this.from.add(condition);
        } else {
            this.addWhere(condition);
        }
        return true;
    }
    /**
     * 判断是否存在where
     * @return
     */
    public boolean hasWhere(){
    	return !ArrayListUtil.isBlank(this.where);
    }


    /**
     * 添加full outer join关系
     * @param left
     * @param leftAlias
     * @param leftKey
     * @param right
     * @param rightAlias
     * @param rightKey
     * @param failIfExists
     * @param joinType
     * @return
     */
    public boolean addFullOuterJoin(SqlQuery left,
    		String leftAlias,
    		String leftKey,
    		SqlQuery right,
    		String rightAlias,
    		String rightKey,
    		boolean failIfExists,
    		String joinType) {
        if (!fromAliases.contains(leftAlias)) {
            this.addFrom(left, leftAlias, failIfExists);
        }
        if (!fromAliases.contains(rightAlias)) {
            this.from.add(" "+joinType+" ");
            this.addFrom(right, rightAlias, failIfExists);
            this.from.add(" ON ");
        }else{
            this.from.add(" AND ");
        }
        buf.setLength(0);
        this.dialect.quoteIdentifier(
        		            buf,
                            null,  //左侧键不带表别名
                            leftKey);
        buf.append(" = ");
        this.dialect.quoteIdentifier(buf, rightAlias, rightKey);
        String condition=buf.toString();
        if (this.dialect.allowsJoinOn()) {
            this.from.add(condition);
        } else {
            this.addWhere(condition);
        }
        return true;
    }


    public String getPreSql() {
        return preSql;
    }

    public void setPreSql(String preSql) {
        this.preSql = preSql;
    }
    /**
     * 获取where过滤语句
     * @param alias 表别名
     * @return
     */
    public String getWhere(String alias){
    	if (ArrayListUtil.isBlank(this.where)){
			return null;
		}
		StringBuffer buf=new StringBuffer();
		String str;
		for(String aStr:this.where){
			str=aStr;
			if (StringUtil.isBlank(alias)==false){
				str=str.replaceAll("@@", alias+".");
			}
			buf.append(" AND (").append(str).append(")");
		}
		return buf.toString();
    }
	/**
	 * A parent's addFromQuery compares this with Constants.SQL_MODE_DISTRIUTE to force wrapping
	 * the subquery in parentheses.
	 */
	public int getSqlMode() {
		return sqlMode;
	}
	public void setSqlMode(int sqlMode) {
		this.sqlMode = sqlMode;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Demonstration that builds a MySQL-dialect query and prints its full text; the getSelectSql
	 * result is discarded.
	 */
	public static void main(String[] args) {
		Dialect dialect=new MysqlDialect();
        SqlQuery sqlQuery = new SqlQuery(true,dialect);
        sqlQuery.addSelect("dsa");
        sqlQuery.addGroupBy("dasdsads");
        sqlQuery.addSelect("ffdff");
        sqlQuery.addFrom("tableName");
        sqlQuery.addWhere("a", "b", "c");
        sqlQuery.addWhere("dasdas");
        sqlQuery.getSelectSql();
        System.out.println("createSql = \n" + sqlQuery.toString());
	}

}
