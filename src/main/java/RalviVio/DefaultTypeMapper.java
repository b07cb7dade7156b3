package RalviVio;

class DefaultTypeMapper extends BaseTypeMapper {
  public DefaultTypeMapper() {
    super(AUTOMATIC_TYPE_NAME);
  }
  protected DefaultTypeMapper(String name) {
    super(name);
  }

  @Override
  public int resolveType(FunctionExpr function, Expression operand) {
    // Keeps the base mapper's result only when it is 3; every other type code becomes 8.
    int udtype = super.resolveType(function, operand);
    switch (udtype) {
      case 3:
        return udtype;

      default:
        return 8;
    }
  }
}
