package RalviVio;

/**
 * A handler the REST/OData front end hands a document request to: it begins the document, is
 * given each resource item (the odata:* attributes of an action, table or singleton), ends the
 * document, or answers an error in its place.
 */
public interface OdataHandler {
  void beginDocument(CacheContext context) throws ApiException;

  void dispatchResource(CacheContext context, AttributeRecord item) throws ApiException;

  void endDocument(CacheContext context) throws ApiException;

  void handleError(CacheContext context, ApiException error) throws ApiException;
}
