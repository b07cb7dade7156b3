package RalviVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Runs a query as an asynchronous bulk job. The first call creates the job, posts the query as a
 * batch and returns the rows of one completed batch. The ids of the other batches travel in the
 * "rows@next" token, and each later call with that token returns one more batch. This object is
 * also the handler for the batch and result lists and the sink for the parsed rows.
 */
public class BulkQueryOperation extends QueryOperationBase implements StreamListener,Operation,XmlHandler,ReportSink {

	//--- instance data members ----------------------------------------------
	/**
	 * The batch ids and their completed state.
	 */
	private Hashtable<String,Boolean> batchCompletion = new Hashtable<String,Boolean>();

	/**
	 * The list of result ids.
	 */
	private List<String> resultIds = new ArrayList<String>();

	/**
	 * The current batch id.
	 */
	private String currentBatchId = "";

	/**
	 * The text of the current element.
	 */
	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * The pending error.
	 */
	private ApiException pendingError = null;

	/**
	 * The xml response reader.
	 */
	private XmlResponseReader responseReader = null;

	/**
	 * The xml stream parser.
	 */
	private CsvStreamParser csvParser = null;

	/**
	 * The field indexes.
	 */
	private HashMap<String,Integer> fieldIndexes = new HashMap<String,Integer>();

	/**
	 * The paging token.
	 */
	private String pagingToken = null;

	/**
	 * The reported field values.
	 */
	private Vector rowValues = new Vector();

	/**
	 * The chunk decoder.
	 */
	private ChunkDecoder chunkDecoder = null;

	/**
	 * The query alias map.
	 */
	private HashMap aliasMap = new HashMap();

	/**
	 * The job xml template.
	 */
	private String jobXmlTemplate =
		"<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\r\n" +
		"  <operation>{0}</operation>\r\n" +
		"  <object>{1}</object>\r\n" +
		"  <concurrencyMode>Serial</concurrencyMode>\r\n" +
		"  <contentType>CSV</contentType>\r\n" +
		"</jobInfo>";

	/**
	 * The standard objects for which pk chunking is enabled.
	 */
	private static String[] bulkObjects = {
		"account","campaign","campaignmember","case","contact",
		"lead","loginhistory","opportunity","task","user"
	};


	//--- construction ------------------------------------------------------
	/**
	 * The default constructor.
	 */
	public BulkQueryOperation() {
		// The parser and decoder live as long as this object and are shared by every result
		// download, so state left by one stream carries into the next.
		csvParser = new CsvStreamParser(this);
		chunkDecoder = new ChunkDecoder();
	}

	/**
	 * Returns no description.
	 *
	 * @return null always.
	 */
	@Override
	public String getDescription() {
		return null;
	}


