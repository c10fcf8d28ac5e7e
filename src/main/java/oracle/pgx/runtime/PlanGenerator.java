package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.QueryCompUtil.KeyConstraintProxy;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CartesianProductPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.CommonNeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ConstantVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.EdgeMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.GroupByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.HavingPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.LimitAndOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NeighborMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.NonLeafPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OneEdgeExpansionPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OneVertexExpansionPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByLimitOffsetPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.OrderByPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.ReachabilityPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.RootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlan.SubqueryRootVertexMatchPlan;
import oracle.pgx.runtime.queryplan.QueryPlanException;
import oracle.pgx.runtime.queryplan.QueryPlanUtil;

/**
 * Implements a dynamic programming algorithm to generate an optimal query plan.
 */
public class PlanGenerator {

    private final StatisticsStore statisticsStore;
    private final boolean isDistributedBackend;

    /**
     * Creates a {@code PlanGenerator} object.
     *
     * @param statisticsStore
     */
    public PlanGenerator(StatisticsStore statisticsStore) {
        this.statisticsStore = statisticsStore;
        this.isDistributedBackend = statisticsStore.isDistributed();
    }

    /**
     * Generates a query plan.
     *
     * @param graphQuery
     * @param patternMatchingSemantic
     * @return QueryPlan
     * @throws QueryPlanException
     */
    public QueryPlan generatePlan(GraphQuery graphQuery, PatternMatchingSemantic patternMatchingSemantic, BaseTaskContext origin) throws QueryPlanException {
        return generatePlan(graphQuery, patternMatchingSemantic, new HashSet<>(), false, origin);
    }

    /**
     *
     * @param graphQuery
     * @param patternMatchingSemantic
     * @param matchedInOuterQueries subset of variables in {@code graphQuery} already matched somewhere outer
     * @param isCorrelatedQuery true iff {@code graphQuery} is a correlated query
     * @return QueryPlan
     * @throws QueryPlanException
     */
    public QueryPlan generatePlan(
            GraphQuery graphQuery,
            PatternMatchingSemantic patternMatchingSemantic,
            Set<QueryVariable> matchedInOuterQueries,
            boolean isCorrelatedQuery,
            BaseTaskContext origin) throws QueryPlanException {

        List<Map<Set<QueryVertex>, QueryPlan>> dynamicProgrammingTable =
                new ArrayList<>(graphQuery.getGraphPattern().getVertices().size());

        Map<QueryVertex, List<Expansion>> selfLoops = new HashMap<>();

        Map<VertexPairConnection, Expansion> expansions = buildExpansions(graphQuery);
        int numNodes = graphQuery.getGraphPattern().getVertices().size();

        // Initialize 0-column of dynamic programming table: all node-only plans [1 node match]
        createSingleVertexPlans(dynamicProgrammingTable, graphQuery, expansions, selfLoops, patternMatchingSemantic,
                matchedInOuterQueries, isCorrelatedQuery);

        // Vertices bound by outer queries are added to column 0 after the free vertices, so both
        // kinds can be joined by the same loop below.
        if (isCorrelatedQuery) { // [1 matched node]
            createMatchedVertexPlans(dynamicProgrammingTable, graphQuery, expansions, selfLoops, patternMatchingSemantic,
                    matchedInOuterQueries);
        }

        // Initialize the rest of the columns of dynamic programming table with empty maps [n node match]
        for (int i = 1; i < numNodes; i++) {
            // Column 0 already exists; this creates columns 1 to numNodes - 1, one per plan size,
            // so the table has exactly numNodes columns.
            dynamicProgrammingTable.add(new HashMap<>());
        }

        // Cleared before each use; reused to avoid one allocation per pair of vertex sets.
        List<Expansion> candidateExpansions = new ArrayList<>(); // allocated here to reuse it in inner-most loops

        for (int i = 1; i < dynamicProgrammingTable.size(); i++) {
            for (int j = 0; j < i; j++) {
                // check for cancellation once per (i, j) pair, not in the inner-most loops
                if (origin.isCancelled()) {
                    throw new QueryPlanException(ErrorMessages.getMessage("INTERRUPTED_DURING_PLAN_GENERATION"));
                }

                // Column i holds plans covering i + 1 vertices, so a left set from column j and a
                // right set from column k = i - j - 1 together cover (j + 1) + (k + 1) = i + 1
                // vertices. Example: i = 3, j = 1 gives k = 1, joining two 2-vertex sets into a
                // 4-vertex set.
                int k = i - j - 1;
                for (Set<QueryVertex> leftVertexes : dynamicProgrammingTable.get(j).keySet()) {
                    for (Set<QueryVertex> rightVertexes : dynamicProgrammingTable.get(k).keySet()) {
                        // Overlapping sets would match a vertex twice, so only disjoint pairs are
                        // combined.
                        if (Collections.disjoint(leftVertexes, rightVertexes)) {
                            // find and collect expansions between left and right vertex-sets: either one edge to expand
                            // from left to right or vice versa
                            candidateExpansions.clear();
                            for (Expansion expansion : expansions.values()) {
                                // An expansion qualifies when it connects the two sets in either
                                // direction; self loops never qualify because their source and
                                // destination are the same vertex.
                                if ((leftVertexes.contains(expansion.getSrcNode()) && rightVertexes.contains(expansion.getDstNode()))
                                        || (leftVertexes.contains(expansion.getDstNode()) && rightVertexes.contains(expansion.getSrcNode()))) {
                                    candidateExpansions.add(expansion);
                                }
                            }

                            QueryPlan plan = null;
                            QueryPlan leftPlan = dynamicProgrammingTable.get(j).get(leftVertexes);
                            QueryPlan rightPlan = dynamicProgrammingTable.get(k).get(rightVertexes);

                            if (candidateExpansions.size() == 0) {
                                // - no expansions (cartesian product), only for homomorphism, isomorphism not
                                // supported
                                if (patternMatchingSemantic == PatternMatchingSemantic.HOMOMORPHISM) {
                                    plan = buildCartesianProduct(graphQuery, leftPlan, rightPlan, matchedInOuterQueries);
                                } else {
                                    continue;
                                }
                            } else {
                                // - candidate expansions from left to extend with right edge (edge match)
                                // - do nothing if there are only expansions from right to extend with left edge
                                // (inverse edge match)
                                if (rightVertexes.size() != 1) {
                                    continue;
                                }

                                // at this point we know that only vertex at position 0 (rightVertexes) will be
                                // expanded from
                                // left vertex-set to right vertex-set by candidateExpansions
                                Iterator<Expansion> expansionIterator = candidateExpansions.iterator();
                                Expansion expansion1 = expansionIterator.next();

                                // find candidateExpansions to expand to right vertex-set (== {position 0}) from any
                                // vertex in left vertex-set
                                QueryVertex endVertex = leftVertexes.contains(expansion1.getSrcNode()) ?
                                        expansion1.getDstNode() : expansion1.getSrcNode();

                                // - if there are now two candidateExpansions
                                // - and only on shared memory, and only when both connections are edges
                                // - so that no path connection is reduced to an edge expansion, which would
                                // lose path connection validation.
                                // - they will be expanded in one common-neighbor-match
                                Expansion expansion2 = null;
                                // Common-neighbor matches are built only on shared memory, and
                                // only from the first two candidate expansions; any further ones
                                // are added one by one as connection matches below.
                                if (!statisticsStore.isDistributed() && expansionIterator.hasNext()) {
                                    expansion2 = expansionIterator.next();
                                    VertexPairConnection connection1 = expansion1.getConnection();
                                    VertexPairConnection connection2 = expansion2.getConnection();
                                    // If either connection is a path, plan stays null here and
                                    // expansion2 is applied later on top of the single match, so
                                    // path connections keep their reachability validation instead
                                    // of being reduced to an edge.
                                    if (connection1.getVariableType() == QueryVariable.VariableType.EDGE
                                            && connection2.getVariableType() == QueryVariable.VariableType.EDGE) {
                                        plan = buildCommonNeighborMatch(leftPlan, endVertex, (QueryEdge) connection1,
                                                (QueryEdge) connection2, expansion1, expansion2,
                                                patternMatchingSemantic);
                                    }
                                }

                                // - if there are no two candidateExpansions to build one common-neighbor-match, select
                                // expansion1
                                // - add an edge-match of expansion1
                                // - taking neighbors optimization if possible
                                if (plan == null) {
                                    VertexPairConnection connection1 = expansion1.getConnection();
                                    switch (connection1.getVariableType()) {
                                        case EDGE:
                                            // A vertex already bound by an outer query cannot be
                                            // produced by a neighbor match, which would enumerate
                                            // it again; an edge match between two bound vertices
                                            // is used instead.
                                            if (!matchedInOuterQueries.contains(endVertex)) {
                                                plan = buildNeighborMatch(leftPlan, endVertex, expansion1,
                                                        patternMatchingSemantic);
                                            } else {
                                                // can't use the neighbor match optimization for "connections" that are
                                                // both already matched
                                                plan = buildConnectionMatch(graphQuery, leftPlan, endVertex,
                                                        expansion1, patternMatchingSemantic);
                                            }
                                            break;
                                        case PATH:
                                            plan = buildReachabilityPlan(graphQuery, leftPlan, endVertex,
                                                    (QueryPath) connection1, patternMatchingSemantic);
                                            break;
                                        default:
                                            throw new UnsupportedOperationException(
                                                    "variable type not supported: " + connection1.getVariableType());

                                    }
                                    // - if there are now two candidateExpansions (one edge and one path),
                                    // - create its match and add it to an existing plan
                                    if (expansion2 != null) {
                                        plan = buildConnectionMatch(graphQuery, plan, endVertex, expansion2,
                                                patternMatchingSemantic);
                                    }
                                }

                                // - add any remaining candidateExpansions to an existing plan
                                while (expansionIterator.hasNext()) {
                                    Expansion expansion = expansionIterator.next();
                                    plan = buildConnectionMatch(graphQuery, plan, endVertex, expansion,
                                            patternMatchingSemantic);
                                }

                                // - add any optional self loop to our new plan (e.g. a->a)
                                if (selfLoops.containsKey(endVertex)) {
                                    for (Expansion expansion : selfLoops.get(endVertex)) {
                                        plan = buildConnectionMatch(graphQuery, plan, endVertex, expansion,
                                                patternMatchingSemantic);
                                    }
                                }
                            }

                            // plan is never null here: both branches above either assign it or
                            // continue.
                            updatePlan(plan, dynamicProgrammingTable, i);
                        }
                    }
                }
            }
        }

        //
        // Final plan generation
        //
        Map<Set<QueryVertex>, QueryPlan> lastDpColumn = dynamicProgrammingTable.get(dynamicProgrammingTable.size() - 1);
        // An empty last column means no plan covered all vertices, for instance a disconnected
        // pattern under a semantic other than homomorphism, where cartesian products are skipped.
        if (lastDpColumn.size() == 0) {
            throw new QueryPlanException(ErrorMessages.getMessage("UNABLE_TO_GENERATE_QUERY_PLAN", graphQuery));
        }
        // Every key in the last column is the full vertex set, so the column holds at most one
        // plan.
        QueryPlan plan = lastDpColumn.values().iterator().next();

        // Add filters
        fillFilters(graphQuery, plan, expansions, new HashSet<>(), matchedInOuterQueries);

        // Order matters: grouping runs on the matched rows, HAVING on the groups, and ordering,
        // limit and offset last.
        plan = addGroupBy(plan, graphQuery);

        plan = addHaving(plan, graphQuery);

        plan = addOrderByLimitOffset(plan, graphQuery);

        return plan;
    }

