package RalviVio;

/**
 * Stand-in for the front end's internal operation call (such as "rsbGetInfo?name=api.rsc", the
 * info of an API script). The REST/OData front end that runs API scripts is the host's part and
 * not in this program, so there is no script info to give: each call answers no rows.
 */
class InfoRequest {
  InfoRequest(CacheContext context) {
  }

  ResultRow[] query(String operation, ResultRow input) throws ApiException {
    return new ResultRow[0];
  }
}
