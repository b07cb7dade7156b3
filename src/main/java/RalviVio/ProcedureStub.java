package RalviVio;

/**
 * Adds no members; behaves as SqlStatementBase.
 */
class ProcedureStub extends SqlStatementBase
{
}
