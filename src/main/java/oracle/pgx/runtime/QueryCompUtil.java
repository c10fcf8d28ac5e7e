package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;
import oracle.pgx.common.MutableBoolean;
import oracle.pgx.common.MutableInteger;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Provides utilities for the PGQL query compilation inside backend.
 */
public class QueryCompUtil {

  /**
   * This holds a recognised constraint: the original expression, the variable it constrains and
   * the constant it compares against. The fields are final and set only in the constructor.
   */
  private static abstract class LabelKeyConstraintProxy {
    public final QueryExpression exp;
    public final QueryVariable var;
    public final QueryExpression.Constant val;

    public LabelKeyConstraintProxy(QueryExpression exp, QueryVariable var, QueryExpression.Constant val) {
      this.exp = exp;
      this.var = var;
      this.val = val;
    }
  }

  public static class LabelConstraintProxy extends LabelKeyConstraintProxy {
    public LabelConstraintProxy(QueryExpression exp, QueryVariable var, QueryExpression.Constant val) {
      super(exp, var, val);
    }
  }

  public static class KeyConstraintProxy extends LabelKeyConstraintProxy {
    public KeyConstraintProxy(QueryExpression exp, QueryVariable var, QueryExpression.Constant val) {
      super(exp, var, val);
    }
  }

  /**
   * Optimizes the given expression by replacing edge {@code label} access with {@code has_label()} calls.
   * 
   * A PGQL expression that has the form {@code LABEL(v) = "label"} where v is a edge variable is replaced by
   * {@code HAS_LABEL(v, "label")}. If the expression does not have this form then the expression will be returned
   * without modification.
   */
  public static QueryExpression optimizeExpression(QueryExpression expression) {
    // Only edge variables are rewritten here; vertex label comparisons are left untouched.
    return replaceEdgeLabelAccessWithHasLabel(expression, var -> var.getVariableType() == VariableType.EDGE);
  }

  public static QueryExpression replaceEdgeLabelAccessWithHasLabel(QueryExpression expression,
      Function<QueryVariable, Boolean> variableConstraintChecker) {
    if (expression instanceof Equal) {
      Equal eq = (Equal) expression;

      if (isFunction(eq.getExp1(), PgqlFunction.LABEL, 1)) {
        FunctionCall label = (FunctionCall) eq.getExp1();
        QueryExpression arg0 = label.getArgs().get(0);
        if (arg0.getExpType() == ExpressionType.VARREF) {
          QueryVariable var = ((VarRef) arg0).getVariable();
          // Only a constant right-hand side is rewritten; LABEL(v) = other expressions, or with
          // the constant on the left, are returned unchanged.
          if (variableConstraintChecker.apply(var) && eq.getExp2() instanceof Constant) {
            Constant val = (Constant) eq.getExp2();
            return new FunctionCall(PgqlFunction.HAS_LABEL.name(), Arrays.asList(new VarRef(var), val));
          }
        }
      }
    }
    return expression;
  }

  /**
   * Returns a {@link LabelConstraintProxy} for the given expression if the expression has the form
   * {@code has_label(variable, label)}.
   * 
   * Also supports the equivalent {@code label(variable)} syntax and replaces the label function
   * with the corresponding has_label function using {@link #replaceEdgeLabelAccessWithHasLabel replaceEdgeLabelAccessWithHasLabel}.
   * 
   * @return the {@link LabelConstraintProxy} only iff {@code vertexOrEdge} fits the left-hand side constraint variable.
   */
  public static LabelConstraintProxy toLabelConstraintProxy(QueryVariable vertexOrEdge, QueryExpression expression) {
    // The rewrite is limited to the given variable, so LABEL(v) = 'x' is turned into HAS_LABEL(v,
    // 'x') for vertices as well as edges, but only when v is the variable being asked about. The
    // rewrite is only inspected: the proxy keeps the original expression.
    QueryExpression hasLabelExpression = replaceEdgeLabelAccessWithHasLabel(expression, variable -> variable == vertexOrEdge);
    if (isHasLabelFunction(hasLabelExpression)) {
      FunctionCall hasLabel = (FunctionCall) hasLabelExpression;
      QueryExpression arg0 = hasLabel.getArgs().get(0);
      QueryExpression arg1 = hasLabel.getArgs().get(1);

      if (arg0.getExpType() == ExpressionType.VARREF) {
        QueryVariable var = ((VarRef) arg0).getVariable();

        // Variables are compared by identity, not by name, so a different variable object with the
        // same name yields no proxy.
        if (var == vertexOrEdge) {
          if (arg1 instanceof Constant) {
            Constant val = (Constant) arg1;
            return new LabelConstraintProxy(expression, var, val);
          }
        }
      }
    }

    // Null means the expression is not a label constraint on this variable; callers must check for
    // it.
    return null;
  }

