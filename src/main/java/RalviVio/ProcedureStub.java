package RalviVio;

/**
 * Adds no members; behaves as ParsedStatement.
 */
class ProcedureStub extends ParsedStatement
{
}
