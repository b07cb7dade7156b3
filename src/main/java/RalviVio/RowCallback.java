/*
 * Callback that handles one attribute record within a cache context.
 */
package RalviVio;

interface RowCallback
{
  void process(CacheContext context, AttributeRecord rec) throws ApiException;
  
}
