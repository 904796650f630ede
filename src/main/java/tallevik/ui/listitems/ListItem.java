package tallevik.ui.listitems;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tallevik.Logger;
import tallevik.ScoresCanvas;
import tallevik.db.CacheEntry;
import tallevik.db.IndexedPair;
import tallevik.db.RecordInfo;
import tallevik.db.ServerResponse;
import tallevik.db.TeamEntry;
import tallevik.db.Tokenizer;
import tallevik.interfaces.IntListener;
import tallevik.interfaces.Panel;
import tallevik.ui.ImageTextRenderer;

/**
*
* Used to represent an item on the canvas
*/
public class ListItem implements Panel
{		

	private int type = 0;									// What type is this item
	
	private int extra = 0;									// An extra integer
	
	private int height = 0;

	boolean locked = false;									// Whether selecting this item toggles its expanded state
	
	boolean expanded = false;								// Indicate whether this item should be expanded
	
	private int flags = 0;									// Special flags that may be applied to display the item
	
	private int eventCode = 0;								// The event code associated with this item

	private int scroll = 0;									// The scrolling for this item

	private int cursor = 0;									// The cursor for this item

	private int maxScroll = 4;								// The maxscrolling
	
	private int listSize = 0;								// Size of the list

	private int value;										// The event id read from the record

	private int scrollCount = 0;

	private Object data = null;								// Any data associated with this item
	
	private int choiceCount = 0;							// The number of combo choices

	private int choiceIndex = 0;							// The selected combo choice

	private TeamEntry[] choices = null;						// The combo choices
	
	private int frame = 0;									// Current animation frame
	
	private int toggleIndex = 0;

	private String source = null;							// Record string parsed by the row painters

	private String description = null;						// Secondary text of a caption

	private String[] nameLines = null;						// Wrapped lines of a long menu label

	private String name = null;								// Name if the item	
	
	String text;											// Display text to use with this item

	private ImageTextRenderer renderer;						// The renderer for this item
	
	static boolean expandState = false;
	
	private int toggleCount = 0;
	
	private int[] topX;
	
	private static int tabValue = 0;						// Index for tabs
	
	private boolean firstUpdate = true;						// First update
	
	boolean highlighted;
	
	boolean emphasized;
	
	int spare = 0;

	
	/**
	 * Set wrapped text for a framed scrolling list
	 * @param value
	 */
	public void setBoxedText (String value)
	{
		// 35 px are taken off the width because the framed list draws text at x 16 inside bars at
		// 10 and screenWidth - 12.
		data = renderer.wrapText (value, renderer.screenWidth - 35);
		
		computeHeight ();
		
		// Visible rows are the item height less 8 px of frame and margin, divided by the line
		// height. For example, (100 - 8) / 16 gives 5 rows. computeHeight must run first because
		// getHeight returns the height it sets.
		maxScroll = (getHeight () - 8) / renderer.getTextHeight (1, 0);
		scroll = 0;
		cursor = 0;
		listSize = 0;
	}
	
	/**
	 * Set the lines of a plain list
	 * @param lines
	 */
	public void setLines (String[] lines)
	{
		this.data = lines;
		
		computeHeight ();
		
		// Plain lists lose only a 2 px top margin.
		maxScroll = (getHeight () - 2) / renderer.getTextHeight (1, 0);
		scroll = 0;
		cursor = 0;
		listSize = 0;
	}
	
	/**
	 * Set wrapped text for a plain list
	 * @param value
	 */
	public void setText (String value)
	{
		data = renderer.wrapText (value, renderer.screenWidth - 10);
		
		computeHeight ();
		
		maxScroll = (getHeight () - 2) / renderer.getTextHeight (1, 0);
		scroll = 0;
		cursor = 0;
		listSize = 0;
	}
	
	/**
	 * Reset the selected tab
	 */
	public void resetTab ()
	{
		tabValue = 0;
	}
	
	/**
	 * Constructor for this ListItem
	 * @param type
	 */
	public ListItem (ImageTextRenderer renderer, int type, Object data)
	{
		this.type = type;
		
		this.renderer = renderer;
		
		this.data = data;
		
		computeHeight();
		
		// Only this constructor fills topX, which paintTabs and handlePointer read, so type 2 items
		// must be built with it. The values centre two 56 px slots on the screen quarters; for
		// example, screenWidth 176 gives 44 - 28 = 16 and 176 - 44 - 28 = 104.
		topX = new int[2];
		topX[0] = renderer.screenWidth / 4 - 28;
		topX[1] = renderer.screenWidth - renderer.screenWidth / 4 - 28;
		
	}
	
	/**
	 * Constructor for this ListItem
	 * @param type
	 */
	public ListItem (ImageTextRenderer renderer, int type, Object data, int extra)
	{
		this.renderer = renderer;
		
		// nameLines must be wrapped before computeHeight, which sizes type 14 by the number of
		// wrapped lines.
		if (type == 14)
		{
			TeamEntry entry = (TeamEntry)data;
			nameLines = renderer.wrapText (entry.name, renderer.screenWidth - 15);
		}
		
		this.type = type;
			
		this.data = data;
		
		this.extra = extra;
		
		computeHeight();
		
	}
	
	/**
	 * Constructor for this ListItem
	 * @param renderer
	 * @param type
	 * @param data
	 * @param description
	 * @param extra
	 * @param highlighted
	 */
	public ListItem (ImageTextRenderer renderer, int type, String data, String description, int extra, boolean highlighted)
	{
		this.type = type;
		
		this.renderer = renderer;
		
		this.source = data;
		
		this.extra = extra;
		
		this.description = description;
		
		this.highlighted = highlighted;
		
		Logger.log ("Creating item with " + data);

		computeHeight();
		
	}
	
	
	/**
	 * Constructor for this ListItem
	 * @param renderer
	 * @param type
	 * @param description
	 * @param scores
	 */
	public ListItem (ImageTextRenderer renderer, int type, String description, boolean scores)
	{
		
		this.type = type;
		
		this.renderer = renderer;
		
		// The description or scores
		this.source = description;

		Logger.log ("Creating item with " + description);

		computeHeight();
		
		// Type 105 record: a leading label string (read again by getModel), a count, then that
		// many name/score pairs that become the combo's choices.
		if (this.type == 105)
		{
			Tokenizer tkn = new Tokenizer (description);
			
			tkn.readString ();
			
			int count = tkn.readInt ();
			
			choices = new TeamEntry[count];
			
			choiceCount = count;
			
			for (int i = 0; i < count; i++)
			{
				choices[i] = new TeamEntry ();
				choices[i].name = tkn.readString ();
				choices[i].score = tkn.readInt ();
			}
			
		}

		this.emphasized = scores;
		
	}
	
	/**
	 * Constructor for a ListItem
	 * @param renderer
	 * @param type
	 * @param data
	 */
	public ListItem (ImageTextRenderer renderer, int type, String data)
	{
		
		this.type = type;
		
		this.renderer = renderer;
		
		this.source = data;
		
		Logger.log ("Creating item with " + data);

		computeHeight();
		
		if (this.type == 105)
		{
			Tokenizer tkn = new Tokenizer (data);
			
			tkn.readString ();
			
			int count = tkn.readInt ();
			
			choices = new TeamEntry[count];
			
			choiceCount = count;
			
			for (int i = 0; i < count; i++)
			{
				choices[i] = new TeamEntry ();
				choices[i].name = tkn.readString ();
				choices[i].score = tkn.readInt ();
			}
			
		}
		
	}
	
	
	/**
	 * Create a list item
	 * @param renderer
	 * @param entry
	 * @return
	 */
	public static ListItem forRecord (ImageTextRenderer renderer, TeamEntry entry)
	{
		return new ListItem (renderer, 7, entry, 0);
	}
	
	/**
	 * Return the gap 
	 * @param renderer
	 * @param height
	 * @return
	 */
	public static ListItem forGap (ImageTextRenderer renderer, int height)
	{
		return new ListItem (renderer, 17, null, height);
	}
	
	
	
