/*
 * Parses one server reply at a time, a run of '}'-terminated fields, into public fields. The
 * opcode, a code and a message come first; codes "-1" to "-6" throw, some after storing choices,
 * the remainder or extra data. Otherwise the opcode picks the field that takes the rest of the
 * reply. Opcodes 1001, 3021 and 3030 carry a long stamp and keep their payload only when it grows,
 * while 2010 clears those feeds and the renderer's cache that loadCache merges later 3021 records
 * into.
 */
package tallevik.db;

import java.util.Enumeration;
import java.util.Hashtable;

import tallevik.Logger;
import tallevik.ScoreException;
import tallevik.ui.ImageTextRenderer;

public class ServerResponse {
	ImageTextRenderer ui;
	public String code;
	public String message;
	/**
	 * Set only by "-6" replies, from the message and the two fields after it.
	 */
	public String notice = "";
	public String extra = "";
	public int extraCount = 0;
	public int opcode = 0;
	/**
	 * Set true by a "-3" reply and never cleared here.
	 */
	public boolean fatal;
	public ServerResponse(ImageTextRenderer ui) {
		this.ui = ui;
	}

	public String mainRecords = null;
	public long stamp = 0;
	public boolean stampUpdated = false;

	public String commentary = null;
	public String leagueTable = null;
	public long valueStamp = 0;
	public boolean valueUpdated = false;

	public String lastToken = null;
	public boolean dirty = false;
	public long gameStamp = 0;
	public String liveRecords = null;
	public boolean gameUpdated = false;
	public String gameInfo = "---";

	public String serverTag;
	public String teamStats;
	public String matchLineup = null;

	public String matchStats = null, playerStats = null, matchDetails = null, fixtures = null,
			team = null, teamName = null, coach = null;

	public TeamEntry[] entries = null;
	public String formRecords = null;

	/**
	 * Cleared at the start of every non-error parse; set when a stamped feed moves past a nonzero
	 * stamp.
	 */
	public boolean changed=false;
	public String news=null;

	public String newsItem=null;
	public String events=null;
	public String otherTeams=null;
	public String accountRecords=null;
	public int count=0;
	
