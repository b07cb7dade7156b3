/*
 * Builds an rsb:notnull condition from a tag's attributes: attr and item are compiled into
 * expressions and action is kept as text. A tag with any other attribute, or with neither attr nor
 * item, is rejected with a RuleException.
 */
package RalviVio;

import java.util.Enumeration;

class NotNullRule
    extends RsbIfTag
{
    public NotNullRule(TagNode tagNode) throws RuleException
    {
        this.tagNode = tagNode;
        elseElement = null;
        int numOfAttributes = 0;
        // Loops until the enumeration is exhausted; attribute names are matched without regard to
        // case.
        Enumeration attrEnum = this.tagNode.attributes.elements();
        do
        {
            if(!attrEnum.hasMoreElements())
                break;
            XmlAttribute attr = (XmlAttribute)attrEnum.nextElement();
            String name = attr.getName();
            String value = attr.getValue();
            if(name.equalsIgnoreCase("attr"))
                attrExpr = new FormatterExpressionParser(value, this.tagNode);
            else
            if(name.equalsIgnoreCase("action"))
                action = value;
            else
            if(name.equalsIgnoreCase("item"))
                itemExpr = new FormatterExpressionParser(value, this.tagNode);
            else
                throw new RuleException("rsb:notnull", "Unknown attribute " + name + ".", this.tagNode);
            numOfAttributes++;
        } while(true);
        operator = "notnull";
        if(attrExpr == null && itemExpr == null)
            throw new RuleException("rsb:notnull", "Attribute 'attr' must be specified for rsb:notnull.", this.tagNode);
        else
            return;
    }
}