    private void updatePlan(QueryPlan plan, List<Map<Set<QueryVertex>, QueryPlan>> dynamicProgrammingTable, int i) {
        //
        // Add the node-match-plan to the appropriate 'cell' in the dynamic-programming table
        //

        Map<Set<QueryVertex>, QueryPlan> dpColumn = dynamicProgrammingTable.get(i);
        Set<QueryVertex> coveredVertexes = QueryPlanUtil.getPlanVertices(plan);

        if (dpColumn.containsKey(coveredVertexes)) {
            QueryPlan existingPlan = dpColumn.get(coveredVertexes);

            boolean planIsValid = plan.isValid(isDistributedBackend);
            boolean existingPlanIsValid = existingPlan.isValid(isDistributedBackend);
            // Strict comparison, so on equal cost the plan already in the cell is kept and the
            // first plan found for a vertex set wins ties.
            boolean planIsCheaper = existingPlan.getCost() > plan.getCost();

            // A valid plan replaces the stored one if it is cheaper or the stored one is invalid;
            // an invalid plan never replaces anything, but it does fill an empty cell (see the
            // else branch), so a cell can hold an invalid plan until a valid one arrives.
            if (planIsValid && (planIsCheaper || !existingPlanIsValid)) {
                dpColumn.put(coveredVertexes, plan);
            }
        } else {
            dpColumn.put(coveredVertexes, plan);
        }
    }

    /**
     * In correlated subqueries some of the vertices are already matched by outer queries. We treat these
     * already-matched nodes like a single "MatchedVertexPlan", initializing them at position 0 of the dynamic
     * programming table. That vertex can then be expanded and used like any other matched vertex.
     *
     */
    private void createMatchedVertexPlans(
            List<Map<Set<QueryVertex>, QueryPlan>> dynamicProgrammingTable,
            GraphQuery graphQuery,
            Map<VertexPairConnection, Expansion> expansions,
            Map<QueryVertex, List<Expansion>> selfLoops,
            PatternMatchingSemantic patternMatchingSemantic,
            Set<QueryVariable> matchedInOuterQueries) {

        // Only vertices of this pattern that an outer query already bound become matched-vertex
        // plans.
        Set<QueryVertex> planVertices = new HashSet<>(graphQuery.getGraphPattern().getVertices());
        planVertices.retainAll(matchedInOuterQueries);

        for (QueryVertex queryVertex : planVertices) {
            Set<QueryVertex> vertexSet = new HashSet<>();
            vertexSet.add(queryVertex);

            QueryPlan subqueryPlan = buildMatchedVertexPlan(queryVertex, graphQuery, matchedInOuterQueries);
            dynamicProgrammingTable.get(0).put(vertexSet, subqueryPlan);

            // Add optional self-loop to our new plan (e.g. a->a) [matched 1 node]
            addSelfLoopInformation(graphQuery, dynamicProgrammingTable, queryVertex, expansions, selfLoops, subqueryPlan,
                    patternMatchingSemantic);
        }
    }

