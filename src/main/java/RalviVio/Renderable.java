package RalviVio;

/**
 * The handler of a script tag: it runs the tag in a context (render, also called evaluate) and
 * writes it out as source code (writeTo, also called accept). A handler implements one name of
 * each pair.
 */
public interface Renderable {
  default void render(CacheContext context) throws FunctionException {
    evaluate(context);
  }

  default void evaluate(CacheContext context) throws FunctionException {
    render(context);
  }

  default void writeTo(CodeGenerator generator) throws FunctionException {
    accept(generator);
  }

  default void accept(CodeGenerator generator) throws FunctionException {
    writeTo(generator);
  }
}