	//--- implementation of Executable ---------------------------------------
	/**
	 * Executes the query.
	 *
	 * @param context the execution context.
	 * @exception ApiException an error has occurred.
	 */
	@Override
	public void execute(ExecutionContext context) throws ApiException {

		String jobsUrl = null;
		String jobName = null;
		String operation = null;
		String objectName = null;
		String connectionName = null;
		HttpRequest httpRequest = null;
		long timeoutTicks = 0;
		int pollSleep = 0;
		boolean enableBulkChunking = false;

		if (StringUtil.isDebugEnabled())
			StringUtil.logInputs(context,(String[])null);

		// must have the query attribute
		if (StringUtil.isEmpty(context.getAttribute("query")))
			throw ErrorFactory.createException("QueryException","The 'query' input attribute must be specified.",new Object[0]);

		// must have the login url
		if (StringUtil.isEmpty(context.getAttribute("loginurl")))
			throw ErrorFactory.createException("QueryException","The 'loginurl' input attribute must be specified.",new Object[0]);

		// save calling context and initialize
		this.context = context;
		// The job URL below is cut from serverUrl, which must contain "/Soap/" and "/c/" or
		// substring throws. For example ".../services/Soap/c/48.0/abc" gives
		// ".../services/async/48.0/job/".
		configure(context);

		// the async job url: server base + "/async/" + api version + "/job/"
		jobsUrl = serverUrl.substring(0,serverUrl.indexOf("/Soap/")) + "/async/"
			+ serverUrl.substring(serverUrl.indexOf("/c/") + 3,serverUrl.lastIndexOf("/")) + "/job/";

		jobName = "";
		objectName = context.getAttribute("objectname");
		connectionName = context.getAttribute("_userconnection");
		pollSleep = StringUtil.parseInt(context.getAttribute("BulkPollingInterval"),500);
		// Minutes are scaled to 10,000,000 ticks per second to match the tick difference checked
		// while polling. The default of 25 gives 15,000,000,000 ticks, and the long 60L keeps the
		// product from overflowing an int.
		timeoutTicks = StringUtil.parseInt(context.getAttribute("BulkQueryTimeout"),25) * 60L * 10000000L;
		// Keys are lower-cased so that header columns match their aliases regardless of case.
		aliasMap = parseAliasMapping(context.getAttribute("aliasmapping"));

		// create the http request
		if (StringUtil.toBoolean(context.getAttribute("usehttpkeepalive"),false))
			httpRequest = new HttpRequest(context.getSettings(),connectionName);
		else
			httpRequest = new HttpRequest(context.getSettings());
		httpRequest.setHttpVersion("1.0");
		// Every request of this call, including result downloads, carries the session id in this
		// header.
		httpRequest.setHeader("X-SFDC-Session",sessionId);

		// the reader for the xml responses
		responseReader = new XmlResponseReader(null,this);

		// process/append the next set of query results, if any...
		try {

			// if we have started a shard set, check its progress and continue...
			if (!StringUtil.isEmpty(context.getAttribute("rows@next"))) {

				int shardNumber = 0;
				String shardInfo = null;
				String shardBatches = null;
				String baseUrl = null;

				// either get the shard base we started or die
				shardInfo = context.getAttribute("rows@next");
				// The token has the form "job|number|batchIds", as written by collectBatchResults,
				// and all three parts are needed.
				String[] shards = StringUtil.split(shardInfo,false,"|");
				jobName = shards[0];
				// A missing or non-numeric number parses to -1 and is rejected.
				shardNumber = StringUtil.parseInt(shards[1],-1);
				if (shardNumber < 0)
					throw new ApiException("QueryBulk","Paging error: invalid next page token [" + context.getAttribute("rows@next") + "]");
				shardBatches = shards[2];
				// After this increment, both calls below get the token's number back. With
				// "J|1|b2,b3", the wait lasts until more than one batch is complete, one of b2 or
				// b3 is read, and the next token is numbered 2.
				shardNumber += 1;

				// the job url
				baseUrl = jobsUrl + jobName;

				// make sure we are done with the job...
				waitForJobCompletion(httpRequest,baseUrl,shardNumber - 1,pollSleep,timeoutTicks);

				// collect the completed batches
				collectBatchResults(httpRequest,baseUrl,jobName,shardBatches,shardNumber - 1);

			}

			// start a new job...
			else {
				String query = null;
				String baseUrl = null;

				// queryAll for archive mode or for deleted/archived rows; query otherwise
				query = context.getAttribute("query");
				// The match ignores case but needs this exact spacing: "IsDeleted = TRUE" selects
				// queryAll, while "IsDeleted=true" does not.
				if (StringUtil.toBoolean(context.getAttribute("ArchiveMode"),false) || query.toLowerCase().contains("isdeleted = true") || query.toLowerCase().contains("isarchived = true"))
					operation = "queryAll";
				else operation = "query";

				// chunking applies to custom objects and the listed standard objects
				enableBulkChunking = objectName.endsWith("__c");
				// Custom objects are recognized by the case-sensitive "__c" suffix, and the listed
				// standard objects by their lower-cased name. The bulkQuerySupportsChunking
				// attribute can only turn chunking off.
				if(!enableBulkChunking) {
					for(int i=0;i<bulkObjects.length;i++) {
						if(bulkObjects[i].equals(objectName.toLowerCase())){
							enableBulkChunking = true;
							break;
						}
					}
				}

				// override the chunking
				if(enableBulkChunking)
					enableBulkChunking = StringUtil.toBoolean(context.getAttribute("bulkQuerySupportsChunking"),true);

				// create the job
				try {
					responseReader.setKeepDocument(true);
					httpRequest.setContentType("application/xml; charset=UTF-8");
					// With this header the job may be split into several batches, which is why
					// results come back one batch per call.
					if(enableBulkChunking)
						httpRequest.setHeader("Sforce-Enable-PKChunking","chunkSize=100000");
					httpRequest.setPostData(
						StringUtil.format(jobXmlTemplate,new String[] { operation,objectName })
					);
					responseReader.load(httpRequest.post(jobsUrl));
					responseReader.select("/jobInfo/id");
					jobName = responseReader.getText();
				}
				catch(Exception e) {

					// get the error from the payload and exit
					try {
						// The service's error text is read from the last response.
						responseReader.clear();
						responseReader.load(httpRequest.getLastResponse());
						responseReader.select("/error/exceptionMessage");
						throw new ApiException("QueryBulk","Failed to create job: " + responseReader.getText());
					}
					catch(Exception innerE) {
						throw new ApiException("QueryBulk","Failed to create job: " + ExceptionUtils.getMessage(e) + ": " + ExceptionUtils.getMessage(innerE));
					}

				}

				baseUrl = jobsUrl + jobName;

				// create the batch
				try {
					httpRequest.setContentType("text/csv; charset=UTF-8");
					httpRequest.setPostData(context.getAttribute("query"));
					httpRequest.post(baseUrl + "/batch/");
				}
				catch(Exception e) {
					throw new ApiException("QueryBulk","Failed to create batch: " + ExceptionUtils.getMessage(e));
				}

				// wait for our single batch to finish
				waitForJobCompletion(httpRequest,baseUrl,0,pollSleep,timeoutTicks);

				// collect the results of the completed batches
				this.resultIds = new ArrayList<String>();
				// A null target list lets every batch of the new job take part, and the paging
				// number starts at 0.
				collectBatchResults(httpRequest,baseUrl,jobName,null,0);

			}

			// was there an error parsing
			if (pendingError != null)
				throw pendingError;

		}

		// finally, close the job unless more pages remain
		finally {
			// This runs on errors too. A remaining paging token keeps the job open for the next
			// call, and an empty job name means no job was created.
			if (StringUtil.isEmpty(this.pagingToken) && !StringUtil.isEmpty(jobName))
				closeJob(jobName);
		}

	}