    private QueryPlan buildMatchedVertexPlan(
            QueryVertex queryVertex,
            GraphQuery graphQuery,
            Set<QueryVariable> matchedInOuterQueries) {

        Set<QueryVariable> contextVariables = new HashSet<>(matchedInOuterQueries);
        contextVariables.add(queryVertex);
        List<QueryExpression> queryExpressionsForVertex = findExpressions(graphQuery, contextVariables);

        SubqueryPlan subqueryPlan = new SubqueryPlan(queryVertex);
        addFiltersToLeafPlan(subqueryPlan, queryExpressionsForVertex, null);

        // Zero cardinality and cost make an outer-bound vertex the cheapest start, so plans tend
        // to expand from it.
        subqueryPlan.setCardinality(0);
        subqueryPlan.setCost(subqueryPlan.getCardinality());

        return subqueryPlan;
    }

    private void createSingleVertexPlans(
            List<Map<Set<QueryVertex>, QueryPlan>> dynamicProgrammingTable,
            GraphQuery graphQuery,
            Map<VertexPairConnection, Expansion> expansions,
            Map<QueryVertex, List<Expansion>> selfLoops,
            PatternMatchingSemantic patternMatchingSemantic,
            Set<QueryVariable> matchedInOuterQueries,
            boolean isCorrelatedQuery)
            throws QueryPlanException {

        dynamicProgrammingTable.add(new HashMap<>());
        Set<QueryVertex> planVertices = new HashSet<>(graphQuery.getGraphPattern().getVertices());
        // Outer-bound vertices are excluded here; createMatchedVertexPlans adds them separately
        // for correlated queries.
        planVertices.removeAll(matchedInOuterQueries);

        for (QueryVertex queryVertex : planVertices) {
            QueryPlan queryPlan = buildSingleNodeMatch(graphQuery, queryVertex, matchedInOuterQueries, isCorrelatedQuery);
            // Keyed by the vertices the plan reports, which for a single-node match is just
            // queryVertex.
            dynamicProgrammingTable.get(0).put(QueryPlanUtil.getPlanVertices(queryPlan), queryPlan);

            // Add optional self-loop to our new plan (e.g. a->a) [1 node match]
            addSelfLoopInformation(graphQuery, dynamicProgrammingTable, queryVertex, expansions, selfLoops, queryPlan,
                    patternMatchingSemantic);
        }
    }

    private void addSelfLoopInformation(
            GraphQuery graphQuery,
            List<Map<Set<QueryVertex>, QueryPlan>> dynamicProgrammingTable,
            QueryVertex queryVertex,
            Map<VertexPairConnection, Expansion> expansions,
            Map<QueryVertex, List<Expansion>> selfLoops,
            QueryPlan queryPlan,
            PatternMatchingSemantic patternMatchingSemantic) {

        // Each self loop on the vertex is stacked on the previous plan and the cell for that
        // vertex is overwritten, so column 0 ends with the plan carrying all of its loops.
        for (Expansion expansion : expansions.values()) {
            if (expansion.getSrcNode() == queryVertex && expansion.getDstNode() == queryVertex) {
                // Loops are also recorded so that later joins reaching this vertex can re-apply
                // them.
                List<Expansion> selfLoopExpansions = selfLoops.computeIfAbsent(queryVertex, x -> new LinkedList<>());
                selfLoopExpansions.add(expansion);

                queryPlan = buildConnectionMatch(graphQuery, queryPlan, queryVertex, expansion, patternMatchingSemantic);
                dynamicProgrammingTable.get(0).put(QueryPlanUtil.getPlanVertices(queryPlan), queryPlan);
            }
        }
    }

    private QueryPlan buildConnectionMatch(GraphQuery graphQuery, QueryPlan childPlan, QueryVertex endVertex,
            Expansion expansion, PatternMatchingSemantic patternMatchingSemantic) {
        switch (expansion.getConnection().getVariableType()) {
            case EDGE:
                return buildEdgeMatch(childPlan, expansion, endVertex, patternMatchingSemantic);
            case PATH:
                return buildReachabilityPlan(graphQuery, childPlan, endVertex, (QueryPath) expansion.getConnection(),
                        patternMatchingSemantic);
            default:
                throw new UnsupportedOperationException(
                        "variable type not supported: " + expansion.getConnection().getVariableType());
        }
    }

    private QueryPlan addOrderByLimitOffset(QueryPlan childPlan, GraphQuery graphQuery) {
        final OrderBy orderBy = graphQuery.getOrderBy();
        final QueryExpression limit = graphQuery.getLimit();
        final QueryExpression offset = graphQuery.getOffset();
        // When DISTINCT is present, handleDistinctInProjection edits the query's ORDER BY list in
        // place before hasOrderBy is computed, so a DISTINCT query always takes the order-by path
        // if it projects anything.
        final boolean distinct = graphQuery.getProjection().hasDistinct();

        if (distinct) {
            handleDistinctInProjection(graphQuery);
        }

        boolean hasOrderBy = orderBy.getElements().size() > 0;
        boolean hasLimit = limit != null;
        boolean hasOffset = offset != null;

        if (hasOrderBy) {
            // order by [+ limit]
            if (hasLimit) {
                // With both ORDER BY and LIMIT, one combined operator is used; offset may be null
                // here.
                return addOrderByLimitOffset(childPlan, orderBy, limit, offset, distinct);
            } else {
                QueryPlan plan = addOrderBy(childPlan, orderBy, distinct);
                if (hasOffset) {
                    // order by + offset
                    return addLimitAndOffset(plan, limit, offset);
                } else {
                    // order by only
                    return plan;
                }
            }
        } else {
            if (hasLimit || hasOffset) {
                // limit [+ offset] only
                return addLimitAndOffset(childPlan, limit, offset);
            } else {
                // neither order by, nor limit
                return childPlan;
            }
        }
    }

    private void handleDistinctInProjection(GraphQuery graphQuery) {
        // The DISTINCT keyword in PGQL is applied before order by. To be able to do sort before dedup, all projection
        // elements should be added to order by elements automatically if they have not already been added manually
        // by the user.
        OrderBy orderBy = graphQuery.getOrderBy();
        List<ExpAsVar> projectionElements = graphQuery.getProjection().getElements();
        for (ExpAsVar projectionElement : projectionElements) {
            List<OrderByElem> orderByElements = orderBy.getElements();
            if (!orderByContainsProjectionElement(orderByElements, projectionElement)) {
                orderByElements.add(new OrderByElem(new VarRef(projectionElement), true));
            }
        }
    }

    private boolean orderByContainsProjectionElement(List<OrderByElem> orderByElements, ExpAsVar projectionElement) {
        for (OrderByElem orderByElement : orderByElements) {
            QueryExpression orderByExpression = orderByElement.getExp();
            // Every ORDER BY expression is assumed to be a variable reference at this point; the
            // cast below fails otherwise.
            assert orderByExpression.getExpType() == ExpressionType.VARREF;
            VarRef varRef = (VarRef) orderByExpression;
            if (varRef.getVariable().equals(projectionElement)) {
                return true;
            }
        }
        return false;
    }

    private QueryPlan addOrderByLimitOffset(QueryPlan childPlan, OrderBy orderBy, QueryExpression limit, QueryExpression offset, boolean distinct) {
        OrderByLimitOffsetPlan orderByLimitOffsetPlan = new OrderByLimitOffsetPlan(childPlan, orderBy, limit, offset, distinct);
        long limitEstimate = getLimitEstimate(limit);
        long offsetEstimate = getOffsetEstimate(offset);
        // Example: child cardinality 50, OFFSET 10 and LIMIT 20 give min(40, 20) = 20; a larger
        // offset is clamped to 0.
        double cardinality = childPlan.getCardinality() - offsetEstimate;
        cardinality = cardinality < limitEstimate ? cardinality : limitEstimate;
        orderByLimitOffsetPlan.setCardinality(cardinality < 0d ? 0d : cardinality);
        // assume O(n.log n) plan sketch + cost of applying limit and offset
        orderByLimitOffsetPlan.setCost(childPlan.getCost() + childPlan.getCardinality() * Math.log(childPlan.getCardinality())
                + orderByLimitOffsetPlan.getCardinality());
        return orderByLimitOffsetPlan;
    }

