/*
 * Reads and writes the solution blocks of multi-account and multi-period rebalancings. When
 * parsing, each closing SOLUTION tag passes the holdings held by the base SolutionHandler to the
 * parent handler, which is either a MultiRebalancingHandler or a MultiPeriodRebalancingHandler.
 * When writing, the two static methods emit a wrapper element carrying the best objective bound
 * and the objective value including penalty. Inside it they write one nested SOLUTION per
 * qualification, each filled by writeHoldings. An unsolved solution writes nothing.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancingSolution;
import com.bravivex.portfolioprecision.optimization.MultiRebalancingSolution;
import com.bravivex.portfolioprecision.optimization.Period;

import java.io.IOException;

/**
 * Handles the qualifications sections for
 * MultiRebalancing and MultiPeriodRebalancing.
 */
class QualSolutionHandler extends SolutionHandler {
  /**
   * Tag names; MULTI_SOLUTION and MULTIPERIOD_SOLUTION wrap the nested SOLUTION elements written
   * below.
   */
  static final class Element {
    static final String SOLUTION = "SOLUTION";
    static final String MULTI_SOLUTION = "MULTI_SOLUTION";
    static final String MULTIPERIOD_SOLUTION = "MULTIPERIOD_SOLUTION";
    private Element() {};
  }
  /**
   * Attribute names; account-ref and account-group-ref are used by the multi-account writer,
   * period-ref by the multi-period writer.
   */
  static final class Attribute {
    static final String BEST_OBJECTIVE_BOUND = "best-objective-bound";
    static final String BEST_OBJECTIVE_VALUE_WITH_PENALTY = "best-objective-value-with-penalty";
    static final String ACCOUNT_REF = "account-ref";
    static final String ACCOUNT_GROUP_REF = "account-group-ref";
    static final String PERIOD_REF = "period-ref";
  }


  /**
   * Constructs a <em>QualSolutionHandler</em> for MultiRebalancing
   *
   * @param  rh  the handler to which this handler is to report
   */
  public QualSolutionHandler(MultiRebalancingHandler rh) {
    super(rh);
  }

  /**
   * Constructs a <em>QualSolutionHandler</em> for MultiPeriodRebalancing
   *
   * @param  rh  the handler to which this handler is to report
   */
  public QualSolutionHandler(MultiPeriodRebalancingHandler rh) {
    super(rh);
  }

  /**
   * Called at the end of every element
   *
   * @param  namespaceURI  the namespace <code>URI</code> associated with the element; an
   *                       empty string if namespace processing is not being done or
   *                       the element has no associated namespace
   * @param  localName     the local name of the element (without prefix); an
   *                       empty string if namespace processing is not being done
   * @param  qName         the qualified XML name (with prefix) of the element; an
   *                       empty string if qualified names are not available
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName) {
    // The base handler processes every closing tag first, and only then is a SOLUTION forwarded,
    // so each closing SOLUTION gives one addSolution call with the holdings held at that moment.
    super.endElement(namespaceURI,localName,qName);

    if (qName.equals(Element.SOLUTION)) {
      if (getParentHandler() instanceof MultiRebalancingHandler)
      ((MultiRebalancingHandler) getParentHandler()).addSolution(getHoldings());
      else if (getParentHandler() instanceof  MultiPeriodRebalancingHandler)
      ((MultiPeriodRebalancingHandler) getParentHandler()).addSolution(getHoldings());
      else{
       // Any other parent type is rejected with IllegalArgumentException instead of the holdings
       // being dropped silently.
       throw new IllegalArgumentException("Rebalancing Solution type not recognized, should be either MultiRebalancing Solution or MultiPeriodRebalancing Solution");
      }
    }
  }

  /**
   * Writes a MULTIPERIOD_SOLUTION with one SOLUTION per period from getQualifications, each tagged
   * with the period's identity and holding getFinalHoldings for that period. For periods P1 and P2
   * the output is the wrapper start tag, SOLUTION period-ref P1, SOLUTION period-ref P2, then the
   * closing wrapper.
   */
  static void writeMultiPeriodSolution(MultiPeriodRebalancingSolution rbs, IndentedWriter iw) throws IOException {
    if(rbs.isSolved()) {
      iw.writeIndents();
      iw.write("<");
      iw.write(Element.MULTIPERIOD_SOLUTION);
      WorkspaceWriter.writeAttribute(Attribute.BEST_OBJECTIVE_BOUND,
              rbs.getBestObjectiveBound(), iw);
      WorkspaceWriter.writeAttribute(Attribute.BEST_OBJECTIVE_VALUE_WITH_PENALTY,
              rbs.getFinalObjectiveValueIncludingPenalty(), iw);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
      // Each addIndent here is matched by a removeIndent before the matching closing tag, so the
      // writer's indent level on return equals the level on entry.
      iw.addIndent();

      for (Period t : rbs.getQualifications()) {
        iw.writeIndents();
        iw.write("<");
        iw.write(Element.SOLUTION);
        WorkspaceWriter.writeAttribute(Attribute.PERIOD_REF, t.getIdentity(), iw);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        writeHoldings(rbs.getFinalHoldings(t), iw);
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(Element.SOLUTION);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
      }

      iw.removeIndent();
      iw.writeIndents();
      iw.write("</");
      iw.write(Element.MULTIPERIOD_SOLUTION);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
    }
  }

