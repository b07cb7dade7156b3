/*
 * A mutable DataItem that keeps text, a kind, a field description and a list of names in public
 * fields. The getters and setters read and write those same fields, so a value assigned directly
 * is also what the getter returns.
 */
package RalviVio;

import java.util.List;

public class DataEntry implements DataItem {
    public String text = "";
    public DescribeUtil.Kind kind = DescribeUtil.Kind.UNKNOWN;
    /**
     * key and names start as null until a setter or direct assignment fills them, while text and
     * kind start with non-null defaults.
     */
    public FieldDescription key = null;
    public List<String> names = null;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public DescribeUtil.Kind getKind() {
        return kind;
    }

    @Override
    public FieldDescription getKey() {
        return key;
    }

    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setKind(DescribeUtil.Kind kind) {
        this.kind = kind;
    }

    @Override
    public void setKey(FieldDescription key) {
        this.key = key;
    }

    @Override
    public void setNames(List<String> names) {
        this.names = names;
    }
}
