package uk.co.zalnovik.fireballUI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class manages the tournament table and its logic.
 * It stores and calculates the relationships between the matches, and maintains the state of them as they
 * advance.
 * 
 * Note that all values are serialised as ints (4 bytes each).
 *
 */


public class TournamentTable 
{

	public final static byte TOURNAMENT_SAVE_VERSION = 1;

	
	public class TournamentMatch
	{
		public int				mRound;
		public int				mNextRoundMatchId;
		public int				mNextRoundMatchSlot;	

		public int				mMatchId;
		public int				mState;
		/**
		 * Both arrays are indexed by slot, with one entry per team in the match. -1 marks an empty
		 * slot.
		 */
		public int				mTeams[];				//team INDEX, not ID
		public int				mScores[];

		/**
		 * This constructor leaves mNextRoundMatchSlot at its default of 0 and both arrays null.
		 * The restore code must fill in every field.
		 */
		public TournamentMatch() //needed for restoring from file; the fields are overwritten from file
		{
			mRound = 0;
			mTeams = null;
			mState = MATCH_NOT_DEFINED;
			mMatchId = 0;								//match index
			mScores = null;
			mNextRoundMatchId = MATCH_NOT_DEFINED;	//match index for next round
			
		}
		
		public TournamentMatch(int aMatchID, int aNextRoundMatchId, int aNextRoundSlot, int aRound, int aTeamsPerMatch)
		{
			mRound = aRound;			//e.g. 1 = final
			mTeams = new int[aTeamsPerMatch];
			mScores = new int[aTeamsPerMatch];
			mState = MATCH_NOT_DEFINED;
			
			mMatchId = aMatchID;							//match index
			mNextRoundMatchId = aNextRoundMatchId;		//match index for next round
			mNextRoundMatchSlot = aNextRoundSlot;			
			for(int i=0; i<mTeams.length; i++) {
				mTeams[i] = -1;
			}
		}
		
		
		/**
		 * Once every slot holds a team other than -1, the match becomes MATCH_NOT_STARTED. Any
		 * empty slot keeps it at MATCH_NOT_DEFINED.
		 */
		public void AddTeam(int aTeam, int aSlot)
		{
			mTeams[aSlot] = aTeam;
			
			boolean lHasEmptySlot = false;
			
			for(int i=0; i<mTeams.length; i++) {
				if (mTeams[i] == -1) {
					lHasEmptySlot = true;
					break;
				}
			}
			if (lHasEmptySlot) {
				mState = MATCH_NOT_DEFINED;
			}
			else {
				mState = MATCH_NOT_STARTED;
			}
		}
		
		/**
		 * The array is kept by reference, not copied. Setting a result immediately advances
		 * winners across the whole table.
		 */
		public void setMatchResult(int [] aScores)
		{
			mScores = aScores;
			mState = MATCH_COMPLETE;
			//trigger the table to update
			tournamentProgress();
		}
		
	}


	
	
	
	
	public final static int MATCH_NOT_DEFINED 	= 0;	//table position not yet filled from a previous match
	public final static int MATCH_NOT_STARTED	= 1;	//ready, with the teams in, just not played
	public final static int MATCH_COMPLETE		= 2;	//competitors have played, but the result has not been propagated through the tournament
	public final static int MATCH_PROCESSED		= 3;	//competitors have played, and the result has moved onto the next stage


	public final static int MATCH_ROUND_FINAL	= 1;
	public final static int MATCH_ROUND_SEMIFINAL	= 2;
	public final static int MATCH_ROUND_QUARTERFINAL = 3;
	
	
	
	public TournamentMatch		mMatches[];
	public int					mAllTeams[][];		//duplicates this data from the tournament config
	public int					mRoundsTotal = -1;
	public int					mTeamsPerMatch = -1;

	
	
	//-----------------------------------------------------------------------

	public int getPlayerIDFromTeam(int aTeam, int aPlayerIndex)
	{
		if (aTeam >= mAllTeams.length || aTeam < 0) {
			return -1;
		}
		if (aPlayerIndex >= mAllTeams[aTeam].length) {
			return -1;
		}
		
		return mAllTeams[aTeam][aPlayerIndex];
	}
		
	

	
	
