/*
 * Loads named integers, sprite rectangles and four bitmap glyph tables from bundled resources once
 * in the constructor, then draws text and sprites onto a MIDP Graphics. Sprites and glyphs are
 * SpriteFrame rectangles of shared images. Drawing one narrows the clip to the rectangle, shifts
 * the whole image so only that region shows, then restores the caller's clip. Label text uses
 * system fonts, while drawAlignedText lays out glyph text that getGlyphTextWidth measures with the
 * same advances. Lookups of unknown names return 0 rather than failing.
 */
package tallevik.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tallevik.db.Tokenizer;

public class ImageTextRenderer {

	Image tabsImage;
	public Image clubCallImage;
	Image loadingImage;	
	Image fontImage;
	Hashtable glyphTables;
	public Hashtable cache;
	
	public Font labelFont;
	public Font regularFont;
	public Font underlinedFont;
		
	public ImageTextRenderer(int screenW, int screenH) {

		this.cache = new Hashtable();
		this.screenWidth = screenW;
		this.screenHeight = screenH;
		this.glyphTables = new Hashtable();
		
		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		regularFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		
		// Load named values, sprite metadata and images
		try {												
			// Created before any resource is read, so if loading fails part way the lookup methods
			// find empty tables and return 0 instead of throwing.
			this.spriteFrames = new Hashtable(20);
			this.intValues = new Hashtable();
						
			// Runs first; the focus colors that drawFocusedText reads come from these values.
			loadTextValues();
			
			// Load tab sprite metadata and image
			tabsImage = Image.createImage("/tabs.png");

			// The specific descriptors are appended after the global ones, so a name repeated
			// there replaces the global rectangle when it is put into spriteFrames.
			StringBuffer sb1 = new StringBuffer();
			readResource(sb1, "/global_img.txt");
			readResource(sb1, "/specific_img.txt");
			Tokenizer t1 = new Tokenizer(sb1.toString());

			while( !t1.isAtEnd() ) {

				// Load sprite descriptor
				String name = t1.readString();
				int x1 = t1.readInt();
				int y1 = t1.readInt();
				int x2 = t1.readInt();
				int y2 = t1.readInt();

				// The third and fourth numbers become the frame's width and height, not a second
				// corner.
				spriteFrames.put( name , new SpriteFrame(this, tabsImage, x1, y1, x2, y2));
			}

			// Load shirts image collection
			shirtsImage = Image.createImage("/shirts.png");

			StringBuffer sb2 = new StringBuffer();
			readResource(sb2, "/shirts_img.txt");
			Tokenizer t2 = new Tokenizer(sb2.toString());

			while( !t2.isAtEnd() ) {

				// Load sprite descriptor
				String name = t2.readString();
				int x1 = t2.readInt();
				int y1 = t2.readInt();
				int x2 = t2.readInt();
				int y2 = t2.readInt();

				// Shirts share spriteFrames with the tabs, so a shirt entry with a tab's name
				// replaces it.
				spriteFrames.put( name , new SpriteFrame(this, shirtsImage, x1, y1, x2, y2));
			}
			
			// Load font sprite metadata and images
			fontImage = Image.createImage("/font.png");
			
			StringBuffer sb4 = new StringBuffer();
			readResource(sb4, "/font.txt");
			
			// Top edge of each of the four glyph rows in font.png; every glyph is 14 pixels high.
			int[] ys = new int[] {5, 28, 50, 70};
			
			for( int f=0; f < 4; f++ ) {
				
				Hashtable frames = new Hashtable();
				
				// A fresh Tokenizer is needed for each row because the previous one was read to
				// its end; every row reuses font.txt's name, x and width entries.
				Tokenizer t3 = new Tokenizer(sb4.toString());

				while( !t3.isAtEnd() ) {

					// Load sprite descriptor
					String name = t3.readString();
					int x1 = t3.readInt();
					int x2 = t3.readInt();
					
					frames.put( name , new SpriteFrame(this, fontImage, x1, ys[f], x2, 14));
				}
				
				glyphTables.put(new Integer(f), frames);
			} 
			
			// Load loading animation
			loadingImage = Image.createImage("/loading.png");

			// Six 29x29 frames in two columns of three: for a=4, x=29 and y=(4-3)*29=29, stored as
			// anim4.
			for( int a=0; a < 6; a++ ) {
				
				int x = 0;
				int y = a;
				
				if( a > 2 ) {
					x = 29;
					y = a - 3; 
				}
				
				spriteFrames.put( "anim" + a , new SpriteFrame(this, loadingImage, x, y*29, 29, 29));
			}
									
			clubCallImage = Image.createImage("/clubcall.png");
						
		}
		catch (Exception e) {
						
			// Any exception stops the remaining loads, so images after the failing step stay null.
			e.printStackTrace();
		}
	}
	
