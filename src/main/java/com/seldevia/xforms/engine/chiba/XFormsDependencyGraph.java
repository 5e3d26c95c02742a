package com.seldevia.xforms.engine.chiba;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A Directed graph implementation in Java that is used to store dependencies for bindings in an XForms document.
 */
public class XFormsDependencyGraph
{
    /**
     * Used only by printGraph.
     */
    private static final Logger LOGGER = Logger.getLogger(XFormsDependencyGraph.class);

    // The graph is stored as an adjacency list
    protected Hashtable<String, LinkedList<String>> adjacencyMap = new Hashtable();

    /**
     * Returns true if this dependency graph has no vertices.
     */
    public boolean isEmpty()
    {
        return adjacencyMap.isEmpty();
    }

    /** Returns the number of vertices (nodes) in the dependency graph. */
    public int size()
    {
        return adjacencyMap.size();
    }

    /**
     * Private API to add a vertex in the dependency graph. If vertex already exists then nothing is done.
     */
    private void addVertex(String xpath)
    {
        if (!adjacencyMap.containsKey(xpath))
        {
            adjacencyMap.put(xpath, new LinkedList());
        }
    }

    /**
     * Adds an edge (dependency) to the graph If either vertex is not already present in the graph, this takes care of
     * adding that vertex.
     */
    public void addEdge(String src, String trg)
    {
        // Adding both ends lets the traversals look up any target's visited flag without a null
        // check.
        addVertex(src);
        addVertex(trg);

        // Add the target to src's <code>LinkedList</code><String>
        LinkedList<String> targetList = adjacencyMap.get(src);
        // Linear scan of the list keeps repeated addEdge calls from storing parallel edges.
        if (!targetList.contains(trg))
        {
            targetList.add(trg);
        }
    }

    /**
     * For a given xpath, compute the children i.e. the external dependencies using a Breadth-First traversal of the
     * dependency graph. <br>
     * The search starts from the node 'startVertex' and the traversal is done for the entire subgraph rooted at
     * 'startVertex', NOTE: The startVertex is returned as the first element of returnValue list
     */
    public List<String> getDependencyByBreadthFirst(String startVertex)
    {
        // If startVertex is not in the graph, the result is just [startVertex]. Cycles are cut by
        // the visited flags, so each vertex appears at most once.
        List outputList = new LinkedList();
        LinkedList breadthFirstQueue = new LinkedList();
        Hashtable visitedVertex = new Hashtable();

        // Initially mark ALL the vertices as 'unvisited' in the traversal for each invocation of this method.
        Iterator vertices = adjacencyMap.keySet().iterator();
        while (vertices.hasNext())
        {
            // Resetting the flags on every call is needed because the visited map is local and
            // rebuilt each time.
            visitedVertex.put(vertices.next(), false);
        }

        // Add the start vertex as the first element of result and also enter into the breadth first queue.
        outputList.add(startVertex);
        breadthFirstQueue.add(startVertex);
        visitedVertex.put(startVertex, true);

        while (!breadthFirstQueue.isEmpty())
        {
            String vertex = (String) breadthFirstQueue.remove();
            LinkedList adjacentVertexList = adjacencyMap.get(vertex);
            if (adjacentVertexList != null)
            {
                for (Iterator iter = adjacentVertexList.iterator(); iter.hasNext();)
                {
                    String targetVertex = (String) iter.next();
                    // Unboxing is safe here because every target was registered as a vertex when
                    // its edge was added.
                    if (!(Boolean) visitedVertex.get(targetVertex))
                    {
                        outputList.add(targetVertex);
                        visitedVertex.put(targetVertex, true);
                        breadthFirstQueue.add(targetVertex);
                    }
                }
            }
        }
        return outputList;
    }

    /**
     * For a given xpath, compute the children i.e. the external dependencies using a Depth-First traversal of the
     * dependency graph. <br/>
     * The search starts from the node 'startVertex' and the traversal is done for the entire subgraph rooted at
     * 'startVertex'. Each vertex is added after its dependencies, so the startVertex is the last element of the
     * returned list. An empty list is returned if the startVertex is not in the graph.
     */
    public List<String> getDependencyByDepthFirst(String startVertex)
    {
        // Add to the output list and also keep a stack of the nodes so that the dependencies are maintained
        LinkedList outputList = new LinkedList();
        LinkedList depthFirstStack = new LinkedList();
        Map visitedVertex = new Hashtable();

        // Initially mark ALL the vertices as 'unvisited' in the traversal for each invocation of this method.
        Iterator vertices = adjacencyMap.keySet().iterator();
        while (vertices.hasNext())
        {
            String vertex = (String) vertices.next();
            visitedVertex.put(vertex, false);
        }

        // The stack is shared across the recursive calls and is not returned.
        depthFirstTraversal(outputList, depthFirstStack, startVertex, (Hashtable) visitedVertex);
        return outputList;
    }

    /**
     * Visits 'startVertex' if it is known and not yet visited, recursing into its unvisited targets and adding each
     * vertex to 'returnList' after its targets.
     */
    private void depthFirstTraversal(List returnList, LinkedList stack, String startVertex, Hashtable visitedVertex)
    {
        // An unknown vertex has a null flag and is skipped, which is what makes the result empty
        // for a start that is not in the graph.
        if ((visitedVertex.get(startVertex) == null) || ((Boolean) visitedVertex.get(startVertex)).booleanValue())
        {
            return;
        }
        stack.add(0, startVertex);
        visitedVertex.put(startVertex, true);

        while (!stack.isEmpty())
        {
            String currVertex = (String) stack.remove(0);
            LinkedList childValue = adjacencyMap.get(currVertex);
            Iterator childIter = childValue.iterator();
            while (childIter.hasNext())
            {
                String targetVertex = (String) childIter.next();

                // If the target vertex has NOT been visited yet, traverse it first.
                if (!((Boolean) visitedVertex.get(targetVertex)).booleanValue())
                {
                    depthFirstTraversal(returnList, stack, targetVertex, visitedVertex);
                }
            }
            // Added after its unvisited targets have recursed, so dependencies come before
            // dependents. For edges a->b and b->c, starting at a gives [c, b, a].
            returnList.add(currVertex);
        }
    }

    /** For DEBUGGING ONLY */
    public void printGraph()
    {
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = adjacencyMap.keySet().iterator(); iter.hasNext();)
        {
            String vertex = (String) iter.next();
            buffer.append(vertex + "\t\t-->");
            LinkedList childValue = adjacencyMap.get(vertex);
            for (Iterator iterator = childValue.iterator(); iterator.hasNext();)
            {
                String targetVertex = (String) iterator.next();
                buffer.append("\t[" + targetVertex + "]\t-->");
            }
            buffer.append("\n");
        }
        LOGGER.debug(buffer.toString());
    }

    public void reset()
    {
        // Clears the graph in place when possible, so anything holding the existing table sees it
        // empty.
        if (null != adjacencyMap)
        {
            adjacencyMap.clear();
        }
        else
        {
            adjacencyMap = new Hashtable<>();
        }
    }
}
