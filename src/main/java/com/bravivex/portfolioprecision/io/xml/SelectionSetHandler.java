/*
 * Fills a selection set from the reference elements inside a SET block and writes such entries
 * back out. A caller first binds the target with setSelectionSet. Each ASSET_REF, GROUP_REF,
 * METAGROUP_REF, SET_REF or RISK_MODEL_REF start tag is then resolved by name and added to the set
 * as an include or exclude entry. The closing SET tag warns on an empty set and releases it, while
 * destroy discards a partly built set together with its workspace entry. writeEntries goes the
 * other way, turning a list of entries into reference elements.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.ActionSet;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.SelectionSet;
import com.bravivex.portfolioprecision.WorkspaceElement;

import java.io.IOException;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SelectionSetHandler extends WorkspaceElementHandler
{
  /**
   * The set being filled; startElement dereferences it, so setSelectionSet must run before any
   * reference element arrives.
   */
  private SelectionSet selectionSet;
  /**
   * Identity given with the set; it is used in the empty-set warning and to remove the element
   * from the workspace in destroy.
   */
  private String id;

  SelectionSetHandler(BaseHandler workspaceHandler, String elementName)
  {
    super(workspaceHandler);
  }

  void setSelectionSet(SelectionSet set, String id)
  {
    this.selectionSet = set;
    this.id = id;
  }

  /**
   * Maps the action attribute without regard to case: "Include" gives true and "EXCLUDE" gives
   * false. Null or any other word, such as "keep", throws IllegalArgumentException, which each
   * caller in startElement catches and reports.
   */
  private boolean isActionInclude(String action)
  {
    boolean include = false;
    if (action == null)
    {
      throw new IllegalArgumentException("null action specified");
    }
    if (action.equalsIgnoreCase("include"))
    {
      include = true;
    }
    else if (!action.equalsIgnoreCase("exclude"))
    {
      throw new IllegalArgumentException("invalid action specified: " + action);
    }
    return include;
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
  {
    if(qName.equals("ASSET_REF"))
    {
      String name = atts.getValue("name");
      Asset asset = getAsset(name);
      // An unresolved name is reported as an invalid reference and the action attribute is never
      // read, so nothing is added.
      if (asset == null)
      {
        handleInvalidReference("name", name);
      }
      else
      {
        // Both a bad action word and an IllegalArgumentException from the set's include or exclude
        // call land in the catch below; that entry is skipped with an error and parsing goes on.
        try
        {
          if(isActionInclude(atts.getValue("action")))
          {
            selectionSet.includeAsset(asset);
          }
          else
          {
            selectionSet.excludeAsset(asset);
          }
        }
        catch(IllegalArgumentException e)
        {
          handleError("error adding asset : " + name + " " + e.getMessage());
        }
      }
    }
    else if(qName.equals("GROUP_REF"))
    {
      String name = atts.getValue("name");
      // Groups, metagroups, asset sets and risk models are looked up in the workspace by name,
      // while assets go through the inherited getAsset.
      Group group = super.getWorkspace().getGroup(name);
      if (group == null)
      {
        handleInvalidReference("name", name);
      }
      else
      {
        try
        {
          if(isActionInclude(atts.getValue("action")))
          {
            selectionSet.includeGroup(group);
          }
          else
          {
            selectionSet.excludeGroup(group);
          }
        }
        catch(IllegalArgumentException e)
        {
          handleError("error adding group : " + name + " " + e.getMessage());
        }
      }
    }
    else if(qName.equals("METAGROUP_REF"))
    {
      String name = atts.getValue("name");
      Metagroup metagroup = super.getWorkspace().getMetagroup(name);
      if (metagroup == null)
      {
        handleInvalidReference("name", name);
      }
      else
      {
        try
        {
          if(isActionInclude(atts.getValue("action")))
          {
            selectionSet.includeMetagroup(metagroup);
          }
          else
          {
            selectionSet.excludeMetagroup(metagroup);
          }
        }
        catch(IllegalArgumentException e)
        {
          handleError("error adding metagroup : " + name + " " + e.getMessage());
        }
      }
    }
    else if(qName.equals("SET_REF"))
    {
      String name = atts.getValue("name");
      AssetSet assetSet = super.getWorkspace().getAssetSet(name);
      if (assetSet == null)
      {
        handleInvalidReference("name", name);
      }
      else
      {
        try
        {
          if(isActionInclude(atts.getValue("action")))
          {
            selectionSet.includeAssetSet(assetSet);
          }
          else
          {
            selectionSet.excludeAssetSet(assetSet);
          }
        }
        catch(IllegalArgumentException e)
        {
          handleError("error adding assetset : " + name + " " + e.getMessage());
        }
      }
    }
    else if(qName.equals("RISK_MODEL_REF"))
    {
      String name = atts.getValue("name");
      RiskModel riskModel = super.getWorkspace().getRiskModel(name);  
      if (riskModel == null)
      {
        handleInvalidReference("name", name);
      }
      else
      {
        try
        {
          // A risk model is not added itself; its risk asset set is included or excluded in its
          // place.
          if(isActionInclude(atts.getValue("action")))
          {
            selectionSet.includeAssetSet(riskModel.getRiskAssetSet());
          }
          else
          {
            selectionSet.excludeAssetSet(riskModel.getRiskAssetSet());
          }
        }
        catch(IllegalArgumentException e)
        {
          handleError("error adding riskmodel : " + name + " " + e.getMessage());
        }
      }
    }
  }

  @Override
  void destroy()
  {
    // Only an active set is removed from the workspace by id and destroyed; the handler is reset
    // in every case.
    if(selectionSet != null)
    {
      super.destroyElement(id);
      this.selectionSet.destroy();
    }
    resetHandler();
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
  {
    if(qName.equals("SET"))
    {
      resumeAutoNotify();
      // A set that ends with zero action entries only draws a warning naming its id; it is not
      // destroyed here.
      if(selectionSet != null && selectionSet.getActionEntries().size() == 0)
      {
        handleWarning("Set \"" + id + "\" has no entries");
      }
      // Clearing the set before the reset means a later destroy call does nothing for this set.
      this.selectionSet = null;
      super.resetHandler();
    }
  }

  /**
   * Writes one self-closing element per entry, in list order. The tag is picked by the element's
   * runtime type, then name holds its identity and action is "include" or "exclude" from
   * isInclude, followed by a newline. For example, an excluded group becomes a GROUP_REF element
   * with action exclude.
   */
  static void writeEntries(List<ActionSet.Entry> entries, IndentedWriter indentedWriter) throws IOException
  {
    for(ActionSet.Entry entry : entries)
    {
      WorkspaceElement workspaceElement = entry.getElement();
      indentedWriter.writeIndents();
      indentedWriter.write("<");
      if(workspaceElement instanceof Group)
      {
        indentedWriter.write("GROUP_REF");
      }
      else if(workspaceElement instanceof Asset)
      {
        indentedWriter.write("ASSET_REF");
      }
      else if(workspaceElement instanceof Metagroup)
      {
        indentedWriter.write("METAGROUP_REF");
      }
      else if(workspaceElement instanceof AssetSet)
      {
        indentedWriter.write("SET_REF");
      }
      else if(workspaceElement instanceof RiskModel)
      {
        indentedWriter.write("RISK_MODEL_REF");
      }
      else if(workspaceElement instanceof Account)
      {
        indentedWriter.write("ACCOUNT_REF");
      }
      WorkspaceWriter.writeAttribute("name", workspaceElement.getIdentity(), indentedWriter);
      WorkspaceWriter.writeAttribute("action", entry.isInclude() ? "include" : "exclude", indentedWriter);
      indentedWriter.write("/>");
      indentedWriter.write(WorkspaceWriter.NEWLINE);
    }
  }
}