	/**
	 * Calculate the height needed to support display options
	 *
	 */
	private void computeHeight()
	{
		
		switch (type)
		{
			case 1:
			case 7:
			case 29:
			case 36:
			case 98:
			{
				if (this.expanded)
					this.height = renderer.getTextHeight (2, 0);
				else
					this.height = renderer.getTextHeight (1, 0);
				break;
			}
			case 2:
			{
				this.height = 61;
				break;
			}
			case 6:
			{
				this.height = 40;
				break;
			}
			case 8:
			{
				this.height = 3;
				break;
			}
			case 10:
			{
				// The full list fills the screen less 20 px and the soft key bar.
				this.height = renderer.screenHeight - 20 - renderer.padding;
				break;
			}
			case 14:
			case 100:
			{
				if (this.nameLines != null)
					this.height = renderer.getTextHeight (nameLines.length, 0);
				else
					this.height = renderer.getTextHeight (1, 0);
				break;
			}
			case 17:
			{
				this.height = this.extra;
				break;
			}
			case 26:
			case 44:
			{
				// The extra 4 px give the 2 px margin above and below the image, which paintImage
				// draws at option + 2.
				this.height = ((Image)this.data).getHeight () + 4;
				break;
			}
			case 28:
			{
				this.height = renderer.padding;
				break;
			}
			case 33:
			case 35:
			{
				this.height = 3;
				break;
			}
			case 37:
			{
				this.height = renderer.getSpriteHeight ("link_bg_1");
				break;
			}
			case 38:
			{
				this.height = renderer.getTextHeight (1, 0);
				break;
			}
			case 39:
			{
				this.height = renderer.getTextHeight (1, 0) + 4;
				break;
			}
			case 40:
			{
				this.height = ((Image)this.data).getHeight ();
				break;
			}
			case 99:
			case 105:
			{
				this.height = 28;
				break;
			}
			case 102:
			case 109:
			{
				// Record layout for 102/109: the first int set to 1 makes the row start expanded.
				// The event code sits after the next eleven tokens, and code 1001 makes the row
				// locked, so Fire toggles it instead of sending the event.
				Tokenizer tkn = new Tokenizer (this.source);
				if (tkn.readInt () == 1)
					this.expanded = true;
					
				if (this.expanded)
					this.height = renderer.getTextHeight (2, 0);
				else
					this.height = renderer.getTextHeight (1, 0);
				
				for (int i = 0; i < 11; i++)
					tkn.readString ();

				this.eventCode = tkn.readInt ();
				
				if (this.eventCode == 1001)
					this.locked = true;
				
				break;
			}
			case 103:
			{
				this.height = renderer.getTextHeight (1, 0);
				break;
			}
			case 104:
			{
				this.height = renderer.getTextHeight (1, 0);
				Tokenizer tkn = new Tokenizer (this.source);
				int mode = tkn.readInt ();
				int offset = 1;
				if (mode == 2)
					offset = 2;
				
				this.height = renderer.getTextHeight (offset, 0);
				
				break;
			}
			case 106:
			case 115:
			{
				this.height = 25;
				break;
			}
			case 107:
			case 110:
			case 111:
			case 114:
			{
				this.height = renderer.getTextHeight (2, 0);
				break;
			}
			case 108:
			case 112:
			{
				// Unlike 102/109, expanded is recomputed from the record's first int on every
				// call, which includes each call from toggle().
				Tokenizer tkn = new Tokenizer (this.source);
				
				int pos = tkn.readInt ();
				
				this.expanded = false;
				
				if (pos == 1)
					this.expanded = true;
				
				if (this.expanded)
					this.height = renderer.getTextHeight (2, 0);
				else
					this.height = renderer.getTextHeight (1, 0);
					
				break;
			}
			case 200:
			{
				this.height = 30 + renderer.getTextHeight (1, 0);
				
				break;
			}
			
		}
	}	
		
	/**
	 * Get the item height
	 */
	public int getHeight ()
	{
		return height;
	}
	
	/**
	 * Paint the item
	 */
	public void drawItem (Graphics g, int option, int index, boolean focused)
	{
		
		if (this.isVisible ())
		{
			// Fill the background colour for this
			if ((type != 2) && (type != 200) && (type != 26) && (type != 44))
			{
				g.setColor (0xffffff);
				g.fillRect (0, option, renderer.screenWidth, height);
			}
			
			switch (type)
			{
				case 1:
				case 7:
				case 14:
				{
					paintMenuItem (g, option, index, focused);
					break;
				}
				case 2:
				{
					paintTabs (g, option, index, focused);
					break;
				}
				case 6:
				{
					paintAnim (g, option, index, focused);
					break;
				}
				case 8:
				{
					paintRepeated (g, option, index, focused);
					break;
				}
				case 10:
				{
					paintList (g, option, index, focused);
					break;
				}
				case 17:
				{
					paintPlainList(g, option, index, focused);
					break;
				}
				case 26:
				case 40:
				case 44:
				{
					paintImage(g, option, index, focused);
					break;
				}
				case 28:
				{
					paintSelectors (g, option, index, focused);
					break;
				}
				case 29:
				{
					paintPlaceholder(g, option, index, focused);
					break;
				}
				case 36:
				{
					paintTitle(g, option, index, focused);
					break;
				}
				case 37:
				{
					paintLinkBackground (g, option, index, focused);
					break;
				}
				case 38:
				{
					paintLinkText (g, option, index, focused);
					break;
				}
				case 39:
				{
					paintAd (g, option, index, focused);
					break;
				}
				case 98:
				{
					paintTextBlock (g, option, index, focused);
					break;
				}
				case 100:
				{
					paintNumbered (g, option, index, focused);
					break;
				}
				case 102:
				{					
					paintExtendedRow (g, option, index, focused);
					break;
				}
				case 103:
				{
					paintCaption (g, option, index, focused);
					break;
				}
				case 104:
				{
					paintEventRow (g, option, index, focused);
					break;
				}
				case 105:
				{
					paintCombo (g, option, index, focused);
					break;
				}
				case 106:
				{
					paintButton (g, option, index, focused, "apply");
					break;
				}
				case 107:
				case 110:
				case 111:
				case 114:
				{
					paintStatusRow (g, option, index, focused);
					break;
				}
				case 108:
				case 112:
				{
					paintStatic (g, option, index, focused);
					break;
				}
				case 109:
				{
					paintMatchRow (g, option, index, focused);
					break;
				}
				case 115:
				{
					paintButton (g, option, index, focused, "search");
					break;
				}
				case 200:
				{
					paintLoading (g, option, index, focused);
					break;
				}
			}
		}
		
		// Cleared after each paint; layout() sets it again.
		firstUpdate = false;
	}
	
