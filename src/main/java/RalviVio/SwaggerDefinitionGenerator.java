/*
 * Turns a stream of resource records into a Swagger 2.0 JSON description of an OData-style API and
 * writes it to the response. beginDocument fills the document header into swaggerRoot and opens
 * the paths and definitions builders. dispatchResource is then called once per resource and adds
 * either a POST path for an action or a schema plus collection, count and keyed paths for a table
 * or singleton. endDocument closes both builders, splices them into the root with the error
 * schemas and security definitions, writes the bytes and resets all three builders. Because the
 * builders are instance fields shared across these calls, the calls must come in that order and
 * one instance builds one document at a time.
 */
package RalviVio;

import java.io.OutputStream;
import java.util.Vector;

public class SwaggerDefinitionGenerator implements OdataHandler
{
	/**
	 * Raw JSON spliced in as the "default" response of every operation; its $ref points at the
	 * _Error definition that endDocument adds.
	 */
	private static String DEFAULT_ERROR_SCHEMA = "{\"description\":\"Unexpected error\",\"schema\":{\"$ref\":\"#/definitions/_Error\"}}";
	/**
	 * Versions at or below 2.0 wrap responses in a "d" object (collections as d.results), while
	 * later versions use a top-level "value" array for collections; beginDocument may replace this
	 * from configuration.
	 */
	protected double odataVersion = 4.0;

	/**
	 * Holds the top-level object; paths and definitions are built in their own builders and
	 * spliced in as serialized JSON once complete.
	 */
	private JsonBuilder swaggerRoot = new JsonBuilder();
	private JsonBuilder paths = new JsonBuilder();
	private JsonBuilder definitions = new JsonBuilder();

	@Override
	public void beginDocument(CacheContext context) throws ApiException
	{
		// Make sure the header is set.
		if( context.getItem("_httpheaders") != null )
		{
			// The header is set only when the context carries an _httpheaders item; otherwise no
			// content type is set here.
			context.getItem("_httpheaders").set("Content-Type", "application/json;charset=utf-8");
		}

		// Determine the default version.
		if( !StringUtil.isNullOrEmpty(context.getConfig().getSetting("odata:defaultversion", true)) )
		{
			// A configured value such as "2.0" replaces the 4.0 default and switches every later
			// response schema to the d-wrapped form.
			odataVersion = StringUtil.parseDouble(context.getConfig().getSetting("odata:defaultversion", true), 4.0, StringUtil.numberFormat); 
		}

		// Get the title of the project.
		String title = "Swagger API";
		// Any failure while reading the project info is swallowed, so the title stays "Swagger
		// API"; an info:title of "Orders" gives "Orders Swagger API".
		try
		{
			ResultRow[] infos = new InfoRequest(context).query("rsbGetInfo?name=api.rsc", (ResultRow)null);
			if( infos != null && infos.length > 0 && !StringUtil.isNullOrEmpty(infos[0].getField("info:title")) )
			{
				title = infos[0].getField("info:title") + " " + title;
			}
		}
		catch( Exception ex )
		{
		}

		// Initialize the header part of the definitions.
		swaggerRoot.startObject().put("swagger", "2.0");

		JsonBuilder info = new JsonBuilder();
		info.startObject();
		info.put("title", title);
		info.put("version", "1.0.0");
		info.endObject();
		// The info object is serialized on its own and passed with false as the third argument,
		// the same form used elsewhere here to insert JSON and numbers without quoting.
		swaggerRoot.putValue("info", info.toString(), false);

		RequestInfo requestInfo = RequestContextHolder.current();
		if( requestInfo != null )
		{
			UrlInfo urlInfo = requestInfo.getUrlInfo();
			if( urlInfo != null )
			{
				// host, schemes and basePath are written only when a current request with URL info
				// exists; otherwise the document has none of them.
				swaggerRoot.put("host", urlInfo.getHeader("host"));
				// Any case of "on" in the https server variable gives "https"; any other value, or
				// none, gives "http".
				swaggerRoot.key("schemes").startArray().addValue(StringUtil.equalsIgnoreCase(urlInfo.getServerVariable("https"), "ON") ? "https" : "http").endArray();

				// The base path is the request path up to the last "$swagger", found
				// case-insensitively, with trailing slashes removed; "/api.rsc/$swagger" has the
				// match at index 9, leaving "/api.rsc/" and then "/api.rsc".
				String url = urlInfo.getPath();
				int idx = StringUtil.toLowerCase(url).lastIndexOf("$swagger");
				// A match at index 0 is not cut, so a path that starts with "$swagger" is kept
				// whole.
				if( idx > 0 ) url = url.substring(0, idx);
				while( url.endsWith("/") ) url = url.substring(0, url.length() - 1);
				// A path reduced to nothing, such as "/", produces no basePath entry.
				if( !StringUtil.isNullOrEmpty(url) ) swaggerRoot.put("basePath", url);
			}
		}

		swaggerRoot.key("consumes").startArray().addValue("application/json").endArray();
		swaggerRoot.key("produces").startArray().addValue("application/json").endArray();

		// Both objects stay open until endDocument so that each dispatchResource call can add
		// entries to them.
		paths.startObject();
		definitions.startObject();
	}

