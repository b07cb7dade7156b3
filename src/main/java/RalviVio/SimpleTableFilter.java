/*
 * Expression filter for table references: matches simple tables whose name TableNameChecker
 * accepts, treats any nested query or nested join as matching in matchesAny, and rewrites a name
 * into a new QualifiedName with the same catalog, schema and name.
 */
package RalviVio;

 final class SimpleTableFilter implements ExprFilter
    {
        @Override
        public QualifiedName rewrite(QualifiedName target)
        {
            return new QualifiedName(target.getCatalog(), target.getSchema(), target.getName());
        }
        
        @Override
        public boolean matches(QualifiedName target, TableSourceType source)
        {
            return TableSourceType.SimpleTable == source &&
                TableNameChecker.accepts(target.getName()); 
        }

        @Override
        public boolean matchesAny(QualifiedName target, TableSourceType source)
        {
            return TableSourceType.NestedQuery == source ||
                TableSourceType.NestedJoin == source; 
        }        
    }