	//--- private
	/**
	 * Collects any completed batch results.
	 *
	 * @param httpRequest the http request.
	 * @param baseUrl the job url.
	 * @param jobName the job name.
	 * @param targetBatches the list of target batch ids.
	 * @param shard the current shard number.
	 * @exception ApiException the call failed.
	 */
	private void collectBatchResults(HttpRequest httpRequest,String baseUrl,String jobName,String targetBatches,int shard) throws ApiException {

		String batchName = null;
		Enumeration e = null;
		StringBuilder gotBatches = null;

		// download the batch info
		responseReader.clear();
		// The list is streamed, not kept. Each element end reaches onElementEnd, which marks a
		// batch true for Completed and false for InProgress or Queued. Batches in any other state
		// never enter the table.
		responseReader.setKeepDocument(false);
		responseReader.setHandler(this);
		try {
			responseReader.load(httpRequest.get(baseUrl + "/batch/"));

			// the first completed batch is read now, the others are left for the next pages
			batchName = "";
			gotBatches = new StringBuilder();
			// The first completed target batch is read now. Every other target batch, finished or
			// not, is kept for later pages. Hashtable enumeration order decides which batch comes
			// first, and targetBatches is matched as a substring. If no target batch is complete,
			// batchName stays empty.
			for(e = batchCompletion.keys();e.hasMoreElements();) {
				Object item = e.nextElement();
				if(targetBatches == null || targetBatches.indexOf(item.toString()) > -1){
					if(StringUtil.isEmpty(batchName) && batchCompletion.get(item)) {
						batchName = item.toString();
					}
					else if(gotBatches.length() > 0) {
						gotBatches.append(",");
						gotBatches.append(item.toString());
					}
					else gotBatches.append(item.toString());
				}
			}

			// remember the remaining batches in the paging token
			if(gotBatches.length() > 0){
				// For example "J|1|b2,b3". When nothing remains, the token is left as it was.
				pagingToken = jobName + "|" + (shard + 1) + "|" + gotBatches.toString();
				downloadResults(httpRequest,baseUrl,batchName);
			}
			else downloadResults(httpRequest,baseUrl,batchName);
		}
		catch(Exception ex) {
			throw new ApiException("QueryBulk","Failed to retrieve results: " + ExceptionUtils.getMessage(ex));
		}

	}

