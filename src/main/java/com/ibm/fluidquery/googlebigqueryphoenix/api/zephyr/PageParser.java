/*
 * Turns Zephyr REST responses into string rows, and column values into request bodies. For JSON,
 * parsePage reads paging markers from the root node, then walkJsonPath follows the handler's '/'
 * path down a stack of nodes and calls extractRow for each selected node, which adds one String
 * per column to the handler's row buffer. For CSV, mapCsvRows matches header labels to columns and
 * reads records through splitCsvRecord, sharing a one-character read-ahead with it. fillJsonBody
 * and buildMultipartBody go the other way, writing a row's writable columns into a JSON object or
 * a multipart entity.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ArrayNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.DoubleNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.NullNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.entity.mime.MultipartEntityBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BaseType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ConnectionStringParser;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

public class PageParser
{
   /**
    * Parses the JSON page of a REST response into the row buffer of the query handler.
    *
    * @param conn      the zephyr connection
    * @param rset      the container for the recipient of the results
    * @param uri       the parsed API response
    * @param resp      the raw HTTP response
    * @return          the count of entries selected by the root path before paging
    */
   public static int parsePage(ZephyrConnection conn, QueryHandler rset,
      ApiResponse uri, HttpResponse resp)
      throws PhoenixException
   {
      AsyncLogBuilder logb = conn.getRowTracer();
      if(logb.isEnabledFor(Level.FINE)) {
         logb.newEntry();
         uri.logResponse(logb, logb.isEnabledFor(Level.FINER));
         logb.log(Level.FINE, "parsePageFromJSON");
      }

      // The handler and its sink handle must be a ZephyrResultHandler and a PageRequestBuilder;
      // both casts fail otherwise.
      ZephyrResultHandler page = (ZephyrResultHandler)rset;
      PageRequestBuilder page0 = (PageRequestBuilder)rset.getSinkHandle();

      String config = page0.getPageQuery().getHasMoreParamName();
      if(config != null) {
         // the result is finished when the value at this path is false
         JsonNode bval = TextUtils.getNode(uri.getRootNode(), config);
         // Paging ends only when the text at the path counts as false to StringUtils.isFalseValue.
         boolean completed = StringUtils.isFalseValue(TextUtils.getText(bval, null));
         if(completed) {
            page.markFinished();
         }
      }

      // The text at the page-number path, null if absent, becomes the sink handle's alias.
      String params = page0.getPageQuery().getPageNumberParamName();
      if(params != null) {
         JsonNode root = uri.getRootNode();
         String extra = TextUtils.getText(TextUtils.getNode(root, params), null);
         rset.getSinkHandle().setAlias(extra);
      }

      // The root sits at the bottom of the stack; walkJsonPath pops everything it pushes, so only
      // the root remains when it returns.
      Stack<JsonNode> nodes = new Stack<JsonNode>();
      nodes.push(uri.getRootNode());

      return walkJsonPath(nodes, page0.getLabel(),
         page.getRowBuffer(), page0, rset.getTask(), conn, resp, 0);
   }

   /**
    * Maps the CSV rows of the response onto the columns of the result handler.
    *
    * @return          the number of rows in the row buffer
    */
   public static int mapCsvRows(ZephyrConnection conn, QueryHandler rset,
      ApiResponse uri)
      throws PhoenixException
   {
      ZephyrResultHandler page = (ZephyrResultHandler)rset;
      // One-character read-ahead shared by every splitCsvRecord call on this reader, -1 meaning
      // none.
      int[] head = new int[] { -1 };
      // Relative row number for error messages, starting at 1.
      long offs = 1;

      // With CSV headers the first record gives the labels; otherwise the labels are the comma
      // list held as the next page token.
      boolean omit = page.getPaginationStrategy().getPageQuery().isCsvHeaders();
      Reader r0 = null;

      String[] labels;

      try {
         r0 = new InputStreamReader(uri.getContentStream(), TextUtils.UTF8);
         if(omit) labels = splitCsvRecord(r0, head);
         else labels = TextUtils.splitChars((CharSequence)page.getPaginationStrategy().getNextPageToken(), ',');
      }
      catch(IOException ix) {
         conn.getConnector().onError(page.getDescriptor().toString(), ix, uri.getElapsedMillis());
         throw conn.getErrorFactory().wrapIoError(ix, "I/O Error in mapping CSV/REST labels",
            "[mode=CSV][row=header][uri=" + page.getDescriptor() + ']', false);
      }

      // index of each column in the CSV labels, -1 if absent
      int[] cols = new int[page.getPaginationStrategy().getCount()];
      Arrays.fill(cols, -1);

      for(int ii=0; ii < page.getPaginationStrategy().getCount(); ii++) {
         ZephyrColumn zc = (ZephyrColumn)page.getPaginationStrategy().getColumns()[ii].getColumnSpec();
         String name;

         // Header mode matches the export name, then the alias, then the name; otherwise the
         // column path is matched.
         if(omit)
         {
            name = zc.getExportName();

            if(name == null) {
               name = zc.getAlias();
            }

            if(name == null) {
               name = zc.getName();
            }
         }
         else {
            name = zc.getPath();
         }

         // There is no break, so with duplicate labels the last match wins.
         for(int jj=0; jj < labels.length; jj++) {
            if(labels[jj].equals(name)) {
               cols[ii] = jj;
            }
         }
      }

      while(true) {
         String[] row;

         try {
            row = splitCsvRecord(r0, head);
            // An empty field array marks end of data; a blank line yields one empty field and so
            // still adds a row.
            if(row.length == 0) break;
         }
         catch(IOException ix) {
            conn.getConnector().onError(page.getDescriptor().toString(), ix, uri.getElapsedMillis());
            throw conn.getErrorFactory().wrapIoError(ix, "I/O Error in mapping CSV/REST relative row " + offs,
               "[mode=CSV][row=" + offs + "][uri=" + page.getDescriptor() + ']', false);
         }

         String[] rec = new String[page.getPaginationStrategy().getCount()];
         for(int ii=0; ii < page.getPaginationStrategy().getCount(); ii++) {
            // Columns without a label, or past the end of a short record, stay null.
            if(cols[ii] != -1 && cols[ii] < row.length) {
               rec[ii] = row[cols[ii]];
            }
         }

         page.getRowBuffer().add(rec);
         offs++;
      }

      // Counts every row in the buffer, including any added before this call.
      return page.getRowBuffer().size();
   }

   /**
    * Splits a CSV record from the <code>aStream</code> buffer.
    *
    * @param aStream   the buffer to read the fields from
    * @param aHeader   the single integer read ahead marker
    * @return          the fields array, empty if end-of-data
    * @throws IOException
    */
   static String[] splitCsvRecord(Reader aStream, int[] aHeader)
      throws IOException
   {
      List<String> vals = new ArrayList<String>();
      // state is false outside quotes, true inside, and null once the record ends, which stops the
      // loop.
      Boolean state = false;
      StringBuilder todo = new StringBuilder();

      while(state != null) {
         int ch;

         // A character left over from a lone '\r' is used before reading more.
         if(aHeader[0] == -1) {
            ch = aStream.read();
         } else {
            ch = aHeader[0];
            aHeader[0] = -1;
         }

         switch(ch) {
         // At end of data a pending field is kept only if non-empty, so a trailing empty field is
         // dropped and an exhausted stream returns an empty array.
         case -1:
            if(todo.length() > 0) {
               vals.add(todo.toString());
            }
            state = null;

            continue;

         case '\n':
            if(state) {
               todo.append('\n');
            } else {
               vals.add(todo.toString());
               state = null;
            }

            continue;

         // A '\r' ends the record; a following '\n' is consumed, any other character is saved in
         // aHeader for the next call.
         case '\r':
            if(state) {
               todo.append('\r');
            } else {
               int lf = aStream.read();
               if(lf != '\n') {
                  aHeader[0] = lf;
               }
               vals.add(todo.toString());
               state = null;
            }

            continue;
         // Quotes only toggle the state and are never kept, e.g. "a,b" gives a,b as one field and
         // "x""y" gives xy.
         case '\"':
            state = !state;
            continue;

         case ',':
            if(state) {
               todo.append(',');
            }
            else {
               vals.add(todo.toString());
               todo.setLength(0);
            }

            continue;
         }

         // Every other character, inside or outside quotes, is appended as read.
         todo.append((char)ch);
      }

      return vals.toArray(new String[0]);
   }

   /**
    * Writes each writable column of the row into root and returns true when a file-upload column
    * was found; such columns get no JSON field.
    */
   static boolean fillJsonBody(ObjectNode root,
      ZephyrConnection conn, ColumnMetadata[] cols, int offs,
      Object[] vals, OperationType ot)
      throws PhoenixException
   {
      // req will indicate if we have an upload for multipart
      boolean req = false;

      for(int ii=0; ii < cols.length; ii++) {
         ZephyrColumn zc = (ZephyrColumn)cols[ii].getColumnSpec();

         // Bound, indexed and header columns are never sent, and neither are columns the operation
         // may not write.
         if(zc.isBound()) continue;
         if(zc.isIndexed()) continue;
         if(zc.isHeaderColumn()) continue;
         if(ot == OperationType.INSERT && !zc.isVisible()) continue;
         if(ot == OperationType.UPDATE && !zc.isEnabled()) continue;

         if(zc.getTypeDefinition().isFileUpload()) {
            req = true;
            continue;
         }

         // vals is indexed like cols.
         Object ov = vals[ii];
         ObjectNode jn = root;

         String path = zc.getPath();
         int ix = path.indexOf('/');

         // Each '/' segment but the last names a nested object, created when missing, e.g. "a/b/c"
         // writes field c inside a.b.
         while(ix > -1) {
            String el = path.substring(0, ix);
            path = path.substring(ix + 1);
            ix = path.indexOf('/');

            ObjectNode xn = (ObjectNode)jn.get(el);
            if(xn == null) {
               jn = jn.putObject(el);
               continue;
            }

            jn = xn;
         }

         // A missing mandatory value fails the whole body.
         if(ov == null) {
            if(zc.isMandatory()) {
               throw conn.getErrorFactory().missingMandatoryValueError(null, zc.getName());
            }

            // INSERT leaves null fields out of the JSON
            if(ot != OperationType.INSERT) {
               // set the field to NULL in the JSON
               jn.set(path, (JsonNode)null);
            }

            continue;
         }

         BaseType bt = zc.getDataType();

         // The SQL type code picks the JSON node type; code 25 is written as a long, and any code
         // not listed becomes text.
         switch(zc.getSqlType().getTypeCode()) {
         case 25:
            jn.put(path, bt.asLong(ov, zc, conn));
            break;

         case Types.BOOLEAN:
            jn.put(path, bt.asBoolean(ov, zc, conn));
            break;

         case Types.DECIMAL:
            jn.put(path, bt.asBigDecimal(ov, zc, conn));
            break;

         case Types.DOUBLE:
            jn.put(path, bt.asDouble(ov, zc, conn));
            break;

         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.TINYINT:
            jn.put(path, bt.asInt(ov, zc, conn));
            break;

         default:
            String str = (String) bt.toText(ov, zc, conn);
            jn.put(path, str);
            break;
         }
      }

      return req;
   }

   /**
    * Builds a multipart body with one text part for each writable column.
    */
   static HttpEntity buildMultipartBody(ZephyrConnection conn, ColumnMetadata[] cols, int offs,
      Object[] vals, OperationType ot)
      throws PhoenixException
   {
      MultipartEntityBuilder mixed = MultipartEntityBuilder.create();

      for(int ii=0; ii < cols.length; ii++) {
         ZephyrColumn zc = (ZephyrColumn)cols[ii].getColumnSpec();

         if(zc.isBound()) continue;
         if(zc.isIndexed()) continue;
         if(zc.isHeaderColumn()) continue;
         if(ot == OperationType.INSERT && !zc.isVisible()) continue;
         if(ot == OperationType.UPDATE && !zc.isEnabled()) continue;

         // Unlike fillJsonBody, null values and file-upload columns are not skipped here; each
         // value goes through toText.
         Object ov = vals[ii];
         BaseType bt = zc.getDataType();

         // the part name is the column name with only its first letter in upper case
         String cn = zc.getName();
         // For example "userName" becomes "Username".
         cn = cn.substring(0, 1).toUpperCase() + cn.substring(1).toLowerCase();

         String str = (String) bt.toText(ov, zc, conn);
         mixed.addTextBody(cn, str);
      }

      return mixed.build();
   }

   /**
    * Walks the '/' delimited JSON path from the node on top of the stack and extracts a row
    * for each selected node.
    *
    * @return          the number of selected nodes
    */
   private static int walkJsonPath(Stack<JsonNode> nodes, String path,
      ArrayList<String[]> recs, PageRequestBuilder page, QueryTask task,
      ZephyrConnection conn, HttpResponse resp, int i)
      throws PhoenixException
   {
      int vcount = 0;
      JsonNode jvals;

      jvals = nodes.peek();
      // Only the first segment is handled here; the rest is passed down by recursion.
      int jj = path.indexOf('/');

      boolean push = false;

      if(jj == -1) {
         // This handles the main jpath selector for one or more records
         // If JPATH == ".", the node does not need modification
         if(!path.equals(".")) {
            jvals = jvals.get(path);
            // A missing field selects nothing.
            if(jvals == null) return 0;

            nodes.push(jvals);
            push = true;
         }

         // A JSON null selects nothing and counts 0.
         if(jvals != null && !(jvals instanceof NullNode)) {
            if(jvals.isArray()) {
               // The whole array size is counted even though only a window of it is extracted.
               vcount += jvals.size();

               // Records the array nesting level i + 1 on the task.
               task.setMaxCount(i + 1);

               int pos = task.getPageSize();
               // Elements run from getPageSize() up to but not including the smaller of the array
               // size and getOffset(), e.g. size 50, page size 10, offset 30 extracts elements 10
               // to 29 while 50 is counted.
               int mx = Math.min(vcount, task.getOffset());

               for(int ii=pos; ii < mx; ii++) {
                  // When this call pushed the array, each element replaces it on top instead of
                  // growing the stack.
                  if(push)
                     nodes.set(nodes.size() - 1, jvals.get(ii));
                  else
                     nodes.push(jvals.get(ii));
                  extractRow(nodes, recs, page, conn, resp);
                  if(!push) nodes.pop();
               }
               task.prepare();
            }
            else {
               extractRow(nodes, recs, page, conn, resp);
               vcount += 1;
            }
         }
      }
      else {
         // This handles the inner selector (for N-Deep array or object inside of payload)
         JsonNode node0 = jvals.get(path.substring(0, jj));
         // A missing segment selects nothing.
         if(node0 == null) return 0;
         nodes.push(node0);
         push = true;
         path = path.substring(jj + 1);

         // Each element of an inner array is walked with the remaining path one level deeper and
         // the counts are summed; an inner object is walked at the same level.
         if(node0.isArray()) {
            for(int ii=0; ii < node0.size(); ii++) {
               if(push)
                  nodes.set(nodes.size() - 1, node0.get(ii));
               else
                  nodes.push(node0.get(ii));

               task.setMaxCount(i + 1);
               vcount += walkJsonPath(nodes, path, recs, page, task, conn, resp, i + 1);
               if(!push) nodes.pop();
            }
         }
         else {
            vcount += walkJsonPath(nodes, path, recs, page, task, conn, resp, i);
         }
      }

      // Removes this call's own push so the caller sees its stack unchanged.
      if(push) nodes.pop();

      return vcount;
   }

   /**
    * Builds one row for the node on top of the stack, one String or null per column of page in
    * column order, and appends it to recs.
    */
   static void extractRow(Stack<JsonNode> nodes, ArrayList<String[]> recs,
      PageRequestBuilder page, ZephyrConnection conn, HttpResponse resp)
      throws PhoenixException
   {
      @SuppressWarnings("unchecked")
      Map<String, String> defaultValues =
         conn.getDefaultQueryOptions();

      JsonNode jval = nodes.peek();
      int aix = 0;

      int cc = page.getCount();
      Map<ColumnMetadata, Object> bindings = page.getExtras();

      // one value per column
      String[] rec = new String[cc];

      for(int ii=0; ii < cc; ii++) {
         ColumnMetadata cmd = page.getColumns()[ii];
         ZephyrColumn ms = (ZephyrColumn)cmd.getColumnSpec();
         // Any '?' in a column path becomes the column's index, e.g. "items/?/id" for column 2
         // reads "items/2/id".
         String path = ms.getPath().replace("?", ii + "");

         // Bound columns come from the page's extras, else from the connection's default query
         // options keyed by the column metadata's text; with neither they stay null.
         if(ms.isBound()) {
            if(bindings.containsKey(cmd)) {
               @SuppressWarnings("unchecked")
               BaseType<Object> bt = (BaseType<Object>)((BaseType) ms.getDataType());
               rec[ii] = (String) bt.toText(bindings.get(cmd), ms, conn);
            } else  if (defaultValues != null){
               rec[ii] = defaultValues.get(ms.getMetadata().toString());
            }
            continue;
         }

         if(ms.isHeaderColumn()) {
            // A header column is read from the response header named by its path.
            Header head = resp.getFirstHeader(ms.getPath());
            rec[ii] = head == null? null : head.getValue();
            continue;
         }

         // A content column takes the whole current node: JSON text for objects and arrays, plain
         // text otherwise, or null when the response has no entity.
         if(ms.isContentColumn()) {
            HttpEntity ent = resp.getEntity();
            rec[ii] = ent == null? null : (jval.isContainerNode()? jval.toString() : jval.asText());
            continue;
         }

         JsonNode cval;

         // An index of -1 gives the column no value.
         if(page.getIndex(ii) == -1) {
            cval = null;
         }
         else {
            // An array row is consumed by position. Only columns that reach this point use a slot,
            // so bound, header and whole-node columns do not shift the later ones.
            if(jval.isArray()) {
               cval = jval.get(aix++);
            }
            else {
               cval = TextUtils.resolveFromTop(nodes, path);
            }
         }

         // A missing or JSON null value gives null.
         if(cval == null || cval instanceof NullNode) {
            rec[ii] = null;
            continue;
         }

         // Searchable columns expect an array and get its elements joined by commas.
         if(ms.isSearchable()) {
            // we join via COMMA
            rec[ii] = joinArrayValues((ArrayNode)cval);
         }
         else if(ms.getTypeDefinition().isMapType()) {
            rec[ii] = flattenObject(cval);
         }
         else if(ms.getTypeDefinition().getConverter() == ConnectionStringParser.INSTANCE ) {
            // kept as JSON text
            rec[ii] = cval.toString();
         }
         else if(cval instanceof DoubleNode) {
            // Doubles are printed from their BigDecimal value rather than asText.
            rec[ii] = cval.decimalValue().toString();
         }
         else {
            rec[ii] = cval.asText();
         }
      }

      recs.add(rec);
   }

   /**
    * For example [1,"a",true] gives 1,a,true.
    */
   private static String joinArrayValues(ArrayNode jval) {
      StringBuilder todo = new StringBuilder();
      for(int ii=0; ii < jval.size(); ii++) {
         if(ii > 0) todo.append(',');
         todo.append(jval.get(ii).asText());
      }
      return todo.toString();
   }

   /**
    * Values are written as JSON text, so {"a":1,"b":"x"} gives a=1,b="x".
    */
   private static String flattenObject(JsonNode jval) {
      StringBuilder todo = new StringBuilder();
      Iterator<Map.Entry<String, JsonNode>> it = jval.fields();

      while(it.hasNext()) {
         Map.Entry<String, JsonNode> ent = it.next();
         if(todo.length() > 0) todo.append(',');
         todo.append(ent.getKey()).append('=').append(ent.getValue());
      }

      return todo.toString();
   }
}