	/**
	 * Paint an in line advert
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintAd (Graphics g, int option, int index, boolean focused)
	{
		
		RecordInfo entry = (RecordInfo)data;
		
		g.setColor (0xffffff);
		g.fillRect (0, option, renderer.screenWidth, height);
		
		// Painting sets the event code to 81, so handleKey reports 81 only after the ad has been
		// drawn.
		this.eventCode = 81;
		
		g.setColor (renderer.getIntValue ("link_bg"));
		g.fillRect (4, option, renderer.screenWidth - 20, height);
		
		// Draw the left side
		int width = renderer.getSpriteHeight ("link_left");
	
		// One extra tile covers the remainder. For example, a height of 20 with 8 px tiles takes 3
		// tiles. The border sprite's height is used here as the tile step.
		int iterations = (height / width) + 1;
			
		for (int i = 0; i < iterations; i++)
		{
			renderer.drawSprite (g, "link_left", 4, option + (i * width));
			renderer.drawSprite (g, "link_right", renderer.screenWidth - 20, option + (i * width));
		}
	
		if (entry.first == 1)
		{
			
			width = renderer.getSpriteWidth ("link_top");
			
			iterations = (renderer.screenWidth - 20) / width + 1;
			
			for (int i = 0; i < iterations; i++)
				renderer.drawSprite (g, "link_top", 4 + (i * width), option);					
			
			renderer.drawSprite (g, "link_top_left", 4, option);
			renderer.drawSprite (g, "link_top_right", renderer.screenWidth - 20, option);
		}
	
		if (entry.last == 1)
		{																
			
			width = renderer.getSpriteWidth ("link_bottom");
			
			iterations = (renderer.screenWidth - 25) / width + 1;
			
			for (int i = 0; i < iterations; i++)
				renderer.drawSprite (g, "link_bottom", 4 + (i * width), (option + height) - 8);					
			
			renderer.drawSprite (g, "link_bottom_left", 4, (option + height) - 8);
			renderer.drawSprite (g, "link_bottom_right", renderer.screenWidth - 20, (option + height) - 8);
		}
	
		String str_icon = entry.icon;
		
		String iconText = entry.name;
		
		renderer.drawSprite (g, str_icon, 8, option + 2 + 2);
	
		if (focused)
			renderer.drawFocusedText (g, iconText, 28, option + 2 + 2, Graphics.TOP | Graphics.LEFT, renderer.getIntValue ("ad_txt"));
		else
			renderer.drawText (g, iconText, 28, option + 2 + 2, Graphics.TOP | Graphics.LEFT, renderer.getIntValue ("ad_txt"));
	
		
		if ((entry.trailingIcon != null) && (entry.trailingIcon.length () > 0))
		{
			
			// The trailing sprite starts 4 px after the label, which begins at x 28.
			int offset = 32 + renderer.getLabelWidth (iconText);
			
			renderer.drawSprite (g, entry.trailingIcon, offset, option + 2 + 2);
		}
	}
	
	/**
	 * Paint a link description
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintLinkText (Graphics g, int option, int index, boolean focused)
	{
		g.setColor (0xffffff);
		String value = (String)data;
		g.fillRect (0, option, renderer.screenWidth, height);
		renderer.drawText (g, value, 4, option + 2, Graphics.TOP | Graphics.LEFT, renderer.getIntValue ("ad_txt"));
	}
	
	/**
	 * Paint the link bar
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintLinkBackground (Graphics g, int option, int index, boolean focused)
	{
		renderer.drawSprite (g, "link_bg_1", 0, option);
	}
	
	/**
	 * Paint a match row
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintMatchRow (Graphics g, int option, int index, boolean focused)
	{
		
		Tokenizer tkn = new Tokenizer (this.source);
		
		tkn.readInt ();
		
		flags = tkn.readInt ();
		
		text = tkn.readString ();
				
		String str_image = tkn.readString ();
		
		String hometeam = tkn.readString ();
		
		String awayteam = tkn.readString ();
		
		String summary = tkn.readString ();
		
		String detail = tkn.readString ();
		
		String halfTime = tkn.readString ();
		
		String halfTimeScore = tkn.readString ();
		
		String time = tkn.readString ();
		
		String score = tkn.readString ();

		// When expanded and a half-time value is present, the half-time time and score replace the
		// current ones.
		if ((this.expanded) && (halfTime.length () > 0))
		{
			time = halfTime;
			score = halfTimeScore;
		}
		
		int startX = 2;
		
		int bg = renderer.getIntValue ("unfocus");
		
		int fg = renderer.getIntValue ("unfocus_text");
	
		boolean showImage = false;
		
		boolean expand = false;
		
		if (focused)
		{
			bg = renderer.getIntValue ("focus");
			fg = renderer.getIntValue ("focus_text");
		}
		
		// The info glyph appears only on a focused row that has flags. rightOffset 14 then keeps
		// the right-aligned text clear of the glyph drawn at screenWidth - 15.
		if (flags > 0)
			if (focused)
				expand = true;
						
		// Get the details of the button
		eventCode = tkn.readInt ();

		// The event id		
		value = tkn.readInt ();
		
		if (this.eventCode == 1001)
			this.locked = true;
		
		// The override to 78 comes after the lock test, so locking still follows the event code
		// read from the record.
		if ((flags & Logger.FLAG_OPENS_NEWS_ITEM) == Logger.FLAG_OPENS_NEWS_ITEM)
			eventCode = 78;
		
		int iconWidthOffset = 0;
		
		// 11 px are reserved for the plus/minus sprite when the row is locked and has no status
		// image.
		if (locked)
			iconWidthOffset = 11;
			
		// Calculate the text start
		if ((str_image != null) && (str_image.compareTo ("") != 0))
		{
			showImage = true;
			
			startX += renderer.getSpriteWidth (str_image) + 4;

			// Work out the image to use
			if ((str_image.startsWith ("status") && (focused)))
				str_image += "_f";
			else
			if ((str_image.startsWith ("fulltime") && (focused)))
				str_image += "_f";
				
		}
		else
			startX += iconWidthOffset;
			
		int rightOffset = 2;
		
		if (expand)
			rightOffset = 14;
			
		// Crest sprites are looked up by the lower-cased team name. A width of 0 means no crest,
		// and the text does not shift.
		int cOffset = renderer.getSpriteWidth (hometeam.toLowerCase ());
			
		if (cOffset > 0)
			startX += (cOffset + 4);
		
		// Display the extended data if applicable
		if (this.expanded)
		{
			
			// Expanded rows put the home crest in the top half and the away crest in the bottom
			// half.
			int centerY = renderer.centerY (hometeam.toLowerCase (), this.getHeight () / 2);
			
			renderer.drawLabelBox (g, summary, 0, option, renderer.screenWidth, this.height, startX, renderer.getRowGap (), bg, 0xffffff, 0, fg);
				
			renderer.drawSprite (g, hometeam.toLowerCase (), startX - cOffset - 4, option + centerY);
				
			renderer.drawSprite (g, awayteam.toLowerCase (), startX - cOffset - 4, option + (getHeight () / 2) + centerY);
			
			renderer.drawText (g, detail, startX, option + renderer.getTextHeight (1, 0) - 1, Graphics.TOP | Graphics.LEFT, fg);
				
		}
		else
		{
			
			// The date needs the highlight
			int centerY = renderer.centerY (hometeam.toLowerCase (), this.getHeight ());
			
			renderer.drawLabelBox (g, hometeam + "-" + awayteam, 0, option, renderer.screenWidth, this.height, startX, renderer.getRowGap (), bg, 0xffffff, 0, fg);
		
			renderer.drawSprite (g, hometeam.toLowerCase (), startX - cOffset - 4, option + centerY);
			
			// Collapsed rows place the away crest 4 px after the full "home-away" label.
			cOffset = startX + renderer.getLabelWidth (hometeam) + renderer.getLabelWidth ("-") + renderer.getLabelWidth (awayteam);
			
			cOffset += 4;
			
			renderer.drawSprite (g, awayteam.toLowerCase (), cOffset, option + centerY);
		}
		
		// Calculate the width of the rectangle to display
		int width = renderer.getLabelWidth (time) + rightOffset;
				
		// Paint the rectangular box around the text
		if (width > 0)
		{
			
			int add = 10;
			
			g.setColor (bg);
		
			g.fillRect (renderer.screenWidth - width - add, option, width + add, renderer.getTextHeight (1, 0) - 1);
			
			// Display the text
			renderer.drawText (g, time, renderer.screenWidth - 3 - rightOffset, option + renderer.getRowGap (), Graphics.TOP | Graphics.RIGHT, fg);
		}
		
		if (showImage)
		{
			// Display the selector if required
			int centerY = renderer.centerY (str_image, this.height);
			renderer.drawSprite (g, str_image, 2, option + centerY);
		}

		// Do the expanded display if required
		String arrow = "plus";
		
		int centerY = renderer.centerY (arrow, this.height);
				
		if (this.expanded)
		{
			
			arrow = "minus";
			
			// Calculate the width of the rectangle to display
			width = renderer.getLabelWidth (score) + rightOffset;
			
			// Paint the rectangular box around the text
			if (width > 0)
			{
				
				int add = 10;
				
				g.setColor (bg);
			
				g.fillRect (renderer.screenWidth - width - add, option + renderer.getTextHeight (1, 0), width + add, getHeight () - renderer.getTextHeight (1, 0) - 1);
				
				// Display the text
				renderer.drawText (g, score, renderer.screenWidth - 3 - rightOffset, option + renderer.getTextHeight (1, 0), Graphics.TOP | Graphics.RIGHT, fg);
			}
			
			if (!showImage)
			{
				// Display the selector if required
				renderer.drawSprite (g, arrow, 2, option + centerY);
			}
				
			// Display the arrow to indicate that more info is available
			if (expand)
				renderer.drawSprite (g, "info", renderer.screenWidth - 5 - 10, option + (renderer.getTextHeight (2, 0) / 2) - (renderer.getSpriteHeight ("info") / 2));
		}
		else
		{
			if (locked)
			{
				if (!showImage)
					renderer.drawSprite (g, arrow, 2, option + centerY);
			}

			// Display the arrow to indicate that more info is available
			if (expand)
				renderer.drawSprite (g, "info", renderer.screenWidth - 5 - 10, option + (renderer.getTextHeight (1, 0) / 2) - (renderer.getSpriteHeight ("info") / 2));
		}
	
	}
	
	/**
	 * Paint a status row
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintStatusRow (Graphics g, int option, int index, boolean focused)
	{
		
		CacheEntry entry = null;
		
		Tokenizer tkn = new Tokenizer (this.source);
	
		// Check the database
		int id = tkn.readInt ();
		
		if (this.type == 114)
			entry = (CacheEntry)renderer.cache.get (new Integer (id));
		
		int startX = 2;
			
		// Types 110, 111 and 114 carry two extra leading strings that must be consumed to keep the
		// later fields aligned.
		if ((this.type == 110) || (this.type == 111) || (this.type == 114))
		{
			tkn.readString ();
			tkn.readString ();
		}
		
		String main = tkn.readString ();
		
		String description = tkn.readString ();
					
		int kind = tkn.readInt ();
		
		String status = tkn.readString ();
		
		String score = tkn.readString ();

		// For type 114 the cached entry keyed by the record's first int overrides the kind,
		// status, score and flags read from the record.
		if ((this.type == 114) && (entry != null))
		{
			kind = entry.kind;
			
			status = entry.status;
			
			score = entry.score;
		}
		
		int columnBg = 0xffffff;
		
		int fg;
		
		int bg;
	
		// Colours are part of the record unless taken from the theme
		if ((this.type != 110) && (this.type != 111) && (this.type != 114))
		{
			// Records of the other types carry five colours: fg, bg, column bg, then the focused
			// fg and bg. Both pairs are always read so that flags and text line up afterwards.
			fg = tkn.readInt ();
			
			bg = tkn.readInt ();
			
			columnBg = tkn.readInt ();
		
			if (focused)
			{
				fg = tkn.readInt ();
				bg = tkn.readInt ();
			}
			else
			{
				tkn.readInt ();
				tkn.readInt ();
			}				
		}
		else
		{
			// Type 111 always uses the focus colours and the focused icon, whether or not it has
			// focus.
			if ((!focused) && (this.type != 111))
			{
				fg = renderer.getIntValue ("unfocus_text");
				bg = renderer.getIntValue ("unfocus");
			}
			else
			{
				fg = renderer.getIntValue ("focus_text");
				bg = renderer.getIntValue ("focus");
			}
		}

		flags = tkn.readInt ();
		
		text = tkn.readString ();
	
		if ((this.type == 114) && (entry != null))
			flags = entry.flags;
			
		boolean showInfo = false;
		
		if (flags > 0)
			if (focused)
				showInfo = true;

		// An emphasized row with FLAG_256 shows its glyph even without focus, and that glyph
		// becomes "newgoal" instead of "info".
		if ((this.emphasized) && ((flags & Logger.FLAG_256) == Logger.FLAG_256))
			showInfo = true;


		int rightOffset = 2;
		
		if (showInfo)
			rightOffset = 14;
		
		String str_icon;
		
		if (kind == Logger.STATUS_ON)
			str_icon = "statuson";
		else
		if (kind == Logger.STATUS_FULLTIME)
			str_icon = "fulltime";
		else
			str_icon = "statusoff";
		
		if ((focused) || (this.type == 111))
			str_icon += "_f";
		
		startX += (renderer.getSpriteWidth (str_icon) + 4);
		
		renderer.drawLabelBox (g, main, 0, option, renderer.screenWidth, this.height, startX, renderer.getRowGap (), bg, columnBg, 0, fg);
			
		// Display the main text
		renderer.drawText (g, description, startX, option + renderer.getTextHeight (1, 0) - 2, Graphics.TOP | Graphics.LEFT, fg);
		
		renderer.drawSprite (g, str_icon, 2, option + this.height / 2 - (renderer.getSpriteHeight (str_icon) / 2));
	
		// Draw alone
		if (kind == Logger.STATUS_OFF)
		{
			
			int width = renderer.getLabelWidth (status) + rightOffset;
			
			int add = 10;

			width += add;
			
			g.setColor (bg);
				
			g.fillRect (renderer.screenWidth - width, option, width, this.height - 1);
			
			renderer.drawText (g, status, renderer.screenWidth - 3 - rightOffset, option + (this.height / 2) - renderer.getLabelHeight () / 2, Graphics.TOP | Graphics.RIGHT, fg);
			
		}
		else
		{	// Status
			int width = renderer.getLabelWidth (status) + rightOffset;
	
			// Paint the rectangular box around the text
			if (width > 0)
			{	
				width += 10;
				g.setColor (bg);
				g.fillRect (renderer.screenWidth - width, option, width, renderer.getTextHeight (1, 0) - 1);
							
			}			
			
			// Display the text
			renderer.drawText (g, status, renderer.screenWidth - 3 - rightOffset, option + renderer.getRowGap (), Graphics.TOP | Graphics.RIGHT, fg);
			
			width = renderer.getLabelWidth (score) + rightOffset;
			
			// Paint the rectangular box around the text
			if (width > 0)
			{
				
				int add = 10;

				width += add;
				
				g.setColor (bg);
					
				g.fillRect (renderer.screenWidth - width, option + renderer.getTextHeight (1, 0), width, this.height - renderer.getTextHeight (1, 0) - 1);
							
			}	
							
			renderer.drawText (g, score, renderer.screenWidth - 3 - rightOffset, option + renderer.getTextHeight (1, 0) - 2, Graphics.TOP | Graphics.RIGHT, fg);
		}
		
		// Paint the info glyph if applicable
		if (showInfo)
		{					
			if ((this.emphasized) && ((flags & Logger.FLAG_256) == Logger.FLAG_256))
			{
				// Display the arrow to indicate that more info is available			
				renderer.drawSprite (g, "newgoal", renderer.screenWidth - 5 - 10, option + (renderer.getTextHeight (2, 0) / 2) - (renderer.getSpriteHeight ("info") / 2));							
			}
			else
			// Display the arrow to indicate that more info is available			
				renderer.drawSprite (g, "info", renderer.screenWidth - 5 - 10, option + (renderer.getTextHeight (2, 0) / 2) - (renderer.getSpriteHeight ("info") / 2));
			
		}
	
		
	}
	
	/**
	 * Static text block
	 */
	private void paintTextBlock (Graphics g, int option, int index, boolean focused)
	{
		int fg = renderer.getIntValue ("unfocus_text");
		int bg = 0xffffff;
		int columnBg = 0xffffff;

		ServerResponse resp = (ServerResponse)this.data;

		// The first column contains the name of the component
		renderer.drawLabelBox (g, resp.gameInfo, 0, option, renderer.screenWidth, this.height, renderer.screenWidth / 2, renderer.getRowGap (), bg, columnBg, Graphics.TOP | Graphics.HCENTER, fg);
		
	}


