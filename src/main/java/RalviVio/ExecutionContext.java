package RalviVio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an operation runs in: the objects of the command (the "connection" settings, the parsed
 * "query"), the operation's inputs (one row, read under any of its three names: input,
 * parameter, attribute), and the rows it outputs, which go to the listener of the run and on up
 * to the contexts that ran it.
 */
public class ExecutionContext {
  private final ExecutionContext parent;
  private final Map<String, Object> objects;
  private final ConnectionSource settings;
  private final ResultRow input;
  private final ResultListener listener;
  private final List<ResultRow> rows = new ArrayList<ResultRow>();
  private ResultRow building = new MapResultRow();
  private ApiResponse response = new ApiResponse();
  private boolean completed;

  /** The context of a command run with the settings of its connection. */
  public ExecutionContext(ConnectionSource settings) {
    this(null, new HashMap<String, Object>(), settings, new MapResultRow(), null);
    objects.put("connection", settings);
  }

  private ExecutionContext(ExecutionContext parent, Map<String, Object> objects, ConnectionSource settings,
      ResultRow input, ResultListener listener) {
    this.parent = parent;
    this.objects = objects;
    this.settings = settings;
    this.input = input;
    this.listener = listener;
  }

  public Object get(String name) {
    return objects.get(name);
  }

  public void put(String name, Object value) {
    objects.put(name, value);
  }

  public ConnectionSource getSettings() {
    return settings;
  }

  /** The configuration operations take their settings from: the connection's. */
  public ConnectionSource getConfig() {
    return settings;
  }

  /** A row for the inputs of an operation. */
  public ResultRow createRow() {
    return new MapResultRow();
  }

  public ResultRow newResultRow() {
    return new MapResultRow();
  }

  public String getInput(String name) {
    return input.get(name);
  }

  public String getParameter(String name) {
    return getInput(name);
  }

  public String getAttribute(String name) {
    return getInput(name);
  }

  public ResultRow getInputRow() {
    return input;
  }

  /** Runs an operation with the inputs; its rows are output here. */
  public void run(Operation operation, ResultRow inputs) throws FunctionException {
    run(operation, inputs, null);
  }

  /** Runs an operation with the inputs; its rows go to the listener and are output here. */
  public void run(Operation operation, ResultRow inputs, ResultListener listener) throws FunctionException {
    operation.execute(new ExecutionContext(this, objects, settings, inputs, listener));
  }

  /** Sets a value of the row being output. */
  public void output(String name, String value) {
    building.set(name, value);
  }

  /** Outputs the row built with output. */
  public void emitRow() throws FunctionException {
    ResultRow row = building;
    building = new MapResultRow();
    emit(row, true);
  }

  /** Outputs the row built with output as a record of a page, of which the listener hears in endPage. */
  public void emitRecord() throws FunctionException {
    ResultRow row = building;
    building = new MapResultRow();
    emit(row, false);
  }

  /** Tells the listener of the run that a page of records ended, with its result (done, rows@next). */
  public void endPage(ResultRow page) throws FunctionException {
    if (listener != null) {
      listener.onResult(page);
    }
  }

  public ApiResponse getResponse() {
    return response;
  }

  /** Outputs the row of the response; a response that does not append replaces the rows. */
  public void commitResponse() throws FunctionException {
    if (!response.isAppend()) {
      rows.clear();
    }
    ResultRow row = response.toRow();
    response = new ApiResponse();
    emit(row, true);
  }

  private void emit(ResultRow row, boolean tell) throws FunctionException {
    rows.add(row);
    if (tell && listener != null) {
      listener.onResult(row);
    }
    if (parent != null) {
      parent.emit(row, true);
    }
  }

  /** The rows output so far. */
  public List<ResultRow> getRows() {
    return rows;
  }

  /** The command's result is complete: no further page follows. */
  public void complete() {
    completed = true;
  }
}