	/**
	 * Downloads the result sets of the batch.
	 *
	 * @param httpRequest the http request.
	 * @param baseUrl the job url.
	 * @param batchName the batch name.
	 * @exception ApiException the call failed.
	 */
	private void downloadResults(HttpRequest httpRequest,String baseUrl,String batchName) throws ApiException {

		// download the list of results
		responseReader.clear();
		responseReader.setKeepDocument(false);
		responseReader.setHandler(this);
		// Parsed through onElementEnd, which appends each "result" element to resultIds.
		responseReader.load(httpRequest.get(baseUrl + "/batch/" + batchName + "/result/"));

		// now download all the results
		httpRequest.setTransferListener(this);
		for(String resultId : resultIds)
			httpRequest.get(baseUrl + "/batch/" + batchName + "/result/" + resultId);

	}

	/**
	 * Waits until more batches than the target have completed.
	 *
	 * @param httpRequest the http request.
	 * @param baseUrl the job url.
	 * @param batchTarget the number of batches already completed.
	 * @param interval the polling interval.
	 * @param timeoutTicks the timeout ticks.
	 * @exception ApiException the call failed.
	 */
	private void waitForJobCompletion(HttpRequest httpRequest,String baseUrl,int batchTarget,int interval,long timeoutTicks) throws ApiException {

		boolean jobActive = true;
		int total = 0;
		int completed = 0;
		int failed = 0;
		long startTick = 0;

		// keep the job info as a document and send no body
		responseReader.setKeepDocument(true);
		httpRequest.setPostData(null);

		// wait for completion
		startTick = DateParser.now().getTicks();
		while(jobActive) {
			// The timeout counts from the start of this wait, not from job creation.
			if((DateParser.now().getTicks() - startTick) > timeoutTicks)
				throw ErrorFactory.createException("QueryException","Bulk query timeout expired.",new Object[0]);
			else {

				// download the job info
				responseReader.clear();
				responseReader.load(httpRequest.get(baseUrl));

				// check the state
				responseReader.select("/jobInfo/state");
				// The loop ends only when more batches than the target are complete, a batch has
				// failed, or the timeout expires. A job that leaves InProgress with nothing
				// complete keeps polling.
				if(!responseReader.getText().equals("InProgress")) {

					// get the total, completed and failed counts
					responseReader.select("/jobInfo/numberBatchesCompleted");
					completed = StringUtil.parseInt(responseReader.getText(),0);
					responseReader.select("/jobInfo/numberBatchesFailed");
					failed = StringUtil.parseInt(responseReader.getText(),0);
					responseReader.select("/jobInfo/numberBatchesTotal");
					total = StringUtil.parseInt(responseReader.getText(),0);

					// make sure to leave if there are failed batches
					if(failed > 0)
						throw new ApiException("QueryBulk",getBatchFailure(httpRequest,baseUrl));

					// leave once more batches than the target have completed
					if(completed > batchTarget)
						jobActive = false;
					else pause(interval);

				}
				else pause(interval);

			}
		}

	}