    private QueryPlan addLimitAndOffset(QueryPlan childPlan, QueryExpression limit, QueryExpression offset) {
        LimitAndOffsetPlan limitAndOffsetPlan = new LimitAndOffsetPlan(childPlan, limit, offset);
        long limitEstimate = getLimitEstimate(limit);
        long offsetEstimate = getOffsetEstimate(offset);
        double cardinality = childPlan.getCardinality() - offsetEstimate;
        // The result is the smaller of the rows left after the offset and the limit. Example: 500
        // rows, OFFSET 10, LIMIT 100 give min(490, 100) = 100.
        cardinality = cardinality < limitEstimate ? cardinality : limitEstimate;
        limitAndOffsetPlan.setCardinality(cardinality < 0d ? 0d : cardinality);
        // assume cost of applying limit and offset
        limitAndOffsetPlan.setCost(childPlan.getCost() + limitAndOffsetPlan.getCardinality());
        return limitAndOffsetPlan;
    }

    private long getLimitEstimate(QueryExpression limit) {
        if (limit == null) {
            // Without a limit no row is cut off.
            return Long.MAX_VALUE;
        } else {
            return getLimitOffsetEstimate(limit, 100);
        }
    }

    private long getOffsetEstimate(QueryExpression offset) {
        if (offset == null) {
            // A missing offset skips no rows.
            return 0;
        } else {
            return getLimitOffsetEstimate(offset, 10);
        }
    }

    /**
     * Integer literals are used as written; bind variables are unknown at planning time, so the
     * given default is used instead (100 for limit, 10 for offset). Any other expression type is
     * rejected.
     */
    private long getLimitOffsetEstimate(QueryExpression limitOrOffset, long estimate) {
        switch (limitOrOffset.getExpType()) {
            case INTEGER:
                return ((ConstInteger) limitOrOffset).getValue();
            case BIND_VARIABLE:
                return estimate;
            default:
                throw new IllegalArgumentException("unexpected type " + limitOrOffset.getExpType());
        }
    }

    private QueryPlan addOrderBy(QueryPlan childPlan, OrderBy orderBy, boolean distinct) {
        OrderByPlan orderByPlan = new OrderByPlan(childPlan, orderBy, distinct);
        orderByPlan.setCardinality(childPlan.getCardinality());
        // assume O(n.log n) plan sketch
        orderByPlan.setCost(childPlan.getCost() + orderByPlan.getCardinality() * Math.log(orderByPlan.getCardinality()));
        return orderByPlan;
    }

    private QueryPlan addHaving(QueryPlan childPlan, GraphQuery query) {
        if (query.getHaving() == null) {
            return childPlan;
        }
        HavingPlan havingPlan = new HavingPlan(childPlan, query.getHaving());
        havingPlan.setCardinality(childPlan.getCardinality());
        Set<QueryExpression> expressionSet = new HashSet<>();
        expressionSet.add(query.getHaving());
        // The HAVING expression is the only filter, so the cardinality becomes the child
        // cardinality times its selectivity, at least 1.
        updateCardinalityWithFilters(havingPlan, expressionSet);
        // Cost is the child's cost plus the output rows, as for the other operators.
        havingPlan.setCost(childPlan.getCost() + havingPlan.getCardinality());
        return havingPlan;
    }

    private QueryPlan addGroupBy(QueryPlan childPlan, GraphQuery graphQuery) {
        GroupBy groupBy = graphQuery.getGroupBy();
        List<ExpAsVar> aggregationElems =
                QueryCompUtil.getAggregationElems(graphQuery);

        // A query without a GroupBy object never gets a group-by operator here, even if it has
        // aggregates.
        if (groupBy == null) {
            return childPlan;
        } else if (groupBy.getElements().size() > 0
                || !statisticsStore.isDistributed() && aggregationElems.size() > 0) {
            // We add a Group By operator when the query specifies a GroupBy clause or when we have aggregates in the
            // projection.
            // If the group by exists without any aggregates, it is added to reduce the search space for easier path
            // finding. Only implicit group by (i.e. one group for all solutions, without a group by clause) is not
            // supported
            // on the distributed engine. Therefore this is only performed when the backend is shared memory.
            return getGroupByPlan(childPlan, groupBy, aggregationElems);
        }
        return childPlan;
    }

    private GroupByPlan getGroupByPlan(QueryPlan childPlan, GroupBy groupBy, List<ExpAsVar> aggregationElems) {
        GroupByPlan groupByPlan = new GroupByPlan(childPlan, groupBy, aggregationElems);
        setGroupByCardinality(childPlan, groupByPlan, groupBy);
        groupByPlan.setCost(childPlan.getCost() + groupByPlan.getCardinality());
        return groupByPlan;
    }

    private void setGroupByCardinality(QueryPlan childPlan, GroupByPlan groupByPlan, GroupBy groupBy) {
        // A fixed output estimate used when no grouping key is likely to produce many groups.
        double dummyCardinalityOutput = 42d;
        boolean hasHighCardinality = false;
        for (ExpAsVar groupByElem : groupBy.getElements()) {
            QueryExpression groupKey = groupByElem.getExp();
            // A vertex or edge reference or an ID(...) key can give about one group per row, so
            // the child cardinality is kept.
            if (groupKey.getExpType() == ExpressionType.VARREF
                    || QueryCompUtil.isIdFunction(groupKey)) {
                hasHighCardinality = true;
                break;
            }
        }
        if (hasHighCardinality) {
            // if there's a group key that's a vertex/edge or ID(...) we can't rely on this heuristic and assume a high
            // cardinality
            groupByPlan.setCardinality(childPlan.getCardinality());
        } else {
            groupByPlan.setCardinality(dummyCardinalityOutput);
        }

    }