	public int getRowGap() {
		return 2;
	}
			
	/**
	 * Index 0 measures with labelFont and any other index with regularFont; 4 pixels are added
	 * once, so 3 lines at height 12 give 40.
	 */
	public int getTextHeight( int lineCount, int fontIndex )
	{
		if( fontIndex == 0 ) {
			return ( labelFont.getHeight() * lineCount) + 4; 
		}
		else {
			return ( regularFont.getHeight() * lineCount) + 4; 
		}
	}
	
	public int getLabelWidth( String label ) {
		
		return labelFont.stringWidth( label );
	}
	
	public int getLabelHeight ()
	{
		return labelFont.getHeight();
	}
			
	public void drawSprite( Graphics g, String name, int x, int y ) {
		
		drawSpriteClipped( g, name, x, y, 0 );
	}
		
	/**
	 * An anchor of 0 becomes 20, which is Graphics.TOP|Graphics.LEFT. Returns 0 whether or not
	 * anything is drawn.
	 */
	public int drawText( Graphics g, String text, int x, int y, int anchor, int color ) {
		
		if( text == null ) {
			return 0;
		}

		g.setColor(color);
		g.setFont(labelFont);
		
		if( anchor == 0 ) {
			anchor = 20;
		}
		
		g.drawString( text, x, y, anchor );
		return 0;
	}
	
	public int drawFocusedText( Graphics g, String text, int x, int y, int anchor, int color ) {
		
		if( text == null ) {
			return 0;
		}

		// The highlight reaches 2 pixels past the text on each side. It is filled in the focus
		// color before the text is drawn in focus_text; a missing key gives 0, black.
		int w = underlinedFont.stringWidth( text ) + 4;
		int h = underlinedFont.getHeight() + 4;
		
		g.setColor( getIntValue( "focus" ) );
		g.fillRect(x-2, y-2, w, h);
	
		g.setColor( getIntValue( "focus_text" ) );
		g.setFont(underlinedFont);
		
		if( anchor == 0 ) {
			anchor = 20;
		}
		
		g.drawString( text, x, y, anchor );
		return 0;
	}
	
	/**
	 * Fills bh-1 rows with the fill color and the last row with the line color, then draws the
	 * label at offset tx,ty from the box's corner.
	 */
	public void drawLabelBox( Graphics g, String text, int bx, int by, int bw, int bh, int tx, int ty, int bfillColor, int blineColor, int anchor, int color ) {
				
		g.setColor(bfillColor);
		g.fillRect(bx, by, bw, bh-1);

		g.setColor(blineColor);
		g.fillRect(bx, by + bh - 1, bw, 1);

		drawText ( g, text, bx + tx, by + ty, anchor, color );
	}
	
	/**
	 * Top offset that centres a sprite in a band: height 40 and sprite height 12 give 20-6=14. An
	 * unknown sprite gives height/2.
	 */
	public int centerY( String sprite, int height ) {
		
		int spriteHeight = getSpriteHeight( sprite );
		return (height/2) - (spriteHeight/2);
	}
	
