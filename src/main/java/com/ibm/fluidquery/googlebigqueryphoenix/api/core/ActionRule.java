/*
 * Decides whether an API response meets a condition and, if it does, which ResultStatus action and
 * message apply. A rule either compares the text of the JSON node at a path with a string, or
 * searches the bytes peeked from the response stream for a UTF-8 byte pattern. A rule with no
 * match applies to every response. Rules are parsed from compact spec strings or rebuilt from XML
 * attributes, and they are written back as XML or JSON.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryutil.BoyerMooreSearch;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ActionRule {
    /**
     * Path to the node whose text must equal the match.
     * Null when the match is a byte array searched for in the body.
     */
    private final String path;

    /**
     * The text or byte array to look for.
     */
    private final Object match;
    private final ResultStatus action;
    /**
     * May hold {path} placeholders that formatMessage fills in; null when the action string had no
     * comma.
     */
    private final String message;
    /**
     * One searcher shared by every rule and created in the static block below; matches passes it
     * the peeked bytes and the byte pattern.
     */
    private static final BoyerMooreSearch searcher;

    /**
     * Only the first '~' splits the spec, so "a~x~y" gives path "a" and text "x~y". A spec without
     * '~' becomes a byte pattern with no path, and a null spec leaves match null. The part of
     * specActionMsg before the first comma must name a ResultStatus constant, or valueOf throws.
     */
    public ActionRule(String spec, String specActionMsg) {
        // Note: no provision for escaping or quoting delimiters here.
        // delimiter characters can't appear in match field.
        if (spec == null) {
            path = null;
            match = null;
        } else {
            int f = spec.indexOf('~');
            this.path = f == -1 ? null : spec.substring(0, f);
            if (f == -1) {
                match = spec.getBytes(TextUtils.UTF8);
            } else {
                match = spec.substring(f + 1);
            }
        }
        // Only the first comma separates action from message, so the message may itself contain
        // commas.
        int c = specActionMsg.indexOf(',');
        if (c > -1) {
            this.action = ResultStatus.valueOf(specActionMsg.substring(0, c));
            this.message = specActionMsg.substring(c + 1);
        } else {
            this.action = ResultStatus.valueOf(specActionMsg);
            this.message = null;
        }
    }

    public ActionRule(String path, Object match, ResultStatus action, String message) {
        this.path = path;
        this.match = match;
        this.action = action;
        this.message = message;
    }

    /**
     * The checks run in this order: a rule without a match applies even to a null response, a null
     * response matches nothing else, byte rules come next, and path rules never match binary
     * responses or responses without JSON.
     */
    public boolean matches(ApiResponse path) {
        if (match == null) {
            return true;
        }
        if (path == null) {
            return false;
        }
        if (this.path == null) { // check bytes for match (faster, for bigger patterns)
            int f = -1; // default is not found, no match.
            if (path.getStream() != null) {
                try {
                    // A ConversionException from peek or search leaves f at -1, so the rule
                    // reports no match instead of failing.
                    byte[] bytes = path.getStream().peek(512);
                    f = searcher.searchBytes(bytes, (byte[])match, 0, bytes.length);
                } catch (ConversionException ce) {}
                return f > -1;
            }
            return false;
        } else if (path.isBinary()) {
            return false;
        }
        if (path.getJson() == null) {
            return false;
        }
        JsonNode node = TextUtils.getNode(path.getJson(), this.path);
        if (node == null) {
            return false;
        }
        return node.asText().equals(match);
    }

    public ResultStatus getAction() {
        return action;
    }

    /**
     * Each {p} is replaced by the text of the node at p, or by the whole JSON text when p is not
     * found. For "id {a}!" with node a holding 7, the result is "id 7!". The search resumes after
     * the inserted text, so braces it brings in are left alone, and a '{' with no later '}' ends
     * the loop.
     */
    public String formatMessage(ApiResponse path) {
        String message = this.message;
        JsonNode node = path == null ? null : path.getJson();
        if (node != null && message != null) {
            int s = message.indexOf('{');
            int e = s == -1 ? -1 : message.indexOf('}', s);
            while (e != -1) {
                JsonNode node2 = TextUtils.getNode(node, message.substring(s + 1, e));
                String text = node2 == null ? node.toString() : node2.asText();
                message = message.substring(0, s) + text + message.substring(e + 1);
                s = message.indexOf('{', s + text.length());
                e = s == -1 ? -1 : message.indexOf('}', s);
            }
        }
        return message;
    }

    public String toString() {
        return this.message == null ? this.action.toString() : this.action.toString() + ':' + this.message;
    }

    /**
     * code packs the operation index in its thousands and a three-digit code below them, so 2042
     * writes code "42" and the operation at index 2. A string match is written as "text" and a
     * byte match as "match", which read turns back into the same kind.
     */
    public void writeTo(XMLStreamWriter writer, int code) throws XMLStreamException {
        writer.writeStartElement(ACTION_ELEMENT);
        writer.writeAttribute("code", Integer.toString(code % 1000));
        writer.writeAttribute("operation", OperationType.values()[code / 1000].toString());
        writer.writeAttribute("action", action.toString());
        if (path != null) {
            writer.writeAttribute("path", path);
        }
        if (match instanceof String) {
            writer.writeAttribute("text", (String) match);
        }
        if (match instanceof byte[]) {
            writer.writeAttribute("match", new String((byte[])match, TextUtils.UTF8));
        }
        if (!TextUtils.isEmpty(message)) {
            writer.writeAttribute("message", message);
        }
        writer.writeEndElement();
    }

    public static ActionRule read(XMLStreamReader reader) {
        // A missing action attribute passes null to valueOf, which throws. "text" takes precedence
        // over "match"; with neither, match stays null and the rule applies to every response.
        ResultStatus action = ResultStatus.valueOf(reader.getAttributeValue(null, "action"));
        String path = reader.getAttributeValue(null, "path");
        String message = reader.getAttributeValue(null, "message");

        Object itemstr;
        itemstr = reader.getAttributeValue(null, "text");
        Object item;
        if (itemstr == null) {
            itemstr = reader.getAttributeValue(null, "match");
            item = itemstr == null ? null : ((String) itemstr).getBytes(TextUtils.UTF8);
        } else {
            item = itemstr;
        }

        return new ActionRule(path, item, action, message);
    }

    /**
     * Only a byte match goes into the JSON; the path and a text match are left out.
     */
    public JsonNode toJsonNode(int code, OperationType operation) {
        ObjectNode rule = TextUtils.JSON_MAPPER.createObjectNode();
        rule.put("#code", code % 1000);
        rule.put("#operation", operation.toString());
        rule.put("#action", action.toString());
        if (match instanceof byte[]) {
            rule.put("#match", new String((byte[])match, TextUtils.UTF8));
        }
        if (message != null) {
            rule.put("#message", message);
        }
        return rule;
    }

    static {
        searcher = new BoyerMooreSearch();
    }

    public static final String ACTION_ELEMENT = "Action";
}