    private void fillFilters(GraphQuery graphQuery, QueryPlan plan, Map<VertexPairConnection, Expansion> expansions,
            Set<QueryExpression> installedFilters, Set<QueryVariable> outerQueryVariables) {
        // There are filters for edges
        if (plan instanceof OneEdgeExpansionPlan) {
            OneEdgeExpansionPlan oneEdgePlan = (OneEdgeExpansionPlan) plan;

            // Edge, cross and vertex filters come from the expansion of the connection this
            // operator matches.
            Expansion expansion1 = expansions.get(oneEdgePlan.getEdge1());
            oneEdgePlan.setEdgeLabel1(expansion1.getEdgeLabel());
            tryInstallFilter(oneEdgePlan, oneEdgePlan.getEdgeFilters(), expansion1.getEdgeFilters(), installedFilters,
                    outerQueryVariables);

            // There are filters for crossing variables (on top of both expansions)
            tryInstallFilter(oneEdgePlan, oneEdgePlan.getCrossFilters(), expansion1.getCrossFilters(), installedFilters,
                    outerQueryVariables);

            // There are also filters for vertices
            if (plan instanceof OneVertexExpansionPlan) {
                OneVertexExpansionPlan oneVertexPlan = (OneVertexExpansionPlan) plan;
                // The expanded vertex's key and label constraints are copied onto the operator
                // along with its filters.
                oneVertexPlan.setVertexKey(expansion1.getVertexKeys().get(oneVertexPlan.getExpandedVertex()));
                oneVertexPlan.setVertexLabel(expansion1.getVertexLabels().get(oneVertexPlan.getExpandedVertex()));
                tryInstallFilter(oneVertexPlan, oneVertexPlan.getVertexFilters(),
                        expansion1.getVertexFilters().get(oneVertexPlan.getExpandedVertex()), installedFilters,
                        outerQueryVariables);

                if (plan instanceof CommonNeighborMatchPlan) {
                    CommonNeighborMatchPlan cnPlan = (CommonNeighborMatchPlan) plan;
                    // There are a lot more filters for that CommonNeighborMatch plan
                    Expansion expansion2 = expansions.get(cnPlan.getEdge2());
                    cnPlan.setEdgeLabel2(expansion2.getEdgeLabel());
                    tryInstallFilter(cnPlan, cnPlan.getEdgeFilters(), expansion2.getEdgeFilters(), installedFilters,
                            outerQueryVariables);
                    // There are filters for crossing variables (on top of all expansions)
                    tryInstallFilter(cnPlan, cnPlan.getCrossFilters(), expansion2.getCrossFilters(), installedFilters,
                            outerQueryVariables);
                }
            }
        }

        if (plan instanceof ReachabilityPlan) {
            ReachabilityPlan reachabilityPlan = (ReachabilityPlan) plan;
            QueryPath queryPath = reachabilityPlan.getPath();
            Expansion expansion = expansions.get(queryPath);

            // There are filters for vertices
            QueryVertex expandedVertex = reachabilityPlan.getExpandedVertex();
            boolean leftChildIncludesVertex = QueryPlanUtil.getPlanVertices(reachabilityPlan.getLeftChild()).contains(expandedVertex);
            boolean rightChildIncludesVertex;
            QueryPlan rightChild = reachabilityPlan.getRightChild();
            // Reachability plans are expected to have no right child, so only the left child
            // decides whether the vertex is already matched.
            assert rightChild == null;
            // The right side includes the vertex only if both the left and right side start with the same vertex
            rightChildIncludesVertex = false;
            // Vertex constraints are installed only when this plan introduces the expanded vertex,
            // not when it expands from one already matched.
            if (!leftChildIncludesVertex && !rightChildIncludesVertex) {
                // If the reachabilityPlan expands from an already matched vertex, don't add vertex filters for that vertex
                reachabilityPlan.setVertexKey(expansion.getVertexKeys().get(expandedVertex));
                reachabilityPlan.setVertexLabel(expansion.getVertexLabels().get(expandedVertex));
                tryInstallFilter(reachabilityPlan, reachabilityPlan.getVertexFilters(),
                        expansion.getVertexFilters().get(expandedVertex), installedFilters, outerQueryVariables);
            }

            // There are filters for path variable
            tryInstallFilter(reachabilityPlan, reachabilityPlan.getCrossFilters(), expansion.getCrossFilters(),
                    installedFilters, outerQueryVariables);

            // Filters on the path are only installed for path-finding goals other than plain reachability
            if (queryPath.getPathFindingGoal() != PathFindingGoal.REACHES) {
                tryInstallFilter(reachabilityPlan, reachabilityPlan.getPathFilters(),
                        QueryCompUtil.getFiltersOnPath(graphQuery), installedFilters, outerQueryVariables,
                        true);
            }
        }

        if (plan instanceof NonLeafPlan) {
            NonLeafPlan nonLeafPlan = (NonLeafPlan) plan;
            // Recursive call to children
            fillFilters(graphQuery, nonLeafPlan.getLeftChild(), expansions, installedFilters, outerQueryVariables);
            fillFilters(graphQuery, nonLeafPlan.getRightChild(), expansions, installedFilters, outerQueryVariables);
        }
    }

    private void tryInstallFilter(QueryPlan plan, Set<QueryExpression> result, List<QueryExpression> filters,
            Set<QueryExpression> installedFilters, Set<QueryVariable> outerQueryVariables) {
        tryInstallFilter(plan, result, filters, installedFilters, outerQueryVariables, false);
    }

    private void tryInstallFilter(QueryPlan plan, Set<QueryExpression> result, List<QueryExpression> filters,
            Set<QueryExpression> installedFilters, Set<QueryVariable> outerQueryVariables, boolean pathAccess) {
        for (QueryExpression filter : filters) {
            // Don't install a filter several times
            if (installedFilters.contains(filter)) {
                continue;
            }

            // If a filter can be handled at an earlier position in the dynamic programming algorithm simply leave it
            // for later
            if (!isOptimalPositionForFilter(plan, filter, pathAccess)) {
                continue;
            }

            // Filters with subqueries are installed without requiring the plan to cover all of their variables
            boolean isSubqueryFilter = QueryCompUtil.containsSubquery(filter);
            if (!isSubqueryFilter && !planCoversVariables(plan, outerQueryVariables, filter, pathAccess)) {
                continue;
            }

            // When we found a filter that we can install without violating the constraints, add it to result and make
            // sure it doesn't get installed multiple times in the same plan.
            result.add(filter);
            installedFilters.add(filter);
        }
    }

    private boolean planCoversVariables(QueryPlan plan, Set<QueryVariable> outerQueryVariables, QueryExpression exp,
            boolean pathAccess) {
        // What variables does current plan cover?
        Set<QueryVariable> covered = QueryPlanUtil.getPlanVariables(plan, true, true, true, pathAccess);
        // Variables bound by outer queries count as covered.
        covered.addAll(outerQueryVariables);

        // What is the set of variables that are not covered?
        Set<QueryVariable> notCovered = PgqlUtils.getVariables(exp);
        notCovered.removeAll(covered);

        // True if no variables are not covered
        return notCovered.isEmpty();
    }

    private boolean isOptimalPositionForFilter(QueryPlan plan, QueryExpression exp, boolean pathAccess) {
        int variablesCoveredByPlan = variablesCoveredByQueryPlan(plan, exp, pathAccess);

        // A leaf takes a filter only if it covers every variable of the filter.
        if (plan instanceof LeafPlan) {
            // On a leaf plan the filter is installed if the plan covers all of its variables
            return PgqlUtils.getVariables(exp).size() == variablesCoveredByPlan;
        }

        NonLeafPlan nonLeafPlan = (NonLeafPlan) plan;

        // On a join the filter is installed if the plan covers more of its variables than its child does
        checkLeftDeepPlan(nonLeafPlan);

        int variablesCoveredByChildPlan = variablesCoveredByQueryPlan(nonLeafPlan.getLeftChild(), exp, pathAccess);
        // A join takes a filter only where it covers more of the filter's variables than its left
        // child, i.e. at the lowest operator that adds one of them.
        return variablesCoveredByPlan > variablesCoveredByChildPlan;
    }

    private int variablesCoveredByQueryPlan(QueryPlan plan, QueryExpression queryExpression, boolean pathAccess) {
        Set<QueryVariable> variablesInPlan =  QueryPlanUtil.getPlanVariables(plan, true, true, true, pathAccess);
        Set<QueryVariable> variablesInExpression = PgqlUtils.getVariables(queryExpression);
        variablesInExpression.retainAll(variablesInPlan);
        return variablesInExpression.size();
    }

