/*
 * Tests the knockout table: an eight-team, three-round bracket is set up, results are fed through
 * getNextMatch and setMatchResult so that winners fill later-round slots, a wrong team count is
 * refused, and the whole state is saved and restored as binary. Each test builds its own table, so
 * nothing is shared between tests. The first test relies on call order: results go in the order
 * getNextMatch hands matches out, and a later match only becomes playable once both of its feeder
 * matches are processed.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.*;
import static uk.co.zalnovik.fireballUI.TournamentTable.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;

/** F4: TournamentTable knockout set-up, results, ties, next match, end, save and restore. */
public class TournamentTableTest
{
	/**
	 * Team i holds players 100+i and 200+i, so a player ID shows both its team and its slot; 3
	 * rounds of 2-team matches need 2^3 = 8 teams, which initialise accepts.
	 */
	static TournamentTable eightTeams()
	{
		TournamentTable t = new TournamentTable();
		int[][] teams = new int[8][];
		for (int i = 0; i < 8; i++)
			teams[i] = new int[] {100 + i, 200 + i};
		assertTrue(t.tournamentInitialise(3, 2, teams));
		return t;
	}

	@Test
	public void knockoutPlaysThroughToTheFinal()
	{
		TournamentTable t = eightTeams();
		assertEquals(7, t.mMatches.length);
		// Matches 0-3 are round 3 (the first played), 4-5 are round 2 and 6 is the final; match m
		// feeds match 4 + m/2 in slot m%2, e.g. match 3 feeds match 5 slot 1. The final feeds
		// nothing, so only the first six links are checked.
		int[] rounds = {3, 3, 3, 3, 2, 2, 1}, next = {4, 4, 5, 5, 6, 6}, slot = {0, 1, 0, 1, 0, 1};
		for (int i = 0; i < 7; i++)
		{
			assertEquals(rounds[i], t.mMatches[i].mRound);
			assertEquals(i < 4 ? MATCH_NOT_STARTED : MATCH_NOT_DEFINED, t.mMatches[i].mState);
			if (i < 6)
			{
				assertEquals(next[i], t.mMatches[i].mNextRoundMatchId);
				assertEquals(slot[i], t.mMatches[i].mNextRoundMatchSlot);
			}
		}
		// First-round match m pairs teams 2m and 2m+1.
		assertArrayEquals(new int[] {2, 3}, t.mMatches[1].mTeams);
		assertEquals(205, t.getPlayerIDFromTeam(5, 1));
		// An out-of-range team index or player slot gives -1 rather than throwing.
		assertEquals(-1, t.getPlayerIDFromTeam(8, 0));
		assertEquals(-1, t.getPlayerIDFromTeam(-1, 0));
		assertEquals(-1, t.getPlayerIDFromTeam(0, 2));

		// Scores per first-round match; match 2 is a tie, won by the lower slot.
		int[][] scores = {{1, 5}, {7, 2}, {3, 3}, {0, 9}};
		// Winners by the scores above: match 0 gives team 1, match 1 team 2, match 2 (tie) team 4,
		// match 3 team 7.
		for (int m = 0; m < 4; m++)
		{
			TournamentTable.TournamentMatch match = t.getNextMatch();
			assertSame(t.mMatches[m], match);
			match.setMatchResult(scores[m]);
			assertEquals(MATCH_PROCESSED, match.mState);
			assertFalse(t.isTournamentOver());
		}
		// So match 4 holds {1, 2} and match 5 holds {4, 7}, both playable, while the final waits.
		assertArrayEquals(new int[] {1, 2}, t.mMatches[4].mTeams);
		assertArrayEquals(new int[] {4, 7}, t.mMatches[5].mTeams);
		assertEquals(MATCH_NOT_STARTED, t.mMatches[4].mState);
		assertEquals(MATCH_NOT_DEFINED, t.mMatches[6].mState);

		// Slot 1 scores higher, so team 2 wins and takes final slot 0; slot 1 stays -1 and the
		// final stays undefined until match 5 is processed.
		t.getNextMatch().setMatchResult(new int[] {2, 4});
		assertArrayEquals(new int[] {2, -1}, t.mMatches[6].mTeams);
		assertEquals(MATCH_NOT_DEFINED, t.mMatches[6].mState);
		assertSame(t.mMatches[5], t.getNextMatch());
		// Slot 0 wins 6-1, so team 4 fills final slot 1 and the final becomes the next match.
		t.getNextMatch().setMatchResult(new int[] {6, 1});
		assertArrayEquals(new int[] {2, 4}, t.mMatches[6].mTeams);
		assertSame(t.mMatches[6], t.getNextMatch());

		// A 0-0 final is still processed and ends the tournament; getNextMatch keeps returning the
		// final, and tournamentProgress afterwards changes none of its teams.
		t.mMatches[6].setMatchResult(new int[] {0, 0});
		assertEquals(MATCH_PROCESSED, t.mMatches[6].mState);
		assertTrue(t.isTournamentOver());
		assertSame(t.mMatches[6], t.getNextMatch());
		t.tournamentProgress();
		assertArrayEquals(new int[] {2, 4}, t.mMatches[6].mTeams);
	}