	/**
	 * Paint an expandable row
	 */
	private void paintExtendedRow (Graphics g, int option, int index, boolean focused)
	{
		Tokenizer tkn = new Tokenizer (this.source);
	
		tkn.readInt ();
		
		flags = tkn.readInt ();
		
		text = tkn.readString ();
		
		String iconImage = tkn.readString ();
					
		String main = tkn.readString ();
		
		String time = tkn.readString ();
		
		String detail = tkn.readString ();
		
		String score = tkn.readString ();
		
		int offset = 2;
		
		tkn.readInt ();
		tkn.readInt ();
		tkn.readInt ();
		tkn.readInt ();
		
		int bg = renderer.getIntValue ("static");
		
		int fg = renderer.getIntValue ("static_text");
		 
		boolean showImage = false;

		boolean showInfo = false;
				
		// Get the details of the button
		eventCode = tkn.readInt ();

		// The event id		
		value = tkn.readInt ();
		
		if (this.eventCode == 1001)
			this.locked = true;
		
		// isSelectable() reads locked, which is set just above from this record's event code, so
		// this test must stay after that step. For type 102 it is true only when the row is locked
		// or carries flags; otherwise the row keeps the static colours.
		if (isSelectable ())
		{
			bg = renderer.getIntValue ("unfocus");
			fg = renderer.getIntValue ("unfocus_text");
		
			if (focused)
			{
				bg = renderer.getIntValue ("focus");
				fg = renderer.getIntValue ("focus_text");
			}		
				
			if (flags > 0)
				if (focused)
					showInfo = true;
		}
					
		int iconWidthOffset = 0;
			
		if (locked)
			iconWidthOffset = 11;
			
		// Calculate the text start
		if ((iconImage != null) && (iconImage.compareTo ("") != 0))
		{
			showImage = true;
			offset += iconWidthOffset + renderer.getSpriteWidth (iconImage) + 4;
		}
		else
			offset += iconWidthOffset;

		// Calculate the text start
		int rightOffset = 2;
		
		if (showInfo)
			rightOffset = 14;
			
		renderer.drawLabelBox (g, main, 0, option, renderer.screenWidth, this.height, offset, renderer.getRowGap (), bg, 0xffffff, 0, fg);
		
		int width = renderer.getLabelWidth (time) + rightOffset;
		
		// Paint the rectangular box around the text
		if (width > 0)
		{	
			width += 10;
			g.setColor (bg);
			g.fillRect (renderer.screenWidth - width, option, width, renderer.getTextHeight (1, 0) - 1);
			
			// Display the text
			renderer.drawText (g, time, renderer.screenWidth - 3 - rightOffset, option + renderer.getRowGap (), Graphics.TOP | Graphics.RIGHT, fg);
		}			

		if (showImage)
		{
			// Display the selector if required
			renderer.drawSprite (g, iconImage, 2 + iconWidthOffset, option + (renderer.getTextHeight (1, 0) / 2) - (renderer.getSpriteHeight (iconImage) / 2));
		}
	
		// Do the expanded display if required
		String plus = "plus";
		
		int centerY = renderer.centerY (plus, this.height);
				
		if (this.expanded)
		{
			
			String minus = "minus";
			
			// Display the team info
			
			renderer.drawText (g, detail, offset, option + renderer.getTextHeight (1, 0), Graphics.TOP | Graphics.LEFT, fg);

			width = renderer.getLabelWidth (score) + rightOffset;
			
			// Paint the rectangular box around the text
			if (width > 0)
			{	
				width += 10;
				g.setColor (bg);
				g.fillRect (renderer.screenWidth - width, option + renderer.getTextHeight (1, 0), width, this.height - renderer.getTextHeight (1, 0) - 1);
				
				// Display the text
				renderer.drawText (g, score, renderer.screenWidth - 3 - rightOffset, option + renderer.getTextHeight (1, 0), Graphics.TOP | Graphics.RIGHT, fg);
			}			
			
			if (locked)
				renderer.drawSprite (g, minus, 2, option + centerY);
				
			if (showInfo)
			{	// Display the arrow to indicate that more info is available
				renderer.drawSprite (g, "info", renderer.screenWidth - 5 - 10, option + (renderer.getTextHeight (2, 0) / 2) - (renderer.getSpriteHeight ("info") / 2));
			}
		}
		else
		{
			if (locked)
				renderer.drawSprite (g, plus, 2, option + centerY);

			if (showInfo)
			{	// Display the arrow to indicate that more info is available
				
				renderer.drawSprite (g, "info", renderer.screenWidth - 5 - 10, option + (renderer.getTextHeight (1, 0) / 2) - (renderer.getSpriteHeight ("info") / 2));
			}
		}
		
	}

	
	/**
	 * Static Item
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintStatic (Graphics g, int option, int index, boolean focused)
	{
		Tokenizer tkn = new Tokenizer (this.source);
	
		tkn.readInt ();
		
		if (this.type == 112)
		{
			String main = tkn.readString ();
			
			tkn.readString ();
			
			String icon = null;
			
			tkn.readInt ();
		
			int columnBg = 0xffffff;
			
			renderer.getIntValue ("unfocus_text");
			
			int bg = renderer.getIntValue ("static");

			int fg = renderer.getIntValue ("static_text");
				
			if ((icon != null) && (icon.length() > 0))
			{
			
				// Calculate offsets
				int centerY = renderer.centerY (icon.toLowerCase (), this.getHeight ());
			
				int offset = renderer.screenWidth / 2;

				// The first column contains the name of the component
				renderer.drawLabelBox (g, main, 0, option, renderer.screenWidth, this.height, offset + 2, renderer.getRowGap (), bg, columnBg, Graphics.TOP | Graphics.LEFT, fg);
			
				renderer.drawSprite (g, icon.toLowerCase (), (offset - 2) - renderer.getSpriteWidth (icon.toLowerCase ()), option + centerY);
			}
			else
			{
				// The first column contains the name of the component
				renderer.drawLabelBox (g, main, 0, option, renderer.screenWidth, this.height, renderer.screenWidth / 2, renderer.getRowGap (), bg, columnBg, Graphics.TOP | Graphics.HCENTER, fg);
			}
		}
		else
		{
			String main = tkn.readString ();
			
			tkn.readString ();
			
			tkn.readInt ();
			tkn.readInt ();
			tkn.readInt ();
			tkn.readInt ();
			
			renderer.getIntValue ("unfocus_text");
			
			int bg = renderer.getIntValue ("static");
	
			int fg = renderer.getIntValue ("static_text");
			
			int columnBg = 0xffffff;
			
			tkn.readInt ();
					
			renderer.drawLabelBox (g, main, 0, option, renderer.screenWidth, this.height, renderer.screenWidth / 2, renderer.getRowGap (), bg, columnBg, Graphics.TOP | Graphics.HCENTER, fg);
		}
		
	}
	
	/**
	 * Paint a button
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintButton (Graphics g, int option, int index, boolean focused, String name)
	{
		int fg = 0;
		String buttonName = name;
		if (focused)
		{
			fg = 1;
			buttonName = name + "_focus";
		}

		eventCode = 40;

		renderer.drawLabelBox (g, null, 0, option, renderer.screenWidth, this.height, 0, 0, 0xffffff, 0xffffff, Graphics.HCENTER, fg);

		// The button sprite is centred on the assumption that it is 82 px wide (41 each side of
		// centre).
		renderer.drawSprite (g, buttonName, renderer.screenWidth / 2 - 41, option + 2);

	}
	
	
	private void paintNumbered (Graphics g, int option, int index, boolean focused)
	{
		int bg = 0xff4f4b;
		if (focused)
			bg = 0xa82724;

		// Paint the element as a normal element
		Tokenizer tkn = new Tokenizer (this.source);
		
		int pos = tkn.readInt ();
		
		String text = tkn.readString ();
		
		// Draw the second column and draw background
		renderer.drawLabelBox (g, pos + ". " + text, 0, option, renderer.screenWidth, this.height, 2, renderer.getRowGap (), bg, 0xffffff, 0, 0xffffff);

	}
	
	/**
	 * Draws the scrollbar track for the full item height, then shades the hidden-above and
	 * hidden-below parts at the top and bottom. upper, lower and max are pixel heights of the
	 * hidden-above part, the hidden-below part and the whole list.
	 */
	private void drawScrollbar (Graphics g, int option, int x, int upper, int lower, int max)
	{
		int size = getHeight ();
		int upperHeight = 0;
		int lowerHeight = 0;

		// Draw the line
		g.setColor (0x333333);
		g.fillRect (x - 3, option, 3, size);
		
		// Draw the top section
		upperHeight = upper;
		// Scales through an integer percentage of max, then applies it to the visible span (max -
		// upper - lower). For example, max 160, upper 32, lower 64 gives 32*100/160 = 20 percent,
		// then 20*(160-96)/100 = 12 px.
		upperHeight = ((upperHeight * 100) / max);
		upperHeight = (upperHeight * (max - upper - lower)) / 100;
		
		g.setColor (0xaaaaaa);
		g.fillRect (x - 3, option, 3, upperHeight);
		
		lowerHeight = lower;
		lowerHeight = ((lowerHeight * 100) / max);
		lowerHeight = (lowerHeight * (max - upper - lower)) / 100;
		
		g.setColor (0xaaaaaa);
		g.fillRect (x - 3, option + size - lowerHeight, 3, lowerHeight);
		
	}

