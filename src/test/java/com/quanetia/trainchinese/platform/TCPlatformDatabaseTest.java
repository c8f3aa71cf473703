/*
 * One test of the platform database. It creates three cards with different statuses and tested
 * dates through the card DAO. It then runs the prepared two-status query ordered by date, and
 * checks that only the two matching cards come back, oldest tested first, with their counters and
 * dates read back intact.
 */
package com.quanetia.trainchinese.platform;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.quanetia.trainchinese.shared.model.TCCard;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPlatformDatabaseTest {

	/**
	 * Only the id, status and last-tested date vary, which is what the query filters and sorts on.
	 */
	private static TCCard card(int wordID, byte status, long testedAt) {
		TCCard card = new TCCard(wordID, "字", "字", "zi4", "знак", null, null, null, null);
		card.setStatus(status);
		card.setLastTestedDate(new Date(testedAt));
		return card;
	}

	@Test
	public void cardsAreStoredAndFoundByEitherStatusInTestedOrder() throws Exception {
		TCPlatformDatabase database = new TCPlatformDatabase(TCPlatformContext.Implementation.platformContextFromContext(RuntimeEnvironment.getApplication()));
		TCCard studied = card(2, TCCard.STATUS_NORMAL, 2000);
		studied.incNumTranslationRight(3);
		database.daoCard.create(studied);
		database.daoCard.create(card(1, TCCard.STATUS_JUST_WOKE_UP, 1000));
		database.daoCard.create(card(3, TCCard.STATUS_SLEEPING, 500));

		// Binds both status arguments, the second given 2, and runs the query. Card 3's sleeping
		// status matches neither.
		List<TCCard> due = database.queryCardTwoStatusesOrderedByDate
				.withValue("status", TCCard.STATUS_NORMAL).withValue("status", TCCard.STATUS_JUST_WOKE_UP, 2).query();

		assertEquals(2, due.size());
		// Card 1, tested at 1000 ms, comes before card 2 at 2000 ms: ascending by tested date.
		assertEquals(1, due.get(0).getWordID());
		assertEquals(2, due.get(1).getWordID());
		// The right-answer count of 3 set before create survives the round trip through the
		// database.
		assertEquals(3, due.get(1).getNumTranslationRight());
		assertEquals(2000, due.get(1).getLastTestedDate().getTime());
	}
}
