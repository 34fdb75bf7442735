package com.bravivex.portfolioprecision;

import com.sun.tools.doclets.Taglet;

import java.util.Map;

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
public class LaTeXDPTaglet extends LaTeXTaglet 
{
	/**
	 * Replaces any taglet already registered under the same name with a new instance.
	 */
	public static void register( final Map<String, Taglet> tagletMap )
	{
		final Taglet tag = new LaTeXDPTaglet();
		if ( tagletMap.containsKey( tag.getName() ) )
			tagletMap.remove( tag.getName() );
		tagletMap.put( tag.getName(), tag );
	}	//	void register(Map<String, Taglet>).

	public LaTeXDPTaglet()
	{
		// NAMEDP makes toString write display formulas and wrap the image in a blockquote.
		super(NAMEDP);
	}    //  LaTeXDPTaglet()
}	//	class LaTeXDPTaglet.