	/**
	 * Paint a repeated sprite bar
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintRepeated (Graphics g, int option, int index, boolean focused)
	{
		
		String entry = (String)data;
		
		int width = renderer.getSpriteWidth (entry);

		// One extra tile covers the remainder of the width.
		int count = (renderer.screenWidth / width) + 1;

		g.setColor (0x0);
		g.fillRect (0, option, renderer.screenWidth, height);

		for (int i = 0; i < count; i++)
		{
			renderer.drawSprite (g, entry, width * i, option);
		}
		
		g.setColor (renderer.getIntValue ("focus"));
		
		// An extra of 0 draws the 2 px focus line at the top edge; any other value draws it at the
		// bottom edge.
		if (extra == 0)
			g.fillRect (0, option, renderer.screenWidth, 2);
		else
			g.fillRect (0, option + this.getHeight () - 2, renderer.screenWidth, 2);
	}
	
	/**
	 * Paint an animation
	 * @param g
	 * @param option
	 * @param index
	 */
	private void paintAnim (Graphics g, int option, int index, boolean focused)
	{
		g.setColor (renderer.getIntValue ("focus"));
		g.fillRect (10, option, renderer.screenWidth - 20, 3);

		renderer.drawSprite (g, "anim" + this.frame, renderer.screenWidth / 2 - 15, option + 4);
		
		g.setColor (renderer.getIntValue ("focus"));
		g.fillRect (10, option + height - 3, renderer.screenWidth - 20, 3);
		g.fillRect (10, option, 2, this.height);
		g.fillRect (renderer.screenWidth - 10 - 2, option, 2, this.height);
	}
	