	/**
	 * Closes the job.
	 *
	 * @param jobName the job to close.
	 * @exception ApiException the call failed.
	 */
	private void closeJob(String jobName) throws ApiException {

		String logFile = null;

		// make sure to turn off the job
		if(!StringUtil.isEmpty(jobName)) {
			// A failed close is only logged, never thrown, so it cannot replace an error already
			// leaving execute through the finally.
			logFile = context.getAttribute("logfile");
			try {
				this.requestJobClose(jobName);
			}
			catch(Exception e) {
				if(!StringUtil.isEmpty(logFile))
					LogSink.forFile(logFile).log(3,"Failed to close job: " + ExceptionUtils.getMessage(e));
			}
		}

	}

	/**
	 * Gets the error of the first failed batch.
	 *
	 * @param httpRequest the http request.
	 * @param baseUrl the job url.
	 * @return the error string; empty string otherwise.
	 */
	private String getBatchFailure(HttpRequest httpRequest,String baseUrl) throws ApiException {

		String retVal = "";

		// download the batch info and return the first instance of a dead batch
		try {
			responseReader.clear();
			responseReader.setKeepDocument(true);
			responseReader.load(httpRequest.get(baseUrl + "/batch/"));
			// Batches are addressed by 1-based index from the root, and the path goes back to the
			// root after each miss. The result is empty when no batch has state "failed" in any
			// case.
			responseReader.select("/");
			for(int i = 1;i <= responseReader.getChildCount();i++) {
				responseReader.select("batchInfo[" + i + "]/state/");
				if(responseReader.getText().toLowerCase().equals("failed")){
					responseReader.select("../stateMessage/");
					retVal = responseReader.getText();
					break;
				}
				else responseReader.select("/");
			}
		}
		catch(Exception e) {
			retVal = "Batch failed. " + ExceptionUtils.getMessage(e);
		}

		return retVal;

	}

	/**
	 * Parses the alias mapping property and builds the hash.
	 *
	 * @param aliasMapping the alias mapping string.
	 * @return the alias hash always.
	 */
	private HashMap parseAliasMapping(String aliasMapping) {

		String[] parts = null;
		String[] column = null;
		HashMap retVal = null;

		retVal = new HashMap();
		if(!StringUtil.isEmpty(aliasMapping)) {
			// The expected form is "Id=RecordId;Name=FullName", which gives {"id": "RecordId",
			// "name": "FullName"}. Keys are lower-cased, aliases are kept as written, and each
			// entry needs an "=".
			parts = StringUtil.split(aliasMapping,true,";");
			for(String part : parts) {
				column = StringUtil.split(part,true,"=");
				retVal.put(column[0].toLowerCase(),column[1]);
			}
		}

		return retVal;

	}


	//--- implementation of ReportSink ---------------------------------------
	/**
	 * Collects a reported value of the current row.
	 *
	 * @param value the value.
	 */
	@Override
	public void report(String value) {
		// The values of the current row, which are the column names on the first row.
		rowValues.add(value);
	}

	/**
	 * Builds the field indexes from the first row and emits every later row.
	 */
	@Override
	public void clearReport() {

		try {

			// check the index table...
			if(fieldIndexes.size() == 0) {
				for(int i=0;i<rowValues.size();i++) {
					String fieldName = rowValues.get(i).toString();
					if(aliasMap.containsKey(fieldName.toLowerCase()))
						fieldName = aliasMap.get(fieldName.toLowerCase()).toString();
					fieldIndexes.put(fieldName,fieldIndexes.size());
				}
				fieldIndexes.put("rows@next",fieldIndexes.size());
			}

			// emit the record
			else {
				ApiResponse ar = context.getResponse();
				ar.setAppend(true);
				ar.setColumnIndexes(fieldIndexes);
				ar.setValues(rowValues);
				ar.getValues().add(this.pagingToken);
				context.commitResponse();
			}

			// clear the rowValues
			rowValues = new Vector();

		}
		catch(ApiException e) {
			// Callbacks cannot throw, so the error is kept and execute throws it after collection.
			// A later error replaces an earlier one.
			pendingError = e;
		}

	}