	@Override
	public void dispatchResource(CacheContext context, AttributeRecord item) throws ApiException
	{
		// The type is compared case-insensitively; a record with any other type, or none, adds
		// nothing to the document.
		String type = item.getAttribute("odata:type");
		if( StringUtil.equalsIgnoreCase("action", type) )
		{
			addActionPath(item);
		}
		else if( StringUtil.equalsIgnoreCase("singleton", type) )
		{
			addTablePaths(item, true);
		}
		else if( StringUtil.equalsIgnoreCase("table", type) )
		{
			addTablePaths(item, false);
		}
	}

	@Override
	public void endDocument(CacheContext context) throws ApiException
	{
		// Close the paths.
		paths.endObject();
		// paths must be closed before it is serialized, since its string is spliced into the root
		// as a finished object.
		swaggerRoot.putValue("paths", paths.toString(), false);

		// Initialize a schema for a standard error.
		definitions.key("_Error").startObject().put("type","object");
		// _Error holds a single "error" property that references _InError, giving the shape that
		// DEFAULT_ERROR_SCHEMA points to.
		definitions.key("properties").startObject().key("error").startObject().put("$ref","#/definitions/_InError").endObject().endObject().endObject();

		// Initialize a sub-schema for a standard error.
		definitions.key("_InError").startObject().put("type","object");
		// _InError has string "code" and "message" properties; the three closing calls on the next
		// line end message, properties and _InError in that order.
		definitions.key("properties").startObject().key("code").startObject().put("type","string").endObject();
		definitions.key("message").startObject().put("type","string").endObject().endObject().endObject();

		// Write the definitions.
		definitions.endObject();
		// The error schemas are added after every table schema written by dispatchResource, so
		// they come last in the definitions object.
		swaggerRoot.putValue("definitions", definitions.toString(), false);

		// Add the security definitions.
		swaggerRoot.key("securityDefinitions").startObject();
		swaggerRoot.key("basic").startObject().put("type","basic").endObject();
		swaggerRoot.key("authtoken_header").startObject().put("type","apiKey").put("in","header").put("name",AuthParams.tokenHeaderName).endObject();
		swaggerRoot.key("authtoken_query").startObject().put("type","apiKey").put("in","query").put("name","@" + AuthParams.tokenQueryName).endObject();
		// The first endObject closes securityDefinitions and the second closes the root document.
		swaggerRoot.endObject().endObject();

		// Write the body.
		writeBody(context, StringUtil.toBytes(swaggerRoot.toString()));

		// All three builders are reset after the write so that the same instance can build the
		// next document from an empty state.
		paths.reset();
		definitions.reset();
		swaggerRoot.reset();
	}

	@Override
	public void handleError(CacheContext context, ApiException error) throws ApiException
	{
		RequestInfo requestInfo = RequestContextHolder.current();
		if( requestInfo != null )
		{
			// Anything already buffered in the request output is discarded, so a partial document
			// is not sent along with the error.
			requestInfo.getOutput().clear();
		}
	}