	/**
	 * Paint an item
	 */
	private void paintMenuItem (Graphics g, int option, int index, boolean focused)
	{
		
		// Get the default colors
		TeamEntry record = (TeamEntry)data;
		
		String label = record.name;
		
		name = record.name;

		int bg = renderer.getIntValue ("static");
		
		int fg = renderer.getIntValue ("static_text");
		
		// Type 14 takes its event code from extra, other menu rows from the record's score. name,
		// returned by getTitle, is set only once the row has been painted.
		if (type == 14)
			eventCode = this.extra;
		else
			eventCode = record.score;

		// Draw the second column and draw background
		renderer.drawLabelBox (g, null, 0, option, renderer.screenWidth, this.height, 11, renderer.getRowGap (), bg, bg, Graphics.LEFT | Graphics.TOP, bg);

		if (focused)
		{
			bg = renderer.getIntValue ("focus");
			fg = renderer.getIntValue ("focus_text");
		}

		// Draw the text
		if (type == 7)
		{

			if (focused)
			{
				g.setColor (bg);
				g.fillRoundRect (6, option, renderer.screenWidth - 12, this.height - 1, 6, 6);

			}						

			renderer.drawText (g, label, 11, option + renderer.getRowGap (), Graphics.LEFT | Graphics.TOP, fg);

		}
		else
		{
			
			if ((nameLines != null) && (nameLines.length > 1))
			{
				// Draw the second column and draw background
				renderer.drawLabelBox (g, null, 0, option, renderer.screenWidth, this.height, 11, renderer.getRowGap (), bg, 0xffffff, Graphics.LEFT | Graphics.TOP, fg);
	
				
				for (int i = 0; i < nameLines.length; i++)
				{
					int y = 2 + option;
					
					if (i > 0)
					{						
						// The first line sits 2 px below the top; line i starts i text lines down.
						y = option + renderer.getTextHeight (i, 0);
					}
					renderer.drawText (g, nameLines[i], 11, y, Graphics.LEFT | Graphics.TOP, 0);
				}
			}

			else
			{
			
				// Draw the second column and draw background
				renderer.drawLabelBox (g, label, 0, option, renderer.screenWidth, this.height, 11, renderer.getRowGap (), bg, 0xffffff, Graphics.LEFT | Graphics.TOP, fg);
			}				

			String str_icon = "menu_arrow";
			
			if (focused)
				str_icon = "arrow_focus"; 
			else
				str_icon = "arrow_unfocus";  

			int centerY = renderer.centerY (str_icon, this.height);

			renderer.drawSprite (g, str_icon, 2, option + centerY);
		}		

	}

	/**
	 * Paint an image
	 */
	private void paintImage (Graphics g, int option, int index, boolean focused)
	{
		Image image = (Image)data;
		
		// A focused type 26 image gets event 5 and a 2 px double frame. Type 40 takes its event
		// from extra, and type 44 always reports 0.
		if (focused)
			if (type == 26)
			{						
				g.setColor (renderer.getIntValue ("focus"));
				eventCode = 5;
				
				g.drawRect (0, option, renderer.screenWidth - 1, this.height - 1);
				g.drawRect (1, option + 1, renderer.screenWidth - 3, this.height - 3);		
			}

		if (this.type == 40)
			eventCode = this.extra;

		if (this.type == 44)
			eventCode = 0;
		
		g.drawImage (image, renderer.screenWidth / 2, option + 2, Graphics.TOP | Graphics.HCENTER);
		
		
	}
	
	/**
	 * Paint a scrolling list
	 */
	private void paintList (Graphics g, int option, int index, boolean focused)
	{
		String[] lines = (String[])data;
		
		g.setColor (renderer.getIntValue ("focus"));
		g.fillRect (0, option, renderer.screenWidth, 3);
		g.fillRect (10, option, 2, height);
		g.fillRect (renderer.screenWidth - 12, option, 2, height);
		
		if (lines != null)
		{
		
			// cursor ends as the last line index drawn and is read by handleKey for Down.
			listSize = lines.length;
		
			int pos = 0;
			
			for (int i = scroll; i < scroll + maxScroll; i++)
			{
				if (i < listSize)
				{
					cursor = i;
					renderer.drawText (g, lines[i], 16, option + 6 + (pos * renderer.getTextHeight (1, 0)), 0, 0);
				}
				pos++;
			}
		
		}
		// The bar shows only while lines remain below the last drawn one or above the first. A
		// list that fits never calls drawScrollbar, so max is nonzero when it does.
		if ((cursor < listSize - 1) || (scroll > 0))
		{
			drawScrollbar (g, option, renderer.screenWidth - 10, scroll * renderer.getTextHeight (1, 0), ((listSize - 1) - cursor) * renderer.getTextHeight (1, 0), listSize * renderer.getTextHeight (1, 0));
		}
		
		
		g.setColor (renderer.getIntValue ("focus"));
		g.fillRect (0, option + height - 3, renderer.screenWidth, 3);

	}
	