    private QueryPlan buildEdgeMatch(QueryPlan childPlan, Expansion expansion, QueryVertex endVertex,
            PatternMatchingSemantic patternMatchingSemantic) {
        EdgeMatchPlan edgeMatchPlan = new EdgeMatchPlan(childPlan, (QueryEdge) expansion.getConnection(),
                patternMatchingSemantic);

        // cardinality
        double updatedCardinality;
        if (statisticsStore.isLabelHistogramAvailable()) {
            // Tells which end of the expansion is being reached, so the vertex count is taken for
            // the other side's labels.
            boolean srcMatched = endVertex.equals(expansion.getDstNode());
            long endVertexCardinality = expansion.getNumberOfMatchingVertices(!srcMatched);
            updatedCardinality =
                    (childPlan.getCardinality() * statisticsStore.avgDegree(expansion, endVertex)) / endVertexCardinality;
        } else {
            // Without label histograms, a fixed halving stands in for the selectivity.
            updatedCardinality = childPlan.getCardinality() / 2d;
        }
        edgeMatchPlan.setCardinality(updatedCardinality);

        // cost
        edgeMatchPlan.setCost(childPlan.getCost() + edgeMatchPlan.getCardinality());

        return edgeMatchPlan;
    }

    private QueryPlan buildCommonNeighborMatch(QueryPlan childPlan, QueryVertex commonNeighbor, QueryEdge edge1,
            QueryEdge edge2, Expansion expansion1, Expansion expansion2,
            PatternMatchingSemantic patternMatchingSemantic) {
        CommonNeighborMatchPlan commonNeighborMatchPlan = new CommonNeighborMatchPlan(childPlan, edge1, edge2,
                commonNeighbor, patternMatchingSemantic);
        double updatedCardinality;

        if (statisticsStore.isLabelHistogramAvailable()) {
            // first consider the cardinality of the labels from "anonymous triangles". Then, since including user
            // filter/label will restrain the search space, we multiply each triangle vertex color selectivity of
            // "filters/labels situation" via the avgDegree as usual.
            boolean srcMatched = expansion1.getDstNode().equals(commonNeighbor);
            long commonVertexLabelCount = expansion1.getNumberOfMatchingVertices(!srcMatched);
            // Example: 100 child rows, degrees 10 and 4, 50 candidate common vertices give 100 *
            // 10 * 4 / 50 = 80.
            updatedCardinality = (childPlan.getCardinality() * statisticsStore.avgDegree(expansion1, commonNeighbor)
                    * statisticsStore.avgDegree(expansion2, commonNeighbor)) / commonVertexLabelCount;
        } else {
            // Without histograms, a fixed division by three is used.
            updatedCardinality = childPlan.getCardinality() / 3d;
        }

        commonNeighborMatchPlan.setCardinality(updatedCardinality);
        commonNeighborMatchPlan.setCost(childPlan.getCost() + commonNeighborMatchPlan.getCardinality());
        return commonNeighborMatchPlan;
    }

    private QueryPlan buildNeighborMatch(QueryPlan childPlan, QueryVertex endVertex, Expansion neighbor,
            PatternMatchingSemantic patternMatchingSemantic) {
        NeighborMatchPlan plan = new NeighborMatchPlan(childPlan, (QueryEdge) neighbor.getConnection(), endVertex,
                patternMatchingSemantic);

        double updatedCardinality;

        if (statisticsStore.isLabelHistogramAvailable()) {
            // Each child row fans out to its neighbors: child cardinality times the average degree
            // toward endVertex.
            updatedCardinality = childPlan.getCardinality() * statisticsStore.avgDegree(neighbor, endVertex);
        } else {
            QueryCompUtil.LabelConstraintProxy nodeLabelConstraintProxy = neighbor.getVertexLabels().get(endVertex);
            // A missing label constraint is passed on as null to the degree lookup.
            Constant nodeLabel = nodeLabelConstraintProxy == null ? null : nodeLabelConstraintProxy.val;
            QueryCompUtil.LabelConstraintProxy edgeLabelConstraintProxy = neighbor.getEdgeLabel();
            Constant edgeLabel = edgeLabelConstraintProxy == null ? null : edgeLabelConstraintProxy.val;
            updatedCardinality = childPlan.getCardinality() * statisticsStore.getDegree(nodeLabel, edgeLabel);
        }

        plan.setCardinality(updatedCardinality);

        // The filter sets are those of the new operator, which fillFilters fills only later, so at
        // this point they are normally empty and leave the cardinality unchanged.
        updateCardinalityWithFilters(plan, plan.getEdgeFilters(), plan.getVertexFilters(), plan.getCrossFilters());

        plan.setCost(childPlan.getCost() + plan.getCardinality());
        return plan;
    }

    private QueryPlan buildReachabilityPlan(GraphQuery graphQuery, QueryPlan childPlan, QueryVertex endVertex,
            QueryPath path, PatternMatchingSemantic patternMatchingSemantic) {
        List<ExpAsVar> aggregationElems = new ArrayList<>();
        // Without GROUP BY, all projection aggregates belong to the implicit single group and may
        // apply to this path; with GROUP BY only nested path aggregations are taken from the
        // projection.
        if (graphQuery.getGroupBy() == null) {
            // here we are only looking at aggregation elements that are outside of a GROUP BY
            // (i.e. implicit group by with a single group for all solutions), as the ones inside of
            // a group by will be treated separately (as part of the group by plan)
            aggregationElems.addAll(QueryCompUtil.getAggregationElems(graphQuery));
        } else {
            // deal with the nested path aggregations in the select clause
            aggregationElems.addAll(QueryCompUtil.getNestedPathAggregationElems(graphQuery));
        }
        aggregationElems.addAll(QueryCompUtil.getPathAggregationsUnderGroupBy(graphQuery));
        aggregationElems.addAll(QueryCompUtil.getPathAggregationsUnderWhere(graphQuery));

        // Only aggregations over this path are handed to the reachability operator.
        List<ExpAsVar> aggregationElemsForPath = QueryCompUtil.getAggregationsForPath(path, aggregationElems);
        ReachabilityPlan plan = new ReachabilityPlan(childPlan, path, endVertex, patternMatchingSemantic,
                aggregationElemsForPath);

        int constCard = 10;
        double cardinality = childPlan.getCardinality();
        // A fixed fan-out of 10 per child row. Example: 30 child rows give 300.
        cardinality = cardinality * constCard;

        plan.setCardinality(cardinality);
        plan.setCost(childPlan.getCost() + plan.getCardinality());
        return plan;
    }

