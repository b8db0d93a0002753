/*
 * Runs a line-oriented SQL shell that reads from standard input or a script file and hands each
 * line to runCommandLoop. A first word that uniquely prefixes a Command name runs that shell
 * command against the SqlSession. Any other line is a KEY=VALUE or KEY? setting, which is stored
 * in options, or a semicolon-terminated SQL statement, which may span several lines. CONNECT
 * merges the XML option text loaded by SCHEMAMAP with those settings to build the JDBC URL. All
 * output goes through printMessage and printError, which flush the other stream first; errors then
 * wait one second.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.PropertyTokenizer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceLocator;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;
import com.ibm.fluidquery.phoenix.api.core.ResultPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class InteractiveSql {

   final String driverName;
   final String urlPrefix;

   static final String TOOL_NAME = "ISQL";
   static final String PROMPT = TOOL_NAME + "> ";
   static final String CONTINUATION_PROMPT = "More" + TextUtils.repeatChar(TOOL_NAME.length() - 5, '>') + ' ';

   static final String MESSAGE_PREFIX = TOOL_NAME + ": ";
   /**
    * '|' followed by MESSAGE_PREFIX.length() - 1 (here 5) fill characters, so the follow-on lines
    * of a message start in the same column as its first line.
    */
   static final String INDENT_PREFIX = '|' + TextUtils.repeatChar(MESSAGE_PREFIX.length() - 1, ' ');

   /**
    * Keys are stored uppercased by parseSetting, and a repeated key replaces its earlier value;
    * the insertion order kept here is lost in the Properties built from it.
    */
   private Map<String, OptionValue> options;
   /**
    * Raw text of the ConfigOptions and SessionOptions elements of the SCHEMAMAP file; both stay ""
    * until a file is loaded.
    */
   private String configOptionsXml = "";
   private String sessionOptionsXml = "";
   /**
    * Passed to the session on each CONNECT; MAXROWS sets it, and 100 is the value a bare MAXROWS
    * restores.
    */
   private int maxRows = 100;

   /** The query run after each CONNECT (the driver's listing of the user tables), or null. */
   final String defaultQuery;

   /**
    * main swaps input for a script file; readLine echoes characters only when input is not
    * System.in.
    */
   InputStream input = System.in;
   PrintStream out = System.out;
   PrintStream err = System.err;

   /**
    * urlPrefix ends with a colon, e.g. a driverName of "Foo" gives "jdbc:" + the data source's
    * sub-protocol prefix + ":foo:", and connectionUrl appends the settings after it.
    */
   public InteractiveSql(PhoenixDriver driver) {

      driverName = DriverFactory.extractSimpleName(driver.toString(), "Driver");
      defaultQuery = driver.defaultQuery;
      urlPrefix = "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ':' + driverName.toLowerCase() + ':';
      options = new LinkedHashMap<>();
   }

   /**
    * An instance method, not the JVM entry point; the optional first argument is a script path,
    * and when it cannot be opened the method reports the error and returns before printing the
    * banner.
    */
   public void main(String[] args) {

      if (args.length > 0) {
         File f = new File(args[0]);
         try {
            input = new FileInputStream(f);
         }
         catch (FileNotFoundException e) {
            printError("Input script \"" + f + "\" could not be read because: " + e.getMessage(), true);
            return;
         }
      }

      LocalDate now = LocalDate.now();

      printMessage("Example Vendor Interactive SQL (JDBC)", true);
      printMessage("Copyright (c) 2020 - " + now.getYear() + " Example Vendor Inc. and/or its subsidiaries or affiliates. All Rights Reserved.", false);

      // try-with-resources closes the session once the loop returns at end of input; QUIT and EXIT
      // end the JVM inside the loop, so neither this close nor the script close runs for them.
      try (SqlSession session = new SqlSession(this)) {

         runCommandLoop(session);
         if (input != System.in) {
            input.close();
         }
      }
      catch (IOException e) {
         e.printStackTrace(err);
      }
      catch (SQLException e) {
         e.printStackTrace(err);
      }
   }

   /**
    * Loops until readLine returns null at end of input; each trimmed non-empty line is split on
    * spaces, and its first word selects a Command.
    */
   void runCommandLoop(SqlSession session) {

      while (true) {
         String cmdString = readLine(PROMPT);
         if (cmdString == null) {
            return;
         }
         cmdString = cmdString.trim();
         if (cmdString.isEmpty()) {
            continue;
         }
         String[] parts = TextUtils.splitChars(cmdString, ' ');
         String token2 = parts.length > 1 ? parts[1] : null;
         String key = parts[0];
         // When the first word is a prefix of SHOW or SET, the second word is joined with '_' so
         // the pair can prefix-match a two-word command: "show tab" becomes "show_tab" and matches
         // SHOW_TABLES.
         if ((parts.length > 1) && ("SHOW".startsWith(parts[0].toUpperCase()) || "SET".startsWith(parts[0].toUpperCase()))) {
            key += '_' + parts[1];
         }

         // parseCommand returns SPECIAL_CASE when nothing matches, and COMMENT after it has
         // already reported an ambiguous prefix, so such a line does nothing here.
         Command cmd = parseCommand(key);
         switch (cmd) {
            case SPECIAL_CASE:
               executeEntry(cmdString, session);
               break;

            case SHOW_COLUMNS:
               if (parts.length > 2) {
                  // One part is a table name, two are schema.table and three are
                  // schema.table.column; any parts after the third are ignored.
                  String[] nameParts = parts[2].split("\\.");
                  if (nameParts.length == 1) {
                     session.listColumns(null, nameParts[0], null);
                  }
                  else if (nameParts.length == 2) {
                     session.listColumns(nameParts[0], nameParts[1], null);
                  }
                  else {
                     session.listColumns(nameParts[0], nameParts[1], nameParts[2]);
                  }
               }
               else {
                  session.listColumns(null, null, null);
               }
               break;

            case SHOW_TABLES:
               if (parts.length > 2) {
                  // A single name is passed as the second argument, and a dotted pair fills both.
                  String[] nameParts = parts[2].split("\\.");
                  if (nameParts.length == 1) {
                     session.listTables(null, nameParts[0]);
                  }
                  else {
                     // Only the first two dotted parts are used when there are more.
                     session.listTables(nameParts[0], nameParts[1]);
                  }
               }
               else {
                  session.listTables(null, null);
               }
               break;

            case SHOW_SCHEMAS:
               session.listSchemas((parts.length > 2) ? parts[2] : null);
               break;

            case ROLLBACK:
               session.rollback();
               break;

            case MAXROWS:
               try {
                  // No count restores 100 and a negative count is clamped to 0; a non-numeric
                  // count leaves the previous value and skips the confirmation.
                  maxRows = (token2 == null) ? 100 : Math.max(0, Integer.parseInt(token2));
               }
               catch (NumberFormatException e) {
                  printError("Invalid row count '" + token2 + '\'', true);
                  break;
               }
               printMessage("Maximum rows " + maxRows, true);
               break;

            case HELP:
               printMessage("Commands available:", true);
               for (Command c : Command.values()) {
                  // '$' becomes the command name with '_' shown as a space and '&' becomes the
                  // lowercased driver name, e.g. SHOW_TABLES prints "SHOW TABLES
                  // [[schemaname.]tablename] - Show a list of tables".
                  printMessage(c.description.replace("$", c.name().replace('_', ' ')).replace("&", driverName.toLowerCase()), false);
               }
               break;

            case DISCONNECT:
               session.disconnect();
               break;

            case CONNECT:

               // The URL is built with resolved values, so ${...} references are read from the
               // environment or system properties here, while SHOW URL shows the unresolved form.
               session.requestIsolation();

               session.connect(urlPrefix, connectionUrl(true), maxRows);
               break;

            case COMMIT:
               session.commit();
               break;

            case AUTOCOMMIT:
               session.executeAutoCommit(token2);
               break;

            case SHOW_PROPERTIES:
               printMessage(connectionProperties(false).toString(), false);
               break;

            case SHOW_URL:

               printMessage(connectionUrl(false), false);
               break;

            case QUIT:
            case EXIT:
               printMessage("Goodbye", true);
               // Ends the JVM at once, so the break below is never reached.
               System.exit(0);
               break;

            case COMMENT:
               break;

            // Reached when a prefix matches KEY alone, e.g. "k", since KEY has no branch of its
            // own.
            default:
               printError("Command not implemented", true);
         }
      }
   }

   /**
    * Later sources override earlier ones for the same key: config XML, then session XML, then the
    * shell's own settings. With resolved false a masked value appears as "<masked>", and a
    * reference appears as its ${...} text.
    */
   private Properties connectionProperties(boolean resolved) {
      AsyncLogBuilder logger = new AsyncLogBuilder(Logger.getLogger("datadirect.cloud.sql"));
      PhoenixError err = new PhoenixError(null, logger);
      Properties props = new Properties();

      // The logger and error object are given to the parser only to report problems in the option
      // text.
      props.putAll(PropertyTokenizer.parse(configOptionsXml, err));

      props.putAll(PropertyTokenizer.parse(sessionOptionsXml, err));

      for (Entry<String, OptionValue> e : options.entrySet()) {
         String value = resolved ? e.getValue().resolvedValue() : e.getValue().toString();
         // A reference to an unset environment variable or system property resolves to null, and
         // that key is then left out.
         if (value != null) {
            props.put(e.getKey(), value);
         }
      }

      // Values that TextUtils.needsQuoting flags are wrapped in single quotes; this only replaces
      // values of existing keys during the loop.
      for (Entry<Object, Object> e : props.entrySet()) {
         if (TextUtils.needsQuoting(e.getValue().toString())) {
            props.put(e.getKey(), '\'' + e.getValue().toString() + '\'');
         }
      }
      return props;
   }

   /**
    * Produces urlPrefix followed by key=value pairs separated by ';', e.g. {HOST=db1, PORT=1}
    * gives "jdbc:...:foo:HOST=db1;PORT=1" in the order Properties iterates.
    */
   private String connectionUrl(boolean resolved) {
      Properties props = connectionProperties(resolved);

      StringBuilder b = new StringBuilder();
      b.append(urlPrefix);
      for (Entry<Object, Object> e : props.entrySet()) {
         b.append(e.getKey());
         b.append('=');
         b.append(e.getValue().toString());
         b.append(';');
      }
      // Drops the separator after the last pair; with no properties the URL ends with the prefix's
      // ':' and nothing is trimmed.
      if (b.charAt(b.length() - 1) == ';') {
         b.setLength(b.length() - 1);
      }
      return b.toString();
   }

   private void loadConfigFile(String filepath) {

      java.nio.file.Path p = Paths.get(filepath);
      // A missing file is skipped with no message, leaving the XML option text as it was.
      if (Files.notExists(p)) {

         return;
      }

      InputStream input = null;
      try {

         input = ResourceLocator.getInstance().openStream(filepath);

         XMLStreamReader r = BaseAdapter.createXmlInputFactory().createXMLStreamReader(input, "UTF-8");

         String tagName = null;
         // Streams the document and captures the text of every ConfigOptions and SessionOptions
         // element wherever it appears; a later element of the same name overwrites an earlier
         // one.
         while (r.hasNext()) {
            switch (r.next()) {
               case XMLStreamConstants.START_ELEMENT:
                  tagName = r.getLocalName();
                  switch (tagName) {
                     case "ConfigOptions":
                        configOptionsXml = r.getElementText();
                        break;

                     case "SessionOptions":
                        sessionOptionsXml = r.getElementText();
                        break;

                     default:
                        break;
                  }
                  break;

               default:
                  break;
            }
         }
      }
      catch (XMLStreamException | IOException ex) {
         // getElementText throws when an element has child elements, so that lands here too; text
         // captured before the error is kept.
         printError(
               new StringBuilder().append(
                     "An error occured attempting to read from ")
                     .append(filepath).append('.')
                     .append(" The specific error was {").append(ex.getMessage()).append('}').toString(), true);
      }
      finally {
         TextUtils.closeQuietly(input);
      }
   }

   void printMessage(String text, boolean decorate) {

      // Flushing the other stream first keeps stdout and stderr lines in the order they were
      // written when both go to one console.
      err.flush();
      out.print(decorate ? MESSAGE_PREFIX : INDENT_PREFIX);
      out.println(text);
      out.flush();
   }

   PrintStream out() {

      return out;
   }

   void printError(String message, boolean decorate) {

      out.flush();
      err.print(decorate ? MESSAGE_PREFIX : INDENT_PREFIX);
      err.println(message);

      err.flush();

      // Every reported error delays the caller one second.
      pause(1000);
   }

   void printException(Exception e, boolean stackTrace) {

      out().flush();

      String text;
      if (stackTrace) {
         try (StringWriter writer = new StringWriter()) {

            e.printStackTrace(new PrintWriter(writer, true));
            // Platform line separators are turned into '\n' so the split below breaks the trace
            // into lines on any OS.
            text = writer.toString().replace(System.getProperty("line.separator"), "\n");
         }
         catch (IOException ex) {
            text = e.getMessage();
         }
      }
      else {
         text = e.getMessage();
      }

      String[] lines = TextUtils.splitChars(text, '\n');
      // The first line carries MESSAGE_PREFIX and the rest are indented to line up under it.
      err.println(MESSAGE_PREFIX + lines[0]);
      for (int i = 1; i < lines.length; ++i) {
         err.println(INDENT_PREFIX + lines[i]);
      }

      err.flush();

      pause(1000);
   }

   private static void pause(int millis) {

      try {
         Thread.sleep(millis);
      }
      catch (InterruptedException e) {
         // Restores the interrupt flag that sleep cleared, so callers can still see the interrupt.
         Thread.currentThread().interrupt();
      }
   }

   void printResults(ResultSet rs) throws SQLException {

      ResultPrinter.writeDelimited(out(), rs, false, '|');
   }

   void printResultsTable(ResultSet rs) throws SQLException {

      ResultPrinter.writeGrid(out(), rs, false);
   }

   /**
    * Joins continuation lines with single spaces until the text ends with ';', then drops that ';'
    * and trims, e.g. "SELECT 1" then "FROM t;" gives "SELECT 1 FROM t"; at end of input the text
    * is returned as it stands, without that step.
    */
   String readStatement(String text) {

      while (!text.endsWith(";")) {
         String ext = readLine(CONTINUATION_PROMPT);
         if (ext == null) {
            return text;
         }
         text += ' ' + ext.trim();
      }
      return text.substring(0, text.length() - 1).trim();
   }

   /**
    * Each byte read is appended as one char; a read error counts as end of input.
    */
   String readLine(String prompt) {

      out().print(prompt);
      out().flush();

      StringBuilder b = new StringBuilder();
      int c;
      while (true) {
         try {
            c = input.read();
         }
         catch (IOException e) {
            c = -1;
         }

         // Script input is echoed after the prompt, so the output reads like a typed session.
         if ((input != System.in) && (c != -1)) {
            out.print((char)c);
         }

         // A '\n' on an empty buffer is skipped, which drops blank lines and the '\n' after a
         // '\r'; for "ab\r\n" this call returns "ab" at '\r' and the next call skips the '\n'.
         if ((c == '\n') && (b.length() == 0)) {
            continue;
         }
         // null is returned only when input ends before any character of the line, and
         // runCommandLoop stops on that null.
         if ((c == -1) && (b.length() == 0)) {
            return null;
         }

         if ((c == '\r') || (c == '\n') || (c == -1)) {
            break;
         }
         b.append((char)c);
      }
      return b.toString();
   }

   static String promptText(String prompt) {

      // Uses the console when there is one; otherwise it shows a dialog with a single OK button.
      if (System.console() != null) {
         return System.console().readLine(prompt);
      }

      JPanel panel = new JPanel();
      JLabel label = new JLabel(prompt);
      JTextField textField = new JTextField(10);

      panel.add(label);
      panel.add(textField);

      String[] options = new String[]
      { "OK" };

      JOptionPane.showOptionDialog(null,
                                   panel,
                                   "Input",
                                   JOptionPane.NO_OPTION,
                                   JOptionPane.PLAIN_MESSAGE,
                                   null,
                                   options,
                                   options[0]);

      // The field's text is returned however the dialog was closed.
      return textField.getText();
   }

   static char[] promptPassword(String prompt) {

      if (System.console() != null) {
         return System.console().readPassword(prompt);
      }

      JPanel panel = new JPanel();
      JLabel label = new JLabel(prompt);
      JPasswordField passwordField = new JPasswordField(10);

      panel.add(label);
      panel.add(passwordField);

      String[] options = new String[]
      { "OK" };

      JOptionPane.showOptionDialog(null,
                                   panel,
                                   "Secret Input",
                                   JOptionPane.NO_OPTION,
                                   JOptionPane.PLAIN_MESSAGE,
                                   null,
                                   options,
                                   options[0]);

      // Returns the characters without building a String; the console branch behaves the same way.
      return passwordField.getPassword();
   }

   /**
    * "?" means HELP and a word starting with '#' is a comment; any other word is compared as a
    * prefix with every Command name except SQL and COMMENT.
    */
   Command parseCommand(String cmdString) {

      Command match = null;

      int i = cmdString.indexOf(' ');
      String cmdWord = (i == -1) ? cmdString : cmdString.substring(0, i);
      cmdWord = cmdWord.toUpperCase();
      if (cmdWord.equals("?")) {
         return Command.HELP;
      }
      else if (cmdWord.startsWith("#")) {
         return Command.COMMENT;
      }

      // i now counts the matches, and b collects their names separated by '|'.
      i = 0;
      StringBuilder b = new StringBuilder();
      for (Command c : Command.values()) {
         if ((c == Command.SQL) || (c == Command.COMMENT)) {
            continue;
         }
         if (c.name().startsWith(cmdWord)) {
            match = c;
            if (i > 0) {
               b.append('|');
            }
            b.append(c.name());
            ++i;
         }
      }
      // No match means the line is a setting or SQL, which executeEntry sorts out.
      if (i == 0) {

         return Command.SPECIAL_CASE;
      }
      else if (i > 1) {

         String ambiguous = b.toString();
         // Two matches read "A or B"; three or more put ", or " before the last and ", " between
         // the rest, e.g. "A|B|C" becomes "A, B, or C".
         if (i == 2) {
            ambiguous = ambiguous.replace("|", " or ");
         }
         else {
            i = ambiguous.lastIndexOf('|');
            ambiguous = ambiguous.substring(0, i) + ", or " + ambiguous.substring(i + 1);
            ambiguous = ambiguous.replace("|", ", ");
         }
         printError("Ambiguous command. Did you mean " + ambiguous + '?', true);
         printError("Type HELP for command list", false);
         // COMMENT makes the caller do nothing, since the ambiguity has already been reported.
         return Command.COMMENT;
      }
      else {
         return match;
      }
   }

   private void executeEntry(String text, SqlSession session) {

      // parseSetting returns null for SQL, "" for a malformed entry, which is then ignored, or the
      // uppercased key of a stored setting.
      String key = parseSetting(text);
      Command cmd = Command.COMMENT;
      if (key == null) {
         cmd = Command.SQL;
      }
      else if (!key.isEmpty()) {
         cmd = Command.KEY;
      }

      switch (cmd) {
         case SQL:
            String sql = readStatement(text);
            long startTime = System.currentTimeMillis();
            // Elapsed milliseconds around execute are printed only when it returns true.
            if (session.execute(sql, true)) {
               long stopTime = System.currentTimeMillis() - startTime;
               printMessage("Elapsed time = " + ResultPrinter.formatDuration(stopTime), true);
            }
            break;

         case KEY:

            applySpecialSetting(key, session);
            break;

         default:
            break;
      }
   }

   private void applySpecialSetting(String key, SqlSession session) {

      // Three keys act at once; every other key just stays in options and goes into the URL. The
      // key is already uppercased by parseSetting, so the lookups below find the stored value.
      switch (key.toUpperCase()) {
         case "SCHEMAMAP":
            // SCHEMAMAP stays in options after loading, so it also appears in the URL and
            // properties.
            loadConfigFile(TextUtils.unquote(options.get(key).resolvedValue()));
            break;

         case "USER":
            session.setUser(options.get(key).resolvedValue());
            // USER and PASSWORD are handed to the session and removed from options, so they never
            // appear in the URL or in SHOW PROPERTIES.
            options.remove(key);
            break;

         case "PASSWORD":
            session.setPassword(options.get(key).resolvedValue());
            options.remove(key);
            break;

         default:
            break;
      }
   }

   /**
    * The first '=' splits key from value, and later '=' stay in the value; a final '?' or '?*'
    * asks for the value. "HOST=db1" stores "db1" under "HOST", "A=B?" is malformed and returns "",
    * and text with no '=' or an empty value such as "A=" returns null and runs as SQL. Key and
    * value keep their surrounding spaces, e.g. "A = 1" gives key "A " and value " 1".
    */
   private String parseSetting(String text) {

      StringBuilder b = new StringBuilder();

      String key = null;

      boolean prompt = false;
      boolean secret = false;

      for (int i = 0; i < text.length(); ++i) {

         Character c = text.charAt(i);
         switch (c) {
            case '?':

               // '?' followed only by a final '*' asks for a secret; skipping the '*' makes this
               // '?' the last character, so the prompt test below holds.
               if ((i == (text.length() - 2)) && (text.charAt(text.length() - 1) == '*')) {
                  secret = true;

                  ++i;
               }

               // A '?' anywhere but at the end is ordinary text in the key or value.
               boolean isPrompt = (i == (text.length() - 1));
               if (isPrompt) {
                  if (key != null) {

                     printError("Ignorning malformed entry '" + text + '\'', true);
                     return "";
                  }
                  key = b.toString();
                  prompt = true;
               }
               else {
                  b.append(c);
               }
               break;

            case '=':
               if (key == null) {
                  // A key with inner whitespace is not a setting, so the text is run as SQL.
                  if (b.toString().trim().matches(".*\\s.*")) {
                     return null;
                  }
                  key = b.toString();
                  b.setLength(0);
               }
               else {
                  b.append(c);
               }
               break;

            default:
               b.append(c);
               break;
         }
      }
      OptionValue value = null;
      if (prompt) {
         String msg = "Enter a value for " + key.toUpperCase() + ": ";
         // The user is prompted right here, during parsing, so the entered value is fixed when the
         // line is entered.
         value = secret ? OptionValue.createSecretPrompt(msg) : OptionValue.createTextPrompt(msg);
      }
      else {

         if ((key != null) && (b.length() > 0)) {
            value = new OptionValue(b.toString());
         }
         else {
            return null;
         }
      }
      options.put(key.toUpperCase(), value);
      return key.toUpperCase();
   }

   /**
    * Constant order matters: HELP lists commands in this order, and parseCommand returns the last
    * match when there is just one. Each description is a template for HELP.
    */
   static enum Command {

      AUTOCOMMIT("$ - Set AUTOCOMMIT ON|OFF"), COMMIT("$ - Commit transation"),

      CONNECT("$ - Connect"), DISCONNECT("$ - Disconnect"), EXIT("$ - Quit"), HELP("$ - This text"), MAXROWS("$ [count] - Set maximum rows for query; default is 100"),

      SHOW_SCHEMAS("$ [schemaname] - Show a list of schemas"), SHOW_TABLES("$ [[schemaname.]tablename] - Show a list of tables"), SHOW_COLUMNS("$ [tablename] | [schemaname.tablename[.columnname]] - Show a summary of columns"), SHOW_URL("$ - Show the current connection string url"), SHOW_PROPERTIES("$ - Show the current set of <KEY>=<VALUE> pairs"),

      QUIT("$ - Quit"), ROLLBACK("$ - Roll back transaction"), SPECIAL_CASE(""), KEY("<$>[?[*]|=<VALUE>] - Sets <VALUE> on <KEY>; <KEY>? for prompt; <KEY>?* for secret prompt;"), SQL("End SQL Statements with a semi-colon \';\'"), COMMENT("Comment lines start with a hash \'#\'");

      private final String description;

      Command(String descriptionTemplate) {

         this.description = descriptionTemplate;
      }
   }

   /**
    * Holds a plain or masked value; a value that is wholly a ${name} reference is looked up each
    * time it is resolved.
    */
   private static class OptionValue {

      char[] maskedChars;
      String rawValue;

      String lookupKey;

      boolean masked;

      public OptionValue(char[] secretValue) {

         this.maskedChars = secretValue;
         this.masked = true;

         parseReference(secretValue);
      }

      public OptionValue(String simpleValue) {

         this.rawValue = simpleValue;

         parseReference(simpleValue.toCharArray());
      }

      @Override
      public String toString() {
         // Masked values never show their text here; only resolvedValue reveals it.
         return masked ? "<masked>" : rawValue;
      }

      public String resolvedValue() {

         // A reference wins over the stored text; otherwise the masked chars or the raw string are
         // returned.
         return (lookupKey != null) ? resolveFromEnvOrProperty() : masked ? new String(maskedChars) : rawValue;
      }

      public static OptionValue createSecretPrompt(String message) {

         return new OptionValue(promptPassword(message));
      }

      public static OptionValue createTextPrompt(String message) {

         return new OptionValue(promptText(message));
      }

      private String resolveFromEnvOrProperty() {

         // "env." selects an environment variable named by the rest, e.g. "env.HOME" reads HOME;
         // any other name reads a system property.
         return lookupKey.startsWith("env.") ? System.getenv(lookupKey.substring(4)) : System.getProperty(lookupKey);
      }

      // Recognizes ${name} and ${name}* references; the trailing '*' marks the value as masked
      private void parseReference(char[] chars) {

         // state counts progress: 1 after '$', 2 inside the braces while refLen counts name
         // characters, 3 after '}', and 4 after a trailing '*'.
         int refLen = 0;
         int state = 0;

         for (char c : chars) {
            switch (c) {
               case '$':
                  if (state == 0) {
                     ++state;
                  }
                  break;
               case '{':
                  if (state == 1) {
                     ++state;
                  }
                  break;
               case '*':
                  if (state == 3) {
                     ++state;
                  }
                  break;
               case '}':
                  if (state == 2) {
                     ++state;
                  }
                  break;
               default:
                  if (state == 2) {
                     ++refLen;
                  }
                  else {

                     // Any other character outside the braces means the whole value is not a
                     // reference, so "x${a}" and "${a}b" stay plain text.
                     lookupKey = null;
                     return;
                  }
                  break;
            }
         }
         if (state > 2) {
            // The name starts after "${", e.g. "${env.X}*" gives refLen 5, the name "env.X" and,
            // with state 4, a masked value.
            lookupKey = new String(chars, 2, refLen);
            if (state > 3) {
               masked = true;
            }
         }
      }
   }
}