	/**
	 * Paint a plain list
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintPlainList (Graphics g, int option, int index, boolean focused)
	{
		String[] lines = (String[])data;
		
		if (lines != null)
		{
				
			listSize = lines.length;
		
			int pos = 0;
			
			for (int i = scroll; i < scroll + (maxScroll); i++)
			{
				if (i < listSize)
				{
					cursor = i;
					renderer.drawText (g, lines[i], 2, option + 2 + (pos * renderer.getTextHeight (1, 0)), 0, 0);
				}
				pos++;
			}
			
		}
		if ((cursor < listSize - 1) || (scroll > 0))
		{
			drawScrollbar (g, option, renderer.screenWidth, scroll * renderer.getTextHeight (1, 0), ((listSize - 1) - cursor) * renderer.getTextHeight (1, 0), listSize * renderer.getTextHeight (1, 0));
		}

	}

	/**
	 * Paint a caption
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintCaption (Graphics g, int option, int index, boolean focused)
	{
		int bg = renderer.getIntValue ("unfocus");
		int fg = renderer.getIntValue ("unfocus_text");
		
		int columnBg = bg;
		
		if (this.highlighted)
			columnBg = 0xffffff;
		
		String captionText = "";
		
		// A nonzero extra hides the caption text, but its width still places the description. The
		// gap after the caption is 7 px, or x 2 when the caption is empty.
		if (extra == 0)
			captionText = this.source;
		
		// Get the width of the text
		int width =  renderer.getLabelWidth (this.source);
		
		if (width > 0)
			width += 7;
		else
			width = 2;
		
		renderer.drawLabelBox (g, captionText, 0, option, renderer.screenWidth, this.height, 2, renderer.getRowGap (), bg, columnBg, 0, fg);
		
		renderer.drawText (g, this.description, width, option + renderer.getRowGap (), Graphics.LEFT | Graphics.TOP, fg);
		
	}
	
	/**
	 * Paint an event
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintEventRow (Graphics g, int option, int index, boolean focused)
	{
		Tokenizer tkn = new Tokenizer (this.source);
		
		// Get the kind
		int kind = tkn.readInt ();
		
		// Get the details
		String team = tkn.readString ();
		
		String condensed = tkn.readString ();
		
		String line1 = tkn.readString ();
		
		String line2 = tkn.readString ();
		
		// Colours
		int bg = renderer.getIntValue ("unfocus");

		int fg = renderer.getIntValue ("unfocus_text");
		
		tkn.readInt ();
		tkn.readInt ();
		tkn.readInt ();
		tkn.readInt ();

		// Draw the second column and draw background
		if (focused)
		{
			bg = renderer.getIntValue ("focus");
			fg = renderer.getIntValue ("focus_text");
		}
		
		renderer.drawLabelBox (g, team, 0, option, renderer.screenWidth, this.height, 2, renderer.getRowGap (), bg, 0xffffff, 0, fg);

		int x = 2;
		
		// Draw the event icon
		String str_icon = "";

		// Event kinds: 1 goal, 5 red card, 3 yellow card, 2 substitution. Any other kind gets an
		// empty sprite name.
		if (kind == 1)
			str_icon = "newgoal";
		else
		if (kind == 5)
			str_icon = "redcard";
		else
		if (kind == 3)
			str_icon = "yellowcard";
		else
		if (kind == 2)
			str_icon = "on";
			
		// Draw the first column
		x += renderer.getLabelWidth (team) + 5;
		renderer.drawText (g, condensed, x, option + renderer.getRowGap (), Graphics.LEFT | Graphics.TOP, fg);
	
		x += (renderer.getLabelWidth (condensed) + 5);
		
		// Draw the score var
		if (kind == 2)
		{
			// A substitution stacks the on and off sprites over two lines, matching the two-line
			// height that computeHeight gives mode 2.
			renderer.drawSprite (g, str_icon, x, option + (renderer.getTextHeight (1, 0) / 2) - 2);
			renderer.drawSprite (g, "off", x, option + (renderer.getTextHeight (1, 0) / 2) - 5 + renderer.getTextHeight (1, 0));
		}
		else
			renderer.drawSprite (g, str_icon, x, option + (renderer.getTextHeight (1, 0) / 2) - 5);
	
		// 15 px are reserved for the event icon column.
		x += 15;

		// X position
		renderer.drawText (g, line1, x, option + renderer.getRowGap (), Graphics.LEFT | Graphics.TOP, fg);
		
		if (kind == 2)
			renderer.drawText (g, line2, x, option + renderer.getTextHeight (1, 0), Graphics.LEFT | Graphics.TOP, fg);
		

	}
	
	/**
	 * Paint the soft key labels
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintSelectors (Graphics g, int option, int index, boolean focused)
	{
		ScoresCanvas canvas = (ScoresCanvas)data;
		
		// The two soft key halves leave a 4 px gap at the centre.
		renderer.drawLabelBox (g, null, 0, option + 2, renderer.screenWidth / 2 - 2, height - 2, 0, 0, renderer.getIntValue ("focus"), renderer.getIntValue ("focus"), 0, 0);
		renderer.drawLabelBox (g, null, renderer.screenWidth / 2 + 2, option + 2, renderer.screenWidth / 2 - 2, height - 2, 0, 0, renderer.getIntValue ("focus"), renderer.getIntValue ("focus"), 0, 0);

		// Get the labels for these buttons
		if (canvas.leftSoftKey != null)
			renderer.drawText (g, canvas.leftSoftKey.getLabel (), 2, option + 2, Graphics.LEFT | Graphics.TOP, renderer.getIntValue ("focus_text"));
		
		if (canvas.rightSoftKey != null)
			renderer.drawText (g, canvas.rightSoftKey.getLabel (), renderer.screenWidth - 2, option + 2, Graphics.RIGHT | Graphics.TOP, renderer.getIntValue ("focus_text"));

	}


	/**
	 * Paint the title bar
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintTitle (Graphics g, int option, int index, boolean focused)
	{
		// Draw the second column and draw background
		renderer.drawLabelBox (g, "PremierScore Plus", 0, option, renderer.screenWidth, this.height, 2, renderer.getRowGap (), 0xff4f4b, 0xffffff, 0, 0xffffff);

		renderer.drawText (g, "Liverpool", renderer.screenWidth - 2, option + renderer.getRowGap (), Graphics.RIGHT | Graphics.TOP, 0xffffff);
		

	}


	/**
	 * Paint the ticker placeholder
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintPlaceholder (Graphics g, int option, int index, boolean focused)
	{
		// Draw the second column and draw background
		renderer.drawLabelBox (g, "This should be a ticker", 0, option, renderer.screenWidth, this.height, renderer.screenWidth / 2, renderer.getRowGap (), 0xffffff, 0xffffff, Graphics.TOP | Graphics.HCENTER, 0);

	}


	/**
	 * Paint a set of tabs
	 */
	private void paintTabs (Graphics g, int option, int index, boolean focused)
	{
		IndexedPair[] values = (IndexedPair[])data;

		for (int i = 0; i < 2; i++)
		{
		
			String sprite = values[i].name;
					
			// Draw the highlight 
			if (i == tabValue && focused)
			{
				sprite = values[i].name + "_focus";
				eventCode = values[i].index;
			}
			
			renderer.drawSprite (g, sprite, topX[i], option + 4);
		
		}

	}
	

	/**
	 * Loading animation
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintLoading (Graphics g, int option, int index, boolean focused)
	{
	
		// Draw the loading message
		renderer.drawSprite (g, "anim" + this.frame, renderer.screenWidth / 2 - renderer.getSpriteWidth ("anim" + this.frame) / 2, option + 2);

	}


	/**
	 * Paint a selection combo
	 * @param g
	 * @param option
	 * @param index
	 * @param focused
	 */
	private void paintCombo (Graphics g, int option, int index, boolean focused)
	{
		String value = "";
		
		if (choices != null)
		{
			choiceCount = choices.length;
			// choiceIndex indexes choices and stays within 0..choiceCount - 1 through the wrapping
			// in handleKey.
			value = choices[choiceIndex].name;
		}
	
		int fg = 0; // label foreground
		
		// Draw the second column and draw background
		renderer.drawLabelBox (g, null, 0, option, renderer.screenWidth, this.height, renderer.screenWidth / 2, 4, renderer.getIntValue ("unfocus"), 0xffffff, Graphics.TOP | Graphics.HCENTER, fg);
						
		if (focused)
		{
			g.setColor (renderer.getIntValue ("focus"));
			fg = 0xffffff;
		}
		else
		{
			g.setColor (0xffffff);
			fg = renderer.getIntValue ("focus");
		}
		
						
		// Drawing highlight rectangle
		g.fillRect (12, option + 2, renderer.screenWidth - 26, this.height - 6);
		
		if (!focused)
		{
			g.setColor (renderer.getIntValue ("focus"));
			g.drawRect (12, option + 2, renderer.screenWidth - 26, this.height - 6);
		}
			
		int textY = option + 6;

		if (focused)					
			renderer.drawAlignedText (g, value, renderer.screenWidth / 2, textY, 1, 3, null, 0);
		else
			renderer.drawAlignedText (g, value, renderer.screenWidth / 2, textY, 1, 1, null, 0);

		String str_icon = "combo_left";
		
		int centerY = renderer.centerY (str_icon, this.height);

		renderer.drawSprite (g, str_icon, 4, option + centerY);

		str_icon = "combo_right";
		
		renderer.drawSprite (g, str_icon, renderer.screenWidth - 2 - 9, option + centerY);
		
	}

	/**
	 * Mark the item for a first update
	 */
	public void layout ()
	{
		this.firstUpdate = true;
	}
	
	/**
	 * Is item visible
	 */
	public boolean isVisible ()
	{
		return true;
	}
	
	/**
	 * Toggle the expand state
	 * @return
	 */
	private boolean toggle ()
	{
		// Only locked items toggle. Type 29 flips the static expandState shared by every item,
		// rather than its own expanded flag. The height is recomputed so the list can re-layout.
		if (this.locked)
		{
			if (this.type == 29)
			{
				if (expandState)
					expandState = false;
				else
					expandState = true;
			}
			else
			{
				if (expanded)
					expanded = false;
				else
					expanded = true;
			
			}

			this.computeHeight ();
			return true;
		}
	
		return false;
	}
		