	//--- implementation of XmlHandler and StreamListener --------------------
	// callbacks that are not used by the bulk query

	@Override
	public void onEntry(String entry,int fileNum,String filePos) {}

	@Override
	public void onProperty(String name,String value) {}

	@Override
	public void onPosition(String entry,int fileNum,String filePos) {}

	@Override
	public void onFlags(String entry,boolean[] flags) {}

	@Override
	public void onComment(String comment) {}

	@Override
	public void onDocumentInfo(String version,String encoding,String declType,String declArgs,String charSet,boolean standAlone) {}

	@Override
	public void onProcessingInstruction(String data) {}

	@Override
	public void onPrefix(String prefix,String uri) {}

	@Override
	public void onList(String entry,String[] list) {}

	@Override
	public void onSkippedEntity(String name) {}

	@Override
	public void onNamespaceEnd(String prefix,String dtd,String scheme,boolean isUsed) {}

	@Override
	public void onCode(int statusCode) {}

	@Override
	public void onStartElement(String name) {}

	@Override
	public void onStatus(int status,String value) {}

	/**
	 * Captures characters.
	 *
	 * @param data the data.
	 */
	@Override
	public void onCharacters(String data) {
		// Text of one element may arrive in pieces and builds up here until onElementEnd clears
		// it.
		textBuffer.append(data);
	}

	/**
	 * Finishes the parsing of the downloaded data.
	 *
	 * @param state the state.
	 */
	@Override
	public void onStateChange(int state) {

		// At state 1 the parser is told the stream is complete; other states are ignored.
		if(state == 1) {
			try {
				csvParser.finish();
			}
			catch(Exception e) {
				pendingError = new ApiException("QueryBulk",ExceptionUtils.getMessage(e));
			}
			// The next result file starts with its own header line, which builds the indexes again.
			fieldIndexes = new HashMap<String,Integer>();
		}

	}

	/**
	 * Process stream data.
	 *
	 * @param state the state.
	 */
	@Override
	public void onData(int state,long fileNum,int filePos,byte[] data) {

		// Only data in state 1 is decoded and passed to the parser, piece by piece.
		if(state == 1) {
			try {
				chunkDecoder.write(data);
				String text = chunkDecoder.readText();
				csvParser.parse(text.toCharArray(),0,text.length());
			}
			catch(Exception e) {
				pendingError = new ApiException("QueryBulk",ExceptionUtils.getMessage(e));
			}
		}

	}

	@Override
	public void onEndElement(String name) {}

	/**
	 * The element has ended.
	 *
	 * @param uri the element namespace.
	 * @param name the element name.
	 * @param qName the qualified name.
	 * @param hasMorePrefixes the flag.
	 */
	@Override
	public void onElementEnd(String uri,String name,String qName,boolean hasMorePrefixes) {

		// collect the job ids
		if(name.equals("id"))
			currentBatchId = textBuffer.toString();

		// set the completed flags
		else if(name.equals("state") && textBuffer.toString().equals("Completed"))
			batchCompletion.put(currentBatchId,true);
		else if(name.equals("state") && (textBuffer.toString().equals("InProgress") || textBuffer.toString().equals("Queued")))
			batchCompletion.put(currentBatchId,false);

		// collect the result ids
		else if(name.equals("result"))
			resultIds.add(textBuffer.toString());

		// clean up
		textBuffer.setLength(0);

	}

	@Override
	public void onIgnorable(String prefix) {}

	@Override
	public void onWarning(int code,String message) {}

	@Override
	public void onMessage(int code,String message) {}

	@Override
	public void onAttribute(String name,String value) {}

	@Override
	public void onRecord(int code,String record,String className) {}

	@Override
	public void onBinary(byte[] dataFile,String entry,String fileNum,String filePos,boolean[] flags) {}

}