  public static KeyConstraintProxy toKeyConstraintProxy(QueryVariable nodeOrEdge, QueryExpression expression) {
    if (expression instanceof Equal) {
      Equal eq = (Equal) expression;

      if (isIdFunction(eq.getExp1())) {
        FunctionCall idFunctionCall = (FunctionCall) eq.getExp1();
        QueryExpression arg0 = idFunctionCall.getArgs().get(0);

        if (arg0.getExpType() == ExpressionType.VARREF) {
          QueryVariable var = ((VarRef) arg0).getVariable();

          if (var == nodeOrEdge) {
            if (eq.getExp2() instanceof Constant) {
              Constant val = (Constant) eq.getExp2();
              return new KeyConstraintProxy(expression, var, val);
            }
          }
        }
      }
    }

    // Null unless the expression is exactly ID(var) = constant with the constant on the right;
    // constant = ID(var) is not recognised.
    return null;
  }

  public static boolean isIdFunction(QueryExpression exp) {
    return isFunction(exp, PgqlFunction.ID, 1);
  }

  public static boolean isHasLabelFunction(QueryExpression exp) {
    return isFunction(exp, PgqlFunction.HAS_LABEL, 2);
  }

  private static boolean isFunction(QueryExpression exp, PgqlFunction function, int expectedNumArgs) {
    // Only calls with no package name count, so a user-defined pkg.label(x) is never mistaken for
    // the built-in LABEL, ID or HAS_LABEL; the name is matched without regard to case and the
    // argument count must match exactly.
    if (exp.getExpType() == ExpressionType.FUNCTION_CALL) {
      FunctionCall functionCall = (FunctionCall) exp;
      if (functionCall.getPackageName() == null) {
        Optional<PgqlFunction> foundFunction = PgqlFunction.tryValueOfCaseInsensitive(functionCall.getFunctionName());
        if (foundFunction.isPresent()
            && foundFunction.get() == function
            && functionCall.getArgs().size() == expectedNumArgs) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the aggregations used in the SELECT, ORDER BY and HAVING clauses of the PGQL query,
   * each wrapped in an {@link ExpAsVar} named after the aggregation.
   * 
   * @param graphQuery
   *          the query to retrieve aggregations from
   * @return a list of aggregation expressions wrapped up to have a name
   */
  public static List<ExpAsVar> getAggregationElems(GraphQuery graphQuery) {
    return constructExpAsVarForAggregations(getAggregationSet(graphQuery));
  }

  /**
   * Returns a list of path aggregations and its {@link ExpAsVar} representation in the PGQL
   * <b>GROUP BY</b> clause. Aggregations of type {@link ExpressionType#AGGR_ARRAY_AGG} are
   * not supported as group by aggregations and throw an unsupported exception
   *
   * @param graphQuery
   *          the query to retrieve the group by from
   * @return a list of aggregation expressions wrapped up to have a name
   */
  public static List<ExpAsVar> getPathAggregationsUnderGroupBy(GraphQuery graphQuery) {
    Set<Aggregation> aggregations = new HashSet<>();

    // A query without GROUP BY has no grouping aggregations and gets an empty, mutable list.
    if (graphQuery.getGroupBy() == null) {
      return new ArrayList<>();
    }

    List<ExpAsVar> expAsVars = graphQuery.getGroupBy().getElements();
    for (ExpAsVar expAsVar : expAsVars) {
      aggregations.addAll(PgqlUtils.getAggregations(expAsVar.getExp()));
    }

    // Any ARRAY_AGG anywhere in a GROUP BY element, however deeply nested, rejects the whole
    // query.
    boolean isGroupByOnArrayAgg = aggregations.stream()
      .filter(x -> x.getExpType() == ExpressionType.AGGR_ARRAY_AGG).count() != 0;

    if (isGroupByOnArrayAgg) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_GROUP_BY_ON_ARRAY_AGG"));
    }

    return constructExpAsVarForAggregations(aggregations);
  }

  /**
   * Returns a list of path aggregations and its {@link ExpAsVar} representation in the PGQL 
   * <b>WHERE</b> clause. 
   *
   * @param graphQuery
   *          the query to retrieve the where clause from
   * @return a list of aggregation expressions wrapped up to have a name
   */
  public static List<ExpAsVar> getPathAggregationsUnderWhere(GraphQuery graphQuery) {
    Set<Aggregation> aggregations = new HashSet<>();

    for (QueryExpression queryExpression : graphQuery.getGraphPattern().getConstraints()) {
      aggregations.addAll(PgqlUtils.getAggregations(queryExpression));
    }

    return constructExpAsVarForAggregations(aggregations);
  }

  /**
   * Returns the aggregations nested inside the aggregations of the {@code SELECT, ORDER BY or HAVING} clauses
   * and their {@link ExpAsVar} representation.
   *
   * @param graphQuery
   *          the query
   * @return a list of nested aggregation expressions wrapped up to have a name
   */
  public static List<ExpAsVar> getNestedPathAggregationElems(GraphQuery graphQuery) {
    Set<Aggregation> aggregations = getAggregationSet(graphQuery);
    Set<Aggregation> pathAggregations = new HashSet<>();
    for (Aggregation aggregation : aggregations) {
      // Every Aggregation is treated as a UnaryExpression, so each aggregation reaching this point
      // must have exactly one operand expression or the cast fails.
      QueryExpression innerExpression = ((UnaryExpression) aggregation).getExp();
      pathAggregations.addAll(PgqlUtils.getAggregations(innerExpression));
    }
    return constructExpAsVarForAggregations(pathAggregations);
  }

  private static Set<Aggregation> getAggregationSet(GraphQuery graphQuery) {
    Set<Aggregation> aggregations = new HashSet<>();

    List<ExpAsVar> expAsVars = graphQuery.getProjection().getElements();
    for (ExpAsVar expAsVar : expAsVars) {
      aggregations.addAll(PgqlUtils.getAggregations(expAsVar.getExp()));
    }

    // getOrderBy() is dereferenced without a null check, unlike getHaving(), so an ORDER BY object
    // must always be present, even if it has no elements.
    List<OrderByElem> orderByElems = graphQuery.getOrderBy().getElements();
    for (OrderByElem elem : orderByElems) {
      aggregations.addAll(PgqlUtils.getAggregations(elem.getExp()));
    }

    if (graphQuery.getHaving() != null) {
      aggregations.addAll(PgqlUtils.getAggregations(graphQuery.getHaving()));
    }

    return aggregations;
  }

  /**
   * Returns a sublist of {@code aggregations} Expressions whose variables all belong to the given path.
   */
  public static List<ExpAsVar> getAggregationsForPath(QueryPath path, List<ExpAsVar> aggregations) {
    List<ExpAsVar> result = new ArrayList<>();
    Set<QueryVariable> pathVariables = getPathVariables(path);

    for (ExpAsVar aggregation : aggregations) {
      // An aggregation with no variables, such as COUNT(*), always passes this check, because an
      // empty set is contained in every set.
      if (pathVariables.containsAll(PgqlUtils.getVariables(aggregation.getExp()))) {
        result.add(aggregation);
      }
    }
    return result;
  }

  private static Set<QueryVariable> getPathVariables(QueryPath path) {
    Set<QueryVariable> variables = new HashSet<>();
    // Both the connections and the vertices of the path count, so aggregations over path edges or
    // vertices match.
    variables.addAll(path.getConnections());
    variables.addAll(path.getVertices());
    return variables;
  }

  /**
   * Returns the filter queryExpressions of the WHERE clause that contain aggregations,
   * e.g. `MATCH SHORTEST 1 (a) -[e]- (b) WHERE SUM(e.w) > 5`.
   */
  public static List<QueryExpression> getFiltersOnPath(GraphQuery graphQuery) {
    List<QueryExpression> pathFilters = new ArrayList<>();

    for (QueryExpression queryExpression : graphQuery.getGraphPattern().getConstraints()) {
      if (!PgqlUtils.getAggregations(queryExpression).isEmpty()) {
        pathFilters.add(queryExpression);
      }
    }
    return pathFilters;
  }

  public static List<ExpAsVar> constructExpAsVarForAggregations(Set<Aggregation> aggregations) {
    List<ExpAsVar> result = new ArrayList<>(aggregations.size());
    for (Aggregation aggr : aggregations) {
      result.add(getExpAsVarForAggregationArgument(aggr));
    }
    return result;
  }

  public static ExpAsVar getExpAsVarForAggregationArgument(Aggregation aggr) {
    // The toString representation of the expression is used as the name,
    // so equal aggregations get the same name
    return new ExpAsVar(aggr, aggr.toString(), true);
  }

  public static int getBindVariableCount(GraphQuery query) {
    final MutableInteger count = new MutableInteger();
    count.set(0);

    // Each occurrence is counted, so a query using a bind variable twice counts it twice.
    query.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(BindVariable bindVariable) {
        count.incrementAndGet();
      }
    });

    return count.get();
  }