	@Test
	public void wrongTeamCountIsRefused()
	{
		TournamentTable t = new TournamentTable();
		// Two rounds need 4 teams, so 3 are refused, yet the 2^2-1 = 3 matches are still
		// allocated, each left undefined.
		assertFalse(t.tournamentInitialise(2, 2, new int[3][1]));
		assertEquals(3, t.mMatches.length);
		assertEquals(MATCH_NOT_DEFINED, t.mMatches[0].mState);
	}

	@Test
	public void saveAndRestoreRoundTrip() throws Exception
	{
		TournamentTable t = eightTeams();
		// A negative player ID checks that signs survive the round trip.
		t.mAllTeams[3][1] = -70000;
		t.getNextMatch().setMatchResult(new int[] {4, -2});
		File f = File.createTempFile("tour", ".bin");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			assertEquals(1, t.SaveTournament(out));
		}
		// One byte, a four-int header, two ints per team and nine ints per match: 1 + 16 + 64 +
		// 252 = 333 bytes.
		assertEquals(1 + 4 * 4 + 8 * 2 * 4 + 7 * (5 + 4) * 4, f.length());

		TournamentTable r = new TournamentTable();
		try (FileInputStream in = new FileInputStream(f))
		{
			assertEquals(1, r.RestoreSavedGame(in));
		}
		assertEquals(3, r.mRoundsTotal);
		assertEquals(2, r.mTeamsPerMatch);
		for (int i = 0; i < 8; i++)
			assertArrayEquals(t.mAllTeams[i], r.mAllTeams[i]);
		assertEquals(7, r.mMatches.length);
		for (int i = 0; i < 7; i++)
		{
			TournamentTable.TournamentMatch a = t.mMatches[i], b = r.mMatches[i];
			assertEquals(a.mState, b.mState);
			assertEquals(a.mRound, b.mRound);
			assertEquals(a.mMatchId, b.mMatchId);
			assertEquals(a.mNextRoundMatchId, b.mNextRoundMatchId);
			assertEquals(a.mNextRoundMatchSlot, b.mNextRoundMatchSlot);
			assertArrayEquals(a.mTeams, b.mTeams);
			assertArrayEquals(a.mScores, b.mScores);
		}
		// The restored links still work: the next match is match 1, its slot 1 (team 3) wins, and
		// it joins team 0, restored as match 0's winner, in match 4.
		r.getNextMatch().setMatchResult(new int[] {0, 1});
		assertArrayEquals(new int[] {0, 3}, r.mMatches[4].mTeams);

		// An empty table writes only the 17-byte header; restoring it replaces r's eight-team
		// state with empty arrays, and a table with no matches counts as over.
		TournamentTable empty = new TournamentTable();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			assertEquals(1, empty.SaveTournament(out));
		}
		assertEquals(17, f.length());
		try (FileInputStream in = new FileInputStream(f))
		{
			assertEquals(1, r.RestoreSavedGame(in));
		}
		assertEquals(0, r.mAllTeams.length);
		assertEquals(0, r.mMatches.length);
		assertTrue(r.isTournamentOver());
	}
}