	/**
	 * Handle an event
	 */
	public int handleKey (int action, IntListener listener)
	{
		// Fire
		if (action == 8)
		{
			if (toggle ())
				return 2;
			else
			{
				// Send the event
				listener.onSelected (this.eventCode);
				return 3;
			}
		}
		else
		// Left
		if (action == 2)
		{
			// The tabs always number two, so Left from tab 0 wraps to tab 1.
			if (this.type == 2)
			{
				if (tabValue > 0)
				{
					tabValue--;
					frame = 0;
				}
				else
				{
					if (tabValue == 0)
					{
						tabValue = 1;		
						frame = 0;
					}
				}
			}
			else
			if (this.type == 29)
			{
				if (toggleCount > 0)
				{
					if (toggleIndex > 0)
						toggleIndex--;
					else
						toggleIndex = toggleCount - 1;
				}
			}
			else
			if (this.type == 105)
			{
				// Left and right step through the combo choices and wrap at both ends.
				if (choiceCount != -1)
				{
					if (choiceIndex > 0)
						choiceIndex--;
					else
						choiceIndex = choiceCount - 1;
				}
			}
			else
			{
				// A caption answers Left and Right with the fixed events 42 and 43.
				if (this.type == 103)
				{
					listener.onSelected (42);
					return 3;
				}
			}

			// A row coded 1001 toggles on Left or Right. If it is not locked, the event is sent
			// instead.
			if (this.eventCode == 1001)
			{
				if (!toggle ())
				{
					// Send the event
					listener.onSelected (this.eventCode);
					return 3;
				}
			}		

			return 1;

		}
		else
		// Right
		if (action == 5)
		{
			if (this.type == 2)
			{
				if (tabValue == 1)
				{
					tabValue = 0;		
					frame = 0;
				}
				else
				{
					tabValue++;
					frame = 0;
				}
			}
			else
			if (this.type == 29)
			{
				if (toggleIndex < toggleCount - 1)
					toggleIndex++;
				else
					toggleIndex = 0;
			}
			else
			if (this.type == 105)
			{
				if (choiceCount != -1)
				{
					if (choiceIndex < choiceCount - 1)
						choiceIndex++;
					else
						choiceIndex = 0;
				}
			}
			else
			{
				if (this.type == 103)
				{
					listener.onSelected (43);
					return 3;
				}			
			}

			if (this.eventCode == 1001)
			{
				if (!toggle ())
				{
					// Send the event
					listener.onSelected (this.eventCode);
					return 3;
				}
			}		


			return 1;
		}
		else
		// Up
		if (action == 1)
		{
			// Scroll up
			if (((type == 10) || (type == 17)) && (scroll > 0))
			{
				// At the top, Up is left unhandled and 0 is returned.
				scroll--;
				return 1;
			}
		}
		else
		// Down
		if ((action == 6) && ((type == 10) || (type == 17)))
		{
			// cursor is the last line index drawn by the latest paint, so Down only scrolls once a
			// paint has run. It stops when the last line is already on screen.
			if (cursor < listSize - 1)
			{
				// Possibly scroll down
				scroll++;
				return 1;
			}
		}
	
		return 0;
	}
	
	/**
	 * Return the value of this item
	 */
	public Object getModel ()
	{
		if ((this.type == 14) || (this.type == 39))
			return this.data;
	
		if (this.type == 1)
			return new Integer (this.eventCode);

		if (this.type == 7)
			return new Integer (this.eventCode);

		if (this.type == 102)
			return new Integer (value);
	
		// Returns a new entry pairing the combo's label with the score of the selected choice.
		if (this.type == 105)
		{
			TeamEntry team = new TeamEntry ();
			
			team.name = new Tokenizer (this.source).readString ();
			
			team.score = choices[choiceIndex].score;
			
			return team;
		}
		else
		if ((type == 106) || (type == 115))
		{
			// Buttons report the first int of their record.
			Tokenizer tkn = new Tokenizer (this.source);
		
			return new Integer (tkn.readInt ());
		}
		else
			
		// Need to get the entry.
		return data;
	}

	
	
	/**
	 * Handle on enter event
	 */
	public void onEnter ()
	{
		this.computeHeight ();
	}
	
	
	
	/**
	 * Advance the animation; true when the item needs repainting
	 */
	public boolean animate ()
	{
		// Types 6 and 200 cycle through frames 0 to 5 on each call and ask for a repaint.
		if (this.type == 6)
		{
			this.frame++;
			
			if (this.frame > 5)
				this.frame = 0;
			
			return true;
		}
		else
		if (this.type == 200)
		{
			this.frame++;
			
			if (this.frame > 5)
				this.frame = 0;
			
			return true;
		}
		else
			
		if (this.type == 2)
			return false;
	
		return false;
	}

	
	
	/**
	 * Handle a pointer event
	 */
	public boolean handlePointer (boolean pressed, int x, int y, int top)
	{
	
		// Pressing the left half of a combo steps back and the right half steps forward. The last
		// 2 px are ignored. handleKey gets a null listener because these paths never reach it, as
		// type 105 never sets eventCode.
		if (this.type == 105)
		{
			if (!pressed)
				return false;
		
			if (x < renderer.screenWidth / 2)
				handleKey (2, null);
			else
			if (x < renderer.screenWidth - 2)
				handleKey (5, null);
			else
				return false;
			
			return true;	
		}
		else
		if (this.type == 2)
		{
			int originalValue = tabValue;
			
			// Each tab is hit-tested as 34 px wide from its topX. A tap on the current tab returns
			// false. A tap outside both tabs is consumed without a change.
			int tabWidth = 34;
			
			int newValue = -1;

			for (int i = 0; i < 2; i++)
			{
				if (x >= topX[i])
					if (x <= topX[i] + tabWidth)
					{
						newValue = i;
						break;
					}
			}
			
			if (originalValue == newValue)
				return false;
			
			if (newValue == -1)
				return true;
			
			tabValue = newValue;
			
			return true;
		}
		else
		if (this.type == 28)
		{
			int midpoint = renderer.screenWidth / 2;
			
			ScoresCanvas canvas = (ScoresCanvas)this.data;
			
			if (x < midpoint)
				canvas.commandAction (canvas.leftSoftKey, null);
			else
				canvas.commandAction (canvas.rightSoftKey, null);
			
			return true;
		}
		else
		if ((this.type == 10) || (this.type == 17))
		{
			// A tap in the upper half of a list scrolls up and one in the lower half scrolls down.
			if (y < top + this.getHeight () / 2)
				handleKey (1, null);
			else
				handleKey (6, null);
			
			return true;
		}

		return false;
	}
	
	
	/**
	 * Return the type
	 * @return
	 */
	public int getType ()
	{
		return type;
	}
	
	/**
	 * Return the plain text description of this item
	 * @return
	 */
	public String getTitle ()
	{
		return name;
	}
	
	/**
	 * Return the event code
	 * @return
	 */
	public int getEventCode ()
	{	
		return eventCode;
	}
	
	/**
	 * Indicate whether this item is selectable
	 * @return
	 */
	public boolean isSelectable ()
	{
		// Types 104 and 109 always return true, and 98, 37 and 38 always false. Every other type
		// besides 102, 108 and 112 returns true. Those three return true only when locked or
		// carrying flags.
		if (this.type == 104)
			return true;
			
		if ((this.type == 104) || (this.type == 98) || (this.type == 37) || (this.type == 38))
			return false;
		
		if (this.type == 109)
			return true;

		if ((this.type != 102) && (this.type != 108) && (this.type != 112))
			return true;

		if (this.locked)
			return true;

			
		if (this.flags != 0)
			return true;

	
		return false;
	}
	
	
	/**
	 * Return the flags
	 * @return
	 */
	public int getFlags ()
	{
		return this.flags;
	}

	/**
	 * Return the label
	 * @return
	 */
	public String getLabel ()
	{
		return this.text;
	}
	
	/**
	 * Return the selected item
	 * @return
	 */
	public IndexedPair getSelectedEntry ()
	{
		IndexedPair[] entries = (IndexedPair[])data;

		return entries[tabValue];

	}
	
}