	/**
	 * Each action becomes a POST path "/" + action whose parameters come from parallel attribute
	 * lists, with entry i of every odata:p* list belonging to the i-th name in odata:pname.
	 */
	private void addActionPath(AttributeRecord item) throws ApiException
	{
		Vector names = item.getAttributeValues("odata:pname", false);
		String action = item.getAttribute("odata:action");

		// Build the definition of the action path.
		JsonBuilder operation = new JsonBuilder();
		operation.startObject().key("post").startObject();
		operation.put("summary", item.getAttribute("odata:description"));
		operation.put("description", item.getAttribute("odata:description"));
		operation.key("tags").startArray().addValue(action).endArray();

		JsonBuilder inputProps = null;
		JsonBuilder requiredNames = null;
		JsonBuilder outputProps = null;

		// Retrieve parameter details for the action.
		if( names != null && names.size() > 0 )
		{
			for( int i=0; i < names.size(); i++ )
			{
				String name = (String)names.get(i);
				// A missing or unreadable entry comes back as null, so required falls back to
				// false and description, mode and default are null.
				boolean required = StringUtil.parseBoolean(getIndexedValue(item, "odata:prequired", i), false);
				String description = getIndexedValue(item, "odata:pdescription", i);
				String mode = getIndexedValue(item, "odata:pmode", i);
				String defaultValue = getIndexedValue(item, "odata:pdefault", i);

				// Add the parameter to the action body.
				if( StringUtil.equalsIgnoreCase(mode, "input") )
				{
					// The builders are created lazily, so a null builder later means no parameter
					// of that mode exists; modes other than input or output are ignored, and every
					// parameter is typed as string.
					if( inputProps == null ) inputProps = new JsonBuilder();
					inputProps.key(name).startObject().put("type","string").put("description", description);

					if( required )
					{
						// Unlike the table schema's list, this list is started without its own
						// brackets; the brackets are added when it is spliced into the body
						// schema.
						if( requiredNames == null ) requiredNames = new JsonBuilder();
						requiredNames.addValue(name);
					}

					// Write any default value.
					if( !StringUtil.isNullOrEmpty(defaultValue) ) inputProps.put("default", defaultValue);

					inputProps.endObject();
				}
				else if( StringUtil.equalsIgnoreCase(mode, "output") )
				{
					if( outputProps == null ) outputProps = new JsonBuilder();
					outputProps.key(name).startObject().put("type","string").put("description", description).endObject();
				}
			}
		}

		// Write the body details for the action.
		if( inputProps != null )
		{
			// All input parameters are carried in one body parameter named "body" whose schema is
			// an object with one property per input.
			operation.key("parameters").startArray().startObject().put("name","body").put("in","body");
			// The body is marked required only when at least one input parameter is required.
			if( requiredNames != null ) operation.putValue("required","true", false);
			operation.key("schema").startObject().put("type", "object");

			// Include the required names.
			if( requiredNames != null ) operation.key("required").startArray().appendRaw(requiredNames.toString()).endArray();

			// Include the property names.
			operation.key("properties").startObject().appendRaw(inputProps.toString()).endObject().endObject().endObject().endArray();
		}

		// Write the success outcome and the error details.
		operation.key("responses").startObject().key("200").startObject();
		operation.put("description", "The action result");
		// Output parameters describe the result as an array of objects, each with one string
		// property per output; with no outputs the 200 response has no schema.
		if( outputProps != null )
		{
			// Supply the output schema.
			operation.key("schema").startObject().put("type","array").key("items").startObject().put("type", "object").key("properties").startObject();
			operation.appendRaw(outputProps.toString()).endObject().endObject().endObject();
		}
		// This closes the 200 response, adds the shared error response as "default", and then
		// closes responses.
		operation.endObject().putValue("default", DEFAULT_ERROR_SCHEMA, false).endObject();

		// Add the security definitions.
		addSecurityDefinitions(operation);

		// These close the post object and the path object; action "SendMail" is stored under the
		// path "/SendMail".
		operation.endObject().endObject();
		paths.putValue("/" + action, operation.toString(), false);
	}