	//-----------------------------------------------------------------------
	public boolean tournamentInitialise(int aRounds, int aTeamsPerMatch, int[][] aTeams)
	{
		mAllTeams 		= aTeams;		//so we know what all the teams were, in position order
		mRoundsTotal 	= aRounds;
		mTeamsPerMatch	= aTeamsPerMatch;
		
		// A knockout of N rounds has 2^N - 1 matches. For example, 3 rounds give 7 matches.
		mMatches = new TournamentMatch[(int) Math.pow(2,(double)aRounds)-1];
		
		int lMatch = 0;
		// Matches are laid out from the first round down to the final, so the final is always the
		// last entry.
		for(int lRound = mRoundsTotal; lRound>0; lRound--)
		{
			int lMatchesThisRound = (int) Math.pow(2,(double)lRound-1);
			int lNextRoundMatchStart = lMatch + lMatchesThisRound;
			
			for(int i=0; i<lMatchesThisRound; i++) 
			{
				// This groups the matches of a round into next-round matches of aTeamsPerMatch
				// each. For example, with 2 teams per match, round-3 matches 0 to 3 feed matches 4
				// and 5, using slots 0 and 1.
				int lNextRoundMatch = lNextRoundMatchStart + (i/aTeamsPerMatch);
				int lNextRoundMatchSlot = (i % aTeamsPerMatch);
				mMatches[lMatch] = new TournamentMatch(lMatch, lNextRoundMatch, lNextRoundMatchSlot, lRound, aTeamsPerMatch);
				lMatch++;
			}
		}
		
		
		//the given teams must exactly fill all the first-round matches
		int lFirstRoundMatches = (int) Math.pow(2,(double)mRoundsTotal-1);
		
		// The match array has already been rebuilt even when this check fails and returns false.
		if (aTeams.length != lFirstRoundMatches*aTeamsPerMatch) {
			return false;
		}
		for(int i=0; i<lFirstRoundMatches; i++) 
		{
			for(int j=0; j<aTeamsPerMatch; j++) {
				// Teams are assigned in order, so team index k goes to match k / aTeamsPerMatch,
				// slot k % aTeamsPerMatch.
				mMatches[i].AddTeam((i*aTeamsPerMatch)+j, j);
			}
		}
		
		
		return true;
	}


	
	//-----------------------------------------------------------------------
	public void tournamentProgress()
	{
		for(int i=0; i<mMatches.length; i++) 
		{
			// Each COMPLETE match is advanced exactly once and then marked PROCESSED, so a second
			// call does not duplicate a winner.
			if (mMatches[i].mState == MATCH_COMPLETE)
			{
				// The final has no next match, so it is only marked as processed.
				if (mMatches[i].mRound != MATCH_ROUND_FINAL) //if its not the final
				{
					// The first highest score wins. On a tie, the lower slot is chosen, because
					// only a strictly greater score replaces the leader.
					int 	lHiScore 		= -999999;
					int		lWinningSlot 	= -1;
					
					for(int j=0; j<mMatches[i].mScores.length; j++) {
						if(mMatches[i].mScores[j] > lHiScore) {
							lHiScore = mMatches[i].mScores[j];
							lWinningSlot = j;
						}
					}
					int lWinningTeam = mMatches[i].mTeams[lWinningSlot];
					mMatches[mMatches[i].mNextRoundMatchId].AddTeam(lWinningTeam, mMatches[i].mNextRoundMatchSlot);
				}
				
				//move this match into 'processed'
				mMatches[i].mState = MATCH_PROCESSED;
			}
		}
	}
	
	
	
	
	//-----------------------------------------------------------------------
	public boolean isTournamentOver() 
	{
		for(int i=0; i<mMatches.length; i++) 
		{
			// The check stops at the first final-round match. An empty table counts as over.
			if (mMatches[i].mRound == MATCH_ROUND_FINAL) 
			{
				if (mMatches[i].mState >= MATCH_PROCESSED) {
					return true;
				}
				return false;
			}
		}
		return true;
	}
	
	
	//-----------------------------------------------------------------------
	public TournamentMatch getNextMatch()
	{
		for(int i=0; i<mMatches.length; i++) 
		{
			if (mMatches[i].mState == MATCH_NOT_STARTED)
			{
				return mMatches[i];
			}
		}

		// When no match is ready to start, the final (the last entry) is returned, whatever its
		// state.
		return mMatches[mMatches.length-1];	//will return the final if can't find...
	}
	
	
	//-----------------------------------------------------------------------