	/**
	 * Error codes are checked before anything else, so an error reply leaves changed and every
	 * stored payload as the previous parse left them; an opcode with no case stores nothing.
	 */
	public synchronized void parseResponse(String response) throws Exception {
		Tokenizer tokenp=new Tokenizer(response);
		opcode = tokenp.readInt();
		this.code = tokenp.readString();
		// msg
		this.message = tokenp.readString();
		
		if (this.code.compareTo("-1")==0)
			throw new Exception(this.message);
		if (this.code.compareTo("-3")==0) {// fatal
			fatal=true;
			throw new Exception(this.message);
		}
		else if (this.code.compareTo("-2")==0)
		{
			// The count is followed by that many names; three names get scores 1, 2 and 3.
			int choiceCount = tokenp.readInt();
			entries=new TeamEntry[choiceCount];
			// parse team names
			for (int j=0; j<choiceCount; j++) {
				entries[j]=new TeamEntry();
				entries[j].name = tokenp.readString();
				entries[j].score = j+1;
			}
			throw new ScoreException(this.message, false);
		}
		else if (this.code.compareTo("-4")==0) {
			throw new ScoreException(this.message, true);
		} else if (this.code.compareTo("-5") == 0) {
			// Everything after the message is kept unparsed in formRecords.
			formRecords = tokenp.remainder();
			throw new ScoreException(this.message, 1);
		} else if (this.code.compareTo("-6") == 0) {
			// A field that fails to parse is ignored so the ScoreException below is still thrown.
			try {
				notice = this.message;
				extra=tokenp.readString();
				extraCount=tokenp.readInt();
			} catch (Exception e) {
			}
			throw new ScoreException(this.message, 2);
		}
		changed = false;
		switch (opcode) {
		case 1001:
			stampUpdated = false;
			// An empty 1001 reply keeps everything and leaves stampUpdated false.
			if (tokenp.isAtEnd())	// no change in state
				return;
			long l = tokenp.readLong();

			// test if game state has advanced
			if (l > this.stamp) {
				// A first stamp over 0 is stored without flagging changed: from 0, a stamp of 50
				// is stored, then 60 is stored and sets changed, and a repeated 60 is ignored.
				if (this.stamp != 0)
					this.changed = true;
				this.stamp = l;
				this.mainRecords = tokenp.remainder();
				stampUpdated = true;
			}
			break;

		case 3021:
			gameUpdated = false;
            // gameInfo is read before the end check, so it updates even when no stamp follows.
            this.gameInfo = tokenp.readString();
			if (tokenp.isAtEnd())	// no change in state
				return;
			l = tokenp.readLong();

			if (l > this.gameStamp) {
				if (this.gameStamp != 0)
					this.changed = true;

				// The first game stamp stores the payload as liveRecords; later ones merge it into
				// the cache instead.
				if (this.gameStamp == 0) {
					this.liveRecords = tokenp.remainder();
				} else {
					loadCache(tokenp.remainder());
				}

				// Assigned only after the branch above, which relies on gameStamp still being 0
				// for the first payload.
				this.gameStamp = l;
				gameUpdated = true;
			}
			break;

		case 3030:
			valueUpdated = false;
			if (tokenp.isAtEnd())	// no change in state
			{
				return;
			}
			long followStamp = tokenp.readLong();

			// test if game state has advanced
			if (followStamp > this.valueStamp) {
				if (this.valueStamp != 0)
					this.changed = true;
				this.valueStamp = followStamp;
				this.commentary = tokenp.remainder();
				valueUpdated = true;
			}
			break;
			
		// Each of these keeps everything after the message as is; with nothing after it remainder
		// gives null, which overwrites the old value.
		case 3100:
			news=tokenp.remainder();
			break;			
		case 2052:
			fixtures=tokenp.remainder();
			break;			
		case 3091:
			matchDetails=tokenp.remainder();
			break;			
			
		case 3080:
			playerStats=tokenp.remainder();
			break;			
			
		case 3140:
			otherTeams=tokenp.remainder();
			break;			
			
		case 2061:
			team=tokenp.remainder();
			break;
		case 3070:
			matchLineup=tokenp.remainder();
			break;			
			
			
		case 3050:
			teamName=tokenp.remainder();
			break;			
			
		case 3040:
			coach=tokenp.remainder();
			break;			
			
		case 1020:
			leagueTable=tokenp.remainder();
			break;			
			
		case 3060:
			matchStats=tokenp.remainder();
			break;			
			
		case 3120:
			events=tokenp.remainder();
			break;			
		case 3110:
			newsItem=tokenp.readString();
			break;			
			
		case 2020:
			serverTag=tokenp.remainder();
			break;			
			
		case 2000:
			teamStats=tokenp.remainder();
			break;			
			
		case 2010:
			resetState();
			break;
			
		// The first field is the count; the rest of the reply goes to accountRecords.
		case 143:
			count=tokenp.readInt();
			accountRecords=tokenp.remainder();
			break;			
			
			
		}
		return;
	}

	/**
	 * Zeroing every stamp makes the next reply of each feed count as the first, so it is stored
	 * without setting changed and 3021 goes to liveRecords rather than the cache.
	 */
	private void resetState() {
		this.gameStamp = 0;
		this.liveRecords = null;

		this.valueStamp = 0;
		this.commentary = null;

		this.mainRecords = null;
		stamp = 0;
		this.events=null;
		ui.cache=null;
		ui.cache=new Hashtable();
		setKey(null);
	}


	/**
	 * Entries absent from records stay cached with FLAG_256 cleared; each run of seven fields
	 * becomes one entry that replaces any earlier entry with the same key. A parse failure ends
	 * the loop and keeps the entries already put.
	 */
	private void loadCache(String records) {

		CacheEntry e;

		Enumeration cached = ui.cache.elements();

		// clear the flag on every cached entry before reloading
		while (cached.hasMoreElements()) {
			e = (CacheEntry)cached.nextElement();
			e.flags &= ~Logger.FLAG_256;
		}

		try {

			Tokenizer t = new Tokenizer(records);

			while (!t.isAtEnd()) {
				e = new CacheEntry();
				// skip two leading fields
				t.readInt();
				t.readInt();
				e.key = t.readInt();
				e.kind = t.readInt();
				e.status = t.readString();
				e.score = t.readString();
				e.flags = t.readInt();

				ui.cache.put(new Integer(e.key), e);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Resetting the 3030 stamp makes the next commentary reply be stored as a first one; nothing
	 * in this class clears dirty.
	 */
	public void setKey(String key) {

		this.valueStamp = 0;
		this.commentary = null;
		this.valueUpdated = false;

		this.lastToken = key;
		this.dirty = true;

	}
}
