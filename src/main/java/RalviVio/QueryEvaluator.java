package RalviVio;

import java.util.List;

/**
 * A data source that tells how much of a query it can run itself.
 */
public interface QueryEvaluator {
  enum Status { Complete, Partial, Unsupported }

  /**
   * What a data source can do with a query: all of it, part of it (the parts it cannot do, and
   * what it resolved), or none of it.
   */
  final class Evaluation {
    private final Status status;
    private final List<Object> unsupported;
    private final Object resolved;

    public Evaluation(Status status, List<Object> unsupported, Object resolved) {
      this.status = status;
      this.unsupported = unsupported;
      this.resolved = resolved;
    }

    public Status getStatus() {
      return status;
    }

    public List<Object> getUnsupported() {
      return unsupported;
    }

    public Object getResolved() {
      return resolved;
    }
  }

  Evaluation evaluate(ResultNode query) throws Exception;
}
