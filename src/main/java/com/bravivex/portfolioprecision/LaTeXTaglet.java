package com.bravivex.portfolioprecision;

import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.Tag;
import com.sun.tools.doclets.Taglet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * A LaTeX Taglet.
 * When included in a javadoc comment, automatically converts the latex
 * formula to an image.
 * Note given it's an inline tag, only can be used in descriptions.
 * <p>Example:</p> 
 * Multiplies <code>x</code> by 2
 * {@LaTeX [x <- 2x]}.<p>
 * Note the angle brackets and special characters had to be escaped in
 * a post-processing step because of the restrictions on javadoc tags.
 * 
 */
public class LaTeXTaglet implements Taglet 
{
	protected static final String NAMEIL = "LaTeXIL";
	protected static final String NAMEDP = "LaTeXDP";
	private static final String FORMULAS = "LaTeXFormulas.txt";
	/**
	 * Runs once at class load and deletes the formula index in the working directory, so this
	 * run's appends start fresh. A failed delete is only printed.
	 */
	static
	{
		try
		{
			Files.deleteIfExists(Paths.get(FORMULAS));
		}	//	try.
		catch (IOException ex)
		{
			ex.printStackTrace();
		}	//	catch.
	}	//	static.
	//	The number of formulas encountered.  This is used to name the file
	private static int count = 0;

	//  Returns the LaTeX formula index in a synchronized way.
	static synchronized int getNextCount()
	{
		// Pre-increment under the class lock: the first formula gets 1, and no two calls share a
		// number.
		return ++count;
	}
        
    private String myName_;

    public LaTeXTaglet(String name)
    {
    	this.myName_ = name;
    }
    
    //  Method returning the name of the tag, which is the same as the LaTeX command to use
    @Override
    public String getName()
    {
        return myName_;
    }

    @Override
    public boolean inField()
    {
        // Returning true everywhere lets the tag appear in any kind of comment.
        return true;
    }

    @Override
    public boolean inConstructor()
    {
        return true;
    }

    @Override
    public boolean inMethod()
    {
        return true;
    }

    @Override
    public boolean inOverview()
    {
        return true;
    }

    @Override
    public boolean inPackage()
    {
        return true;
    }

    @Override
    public boolean inType()
    {
        return true;
    }

    @Override
    public boolean isInlineTag()
    {
        return true;
    }

    /**
     * The main method. Creates the file containing the formula and returns the html text to show in the javadoc
     * @param tag The LaTeX formula.
     * @return The text to show.
     */
    @Override
    @SuppressFBWarnings
    public String toString( Tag tag )
    {
    	//	Get the name to use for the file.
        final String baseName = getName()+"Formula"+getNextCount();
        // Written to the working directory, e.g. LaTeXILFormula1.tex; the returned HTML refers to
        // the .png with the same base name.
        final File texFile = new File(baseName+".tex");
        try
        {
        	//	Write the formula in a new tex file.
            final FileWriter writer = new FileWriter(texFile);
            String tagText = tag.text();
            //  Do the escaping
            tagText = tagText.replace('[', '{');
            tagText = tagText.replace(']', '}');
            
            // Neither pattern contains a regex metacharacter, so replaceAll matches them
            // literally.
            tagText = tagText.replaceAll("<-", "[");
            tagText = tagText.replaceAll("->", "]");
            
            // Compares references, so this is true only when the constructor received the NAMEIL
            // constant itself.
            if(myName_ == NAMEIL) {
            	writer.write("$");
            } else {
            	writer.write("\\[");
            }
            writer.write(tagText);
            if(myName_ == NAMEIL) {
            	writer.write("$\n");
            } else {
            	writer.write("\\]\n");
            }
            writer.close();

            // Appends one line per formula: the holder's package path, a tab, then the base name.
            final FileWriter formulas = new FileWriter(FORMULAS, true); 
            formulas.write(convertToPath(tag)+"\t"+baseName+"\n");
            formulas.close();
    	}	//	try.
        catch (IOException ex)
        {
        	// Errors are only logged; the img tag is still returned.
        	Logger.getLogger(getClass()).error (ex);
        }

        String tagText;
        if(myName_== NAMEIL) {
        	tagText = "<img src=\""+baseName+".png\">";
        } else {
        	tagText = "<blockquote><img src=\""+baseName+".png\"></blockquote>";
        }
        
        return tagText;
    }	//	toString().

    @Override
    public String toString( final Tag[] tags )
    {
        return null;
    }

    //  Returns the package path of the element holding the tag.
    private String convertToPath( Tag tag )
    {
        // Overview-level tags have no package and map to an empty path.
        if(tag.holder() instanceof RootDoc) {
            return "";
        } else if(tag.holder() instanceof PackageDoc) {
            return tag.holder().toString().replace('.', File.separatorChar);
        } else {
            ProgramElementDoc doc = (ProgramElementDoc)(tag.holder());
            String cPath = doc.toString().replace('.', File.separatorChar);
            int index = cPath.lastIndexOf("(");
            // Method example with / as separator: "com.a.B.m(int)" becomes "com/a/B/m(int)", then
            // "com/a/B", and below "com/a". A class "com.a.B" gives "com/a".
            if(index != -1) {
                String subStr = cPath.substring(0, index);
                cPath = cPath.substring(0,subStr.lastIndexOf(File.separatorChar));
            } else if(doc instanceof FieldDoc) {
                cPath = cPath.substring(0,cPath.lastIndexOf(File.separatorChar));
            }
            index =cPath.lastIndexOf(File.separatorChar);
            if(index != -1) {
                return cPath.substring(0,index);
            } else {
                return cPath;
            }
        }
    }

}
