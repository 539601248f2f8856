/*
 * Describes one argument of a command template as a key, the source the argument draws on and an
 * optional value, and getValueType maps each source to the kind of value it carries. The copy
 * constructors keep the key and source, and one of them swaps in a new value. No setter changes a
 * field after construction.
 */
package oracle.goldengate.eventhandler.command;

public final class CommandArgument
{
    /**
     * Command Argument Source Type
     */
    enum SourceType
    {
        UUID,
        TableName,
        DataFileName,
        DataFileDir,
        Offset,
        CountOperations,
        CountInserts,
        CountUpdates,
        CountDeletes,
        CountTruncates,
        Format,
        DataFileDirandName
    }
    
    private String key;
    
    private SourceType type;
    
    /**
     * Null when built through the two-argument constructor; the copy constructors share this
     * reference rather than copying the object.
     */
    private Object value;
    
    public CommandArgument(String key, SourceType type)
    {
        this(key, type, null);
    }
    
    public CommandArgument(String key, SourceType type, Object value)
    {
        this.key = key;
        this.type = type;
        this.value = value;
    }
    
    public CommandArgument(CommandArgument ca)
    {
        this.key = ca.key;
        this.type = ca.type;
        this.value = ca.value;
    }
    
    public CommandArgument(CommandArgument ca, Object value)
    {
        this.key = ca.key;
        this.type = ca.type;
        this.value = value;
    }
    
    public String getKey()
    {
        return key;
    }
    
    public SourceType getType()
    {
        return type;
    }
    
    /**
     * Value types supported by Command Arguments
     */
    public enum ValueType
    {
        STRING, INTEGER, LONG
    }
    
    public ValueType getValueType()
    {
        ValueType valueType;
        // UUID and Offset map to LONG and the five Count sources map to INTEGER; every other
        // source, for example TableName or DataFileDirandName, falls to STRING.
        switch (getType())
        {
            case UUID:
            case Offset:
                valueType = ValueType.LONG;
                break;
            case CountOperations:
            case CountInserts:
            case CountUpdates:
            case CountDeletes:
            case CountTruncates:
                valueType = ValueType.INTEGER;
                break;
            default:
                valueType = ValueType.STRING;
        }
        
        return valueType;
    }
    
    public Object getValue()
    {
        return value;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // A missing value prints as the text null, e.g. Name(k)  Type(Offset) Value(null).
        sb.append("Name(").append(key).append(")  Type(").append(type)
                .append(") Value(").append(value == null ? "null" : value.toString()).append(")");
        return sb.toString();
    }
}