  /**
   * Writes a MULTI_SOLUTION with one SOLUTION per qualified account or account group. It then
   * writes one more SOLUTION with the overall final holdings. Unsolved solutions produce no
   * output.
   */
  static void writeMultiSolution(MultiRebalancingSolution rbs, IndentedWriter iw) throws IOException {
    if(rbs.isSolved()) {
      iw.writeIndents();
      iw.write("<");
      iw.write(Element.MULTI_SOLUTION);
      WorkspaceWriter.writeAttribute(Attribute.BEST_OBJECTIVE_BOUND,
              rbs.getBestObjectiveBound(), iw);
      WorkspaceWriter.writeAttribute(Attribute.BEST_OBJECTIVE_VALUE_WITH_PENALTY,
              rbs.getFinalObjectiveValueIncludingPenalty(), iw);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
      iw.addIndent();

      for (ReferencedElement r : rbs.getQualifications()) {
        iw.writeIndents();
        iw.write("<");
        iw.write(Element.SOLUTION);
        Holdings h;
        // Accounts are written with account-ref; every other qualification is cast to AccountGroup
        // and written with account-group-ref. A qualification of any third type therefore throws
        // ClassCastException.
        if (r instanceof Account) {
          h = rbs.getFinalHoldings((Account) r);
          WorkspaceWriter.writeAttribute(Attribute.ACCOUNT_REF, r.getIdentity(), iw);
        } else {
          h = rbs.getFinalHoldings((AccountGroup) r);
          WorkspaceWriter.writeAttribute(Attribute.ACCOUNT_GROUP_REF, r.getIdentity(), iw);
        }
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        writeHoldings(h, iw);
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write(Element.SOLUTION);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
      }

      // Unlike the SOLUTION elements in the loop, this one carries no reference attribute; it
      // holds the holdings from the no-argument getFinalHoldings.
      iw.writeIndents();
      iw.write("<");
      iw.write(Element.SOLUTION);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
      iw.addIndent();
      writeHoldings(rbs.getFinalHoldings(), iw);
      iw.removeIndent();
      iw.writeIndents();
      iw.write("</");
      iw.write(Element.SOLUTION);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
      // Closes the indent opened after the MULTI_SOLUTION start tag.
      iw.removeIndent();
      iw.writeIndents();
      iw.write("</");
      iw.write(Element.MULTI_SOLUTION);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
    }
  }
}