	/**
	 * Writes the table's column schema to definitions, then its paths: "/table", "/table/$count"
	 * and, for entity sets with key columns, a keyed path and its "/{propertyName}/$value" form;
	 * singletons take delete and put on the base path instead.
	 */
	private void addTablePaths(AttributeRecord item, boolean singleton) throws ApiException
	{
		Vector columnNames = item.getAttributeValues("odata:cname", false);
		String table = item.getAttribute("odata:table");
		// The methods attribute is a comma-separated list such as "get,post"; each entry is
		// matched case-insensitively further down.
		String[] methods = StringUtil.split(item.getAttribute("odata:methods"), true, ",", true);

		// Make sure there is a table name and valid methods.
		if( columnNames != null && columnNames.size() > 0 && methods != null && methods.length > 0 && table != null )
		{
			// This branch runs only when the record has columns, methods and a table name;
			// otherwise nothing is added for it. The two vectors hold each key column's name and
			// data type at the same index, in column order.
			Vector keyNames = new Vector();
			Vector keyTypes = new Vector();

			JsonBuilder schema = new JsonBuilder();
			JsonBuilder requiredKeys = null;

			JsonBuilder keyParams = null;

			schema.startObject().put("type","object");
			schema.key("properties").startObject();

			// Define tempoary types.
			String[] types = new String[2];

			// This loops through all columns and creates a field definition in the schema.
			for( int i=0; i < columnNames.size(); i++ )
			{
				// The normalized name is used both as the schema property name and for the key
				// path parameters built from keyNames.
				String colName = NameUtil.normalize((String)columnNames.get(i));
				boolean isKey = StringUtil.parseBoolean(getIndexedValue(item, "odata:iskey", i), false);
				// Columns are nullable and not keys unless stated, and a missing size gives -1,
				// which leaves out maxLength.
				boolean isNullable = StringUtil.parseBoolean(getIndexedValue(item, "odata:isnullable", i), true);
				String dataType = getIndexedValue(item, "odata:cdatatype", i);
				int maxLength = StringUtil.parseInt(getIndexedValue(item, "odata:csize", i), -1);
				String colDescription = getIndexedValue(item, "odata:cdescription", i);

				schema.key(colName).startObject();
				schema.put("description", colDescription);

				// Translate the odata type to a swagger type.
				mapSwaggerType(dataType, types);
				// The types array is reused for every column; slot 0 is the Swagger type and slot
				// 1 the format, which is null when there is none.
				schema.put("type", types[0]);
				if( types[1] != null ) schema.put("format", types[1]);

				// Add maximum length if needed.
				if( maxLength > -1 ) schema.putValue("maxLength", StringUtil.valueOf(maxLength),false);

				// Include a required field if the column is a key or non-nullable.
				if( !isNullable || isKey )
				{
					// A column lands in the required list when it is a key or not nullable, so a
					// nullable non-key column is never listed; the array is opened only on the
					// first such column.
					if( requiredKeys == null )
					{
						requiredKeys = new JsonBuilder();
						requiredKeys.startArray();
					}

					requiredKeys.addValue(colName);
				}

				schema.endObject();

				// Save all keys.
				if( isKey )
				{
					keyNames.add(colName);
					keyTypes.add(dataType);
				}
			}

			schema.endObject();

			// If there are any required columns then add the required array.
			if( requiredKeys != null )
			{
				requiredKeys.endArray();
				// The required array is added after the properties object has closed, so it sits
				// beside properties inside the schema.
				schema.key("required").appendRaw(requiredKeys.toString());
			}

			schema.endObject();
			// The schema is stored under the table name, which every operation then references as
			// "#/definitions/" + table.
			definitions.putValue(table, schema.toString(), false);

			// Define the base path for the table.
			JsonBuilder operation = new JsonBuilder();
			// One object gathers every listed method for the "/table" path, each method as its own
			// key.
			operation.startObject();

			for( int i=0; i < methods.length; i++ )
			{
				// Collection GET takes the standard query options and returns a list of table
				// entities.
				if( StringUtil.equalsIgnoreCase(methods[i], "get") )
				{
					operation.key("get").startObject();
					operation.put("summary", "Return " + table);
					operation.put("description", "Returns records from the " + table + " entity that match the specified query parameters.  All records will be returned when no parameters are specified.");
					operation.key("tags").startArray().addValue(table).endArray();
					operation.put("operationId", "getAll" + table);

					// Add query options for the get.
					operation.key("parameters").startArray();
					operation.startObject().put("name","$select").put("in","query").put("type","string").put("description","A comma-separated list of properties to include in the results. When this field is left empty, all properties will be returned.").endObject();
					operation.startObject().put("name","$orderby").put("in","query").put("type","string").put("description","Order the results by this property in ascending or descending order.  Example for ascending: 'Name ASC' Example for descending: 'Name DESC'").endObject();
					operation.startObject().put("name","$top").put("in","query").put("type","integer").put("description","The number of results to return.").endObject();
					operation.startObject().put("name","$skip").put("in","query").put("type","integer").put("description","This is the offset of results to skip when returning results.").endObject();
					operation.startObject().put("name","$count").put("in","query").put("type","boolean").put("description","When set, the results will return a count of results and not the actual results.").endObject();
					operation.startObject().put("name","$filter").put("in","query").put("type","string").put("description","Use this to filter the results by specific property values. For example, you can use the following filter to retrieve records with the name 'John': $filter=Name eq 'John'").endObject();
					operation.endArray();

					// Define the success the outcome.
					operation.key("responses").startObject();
					operation.key("200").startObject();
					operation.put("description", table + " response");
					operation.key("schema").startObject();
					operation.put("type", "object");
					operation.key("properties").startObject();

					// At version 2.0 or below, the list sits at d.results inside an object; above
					// 2.0 it sits directly under "value".
					if( odataVersion <= 2.0 )
					{
						operation.key("d").startObject().put("type", "object");
						operation.key("properties").startObject().key("results");
					}
					else operation.key("value");

					operation.startObject().put("type","array").key("items").startObject().put("$ref","#/definitions/" + table).endObject().endObject();

					// This closes the "d" object and its properties, which are opened only for
					// version 2.0 or below, keeping the nesting balanced.
					if( odataVersion <= 2.0 ) operation.endObject().endObject();

					operation.endObject().endObject().endObject();

					operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
					operation.endObject();

					// Add the security definitions.
					addSecurityDefinitions(operation);

					operation.endObject();
				}
				else if( StringUtil.equalsIgnoreCase(methods[i], "post") )
				{
					// POST takes the entity as a required body parameter and answers 201 with the
					// created entity, wrapped in "d" at version 2.0 or below.
					operation.key("post").startObject();
					operation.put("summary", "Create " + table);
					operation.put("description", "Creates a new " + table + " object with the specified parameters.");
					operation.key("tags").startArray().addValue(table).endArray();
					operation.put("operationId", "create" + table);

					// Add the schema for the insert.
					operation.key("parameters").startArray().startObject();
					operation.put("name",table).put("in","body").putValue("required", "true",false).put("description","The " + table + " entity to post");
					operation.key("schema").startObject().put("$ref","#/definitions/" + table).endObject();
					operation.endObject().endArray();

					// Define the success the outcome.
					operation.key("responses").startObject();
					operation.key("201").startObject();
					operation.put("description", table + " created");
					operation.key("schema").startObject();
					if( odataVersion <= 2.0 )
					{
						operation.put("type", "object");
						operation.key("properties").startObject().key("d").startObject();
					}
					operation.put("$ref","#/definitions/" + table);
					if( odataVersion <= 2.0 ) operation.endObject().endObject();
					operation.endObject().endObject();

					operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
					operation.endObject();

					// Add the security definitions.
					addSecurityDefinitions(operation);

					operation.endObject();
				}
				else if( singleton && StringUtil.equalsIgnoreCase(methods[i], "delete") )
				{
					// DELETE and PUT go on the base path only for singletons; entity sets get them
					// on the keyed path instead.
					operation.key("delete").startObject();
					operation.put("summary", "Delete " + table);
					operation.put("description", "Deletes the specified " + table + " object.");
					operation.key("tags").startArray().addValue(table).endArray();
					operation.put("operationId", "delete" + table);
					// A singleton needs no key, so the parameter list is empty.
					operation.key("parameters").startArray().endArray();

					// Define the success the outcome.
					operation.key("responses").startObject().key("204").startObject().put("description", table + " deleted").endObject();

					operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
					operation.endObject();

					// Add the security definitions.
					addSecurityDefinitions(operation);

					operation.endObject();
				}
				else if( singleton && StringUtil.equalsIgnoreCase(methods[i], "put") )
				{
					operation.key("put").startObject();
					operation.put("summary", "Update " + table);
					operation.put("description", "Updates the specified " + table + " object.");
					operation.key("tags").startArray().addValue(table).endArray();
					operation.put("operationId", "update" + table);

					// Add the schema for the update.
					operation.key("parameters").startArray().startObject();
					operation.put("name", table).put("in", "body").putValue("required", "true", false).put("description", "The " + table + " entity to update.");
					operation.key("schema").startObject().put("$ref", "#/definitions/" + table).endObject();
					operation.endObject().endArray();

					// Define the success the outcome.
					operation.key("responses").startObject().key("204").startObject().put("description", table + " updated").endObject();

					operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
					operation.endObject();

					// Add the security definitions.
					addSecurityDefinitions(operation);

					operation.endObject();
				}
			}

			operation.endObject();
			// The "/table" entry is written even when no listed method matched, in which case it
			// is an empty object.
			paths.putValue("/" + table, operation.toString(), false);

			// Check for a count and add it.
			for( int i=0; i < methods.length; i++ )
			{
				if( StringUtil.equalsIgnoreCase(methods[i], "get") )
				{
					// The same builder is reset and reused; a count path exists only when "get" is
					// listed and takes only $filter.
					operation.reset().startObject().key("get").startObject();
					operation.put("summary", "Return count of " + table);
					operation.put("description", "Returns count of records from the " + table + " entity that match the specified query parameters.  All count will be returned when no parameters are specified.");
					operation.key("tags").startArray().addValue(table).endArray();
					operation.put("operationId", "get" + table + "Count");
					operation.key("parameters").startArray();
					operation.startObject().put("name","$filter").put("in","query").put("type","string").put("description","Use this to filter the results by specific property values. For example, you can use the following filter to retrieve records with the name 'John': $filter=Name eq 'John'").endObject();
					operation.endArray();

					// Define the success the outcome.
					operation.key("produces").startArray().addValue("text/plain; charset=utf-8").endArray();
					operation.key("responses").startObject();
					operation.key("200").startObject();
					operation.put("description", "The count");
					operation.key("schema").startObject();
					// The count is described as an int32-formatted string and is served as plain
					// text through the operation-level produces.
					operation.put("type", "string").put("format", "int32");
					operation.endObject().endObject();

					operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
					operation.endObject();

					// Add the security definitions.
					addSecurityDefinitions(operation);

					// Done, so close it.
					operation.endObject().endObject();

					paths.putValue("/" + table + "/$count", operation.toString(), false);
				}
			}

			// Define a parameterized call for singular retrieval if there are keys for the entity set.
			if( !singleton && keyNames.size() > 0 )
			{
				// The keyed path lists each key as a quoted placeholder: key Id gives
				// "/Orders('{Id}')", while keys A and B give "/Orders(A='{A}',B='{B}')", since
				// names are written only when there are two or more keys.
				String keyPath = "/" + table + "(";
				keyParams = new JsonBuilder();

				for( int i=0; i < keyNames.size(); i++ )
				{
					// Build the path portion and the parameter definition.
					String keyName = (String)keyNames.get(i);

					// keyParams holds one path parameter object per key, with no array brackets of
					// its own, and is spliced into the parameter list of each keyed operation.
					keyParams.startObject();
					keyParams.put("name", keyName).put("in", "path").put("description", "The key " + keyName).putValue("required", "true", false);

					// Each key parameter takes the Swagger type and format mapped from its
					// column's data type.
					mapSwaggerType((String)keyTypes.get(i), types);
					keyParams.put("type", types[0]);
					if( types[1] != null ) keyParams.put("format", types[1]);

					keyParams.endObject();

					// Define the path portion .
					if( keyNames.size() > 1 ) keyPath = keyPath + keyName + "=";
					keyPath = keyPath + "'{" + keyName +"}',";
				}

				// Finish the path portion.
				String keyedPath = keyPath.substring(0, keyPath.length() - 1) + ")";

				// Now define the paths
				operation.reset().startObject();

				for( int i=0; i < methods.length; i++ )
				{
					// Keyed GET returns a single entity, takes the key parameters plus $select,
					// and wraps the result in "d" at version 2.0 or below.
					if( StringUtil.equalsIgnoreCase(methods[i], "get") )
					{
						operation.key("get").startObject();
						operation.put("summary", "Return a single " + table);
						operation.put("description", "Returns a single " + table + " object using the specified key.");
						operation.key("tags").startArray().addValue(table).endArray();
						operation.put("operationId", "get" + table);
						operation.key("parameters").startArray();

						// Write the parameters into the list.
						operation.appendRaw(keyParams.toString());

						operation.startObject().put("name","$select").put("in","query").put("type","string").put("description","Select structural property").endObject();
						operation.endArray();

						// Write the results.
						operation.key("responses").startObject();
						operation.key("200").startObject();
						operation.put("description", table + " response");
						operation.key("schema").startObject();

						if( odataVersion <= 2.0 )
						{
							operation.put("type", "object");
							operation.key("properties").startObject().key("d").startObject();
						}

						operation.put("$ref", "#/definitions/" + table);
						if( odataVersion <= 2.0 ) operation.endObject().endObject();
						operation.endObject().endObject();

						operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
						operation.endObject();

						// Add the security definitions.
						addSecurityDefinitions(operation);

						operation.endObject();
					}
					else if( StringUtil.equalsIgnoreCase(methods[i], "delete") )
					{
						// Keyed DELETE needs only the key parameters and answers 204 with no body.
						operation.key("delete").startObject();
						operation.put("summary", "Delete " + table);
						operation.put("description", "Deletes the specified " + table + " object.");
						operation.key("tags").startArray().addValue(table).endArray();
						operation.put("operationId", "delete" + table);
						operation.key("parameters").startArray();
						operation.appendRaw(keyParams.toString());
						operation.endArray();

						// Define the success the outcome.
						operation.key("responses").startObject().key("204").startObject().put("description", table + " deleted").endObject();

						operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
						operation.endObject();

						// Add the security definitions.
						addSecurityDefinitions(operation);

						operation.endObject();
					}
					else if( StringUtil.equalsIgnoreCase(methods[i], "put") )
					{
						// Keyed PUT takes the key parameters plus the entity as a body parameter,
						// and describes both a 200 response with the entity and a 204 response
						// with no body.
						operation.key("put").startObject();
						operation.put("summary", "Update " + table);
						operation.put("description", "Updates the specified " + table + " object.");
						operation.key("tags").startArray().addValue(table).endArray();
						operation.put("operationId","update" + table);

						// Add parameters.
						operation.key("parameters").startArray();
						operation.appendRaw(keyParams.toString());
						operation.startObject().put("name",table).put("in","body").putValue("required","true",false).put("description","The " + table + " entity to update.");
						operation.key("schema").startObject().put("$ref","#/definitions/" + table).endObject().endObject();
						operation.endArray();

						// Define the success the outcome.
						operation.key("responses").startObject();
						operation.key("200").startObject();
						operation.put("description", "EntitySet " + table);
						operation.key("schema").startObject();
						if( odataVersion <= 2.0 )
						{
							operation.put("type","object");
							operation.key("properties").startObject().key("d").startObject();
						}
						operation.put("$ref","#/definitions/" + table);
						if( odataVersion <= 2.0 ) operation.endObject().endObject();
						operation.endObject().endObject();

						operation.key("204").startObject().put("description", table + " updated").endObject();

						operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
						operation.endObject();

						// Add the security definitions.
						addSecurityDefinitions(operation);

						operation.endObject();
					}
				}

				operation.endObject();
				// All keyed methods are stored under one entry keyed by the built path, such as
				// "/Orders('{Id}')".
				paths.putValue(keyedPath, operation.toString(), false);

				// Now that the key definitions are available, check if $value might be added.
				for( int i=0; i < methods.length; i++ )
				{
					// The raw property value path is added only for GET and reuses the key
					// parameters plus a propertyName path parameter.
					if( StringUtil.equalsIgnoreCase(methods[i], "get") )
					{
						operation.reset().startObject().key("get").startObject();
						operation.put("summary", "Return specified property value of specified " + table);
						operation.put("description", "Returns property value of " + table + " object using the specified key and property name.");
						operation.key("tags").startArray().addValue(table).endArray();
						operation.put("operationId", "get" + table + "Property");
						operation.key("parameters").startArray();

						// Write the key parameter into the list.
						operation.appendRaw(keyParams.toString());

						operation.startObject().put("name","propertyName").put("in","path").put("type", "string").put("description", "The property name").putValue("required","true",false).endObject();
						operation.endArray();

						// Write the results.
						operation.key("produces").startArray().addValue("text/plain; charset=utf-8").endArray();
						operation.key("responses").startObject();
						operation.key("200").startObject();
						operation.put("description", "The property value");
						operation.key("schema").startObject().put("type","string").endObject().endObject();

						operation.putValue("default", DEFAULT_ERROR_SCHEMA, false);
						operation.endObject();

						// Add the security definitions.
						addSecurityDefinitions(operation);

						// Done, so close it.
						operation.endObject().endObject();
						// For key Id this stores "/Orders('{Id}')/{propertyName}/$value", which
						// returns the value as plain text.
						paths.putValue(keyedPath + "/{propertyName}/$value", operation.toString(), false);
					}
				}
			}
		}
	}

