package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

import java.sql.SQLException;

/**
 * Finds, for each parameter marker in a statement, the SQL fragments that would select the values
 * compared against it. The result lets each marker's type be inferred from its neighbours.
 */
final class PredicateExtractor
implements BaseSQLTreeTraversalVisitor
{

  private static String footprint = "$Revision$";
  /**
   * Parameter nodes in the order the child-first walk visits them; the result arrays follow this
   * order.
   */
  private GrowableArray parameters = new GrowableArray();
  private BaseExceptions exceptions;

  //returns one GrowableArray of select statements per parameter, or null if not all predicates can be pushed
  GrowableArray extractPredicates(ParseNode node, BaseExceptions exceptions)
  {
    try{

      this.exceptions = exceptions;
      RecursiveTraversal recursiveTraversal = new RecursiveTraversal();

      //Walk the tree, visiting the children of a node before the node
      recursiveTraversal.setExceptions(exceptions);
      recursiveTraversal.setVisitor(this);
      //accumulate all of the parameter nodes
      recursiveTraversal.walk(node);

      //this contains the array that is getting returned.
      GrowableArray returnValue = new GrowableArray();

      // The loop ends at the first parameter that cannot be pushed, and the whole result is then
      // discarded.
      int numberOfParms = parameters.size();
      boolean canPushAllPreds = true;
      for(int i = 0; i < numberOfParms && canPushAllPreds != false; i++){
        //GrowableArray containing the predicates bound by a single parameter
        GrowableArray temp = new GrowableArray();
        // The slot is added before it is filled, so each parameter keeps its index even when
        // nothing is found for it.
        returnValue.add(temp);

        ParseNode parameter = (ParseNode)parameters.get(i);
        ParseNode currentPred = parameter;

        int nodeType = ParseNode.NODE_UNKNOWN;
        //find the predicate containing the parameter
        do{
          currentPred = currentPred.getParent();
          if(currentPred != null)
            nodeType = currentPred.type;
        }while((currentPred != null) && (nodeType != ParseNode.PREDICATE));

        //could not find a containing predicate
        if(currentPred == null){
          //conditions not met for pushdown
          canPushAllPreds = false;
          continue;
        }
        ParseNode firstChild = currentPred.getFirstChild();
        switch(firstChild.type){
        case ParseNode.COMPARISON_PREDICATE:
          {
            // Climb to the expression holding the parameter. This assumes one exists above it, or
            // getParent eventually returns null and throws.
            ParseNode operand = parameter;
            do{
              operand = operand.getParent();
            }while(operand.type != ParseNode.EXPRESSION);

            //get the expression on the other side of the operator
            ParseNode sibling;
            // With no next sibling the parameter is the right operand, so the other side is the
            // first child. Otherwise it is skipped past the operator node.
            if(operand.getNext() == null)
              sibling = operand.getParent().getFirstChild();
            else
              sibling = operand.getNext().getNext();

            String newCommand = buildSelectSql(sibling);
            if(newCommand == null){
              //could not build statement. Do not add the predicate
              canPushAllPreds = false;
              break;
            }
            temp.add(newCommand);
          }
          break;
        case ParseNode.BETWEEN_PREDICATE:
          {
            ParseNode operand = parameter;
            do{
              operand = operand.getParent();
            }while(operand.type != ParseNode.EXPRESSION);

            //add the operands that do not hold the parameter
            boolean addLeft = false;
            boolean addMiddle = false;
            boolean addRight = false;

            // Position decides the role: a last operand is the upper bound, the first child is the
            // tested value, anything else is the lower bound.
            if (operand.getNext() == null) {
              //the parameter is the upper bound
              addLeft = true;
              addMiddle = true;
            } else if (operand == operand.parent.firstChild) {
              //the parameter is the tested expression
              addMiddle = true;
              addRight = true;
            } else {
              //the parameter is the lower bound
              addLeft = true;
              addRight = true;
            }

            ParseNode parent = operand.parent;

            if (addLeft) {
              String addMe = buildSelectSql(parent.firstChild);
              if(addMe != null)
                temp.add(addMe);
            }

            if (addMiddle) {
              String addMe = null;
              // Skips the tested expression and the BETWEEN keyword. One more step covers a NOT or
              // whitespace node before the bound.
              ParseNode lowerBound = parent.firstChild.next.next;
              if (lowerBound.type != ParseNode.EXPRESSION) {
                lowerBound = lowerBound.next;
              }
              if (lowerBound.type == ParseNode.EXPRESSION)
                addMe = buildSelectSql(lowerBound);

              if(addMe != null) {
                temp.add(addMe);
              }
            }
            if (addRight) {
              String addMe = null;
              // The AND keyword sits one node further along when NOT is present, so that case is
              // detected by the node's value.
              ParseNode andNode = parent.firstChild.next.next.next;
              if (andNode.value == null || !andNode.value.equalsIgnoreCase("and")) {
                andNode = andNode.next;
              }

              ParseNode upperBound = andNode.next;
              if (upperBound.type == ParseNode.EXPRESSION)
                addMe = buildSelectSql(upperBound);

              if(addMe != null){
                //push the upper bound of the predicate
                temp.add(addMe);
              }
            }
          }
          break;
        case ParseNode.IN_PREDICATE:
          {
            ParseNode inPred = firstChild;
            boolean addLeft = false;
            boolean searchList;

            ParseNode operand = parameter;
            do{
              operand = operand.getParent();
            }while(operand.type != ParseNode.EXPRESSION);

            // This assumes every next node has a non-null value; a value-less sibling would throw
            // here.
            if (operand.next != null
                && (operand.next.value.equalsIgnoreCase("in") || operand.next.value.equalsIgnoreCase("not"))) {
              //the parameter is the tested expression
              searchList = true;
            } else {
              //the parameter is inside the list
              searchList = true;
              // Both branches search the list. Only a parameter inside the list also takes the
              // tested expression.
              addLeft = true;
            }

            if (addLeft) {
              String addMe = buildSelectSql(inPred.firstChild);
              // Fragments still holding '?' would need a parameter themselves, so they are
              // rejected and the list is searched instead.
              if (addMe != null && addMe.indexOf('?') == -1)
                temp.add(addMe);
              else
                searchList = true;
            }

            if (searchList) {
              ParseNode tested = inPred.firstChild;
              ParseNode list;
              if (tested.next.value.equalsIgnoreCase("not"))
                list = tested.next.next.next;
              else
                list = tested.next.next;

              //add the first list entry that holds no parameter
              for (ParseNode entry = list.firstChild.next; searchList && entry.next != null; entry = entry.next) {
                if (entry.type != ParseNode.COMMA) {
                  String addMe = buildSelectSql(entry);
                  if (addMe != null && addMe.indexOf('?') == -1) {
                    searchList = false;
                    temp.add(addMe);
                  }
                }
              }
            }
          }
          break;
        case ParseNode.LIKE_PREDICATE:
          {
            //marker for a like predicate
            temp.add("charish");

            ParseNode operand = parameter;
            do{
              operand = operand.getParent();
            }while(operand.type != ParseNode.EXPRESSION);

            ParseNode other;
            if (operand.next != null && (operand.next.value.equalsIgnoreCase("like")
                || operand.next.value.equalsIgnoreCase("not"))) {
              if (operand.next.value.equalsIgnoreCase("not"))
                other = operand.next.next.next;
              else
                other = operand.next.next;
            } else {
              // Otherwise the parameter is the pattern, and the tested expression is the
              // predicate's first child.
              other = operand.parent.firstChild;
            }

            String addMe = buildSelectSql(other);
            if(addMe != null)
              temp.add(addMe);
          }
          break;
        default:
          break;
        } //end switch
      }  //end for  

      // Any failure returns null rather than a partial array.
      if(canPushAllPreds  == false)
        return null;

      return returnValue;
    }catch(SQLException e){
      //errors while reading the parse tree make the extraction fail
    }
    return null;
  }


  /**
   * Builds "select <expr> <rest of enclosing select after its second token>". It returns null when
   * no enclosing SELECT exists or generation fails.
   */
  private String buildSelectSql(ParseNode currentPred) 
  {
    try{
      ParseNode child = currentPred.getFirstChild();

      switch(child.type)
      {
      case ParseNode.PAREN_ROOT:
        //a subquery: generate it so that it returns nothing
        child = child.getFirstChild().getFirstChild();
        if ((child != null) && (child.type == ParseNode.QUERY_EXP)) {
          return  (new SqlGenerator()).generateEmpty(child, exceptions);
        }
      }


      StringBuilder predTemp = new StringBuilder();

      //build the select keyword
      predTemp.append("select ");

      //the expression to select
      SqlGenerator gen = new SqlGenerator();

      predTemp.append(gen.generate(currentPred, false, exceptions));
      predTemp.append(' ');

      //find the enclosing select statement
      do
      {
        currentPred = currentPred.getParent();
      }while(currentPred != null && currentPred.type != ParseNode.SELECT_STATEMENT);

      if(currentPred == null)
      {
        return null;
      }
      // Skips the first two nodes of the statement's first part so the fragment starts from the
      // enclosing FROM onward.
      currentPred = currentPred.getFirstChild().getFirstChild().getNext().getNext();

      //generate the rest from the enclosing select statement
      String addme = gen.generate(currentPred, false, exceptions);

      predTemp.append(addme);

      return predTemp.toString();
    }catch(SQLException e){
    return null;
    }
  }

  //collects the parameter nodes
  @Override
  public boolean visit(ParseNode nodeX, int level) 
  throws SQLException
  {

    // Always returns true so the walk never stops early and every parameter is collected.
    if(nodeX != null){
      if(nodeX.type == ParseNode.PARAMETER){
        parameters.add(nodeX);
      }
    }    
    return true;
  }
}
