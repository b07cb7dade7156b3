/*
 * Finds one attachment with a query by Id, or by Name and ParentId when no Id is given. It decodes
 * the attachment's Body, writes it under its stored Name into the LocalPath folder, and emits a
 * row with the file's name and absolute path.
 */
package RalviVio;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.w3c.dom.Element;

/**
 * Downloads an attachment (by Id, or by Name on the record ObjectId) into the folder LocalPath;
 * outputs FileName and FullPath.
 */
class DownloadAttachmentOperation extends SoapOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    String id = context.getInput("Id");
    // Single quotes in each input are escaped with a backslash before going into the query text. A
    // null Name or ObjectId becomes the text null through String.valueOf.
    String where = !StringUtil.isEmpty(id) ? "Id = '" + id.replace("'", "\\'") + "'"
        : "Name = '" + String.valueOf(context.getInput("Name")).replace("'", "\\'") + "' AND ParentId = '"
            + String.valueOf(context.getInput("ObjectId")).replace("'", "\\'") + "'";
    Element result = call(context, "query", element("queryString", "SELECT Name, Body FROM Attachment WHERE " + where));
    // Only the first records element is read; further matches are ignored.
    Element record = SalesforceSession.child(result, "records");
    if (record == null) {
      throw new FunctionException("NotFound", "The attachment was not found.");
    }
    File file = new File(context.getInput("LocalPath"), SalesforceSession.text(record, "Name"));
    try {
      // The MIME decoder skips line breaks in the Body text. Files.write with no options creates
      // the file or truncates an existing file of that name.
      Files.write(file.toPath(), Base64.getMimeDecoder().decode(SalesforceSession.text(record, "Body")));
    } catch (Exception e) {
      throw new FunctionException("file", ErrorFactory.formatMessage(ErrorFactory.FILE_WRITE_ERROR, ExceptionUtils.getMessage(e)));
    }
    context.output("FileName", file.getName());
    context.output("FullPath", file.getAbsolutePath());
    context.emitRow();
  }
}