    private QueryPlan buildSingleNodeMatch(GraphQuery graphQuery, QueryVertex queryVertex,
            Set<QueryVariable> matchedInOuterQueries, boolean isCorrelatedQuery) throws QueryPlanException {
        Set<QueryVariable> contextVariables = new HashSet<>(matchedInOuterQueries);
        contextVariables.add(queryVertex);
        List<QueryExpression> queryExpressionsForVertex = findExpressions(graphQuery, contextVariables);

        // Try to find a constant vertex equality expression. Then use it to do a constant-vertex-match. And, if there
        // are any more constraints (i.e. filters) then add them to that plan.

        List<QueryExpression> constantVertexMatchExpressions = new ArrayList<>(queryExpressionsForVertex);
        // The first expression that pins this vertex to a constant key wins and is used for a
        // constant-vertex match; the rest become filters.
        Iterator<QueryExpression> it = constantVertexMatchExpressions.iterator();
        while (it.hasNext()) {
            QueryExpression expression = it.next();
            KeyConstraintProxy keyConstraintProxy = QueryCompUtil.toKeyConstraintProxy(queryVertex, expression);
            if (keyConstraintProxy != null) {
                return buildConstantNodeMatch(queryVertex, keyConstraintProxy, constantVertexMatchExpressions);
            }
        }

        // If there is no constant-vertex-matching-expression, try to find a label-equality expression
        // Then use the LABEL(...) = value expression to do a label match. And, if there
        // are any more constraints (i.e. filters) then add them to that plan.
        List<QueryExpression> rootVertexMatchExpressions = new ArrayList<>(queryExpressionsForVertex);
        // Reached only without a key constraint; the first label equality becomes the label match.
        it = rootVertexMatchExpressions.iterator();
        while (it.hasNext()) {
            QueryExpression expression = it.next();
            LabelConstraintProxy labelConstraintProxy = QueryCompUtil.toLabelConstraintProxy(queryVertex, expression);
            if (labelConstraintProxy != null) {
                return buildRootNodeMatch(queryVertex, labelConstraintProxy, rootVertexMatchExpressions, isCorrelatedQuery);
            }
        }

        // Finally, if there is no label equality constraint then do a root node match and add all expressions
        return buildRootNodeMatch(queryVertex, queryExpressionsForVertex, isCorrelatedQuery);
    }

    private List<QueryExpression> findExpressions(GraphQuery graphQuery, Set<QueryVariable> contextVariables) {
        List<QueryExpression> queryExpressions = new ArrayList<>();
        Set<QueryVertex> graphVertices = QueryCompUtil.getPatternVertices(graphQuery);
        Set<QueryEdge> graphEdges = QueryCompUtil.getPatternEdges(graphQuery);
        for (QueryExpression queryExpression : graphQuery.getGraphPattern().getConstraints()) {
            Set<QueryVariable> expressionVariables =
                    QueryCompUtil.expandExpAsVars(PgqlUtils.getVariables(queryExpression));
            // Constraints whose variables are all bound in the context are taken; vertex
            // references are expanded first so that derived variables are checked against their
            // sources.
            if (contextVariables.containsAll(expressionVariables)) {
                queryExpressions.add(queryExpression);
            } else if (QueryCompUtil.containsSubquery(queryExpression)) {
                // An outer query might have all variables covered needed for cardinality estimations
                Set<QueryVariable> variablesNotCoveredByContext = new HashSet<>(expressionVariables);
                variablesNotCoveredByContext.removeAll(contextVariables);

                Set<QueryVariable> intersectionWithGraphVertices = new HashSet<>(variablesNotCoveredByContext);
                Set<QueryVariable> intersectionWithGraphEdges = new HashSet<>(variablesNotCoveredByContext);
                intersectionWithGraphVertices.retainAll(graphVertices);
                intersectionWithGraphEdges.retainAll(graphEdges);

                boolean noVerticesNotCoveredByContext = intersectionWithGraphVertices.isEmpty();
                boolean noEdgesNotCoveredByContext = intersectionWithGraphEdges.isEmpty();

                // If all relevant variables covered by providing a set of vertices, edges and vectors to plan generator
                // the expressions should be added. QueryCompUtil.containsSubquery(queryExpression) means it is
                // a "EXISTS {...}" being used as a filter. Arguments to outer query might be absent here from "outer"
                // context, but provided to a root call to plan generator through input, so it is fine to add those
                // subquery filters here.
                if (noVerticesNotCoveredByContext && noEdgesNotCoveredByContext) {
                    queryExpressions.add(queryExpression);
                }
            }
        }
        return queryExpressions;
    }

    private QueryPlan buildConstantNodeMatch(QueryVertex queryVertex, KeyConstraintProxy keyConstraintProxy,
            List<QueryExpression> queryExpressions) {
        assert keyConstraintProxy != null;
        ConstantVertexMatchPlan plan = new ConstantVertexMatchPlan(queryVertex, keyConstraintProxy);

        QueryExpression keyConstraint = keyConstraintProxy.exp;
        // The key constraint itself is already applied by the match and is excluded from the
        // filters.
        addFiltersToLeafPlan(plan, queryExpressions, keyConstraint);

        plan.setCardinality(statisticsStore.getVertexIdCardinality(keyConstraintProxy.val));
        // Filters narrow the key-based estimate, but never below 1.
        updateCardinalityWithFilters(plan, new HashSet<>(plan.getVertexFilters()));

        plan.setCost(plan.getCardinality());
        return plan;
    }

    private QueryPlan buildRootNodeMatch(
            QueryVertex queryVertex,
            LabelConstraintProxy labelConstraintProxy,
            List<QueryExpression> queryExpressions,
            boolean isCorrelatedQuery) throws QueryPlanException {

        LeafPlan plan = isCorrelatedQuery ?
                new SubqueryRootVertexMatchPlan(queryVertex, labelConstraintProxy) :
                new RootVertexMatchPlan(queryVertex, labelConstraintProxy);

        QueryExpression labelConstraint = labelConstraintProxy == null ? null : labelConstraintProxy.exp;
        addFiltersToLeafPlan(plan, queryExpressions, labelConstraint);

        if (labelConstraintProxy != null) {
            // A label constraint without label statistics gives cardinality 0, which makes this
            // the cheapest start.
            if (!statisticsStore.hasVertexLabels()) {
                plan.setCardinality(0d);
            } else {
                plan.setCardinality(statisticsStore.getVertexLabelCount((String) labelConstraintProxy.val.getValue()));
            }
        } else {
            plan.setCardinality(statisticsStore.getNumVertices());
        }
        updateCardinalityWithFilters(plan, new HashSet<>(plan.getVertexFilters()));
        plan.setCost(plan.getCardinality());
        return plan;
    }

    private void addFiltersToLeafPlan(LeafPlan leafPlan, List<QueryExpression> queryExpressions,
            QueryExpression excluded) {
        for (QueryExpression queryExpression : queryExpressions) {
            // Compared by identity: only the exact constraint used for the match is dropped.
            if (queryExpression != excluded) {
                leafPlan.getVertexFilters().add(queryExpression);
            }
        }
    }

    private void updateCardinalityWithFilters(QueryPlan plan, Set<QueryExpression>... queryExpressionSets) {
        double minSelectivity = 1d;
        int numberOfFilters = 0;
        for (Set<QueryExpression> queryExpressions : queryExpressionSets) {
            // The most selective filter of each set is taken, with 1 for an empty set.
            double localMinSelectivity = queryExpressions.stream().mapToDouble(statisticsStore::getFilterSelectivity).min().orElse(1d);
            minSelectivity = Math.min(minSelectivity, localMinSelectivity);
            numberOfFilters += queryExpressions.size();
        }
        if (numberOfFilters > 0) {
            // The lowest selectivity is further divided by the total number of filters, floored at
            // 1. Example: 1000 rows, two filters with lowest selectivity 0.1 give 1000 * 0.1 / 2 =
            // 50.
            plan.setCardinality(Math.max((plan.getCardinality() * minSelectivity) / numberOfFilters, 1d));
        }
    }

    private QueryPlan buildRootNodeMatch(QueryVertex queryVertex, List<QueryExpression> queryExpressions, boolean isCorrelatedQuery)
            throws QueryPlanException {
        // without label constraint
        return buildRootNodeMatch(queryVertex, null, queryExpressions, isCorrelatedQuery);
    }