	/**
	 * Splits on newlines and breaks lines wider than pw pixels of labelFont, preferring the last
	 * space seen. With pw 30 and 10-pixel characters, "ab cd" reaches 40 at 'c', so the loop backs
	 * up to the space and emits "ab", and the final character closes the line "cd". Empty input
	 * gives an empty array.
	 */
	public String[] wrapText( String original, int pw ) {

		Vector lines = new Vector();
						
		int lineWidth = 0;
		int lineStart = 0;
		int wordAt = -1;
		int spaceWidth = 0;
		int lineSpaceWidth = 0;
		
		int lineBreaks = 0;
		int len = original.length();
				
		for( int i=0; i<len; i++ ) {
			
			if( original.charAt(i) == ' ' ) {
				wordAt = i;
			}
			
			if( original.charAt(i) == '\n' || i == len - 1 ) {

				lineWidth = 0;
				
				if( i == len - 1 ) {									
					lines.addElement( original.substring( lineStart, i+1 ).trim() );
				}
				else {				
					lines.addElement( original.substring( lineStart, i ).trim() );
				}
					
				// lineStart points at the newline itself, which trim then strips from the next
				// line.
				lineStart = i;
				wordAt = -1;
				lineBreaks++;
				continue;
				
			} 
			else {				
				lineWidth += getLabelWidth( original.substring( i, i+1 ) );
			}
						
			if( lineWidth > pw ) {

				lineWidth = 0;
				int end = i;
				
				// Break at the last space when there is one
				if( wordAt != -1 ) {
					
					end = wordAt;
					// Rewinding i makes the loop measure the word after the space again, this time
					// on the new line.
					i = wordAt;
					wordAt = -1;
				}
				
				lines.addElement( original.substring( lineStart, end ).trim() );
								
				lineStart = i;
			} 
		}
				
		String[] allLines = new String[lines.size()];
		lines.copyInto( allLines );
		lines = null;
		
		return allLines;
	}

	
	/**
	 * align 1 centres on x and align 2 right-aligns on x, counting an icon's width plus a 5 pixel
	 * gap; any other value draws from x. Returns the total advance, icon included. For example,
	 * text 40 wide with a 10 wide icon, centred at 100, starts at 100-55/2=73.
	 */
	public int drawAlignedText( Graphics g, String text, int x, int y, int align, int glyphFont, String iconName, int iconOffsetY ) {

		if( text == null ) {
			return 0;
		}

		int textWidth = 0;
		
		switch( align )
		{
		case 0:
			break;
		case 1:
			textWidth = getGlyphTextWidth( text, glyphFont );
			
			if( iconName != null && getSpriteWidth( iconName ) > 0 ) {
				textWidth += getSpriteWidth( iconName ) + 5;
			}
			
			x = x - ( textWidth / 2);
			break;
		case 2:
			textWidth = getGlyphTextWidth( text, glyphFont );
			
			if( iconName != null && getSpriteWidth( iconName ) > 0 ) {
				textWidth += getSpriteWidth( iconName ) + 5;
			}

			x = x - textWidth;
			break;
		}		
		
		int startX = x;
		
		if( iconName != null ) {
			
			drawSprite(g, iconName, x, y + iconOffsetY);
			
			if( getSpriteWidth( iconName ) > 0 ) {
				x += getSpriteWidth( iconName ) + 5;
			}
		}
						
		int l = text.length();
		
		for( int i=0; i < l; i++) {
		
			x += this.drawCharacter( text.substring(i, i+1), g, x, y, glyphFont );			
		}
		
		return x - startX;
	}
	
	/**
	 * A space advances 5 pixels without drawing; any other character advances by drawGlyph's
	 * width+1.
	 */
	public int drawCharacter( String letter, Graphics g, int x, int y, int fontIndex ) {
		
		if( letter.compareTo(" ") == 0 ) {
			return 5;
		}
		else {
			
			return this.drawGlyph( fontIndex, g, letter, x, y, fontIndex );
		}			
	}
	
	/**
	 * Uses the same advances as drawing: 5 per space, width+1 per known glyph and 0 for an unknown
	 * character, so aligned text lands where it is measured.
	 */
	public int getGlyphTextWidth( String text, int fontIndex ) {
		
		int w = 0;
		Hashtable frames = (Hashtable) glyphTables.get(new Integer(fontIndex));
		
		for( int i=0; i<text.length(); i++ ) {
			
			if( text.substring(i, i+1).compareTo(" ") == 0 ) {
				w += 5;
				continue;
			}
			
			SpriteFrame f = (SpriteFrame) frames.get(text.substring(i, i+1));
			
			if( f != null ) {
				w += f.width + 1;
			}
		}
		
		return w;
	}
	
