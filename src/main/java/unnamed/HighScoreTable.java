/*
 * Keeps the ten-entry score table, the current score and rank, progress values and settings
 * switches, and stores them all as one record, resource 116, through ResourceManager. save writes
 * the fields with DataOutputStream in a fixed order and load reads them back in that same order,
 * so the two must change together. reset restores defaults and insertScore places the current
 * score, and both end by saving.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreTable
{
	public int stage;
	public int score;
	public int rounds;
	public int level;
	/**
	 * Nine counters; countHits returns how many of them are nonzero.
	 */
	public int hitCounts[];
	public int scores[];
	public String[] names;
	public int soundOff;
	public static int lastSession;
	public int musicOff;
	public int speed;
	public int timeLimit;
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	public boolean musicEnabled;
	public boolean hintsEnabled;
	public boolean tipsEnabled;
	public boolean helpEnabled;
	/**
	 * Best table slot reached by an inserted score. reset sets 11, which is above every slot index
	 * 0 to 9, so the first qualifying score is accepted.
	 */
	public int rankIndex;
	
	/**
	 * Must hold at least names.length entries, since reset indexes it with every slot.
	 */
	public int defaultScores[] = {10023, 9838, 9278, 8634, 7483, 6234, 1023, 814, 531, 295};
	
	public int version;
	
	public HighScoreTable()
	{
		// The fields have no initializers, so these checks always allocate 9 hit counts and 10
		// scores and names. reset and the stored format depend on these lengths.
		if (hitCounts == null)
		{
			hitCounts = new int[9];
		}
		if (scores == null)
		{
			scores = new int[10];
		}
		if (names == null)
		{
			names = new String[10];
		}
	}
	
	public final int countHits()
	{
		int result = 0;
		if (hitCounts != null)
		{
			for (int i = 0; i < hitCounts.length; i++)
			{
				if (hitCounts[i] != 0)
				{
					result++;
				}
			}
		}
		return result;
	}
	
	public final boolean load()
    {
		boolean result = false;
		
		// The loading state is raised only when an idle threshold is configured, and is lowered
		// again before the normal return.
		if (Config.idleThreshold > 0)
		{
			Game.setLoading(true);
		}
		
        final byte data[] = ResourceManager.load(116);

        // With no stored record the table is reset to defaults, which also saves it, and false is
        // still returned.
        if (data == null)
        {
        	reset();
        }
        else
        {
	        // A short or corrupt record raises IOException, which is swallowed. The fields read so
	        // far stay overwritten and false is returned.
	        try
	        {
	            ByteArrayInputStream bin = new ByteArrayInputStream(data);
	            try
	            {
	                DataInputStream ds = new DataInputStream(bin);
	                try
	                {
	                	// The stored version is skipped
	                	ds.readInt();
	                	score = ds.readInt();
	                	lastSession = ds.readInt();
	                	rankIndex = ds.readInt();
	                	timeLimit = ds.readInt();
	                	soundOff = ds.readInt();
	                    musicOff = ds.readInt();
	                    level = ds.readInt();
	                    speed = ds.readInt();
	                    rounds = ds.readInt();
						stage = ds.readInt();
	                	// soundOff is stored and read twice; both slots must stay so that the later
	                	// fields keep their offsets.
	                	soundOff = ds.readInt();

	                    for (int i = 0; i < hitCounts.length; i++)
	                    {
	                        hitCounts[i] = ds.readInt();
	                    }
	                	for (int i = 0; i < scores.length; i++)
	                    {
	                        scores[i] = ds.readInt();
	                    }
	                    for (int i = 0; i < names.length; i++)
	                    {
	                        names[i] = ds.readUTF();
	                    }
	                    soundEnabled = ds.readBoolean();
	                    vibrationEnabled = ds.readBoolean();
	                    musicEnabled = ds.readBoolean();
	                    hintsEnabled = ds.readBoolean();
	                    tipsEnabled = ds.readBoolean();
	                    helpEnabled = ds.readBoolean();
	                    
	                    // Reached only when every field has been read.
	                    result = true;
	                }
	                finally
	                {
	                    ds.close();
	                }
	            }
	            finally
	            {
	                bin.close();
	            }
	        }
	        catch (IOException e)
	        {
	        }
        }
        
        if (Config.idleThreshold > 0)
		{
			Game.setLoading(false);
		}
        
        return result;
    }
	
	public final boolean save()
	{
		boolean result = false;
		// Writes the exact sequence load reads. Any exception, such as writeUTF given a null name,
		// is swallowed and makes this return false.
		try
		{
		    ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		    try
		    {
		        DataOutputStream dstream = new DataOutputStream(bstream);
		        try
		        {
		        	dstream.writeInt(version);
		        	dstream.writeInt(score);
		        	dstream.writeInt(lastSession);
		        	dstream.writeInt(rankIndex);
		        	dstream.writeInt(timeLimit);
		        	dstream.writeInt(soundOff);
		            dstream.writeInt(musicOff);
		            dstream.writeInt(level);
		            dstream.writeInt(speed);
		            dstream.writeInt(rounds);
		            dstream.writeInt(stage);
		            dstream.writeInt(soundOff);
		            
		            for (int i = 0; i < hitCounts.length; i++)
		            {
		                dstream.writeInt(hitCounts[i]);
		            }
		            for (int i = 0; i < scores.length; i++)
		            {
		                dstream.writeInt(scores[i]);
		            }
		            for (int i = 0; i < names.length; i++)
		            {
		                dstream.writeUTF(names[i]);
		            }
		            dstream.writeBoolean(soundEnabled);
		            dstream.writeBoolean(vibrationEnabled);
		            dstream.writeBoolean(musicEnabled);
		            dstream.writeBoolean(hintsEnabled);
		            dstream.writeBoolean(tipsEnabled);
		            dstream.writeBoolean(helpEnabled);
		            
		            dstream.flush();

		            byte[] data = bstream.toByteArray();
		            ResourceManager.save(116, data);
		            result = true;
		        }
		        finally
		        {
		            dstream.close();
		        }
		    }
		    finally
		    {
		        bstream.close();
		    }
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public final void reset()
	{
		// Restores the settings and values assigned here and the whole table, then saves.
		// soundOff, timeLimit, rounds and stage keep their current values.
		level = 1;
		speed = 1;
        helpEnabled = true;
        tipsEnabled = true;
        hintsEnabled = true;
        musicEnabled = true;
        vibrationEnabled = true;
        soundEnabled = true;
		musicOff = 1;
		score = 0;
		lastSession = 0;
		rankIndex = 11;

		for (int i = 0; i < names.length; i++)
        {
            // Slot i takes default name id 103 + i, so ids 103 to 112 cover the ten slots.
            names[i] = Strings.get(103 + i);
            scores[i] = defaultScores[i];
        }
        
        for (int i = 0; i < hitCounts.length; i++)
        {
            hitCounts[i] = 0;
        }
        
        save();
	}
	
	public final void insertScore()
	{
		// Finds the first slot holding a strictly lower score, so a tie ranks below the existing
		// entry. A score no higher than every entry gets no rank.
		int rank = -1;
		for (int i = 0; i < names.length; i++)
		{
			if (score > scores[i])
			{
				rank = i;
				break;
			}
		}
		
		// Inserts only at or above the best rank already recorded. The slots below are rebuilt
		// from the defaults moved down one place, not from the current table. With default scores
		// and a score of 9000, rank is 3: slot 3 gets name 102 and 9000, and slot 4 gets
		// defaultScores[3] = 8634.
		if ((rank >= 0) && (rank <= rankIndex))
		{
			rankIndex = rank;
			names[rank] = Strings.get(102);
			scores[rank] = score;
			for (int i = rank + 1; i < names.length; i++)
			{
				names[i] = Strings.get(103 + i - 1);
				scores[i] = defaultScores[i - 1];
			}
		}
		
		// Saves even when nothing was inserted.
		save();
	}
}
