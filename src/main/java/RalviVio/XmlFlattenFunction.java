/*
 * Implements a scalar function that takes an XML string, an XPath and an optional separator, and
 * returns the flattened text built by one XmlExtractor shared by all instances.
 */
package RalviVio;

public class XmlFlattenFunction extends ScalarFunction implements Function {
    private static final XmlExtractor extractor = new XmlExtractor();

    @Override
    public String getDescription() {
        return "<rsb:info title='XML_EXTRACT(xml, xpath [, separator])' desc='Extracts an XML document " + "using the specified XPath to flatten the XML. A comma is used to separate the outputs by default, " + "but this can be changed by specifying the third parameter.'>" + "<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />" + "<input name='xml' desc='The XML document to extract.' required='true'/>" + "<input name='xpath' desc='The XPath used to select the nodes. The nodes selected will be returned in a token-separated list.' required='true'/>" + "<input name='separator' desc='The optional token used to separate the items in " + "the flattened response. If this is not specified, the separator will be a comma.' " + "default=','/>" + "<output desc='The result of adding the specified parameter value to the attribute value.' xsi:type='string'/>" + "</rsb:info>";
    }

    @Override
    public String evaluate(final String[] args) throws FunctionException {
        // Fewer than two arguments means the XML or the XPath is missing, so the call fails before
        // any extraction.
        if (args.length < 2) {
            throw ErrorFactory.createException("FLATTENXML", "You must set at least two parameters.", new Object[0]);
        }

        // Copies every argument after the XML into its own array, so the extractor gets the XPath
        // first and the optional separator second; any extra arguments are passed along too.
        String[] parameters = new String[args.length - 1];

        for (int i = 1; i < args.length; i++) {
            parameters[i - 1] = args[i];
        }

        return extractor.extract(args[0], parameters);
    }
}