	/**
	 * Writes the byte array to the response stream.
	 */
	private void writeBody(CacheContext context, byte[] body) throws ApiException
	{
		try
		{
			// With no response stream nothing is written and no error is raised; an empty or null
			// body is skipped, but the stream is still flushed.
			OutputStream out = context.responseStream;
			if( out != null )
			{
				// Has a body.  So write it for the request.
				if( body != null && body.length > 0 ) out.write(body);

				// Flush the stream.
				out.flush();
			}
		}
		catch( Exception e )
		{
			// Any write or flush failure is rethrown as an ApiException with code
			// rsb:swagger_definition, carrying the original message.
			throw new ApiException("rsb:swagger_definition", "Unable to write an Swagger definition to the response stream. The write failed because of the following error. " + ExceptionUtils.getMessage(e));
		}
	}

	/**
	 * This is called to define the security definitions for an operation.
	 */
	private static void addSecurityDefinitions(JsonBuilder operation)
	{
		// Each scheme sits in its own object, so under Swagger 2.0 any one of basic, header token
		// or query token satisfies the operation; the empty arrays mean no scopes.
		operation.key("security").startArray();
		operation.startObject().key("basic").startArray().endArray().endObject();
		operation.startObject().key("authtoken_header").startArray().endArray().endObject();
		operation.startObject().key("authtoken_query").startArray().endArray().endObject();
		operation.endArray();
	}