  public static boolean containsSubquery(QueryExpression queryExpression) {
    final MutableBoolean containsSubquery = new MutableBoolean();
    containsSubquery.set(false);

    queryExpression.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(ScalarSubquery scalarSubquery) {
        containsSubquery.set(true);
      }

      @Override
      public void visit(Exists exists) {
        containsSubquery.set(true);
      }
    });

    return containsSubquery.get();
  }

  // checks for subqueries without entering COUNT, MIN, MAX, SUM and AVG aggregations
  public static boolean containsSubqueryOutsideAggregates(QueryExpression queryExpression) {
    final MutableBoolean containsSubquery = new MutableBoolean();
    containsSubquery.set(false);

    // This visitor overrides the five aggregate visits with empty bodies, so their arguments are
    // not descended into and a subquery inside COUNT, MIN, MAX, SUM or AVG is not reported. Other
    // aggregates, such as ARRAY_AGG, are still entered.
    queryExpression.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(Exists exists) {
        containsSubquery.set(true);
      }

      @Override
      public void visit(ScalarSubquery scalarSubquery) {
        containsSubquery.set(true);
      }

      @Override
      public void visit(AggrCount aggrCount) {
        // if it ends on an aggregation, do not enter
      }

      @Override
      public void visit(AggrMin aggrMin) {
        // if it ends on an aggregation, do not enter
      }

      @Override
      public void visit(AggrMax aggrMax) {
        // if it ends on an aggregation, do not enter
      }

      @Override
      public void visit(AggrSum aggrSum) {
        // if it ends on an aggregation, do not enter
      }

      @Override
      public void visit(AggrAvg aggrAvg) {
        // if it ends on an aggregation, do not enter
      }
    });

    return containsSubquery.get();
  }

  public static void checkUnsupportedNamesForPatternVariables(Set<QueryVariable> outerQueryVariables, Set<QueryVariable> subQueryVariables) {
    // A name given with the AS keyword in the outer query must not be a pattern variable name in the subquery

    Set<String> asNamesFromOuterQuery = getAsNames(outerQueryVariables);
    Set<String> patternVariableNamesFromSubquery = getPatternVariablesNames(subQueryVariables);

    // Any shared name fails the check, e.g. outer "SELECT n.age AS x" against a subquery pattern
    // variable x.
    if (!Collections.disjoint(asNamesFromOuterQuery, patternVariableNamesFromSubquery)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_SUBQUERY_WITH_AS_KEYWORD"));
    }
  }

  /**
   * A query with a GROUP BY cannot have a subquery outside aggregations in ORDER BY or in SELECT.
   */
  public static void checkSubqueryAfterGroupBy(GraphQuery query) {
    // Without grouping elements, subqueries in SELECT and ORDER BY are allowed. ORDER BY is
    // checked before SELECT, so that error is reported first when both apply.
    if (emptyGroupBy(query.getGroupBy())) {
      return;
    }
    if (orderByContainsSubquery(query.getOrderBy())) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_SUBQUERY_IN_ORDER_BY_AFTER_GROUP_BY"));
    }
    if (projectionContainsSubquery(query.getProjection())) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_SUBQUERY_IN_SELECT_AFTER_GROUP_BY"));
    }
  }

  /**
   * Subquery graphs should be the same as the bound PgxGraph.
   */
  public static void checkSameGraphNames(GraphQuery query, String boundGraphName) {
    Set<String> graphNames = getGraphNamesInFromClauses(query);
    // A query that names no graph at any level is accepted; otherwise every FROM clause, including
    // nested ones, must name exactly the bound graph.
    if (graphNames.size() == 0) {
      return;
    }
    if (graphNames.size() == 1 && graphNames.contains(boundGraphName)) {
      return;
    }
    throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_SUBQUERY_GRAPH"));
  }

  private static Set<String> getGraphNamesInFromClauses(GraphQuery query) {
    Set<String> graphNames = new HashSet<>();

    if (query.getInputGraphName() != null) {
      graphNames.add(query.getInputGraphName());
    }

    // Graph names from nested subqueries are collected through recursion, so deeper nesting is
    // covered too.
    query.accept(new AbstractQueryExpressionVisitor() {

      @Override
      public void visit(ScalarSubquery scalarSubquery) {
        addSubqueryGraphNames(scalarSubquery.getQuery());
      }

      @Override
      public void visit(Exists exists) {
        addSubqueryGraphNames(exists.getQuery());
      }

      private void addSubqueryGraphNames(GraphQuery query) {
        graphNames.addAll(getGraphNamesInFromClauses(query));
      }
    });

    return graphNames;
  }

  /**
   * The check applies only when HAVING, GROUP BY and a subquery outside aggregates are all
   * present; such a subquery is then allowed only if every GROUP BY element is a plain vertex or
   * edge reference.
   */
  public static void checkValidCorrelatedSubqueryInHaving(GraphQuery query) {
    if (query.getHaving() == null) {
      return;
    }
    if (query.getGroupBy() == null) {
      return;
    }
    if (!containsSubqueryOutsideAggregates(query.getHaving())) {
      return;
    }
    if (!groupByHasOnlyPatternVariables(query.getGroupBy())) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_SUBQUERY_IN_HAVING_CLAUSE"));
    }
  }

  private static boolean groupByHasOnlyPatternVariables(GroupBy groupBy) {
    for (ExpAsVar groupByElem : groupBy.getElements()) {
      if (!isExpAsVarForPatternVariable(groupByElem)) {
        return false;
      }
    }
    return true;
  }

  private static boolean projectionContainsSubquery(Projection projection) {
    if (projection == null) {
      return false;
    }

    for (ExpAsVar expAsVar : projection.getElements()) {
      if (containsSubqueryOutsideAggregates(expAsVar.getExp())) {
        return true;
      }
    }
    return false;
  }

  private static boolean orderByContainsSubquery(OrderBy orderBy) {
    if (orderBy == null) {
      return false;
    }
    for (OrderByElem orderByElem : orderBy.getElements()) {
      if (containsSubqueryOutsideAggregates(orderByElem.getExp())) {
        return true;
      }
    }
    return false;
  }

  private static boolean emptyGroupBy(GroupBy groupBy) {
    // A GROUP BY object whose element list is null or empty counts as no grouping.
    return groupBy == null || groupBy.getElements() == null || groupBy.getElements().isEmpty();
  }

  public static Set<QueryVertex> getPatternVertices(GraphQuery query) {
    return query.getGraphPattern().getVertices();
  }

  public static Set<QueryEdge> getPatternEdges(GraphQuery query) {
    // Only EDGE connections are returned; path connections are dropped, and their edges come from
    // getPathVariables instead.
    return getConnectionsEdges(new ArrayList<>(query.getGraphPattern().getConnections()));
  }

  public static Set<QueryVariable> getPathVariables(GraphQuery query) {
    Set<QueryVariable> pathVariables = new HashSet<>();
    for (VertexPairConnection connection : query.getGraphPattern().getConnections()) {
      // Only PATH connections contribute; plain edges and the pattern's other vertices are not
      // included.
      if (connection.getVariableType() == VariableType.PATH) {
        QueryPath path = (QueryPath) connection;
        pathVariables.addAll(path.getVertices());
        pathVariables.addAll(getConnectionsEdges(path.getConnections()));
      }
    }
    return pathVariables;
  }

  private static Set<QueryEdge> getConnectionsEdges(List<VertexPairConnection> connections) {
    Set<QueryEdge> graphEdges = new HashSet<>();
    for (VertexPairConnection connection : connections) {
      if (connection.getVariableType() == VariableType.EDGE) {
        graphEdges.add((QueryEdge) connection);
      }
    }
    return graphEdges;
  }

  /**
   * Return a copy of the input set of query variables, where every ExpAsVar variable
   * is recursively replaced by the variables of its expression
   */
  public static Set<QueryVariable> expandExpAsVars(Set<QueryVariable> variables) {
    Set<QueryVariable> result = new HashSet<>();
    for (QueryVariable variable : variables) {
      if (variable.getVariableType() == VariableType.EXP_AS_VAR) {
        ExpAsVar expressionAsVariable = (ExpAsVar) variable;
        // The recursion flattens nested aliases, e.g. an alias of (alias of a.x + b.y) yields {a,
        // b}. Duplicates merge because the result is a set.
        result.addAll(expandExpAsVars(PgqlUtils.getVariables(expressionAsVariable.getExp())));
      } else {
        result.add(variable);
      }
    }
    return result;
  }

  /**
   * Replaces every ExpAsVar that only refers to a vertex or edge variable with that variable;
   * all other variables are kept as they are
   */
  public static Set<QueryVariable> extractSimplePatternVariableFromExpAsVars(Set<QueryVariable> queryVariables) {
    Set<QueryVariable> patternVariables = new HashSet<>();
    for (QueryVariable queryVariable : queryVariables) {
      patternVariables.add(QueryCompUtil.getPatternVariable(queryVariable));
    }
    return patternVariables;
  }

  /**
   * Converts an {@link ExpAsVar} to the pattern {@link QueryVariable}. If the input query variable isn't an
   * {@link ExpAsVar} of a vertex or edge variable, it returns itself.
   *
   * @param queryVariable query variable
   * @return pattern query variable
   */
  public static QueryVariable getPatternVariable(QueryVariable queryVariable) {
    if (!isExpAsVarForPatternVariable(queryVariable)) {
      return queryVariable;
    }
    // The wrapped expression is a single VarRef to a vertex or edge, so the expansion yields
    // exactly that one variable.
    Set<QueryVariable> result = expandExpAsVars(Collections.singleton(queryVariable));
    assert result.size() == 1;
    return result.iterator().next();
  }

  private static boolean isExpAsVarForPatternVariable(QueryVariable var) {
    // True only for an ExpAsVar whose expression is a bare reference to a vertex or edge, e.g.
    // SELECT v AS w; property accesses such as v.name do not qualify.
    if (var.getVariableType() != VariableType.EXP_AS_VAR) {
      return false;
    }
    ExpAsVar expAsVar = (ExpAsVar) var;
    if (expAsVar.getExp().getExpType() != ExpressionType.VARREF) {
      return false;
    }
    VarRef varRef = (VarRef) expAsVar.getExp();
    QueryVariable variable = varRef.getVariable();
    return variable.getVariableType() == VariableType.VERTEX || variable.getVariableType() == VariableType.EDGE;
  }

  private static Set<String> getAsNames(Set<QueryVariable> queryVariables) {
    Set<String> asNames = new HashSet<>();
    for (QueryVariable queryVariable : queryVariables) {
      if (queryVariable.getVariableType() != VariableType.EXP_AS_VAR) {
        continue;
      }

      ExpAsVar expAsVar = (ExpAsVar) queryVariable;
      // Anonymous ExpAsVars get generated names, which the user cannot collide with, so only
      // explicit AS names are collected.
      if (!expAsVar.isAnonymous()) {
        asNames.add(expAsVar.getName());
      }
    }
    return asNames;
  }

  private static Set<String> getPatternVariablesNames(Set<QueryVariable> queryVariables) {
    Set<String> names = new HashSet<>();
    for (QueryVariable queryVariable : queryVariables) {
      // Only vertex and edge variables count as pattern variables; paths and other kinds are
      // skipped.
      if (queryVariable.getVariableType() != VariableType.VERTEX && queryVariable.getVariableType() != VariableType.EDGE) {
        continue;
      }
      names.add(queryVariable.getName());
    }
    return names;
  }

}