	public int SaveTournament(FileOutputStream aOutputStream) 
	{ 
		try {
			byte rc = TOURNAMENT_SAVE_VERSION;
			// The layout is a version byte, then four ints (rounds, teams per match, team count,
			// players per team), then team data, then each match. RestoreSavedGame reads fields in
			// this exact order.
			aOutputStream.write(rc);	//so we can handle multiple revisions
			
			if (mAllTeams != null) {
				//store no. teams, no. players, and then team data
				int lTeams = mAllTeams.length;
				// Only the first team's length is written, so every team must have that many
				// players.
				int lPlayers = mAllTeams[0].length;				//all team's lengths are assumed to be the same.
				
				aOutputStream.write(intToByteArray(mRoundsTotal));
				aOutputStream.write(intToByteArray(mTeamsPerMatch));
				aOutputStream.write(intToByteArray(lTeams));
				aOutputStream.write(intToByteArray(lPlayers));
				
				//then the teams data, each value written as 4 bytes so negative values keep their sign
				for(int i=0; i<lTeams; i++) {
					for(int j=0; j<lPlayers; j++) {
						aOutputStream.write(intToByteArray(mAllTeams[i][j])); 
					}
				}
			}
			else 
			{
				// Zeros stand in for a missing table so the layout stays the same. A restore then
				// creates no teams and 2^0 - 1 = 0 matches.
				aOutputStream.write(intToByteArray(0));
				aOutputStream.write(intToByteArray(0));
				aOutputStream.write(intToByteArray(0));
				aOutputStream.write(intToByteArray(0));		
			}
			
			
			
			if (mMatches != null) 
			{

				for (int i=0; i<mMatches.length; i++) {
					TournamentMatch m = mMatches[i];
					aOutputStream.write(intToByteArray(m.mState));
					aOutputStream.write(intToByteArray(m.mRound));
					aOutputStream.write(intToByteArray(m.mMatchId));
					aOutputStream.write(intToByteArray(m.mNextRoundMatchId));
					aOutputStream.write(intToByteArray(m.mNextRoundMatchSlot));
					// Each match writes its state, round, id, next id and next slot, then
					// team/score pairs for each slot.
					for(int j=0; j < mTeamsPerMatch; j++)
					{
						aOutputStream.write(intToByteArray(m.mTeams[j]));
						aOutputStream.write(intToByteArray(m.mScores[j]));
					}
				}
				return 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		return 1;
	}
	
	
	
	
	
	

	/**
	 * Fields are read back in the order SaveTournament wrote them. The results of read() are not
	 * checked for short reads.
	 */
	public int RestoreSavedGame(FileInputStream 	aInputStream) 
	{ 
		byte[] convert = new byte[4];
		
		try {
			byte[] rcA = new byte[1];
			aInputStream.read(rcA);	//save version byte, not currently used
			
		
			aInputStream.read(convert);
			mRoundsTotal = byteArrayToInt(convert);
			
			aInputStream.read(convert);
			mTeamsPerMatch = byteArrayToInt(convert);
				
			int lTeams = 0;
			aInputStream.read(convert);
			lTeams = byteArrayToInt(convert);
			int lPlayers = 0;
			aInputStream.read(convert);
			lPlayers = byteArrayToInt(convert);

			
			//reserve space for all the teams
			mAllTeams =  new int[lTeams][];
			
			
				//restore the team data
				for(int i=0; i<lTeams; i++) 
				{
					mAllTeams[i] = new int[lPlayers];
					for(int j=0; j<lPlayers; j++) 
					{
						aInputStream.read(convert);
						mAllTeams[i][j] = byteArrayToInt(convert);
					}
				}
			

			
			//now restore the matches data
			mMatches = new TournamentMatch[(int) Math.pow(2,(double)mRoundsTotal)-1];
			for(int i=0; i<mMatches.length; i++) {
				mMatches[i] = new TournamentMatch();
				TournamentMatch m = mMatches[i];
				aInputStream.read(convert);
				m.mState = byteArrayToInt(convert);
				
				aInputStream.read(convert);
				m.mRound = byteArrayToInt(convert);
				
				aInputStream.read(convert);
				m.mMatchId = byteArrayToInt(convert);
				
				aInputStream.read(convert);
				m.mNextRoundMatchId = byteArrayToInt(convert);
				
				aInputStream.read(convert);
				m.mNextRoundMatchSlot = byteArrayToInt(convert);
			
				m.mTeams = new int[mTeamsPerMatch];
				m.mScores = new int[mTeamsPerMatch];			
				for(int j=0; j < mTeamsPerMatch; j++)
				{
					aInputStream.read(convert);
					m.mTeams[j] = byteArrayToInt(convert);
						
					aInputStream.read(convert);
					m.mScores[j] = byteArrayToInt(convert);
				}

			}	//match iteration
				
				
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		return 1;
	}
	
	
	
	//big-endian int <-> 4 byte conversion used for serialisation
	public final static byte[] intToByteArray(int value) 
	{
	    // The int is written big-endian. For example, 258 becomes {0, 0, 1, 2}.
	    return new byte[] 
	        { (byte)(value >>> 24),
	          (byte)(value >>> 16),
	          (byte)(value >>> 8),
	          (byte)value
	        };
	}
	
	public final static int byteArrayToInt(byte [] b) 
	{
	    // Masking the lower bytes stops sign extension, while the top byte keeps the sign. For
	    // example, {0xFF,0xFF,0xFF,0xFF} gives -1.
	    return (b[0] << 24)
	            + ((b[1] & 0xFF) << 16)
	            + ((b[2] & 0xFF) << 8)
	            + (b[3] & 0xFF);
	}

}
