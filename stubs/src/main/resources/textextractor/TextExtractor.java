/*
 * Stand-in for the native text extractor of the search server (the program that the server's
 * transformation service starts as "textExtractor", see FencedOITransformationWorkerFactory).
 * It speaks the extractor's pipe protocol: commands and sizes as 8 hex digits on standard input,
 * replies on standard output. It reads HTML only (with the JDK's HTML parser) and writes it as
 * SearchML (or, asked for HTML, as it is); every other document is refused with an error code, which the server
 * reports as an unsupported format. Run by the textExtractor script of this folder with the
 * JDK's source launcher.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class TextExtractor {

    static final int HEARTBEAT = 0;
    static final int PRINT_VERSION = 1;
    static final int TERMINATE = 2;
    static final int SEARCHML3_TRANSFORM = 3;
    static final int SEARCHHTML_TRANSFORM = 4;
    static final int HTML_TRANSFORM = 5;
    static final int PRINT_LONG_VERSION = 6;
    static final int SET_FILE_EXTENSION = 7;

    /** Marker that comes before the return code of a transformation. */
    static final int RETURN_CODE_MARKER = 9999;
    /** Return code of a document in a format this stand-in does not read. */
    static final int UNSUPPORTED_FORMAT = 7;

    static final String VERSION = "1.0.0";
    /** The long version; "-V2" tells the server that the file extension may be sent. */
    static final String LONG_VERSION = "1.0.0-V2";

    private final DataInputStream in;
    private final OutputStream out;
    private String extension = "";

    TextExtractor(InputStream in, OutputStream out) {
        this.in = new DataInputStream(new BufferedInputStream(in));
        this.out = new BufferedOutputStream(out);
    }

    public static void main(String[] args) throws IOException {
        new TextExtractor(System.in, System.out).serve();
    }

    void serve() throws IOException {
        while (true) {
            int command;
            try {
                command = readNumber();
            } catch (IOException e) {
                return; // the server closed the pipe
            }
            switch (command) {
            case HEARTBEAT:
                writeNumber(0);
                break;
            case PRINT_VERSION:
                writeString(VERSION);
                break;
            case PRINT_LONG_VERSION:
                writeString(LONG_VERSION);
                break;
            case SET_FILE_EXTENSION:
                extension = readString();
                writeNumber(0);
                break;
            case SEARCHML3_TRANSFORM:
            case SEARCHHTML_TRANSFORM:
            case HTML_TRANSFORM:
                transform(command, readDocument());
                extension = "";
                break;
            case TERMINATE:
                return;
            default:
                throw new IOException("unknown command " + command);
            }
            out.flush();
        }
    }

    private void transform(int command, byte[] document) throws IOException {
        String text = new String(document, StandardCharsets.UTF_8);
        if (!isHtml(text)) {
            writeNumber(0);
            writeNumber(RETURN_CODE_MARKER);
            writeNumber(UNSUPPORTED_FORMAT);
            writeString("unsupported file type");
            return;
        }
        byte[] result = (command == HTML_TRANSFORM ? text : toSearchML(text))
            .getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < result.length; offset += 16384) {
            int length = Math.min(16384, result.length - offset);
            writeNumber(length);
            out.write(result, offset, length);
        }
        writeNumber(0);
        writeNumber(RETURN_CODE_MARKER);
        writeNumber(0);
    }

    private boolean isHtml(String text) {
        if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
            return true;
        }
        String start = text.substring(0, Math.min(text.length(), 1024)).toLowerCase(Locale.ROOT);
        return start.contains("<html") || start.contains("<!doctype html") || start.contains("<body");
    }

    /**
     * The document as SearchML: its title and meta data as doc_property elements, its text in
     * one p element per block of the page.
     */
    static String toSearchML(String html) throws IOException {
        final StringBuilder content = new StringBuilder();
        final StringBuilder properties = new StringBuilder();
        final StringBuilder title = new StringBuilder();
        final StringBuilder paragraph = new StringBuilder();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            private int skip;
            private boolean inTitle;

            @Override
            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                if (tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE) {
                    skip++;
                } else if (tag == HTML.Tag.TITLE) {
                    inTitle = true;
                } else if (tag.breaksFlow()) {
                    endParagraph();
                }
            }

            @Override
            public void handleEndTag(HTML.Tag tag, int pos) {
                if (tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE) {
                    skip--;
                } else if (tag == HTML.Tag.TITLE) {
                    inTitle = false;
                } else if (tag.breaksFlow()) {
                    endParagraph();
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                Object name = attributes.getAttribute(HTML.Attribute.NAME);
                Object value = attributes.getAttribute(HTML.Attribute.CONTENT);
                if (tag == HTML.Tag.META && name != null && value != null) {
                    properties.append("<doc_property type=\"").append(escape(name.toString().toLowerCase(Locale.ROOT)))
                        .append("\">").append(escape(value.toString())).append("</doc_property>");
                } else if (tag.breaksFlow()) {
                    endParagraph();
                }
            }

            @Override
            public void handleText(char[] data, int pos) {
                if (skip > 0) {
                    return;
                }
                StringBuilder target = inTitle ? title : paragraph;
                if (target.length() > 0) {
                    target.append(' ');
                }
                target.append(data);
            }

            private void endParagraph() {
                if (paragraph.length() > 0) {
                    content.append("<p>").append(escape(paragraph.toString())).append("</p>");
                    paragraph.setLength(0);
                }
            }

            @Override
            public void handleEndOfLineString(String eol) {
                endParagraph();
            }
        };
        new ParserDelegator().parse(new StringReader(html), callback, true);
        StringBuilder searchML = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        searchML.append("<searchml><document type=\"HTML\">");
        if (title.length() > 0) {
            searchML.append("<doc_property type=\"title\">").append(escape(title.toString())).append("</doc_property>");
        }
        searchML.append(properties).append("<doc_content>").append(content).append("</doc_content></document></searchml>");
        return searchML.toString();
    }

    static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<': escaped.append("&lt;"); break;
            case '>': escaped.append("&gt;"); break;
            case '&': escaped.append("&amp;"); break;
            case '"': escaped.append("&quot;"); break;
            default:
                if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                    escaped.append(c);
                }
            }
        }
        return escaped.toString();
    }

    private byte[] readDocument() throws IOException {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        for (int size; (size = readNumber()) > 0;) {
            byte[] chunk = new byte[size];
            in.readFully(chunk);
            document.write(chunk);
        }
        return document.toByteArray();
    }

    private int readNumber() throws IOException {
        byte[] digits = new byte[8];
        in.readFully(digits);
        return (int) Long.parseLong(new String(digits, StandardCharsets.US_ASCII), 16);
    }

    private String readString() throws IOException {
        byte[] bytes = new byte[readNumber()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void writeNumber(int number) throws IOException {
        out.write(String.format("%08x", number).getBytes(StandardCharsets.US_ASCII));
    }

    private void writeString(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeNumber(bytes.length);
        out.write(bytes);
    }
}
