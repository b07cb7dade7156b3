/*
 * Maps a context and start node to the ResultNode array resolved from them.
 */
package RalviVio;

public interface NodeResolver
{
    ResultNode[] resolve(ResolveContext context, ResultNode startNode)
        throws FunctionException;
}
