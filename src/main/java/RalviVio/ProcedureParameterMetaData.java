/*
 * Answers JDBC-style parameter metadata for a stored procedure by delegating to ProcedureInfo.
 * Each call converts the 1-based JDBC index to the 0-based index the procedure uses and turns its
 * FunctionException into SqlException. Each index-taking getter except isSigned first runs
 * checkParameterIndex against the current count. A separate local array of parameter types is
 * sized to that count and replaced whenever setParameterCount changes it.
 */
package RalviVio;

import java.sql.SQLException;

public abstract class ProcedureParameterMetaData
{
    ProcedureInfo procedure;
    private int parameterCount;
    private int[] parameterTypes;
    
    public ProcedureParameterMetaData(final ProcedureInfo procedure) {
        this.procedure = null;
        this.procedure = procedure;
        // The count starts at the procedure's full count; setParameterCount can lower it but not
        // exceed it.
        this.parameterCount = procedure.getParameterCount();
        this.parameterTypes = new int[this.parameterCount];
    }
    
    public String getParameterClassName(final int param) throws SQLException {
        this.checkParameterIndex(param);
        // The type comes from the procedure, not from the local types that
        // getParameterTypeOrDefault reads.
        return JdbcTypes.getClassName(this.getParameterType(param));
    }
    
    public int getParameterCount() throws SQLException {
        return this.parameterCount;
    }
    
    public int getParameterMode(final int param) throws SQLException {
        this.checkParameterIndex(param);
        try {
            final int retVal = this.procedure.getParameterDirection(param - 1);
            // Any direction other than 4 is reported as 1; only 4 passes through.
            if (retVal != 4) {
                return 1;
            }
            return 4;
        }
        catch (FunctionException e) {
            throw new SqlException(e.getMessage());
        }
    }
    
    public String getParameterName(final int param) throws SQLException {
        this.checkParameterIndex(param);
        try {
            return this.procedure.getParameterName(param - 1);
        }
        catch (Exception e) {
            throw new SqlException(e.getMessage());
        }
    }
    
    public int getParameterType(final int param) throws SQLException {
        this.checkParameterIndex(param);
        try {
            return this.procedure.getParameterType(param - 1);
        }
        catch (FunctionException e) {
            throw new SqlException(e.getMessage());
        }
    }
    
    public String getParameterTypeName(final int param) throws SQLException {
        this.checkParameterIndex(param);
        // getParameterType checks the index again and may throw SqlException before the name
        // lookup.
        final int t = this.getParameterType(param);
        try {
            return JdbcTypes.getTypeName(t);
        }
        catch (FunctionException e) {
            throw new SqlException(ExceptionUtils.getMessage(e));
        }
    }
    
    public int getPrecision(final int param) throws SQLException {
        this.checkParameterIndex(param);
        try {
            return this.procedure.getPrecision(param - 1);
        }
        catch (FunctionException e) {
            throw new SqlException(e.getMessage());
        }
    }
    
    public int getScale(final int param) throws SQLException {
        this.checkParameterIndex(param);
        try {
            return this.procedure.getScale(param - 1);
        }
        catch (FunctionException e) {
            throw new SqlException(e.getMessage());
        }
    }
    
    public int isNullable(final int param) throws SQLException {
        this.checkParameterIndex(param);
        try {
            // true maps to 1 and false maps to 0.
            return this.procedure.isNullable(param - 1) ? 1 : 0;
        }
        catch (FunctionException e) {
            throw new SqlException(e.getMessage());
        }
    }
    
    /**
     * This is a fixed answer, and the index is not checked.
     */
    public boolean isSigned(final int param) throws SQLException {
        return false;
    }
    
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return false;
    }
    
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return null;
    }
    
    void setParameterCount(final int value) throws SQLException {
        // Zero is accepted and leaves every index out of range, since checkParameterIndex needs at
        // least 1.
        if (value < 0 || value > this.procedure.getParameterCount()) {
            throw new SqlException(ErrorFactory.formatMessage("Procedure may have at most {0} parameters.", this.procedure.getParameterCount()));
        }
        this.parameterCount = value;
        // The new array discards every type set before, so types must be set after the count.
        this.parameterTypes = new int[value];
    }
    
    // Unset parameter types default to VARCHAR (12).
    int getParameterTypeOrDefault(final int param) throws SQLException {
        this.checkParameterIndex(param);
        // New int arrays start at zero, so 0 means unset; after setParameterCount(2) with no
        // setParameterType, index 1 returns 12.
        if (this.parameterTypes[param - 1] == 0) {
            return 12;
        }
        return this.parameterTypes[param - 1];
    }
    
    void setParameterType(final int param, final int type) throws SQLException {
        this.checkParameterIndex(param);
        this.parameterTypes[param - 1] = type;
    }
    
    void checkParameterIndex(final int index) throws SQLException {
        // The bound comes from getParameterCount, so it follows setParameterCount; with 3
        // parameters, indexes 1 to 3 pass and 0 and 4 throw.
        final int count = this.getParameterCount();
        if (index < 1 || index > count) {
            throw new SqlException(ErrorFactory.formatMessage("Index [{0}] in the parameter metadata is out of range.", index));
        }
    }
}