    private QueryPlan buildCartesianProduct(GraphQuery graphQuery, QueryPlan leftPlan, QueryPlan rightPlan,
            Set<QueryVariable> matchedInOuterQueries) throws QueryPlanException {
        CartesianProductPlan cartesianProductPlan = new CartesianProductPlan(leftPlan, rightPlan);
        Set<QueryExpression> crossFilters = cartesianProductPlan.getCrossFilters();

        Set<QueryVariable> leftPlanVars = QueryPlanUtil.getPlanVariables(leftPlan, true, true, true);
        Set<QueryVariable> rightPlanVars = QueryPlanUtil.getPlanVariables(rightPlan, true, true, true);

        Set<QueryVariable> contextVariables = new HashSet<>(leftPlanVars);
        contextVariables.addAll(rightPlanVars);
        contextVariables.addAll(matchedInOuterQueries);

        // The two sides are disjoint vertex sets, so they share no variables.
        assert Collections.disjoint(leftPlanVars, rightPlanVars);

        // find all cross-side filters
        for (QueryExpression queryExpression : findExpressions(graphQuery, contextVariables)) {
            // When both sides are subquery plans, cross filters are not collected here.
            if (leftPlan.isSubquery() && rightPlan.isSubquery()) {
                // skip the subquery-filters because we install them in a later step
                continue;
            }

            Set<QueryVariable> vars = PgqlUtils.getVariables(queryExpression);
            // Only filters touching both sides become cross filters; one-sided filters are placed
            // on the children.
            if (!Collections.disjoint(vars, leftPlanVars) && !Collections.disjoint(vars, rightPlanVars)) {
                crossFilters.add(queryExpression);
            }
        }

        // Example: 20 by 30 rows give 600, plus both children's costs for the total cost.
        cartesianProductPlan.setCardinality(leftPlan.getCardinality() * rightPlan.getCardinality());
        // the cost is the sum of both child plan costs plus the size of the product
        cartesianProductPlan.setCost(leftPlan.getCost() + rightPlan.getCost() + cartesianProductPlan.getCardinality());
        return cartesianProductPlan;
    }

    private Map<VertexPairConnection, Expansion> buildExpansions(GraphQuery graphQuery) throws QueryPlanException {
        Map<VertexPairConnection, Expansion> expansions =
                new HashMap<>(graphQuery.getGraphPattern().getConnections().size());
        Set<QueryExpression> expressions = graphQuery.getGraphPattern().getConstraints();

        for (VertexPairConnection connection : graphQuery.getGraphPattern().getConnections()) {
            Expansion expansion = new Expansion(connection);
            for (QueryExpression expression : expressions) {
                QueryCompUtil.KeyConstraintProxy srcKeyConstraint =
                        QueryCompUtil.toKeyConstraintProxy(connection.getSrc(), expression);
                QueryCompUtil.KeyConstraintProxy dstKeyConstraint =
                        QueryCompUtil.toKeyConstraintProxy(connection.getDst(), expression);
                QueryCompUtil.LabelConstraintProxy srcLabelConstraint =
                        QueryCompUtil.toLabelConstraintProxy(connection.getSrc(), expression);
                QueryCompUtil.LabelConstraintProxy dstLabelConstraint =
                        QueryCompUtil.toLabelConstraintProxy(connection.getDst(), expression);
                QueryCompUtil.LabelConstraintProxy edgeLabelConstraint =
                        QueryCompUtil.toLabelConstraintProxy(connection, expression);
                // Each constraint is classified once, in this order: source key, destination key,
                // source label, destination label, edge label, else a filter. Only the first
                // constraint of each kind is kept as key or label; later ones of the same kind
                // fall through to the filter branches.
                if (srcKeyConstraint != null && !expansion.getVertexKeys().containsKey(connection.getSrc()))
                // do some or all ids == something
                {
                    expansion.getVertexKeys().put(connection.getSrc(), srcKeyConstraint);
                } else if (dstKeyConstraint != null && !expansion.getVertexKeys().containsKey(connection.getDst()))
                // do some or all ids == something
                {
                    expansion.getVertexKeys().put(connection.getDst(), dstKeyConstraint);
                } else if (srcLabelConstraint != null && !expansion.getVertexLabels().containsKey(connection.getSrc()))
                // do src label(s) == something
                {
                    expansion.getVertexLabels().put(connection.getSrc(), srcLabelConstraint);
                } else if (dstLabelConstraint != null && !expansion.getVertexLabels().containsKey(connection.getDst()))
                // do dst label(s) == something
                {
                    expansion.getVertexLabels().put(connection.getDst(), dstLabelConstraint);
                } else if (edgeLabelConstraint != null && expansion.getEdgeLabel() == null)
                // do an edge-label(s) == something
                {
                    expansion.setEdgeLabel(edgeLabelConstraint);
                } else {
                    Set<QueryVariable> vars = PgqlUtils.getVariables(expression);
                    boolean coverSrc = vars.contains(connection.getSrc());
                    boolean coverDst = vars.contains(connection.getDst());
                    boolean coverEdge = vars.contains(connection);
                    // A constraint touching two or more of source, destination and edge becomes a
                    // cross filter.
                    boolean coverFew = (coverSrc && coverDst) || (coverSrc && coverEdge) || (coverDst && coverEdge);
                    if (coverFew) {
                        expansion.getCrossFilters().add(expression);
                    } else if (coverEdge) {
                        expansion.getEdgeFilters().add(expression);
                    } else if (coverSrc) {
                        // Assumes getVertexFilters() already holds a list for each end vertex; a
                        // missing entry would make addNodeFilters fail.
                        addNodeFilters(connection.getSrc(), expansion, expression);
                    } else if (coverDst) {
                        addNodeFilters(connection.getDst(), expansion, expression);
                    }
                }
            }
            if (statisticsStore.isLabelHistogramAvailable()) {
                Set<String> srcLabels =
                        CardinalityEstimationUtils.getVertexLabelsFromLabelAndFilters(expansion, expansion.getSrcNode());
                Set<String> edgeLabels = CardinalityEstimationUtils.getLabelHelper(expansion.getConnection(),
                        expansion.getEdgeFilters(), expansion.getEdgeLabel());
                Set<String> dstLabels =
                        CardinalityEstimationUtils.getVertexLabelsFromLabelAndFilters(expansion, expansion.getDstNode());
                // Number of edges in the graph matching the source, edge and destination label
                // sets, used as the expansion's cardinality.
                long sumOfEdgePatternCount = statisticsStore.sumOfPatternCount(srcLabels, edgeLabels, dstLabels);

                // set cardinality
                expansion.setCardinality(sumOfEdgePatternCount);
                // keep the input and output vertices color cardinality for heuristic neighbor-vs-connection-match
                // building
                expansion.setSrcCardinality(statisticsStore.getVertexCardinality(srcLabels));
                expansion.setDstCardinality(statisticsStore.getVertexCardinality(dstLabels));
            }
            expansions.put(connection, expansion);
        }

        return expansions;
    }

    private void addNodeFilters(QueryVertex queryVertex, Expansion expansion, QueryExpression expression) {
        List<QueryExpression> vertexFilters = expansion.getVertexFilters().get(queryVertex);
        vertexFilters.add(expression);
    }

    private void checkLeftDeepPlan(NonLeafPlan nonLeafPlan) {
        // Left-deep means a left child and no right child; cartesian products, which have both,
        // are rejected.
        if (nonLeafPlan.getRightChild() == null && nonLeafPlan.getLeftChild() != null) {
            return;
        }
        throw new IllegalArgumentException("Non left deep plans are not supported !");
    }
}