	private int drawGlyph( int fontIndex, Graphics g, String name, int x, int y, int variant ) {
		
		try {
		
			Hashtable frames = (Hashtable) glyphTables.get(new Integer(fontIndex));
			
			if( frames == null ) {
				return 0;
			}
						
			SpriteFrame f = (SpriteFrame) frames.get(name);
					
			if( f == null ) {
				return 0;
			}
			
				
			int ox = g.getClipX();
			int oy = g.getClipY();
			int ow = g.getClipWidth();
			int oh = g.getClipHeight();
			
			// Skips drawing when the glyph lies wholly above or below the current clip, but still
			// returns its advance so layout stays the same.
			if( y + f.height > oy && y < oy + oh ) {
			
				// Clipping to the glyph and offsetting the image draws only this rectangle of the
				// shared font image; the caller's clip is restored right after.
				g.clipRect(x, y, f.width, f.height);				
				g.drawImage( f.image, x - f.offsetX, y - f.offsetY, 20 );
				g.setClip(ox, oy, ow, oh);
			}
			
			return f.width + 1;
		}
		catch( Exception e ) {
			
			return 0;
		}
	}
	
	private int drawSpriteClipped( Graphics g, String name, int x, int y, int frame ) {
		
		try {		
			SpriteFrame f = (SpriteFrame) spriteFrames.get(name);
			
			if( f == null ) {
				return 0;
			}
										
			int ox = g.getClipX();
			int oy = g.getClipY();
			int ow = g.getClipWidth();
			int oh = g.getClipHeight();
			
			if( y + f.height > oy && y < oy + oh ) {
			
				g.clipRect(x, y, f.width, f.height);				
				// frame picks a rectangle that number of frame heights below the first; drawSprite
				// always passes 0.
				g.drawImage( f.image, x - f.offsetX, y - f.offsetY - (f.height * frame), 20 );
				g.setClip(ox, oy, ow, oh);
			}
			
			return f.width + 1;
		}
		catch( Exception e ) {
			
			return 0;
		}
	}
	
	/**
	 * Each entry is a name followed by an integer; specific.txt is read after global.txt, so its
	 * values replace global ones with the same name.
	 */
	private void loadTextValues() 
		throws Exception
	 {
	
		StringBuffer sb = new StringBuffer();
		
		readResource(sb, "/global.txt");
		readResource(sb, "/specific.txt");
		
		String text = sb.toString();
		
		Tokenizer t = new Tokenizer( text );
		
		while( !t.isAtEnd() ) {
			
			String name = t.readString();
			int value = t.readInt();
			
			intValues.put(name, new Integer(value));
		}
	}
	/**
	 * Reads one byte at a time and appends each as a single char, so multi-byte encodings are not
	 * decoded. A missing resource yields a null stream, and the first read then throws
	 * NullPointerException.
	 */
	private void readResource(StringBuffer buffer, String name) throws IOException {
		
		// Append the resource's bytes as characters
		InputStream	stream = this.getClass().getResourceAsStream(name);
					
		int c = stream.read();
						
		while( c != -1 ) {
					
			buffer.append((char) c);
			c = stream.read();
		}
				
		try { stream.close(); } catch( Exception f ) {}
	}

	/**
	 * Unknown keys return 0.
	 */
	public int getIntValue( String key )
	{
		Integer i = (Integer) intValues.get(key);
		
		if( i != null ) {
			return i.intValue();
		}
		else {
			
			return 0;
		}
	}
	
	/**
	 * Returns 0 for an unknown name, which drawAlignedText relies on to leave out the icon gap.
	 */
	public int getSpriteWidth( String sprite ) {
		
		SpriteFrame f = (SpriteFrame) spriteFrames.get(sprite);

		if( f == null ) {
			return 0;
		}

		return f.width;
	}
	
	public int getSpriteHeight( String sprite ) {
		
		SpriteFrame f = (SpriteFrame) spriteFrames.get(sprite);

		if( f == null ) {
			return 0;
		}

		return f.height;
	}
	
	Image shirtsImage;	

	public int screenWidth;
	public int screenHeight;
	
	public int backgroundColor = 0xcccccc;	
	public int offset = 0;
	
	public String title = null;
	public int advertId = 0;
	public String advertLink = "";
	public String goToLabel = "";
	public String hint = "";
	public int sponsorId = 0;
	public String sponsorLabel = null;
	public String sponsorLink = null;	
		
	public int teaserId = 0;
	
	public String teaserLabel = null;
	public String teaserLink = null;
	public String aboutLink = null;
	
	public boolean hasPointer = false;
	
	// Drawing Constants
	public int padding = 0;
	private int[] gridX = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private int[] gridY = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private Hashtable spriteFrames;
	private Hashtable intValues;	
}