	/**
	 * Returns an indexed value in a vector.
	 */
	private static String getIndexedValue(AttributeRecord item, String name, int index)
	{
		// Any exception yields null; an index past the end of the list makes elementAt throw, and
		// the catch turns that into null.
		try
		{
			// Must have valid inputs.
			if( item == null || StringUtil.isNullOrEmpty(name) || index < 0 ) return null;

			// Find the attribute by name.
			Vector values = item.getAttributeValues(name, false);
			if( values == null && index >= values.size() ) return null;

			// Retrieve the value.
			Object value = values.elementAt(index);
			if( value == null ) return null;

			// Values that are not strings are returned through toString.
			return value.toString();
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
	 * Converts the odata type into a swagger type and format.
	 */
	private static void mapSwaggerType(String type, String[] result)
	{
		// The Swagger type.  Defaults to string.
		String swaggerType = "string";
		// Any type not matched below keeps "string" with no format, and "date" and "datetime" also
		// stay strings but gain the format "date" or "date-time".
		String format = null;

		// Determine the swagger type based on the odata type.
		if( StringUtil.equalsIgnoreCase(type, "int") )
		{
			swaggerType = "integer";
			format = "int32";
		}
		else if( StringUtil.equalsIgnoreCase(type, "long") )
		{
			swaggerType = "integer";
			format = "int64";
		}
		else if( StringUtil.equalsIgnoreCase(type, "double") )
		{
			swaggerType = "number";
			format = "double";
		}
		else if( StringUtil.equalsIgnoreCase(type, "boolean") || StringUtil.equalsIgnoreCase(type, "bool") )
		{
			swaggerType = "boolean";
		}
		else if( StringUtil.equalsIgnoreCase(type, "decimal") )
		{
			swaggerType = "number";
		}
		else if( StringUtil.equalsIgnoreCase(type, "date") )
		{
			format = "date";
		}
		else if( StringUtil.equalsIgnoreCase(type, "datetime") )
		{
			format = "date-time";
		}

		// Both slots are written on every call, so a format left from a previous column is always
		// cleared.
		result[0] = swaggerType;
		result[1] = format;
	}
}
