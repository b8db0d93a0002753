package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

@SuppressWarnings({ "unused", "rawtypes" })
final class QueryRewriter implements BaseSQLTreeTraversalVisitor {

	private static String footprint = "$Revision$";	//NON-NLS-1$

	private BaseExceptions exceptions;
	private EscapeTranslator context;

	private ParseNode matchNode = null;
	private ParseNode aliasNode;

	public QueryRewriter() {
		super();
	}

	// Keeps the context and exceptions in fields, since the visitor callbacks read them during the
	// walk.
	public void rewrite(ParseNode aQueryTree, EscapeTranslator aContext, BaseExceptions aExceptions) throws SQLException {

		RecursiveTraversal traverser = new RecursiveTraversal();
		context = aContext;
		exceptions = aExceptions;
		traverser.setExceptions(aExceptions);
		traverser.setVisitor(this);
		traverser.walk(aQueryTree);
	}

	@Override
	public boolean visit(ParseNode aNode, int aLevel) throws SQLException {

		// Only nodes with the 0x2000 type bit are rewritten; each becomes the match node that
		// replaceText fills.
		if (aNode != null && (aNode.type & 0x2000) != 0) {
			matchNode = aNode;

			String whereSubTree = extractText(aNode);

			context.translateEscape(aNode, whereSubTree);
			String query = context.getSql();
			// The translator hands back the full query and, separately, the rewritten where text.
			whereSubTree = context.getWhereSql();

			replaceText(query, whereSubTree);
		}

		return true;
	}

	/**
	 * Returns an empty string unless the node is a membership IN node.
	 * Otherwise walks up to the enclosing select statement, takes the node
	 * following it, keeps that node as the alias node and returns its SQL
	 * text, or null if there is no such node or its text is empty.
	 */
	private String extractText(ParseNode lastChild) throws SQLException {

		// Cleared on every call so an alias node from an earlier match is never reused.
		aliasNode = null;

		// Any other node type yields an empty string, not null.
		if (lastChild.type != 8208)
			return "";

		String psnReaderWhereSubTree = null;
		boolean upTheTree = true;

		ParseNode psnReaderQueryTree = lastChild;
		while (psnReaderQueryTree != null && upTheTree) {
			psnReaderQueryTree = psnReaderQueryTree.getParent();

			if (psnReaderQueryTree != null && psnReaderQueryTree.type == 1008) {
				upTheTree = false;
			}
		}

		// The walk stops at the first ancestor of type 1008; if none exists the node stays null
		// and no alias is taken.
		if (psnReaderQueryTree != null) {
			psnReaderQueryTree = psnReaderQueryTree.getNext();

			// getNext may return null here.
			if (psnReaderQueryTree != null && psnReaderQueryTree.type == 1009) {
				int aliasLevel = 0;
			}
		}

		if (psnReaderQueryTree != null) {
			aliasNode = psnReaderQueryTree;
			psnReaderWhereSubTree = new com.ibm.fluidquery.jdbc.googlebigquerybase.SqlGenerator().generate(psnReaderQueryTree, false, exceptions);
			if (psnReaderWhereSubTree.length() == 0)
				psnReaderWhereSubTree = null;
		}

		return psnReaderWhereSubTree;
	}

	/**
	 * Replaces the children of the matched escape node with the translated
	 * query text and, if an alias node was found, its children with the
	 * translated where text. Text containing '?' (or, for the query, '(')
	 * is parsed; other text is stored as a plain string node.
	 */
	private void replaceText(String psnReaderQueryTree2, String whereSubTree) throws SQLException {

		if (psnReaderQueryTree2 != null) {

			ParseNode replaceTree = null;
			SqlParser parser = null;

			boolean interpret = true;
			boolean whereInterpret = true;
			boolean aliasInterpret = true;

			// A query without '?' or '(' is wrapped as a plain node and not parsed.
			if (psnReaderQueryTree2.indexOf('?') == -1) {
				interpret = false;
			}
			if (psnReaderQueryTree2.indexOf('(') == -1) {
				aliasInterpret = false;
			}
			if (whereSubTree == null || whereSubTree.indexOf('?') == -1) {
				whereInterpret = false;
			}

			if (interpret || aliasInterpret || whereInterpret) {
				// Created only when some text needs parsing; the where branch reuses it when
				// whereInterpret is set.
				parser = new SqlParser(context, 1);
				parser.setContext(null, exceptions);
			}

			// Padding spaces keep the new text from merging with neighbouring tokens when it is
			// generated again.
			psnReaderQueryTree2 = " " + psnReaderQueryTree2 + " ";

			if (interpret || aliasInterpret) {
				replaceTree = parser.parse(psnReaderQueryTree2, '\"');
			} else {
				replaceTree = new ParseNode(1016, psnReaderQueryTree2);
			}

			// The match node's old children are dropped before the translated subtree is attached.
			matchNode.removeChildren();
			matchNode.addChild(replaceTree);

			if (aliasNode != null) {
				if (whereSubTree != null) {
					whereSubTree = " " + whereSubTree + " ";

					if (whereInterpret) {
						replaceTree = parser.parse(whereSubTree, '\"');
					} else {
						replaceTree = new ParseNode(1016, whereSubTree);
					}

					aliasNode.removeChildren();
					aliasNode.addChild(replaceTree);
				}
			}
		}
	}
}
