/*
 * Keeps the cards in the database and the private folders and lists in files, layered over
 * TCFileBackedStore, whose group operations it overrides. Each override first lets the superclass
 * act, and only when that succeeds appends lines to groups.log, fixes up card statuses and
 * broadcasts a change. Database failures are logged and turned into null, empty, zero, false or -1
 * results rather than thrown. Bulk changes to modes and learning condition run on a background
 * task and report back through OnApplyChangesListener. One instance is shared through getShared,
 * so its synchronized methods serialize log rewrites and queries.
 */
package com.quanetia.trainchinese.shared.model;

import com.j256.ormlite.stmt.SelectArg;
import com.quanetia.trainchinese.platform.TCPlatformAsyncTask;
import com.quanetia.trainchinese.platform.TCPlatformBroadcastUtils;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDatabase;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.shared.utils.TCCardTrainingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The user's flash cards. Folders and lists are kept in the structure and contents files of the
 * "private" directory (as TCSharedStore keeps the shared ones in "shared"); the cards themselves
 * are rows of the SQLite table "cards" (TCPlatformDatabase, TCCard's ORMLite fields).
 *
 * Every local change to groups is appended to the group log, which the sync uploads and the
 * server acknowledges by line (verb Q). One line per change, fields separated by tabs:
 *   G  groupID  parentID  behaviour  name    the group was created, moved or renamed
 *   D  groupID                              the group was deleted
 *   +  groupID  wordID,wordID,...           cards were put into the list
 *   -  groupID  wordID,wordID,...           cards were taken out of the list
 *   N  sharedGroupID  listID                the notes of the shared group are asked for the list
 *   #  text                                 a trace for the server's log
 *
 * A card left in no group is not removed from the table but marked STATUS_PHONE_REQUESTS_DELETE
 * and modified, so the sync asks the server to delete it (verb -).
 */
public class TCCardStore extends TCFileBackedStore {
    private static final String LOG_TAG = "TCCardStore";

    /** Day 0 of the sleeping schedule, as in TCCard's usage log. */
    private static final long DAY_ZERO = 1262275200000L;
    /**
     * Milliseconds per day; dividing a time since DAY_ZERO by it gives a whole day number.
     */
    private static final long DAY = 86400000L;
    /**
     * IDs per IN query, which keeps each statement's argument list bounded: 1200 IDs are fetched
     * in queries of 500, 500 and 200.
     */
    private static final int IDS_PER_QUERY = 500;

    public interface OnApplyChangesListener {
        public void onFinishedApplyingChanges(int changed);
    }

    /**
     * Created lazily by getShared; getShared is synchronized, so only one instance is ever made.
     */
    private static TCCardStore sharedCardStore;

    private final TCPlatformDatabase database;
    /**
     * Volatile so that a change made on one thread is seen by broadcasts made on another, such as
     * a background task's completion.
     */
    private volatile boolean broadcastsSuppressed = false;

    /**
     * Only the first caller's context is used to build the store; later contexts are ignored here.
     */
    public static synchronized TCCardStore getShared(TCPlatformContext platformContext) {
        if (sharedCardStore == null) {
            sharedCardStore = new TCCardStore(platformContext);
        }
        return sharedCardStore;
    }

    protected TCCardStore(TCPlatformContext platformContext) {
        super(platformContext, TCContentGroup.TYPE_PRIVATE);
        database = new TCPlatformDatabase(platformContext);
        // Opening the database creates or upgrades the table now, so the upgrade is known at once.
        database.getWritableDatabase();
    }

    public int getDatabaseVersionUpgradedFrom() {
        // Set by the database when the constructor's open upgraded an older table.
        return database.databaseUpgradedFromVersion;
    }

    //
    // Files
    //

    private static File privateDir(TCPlatformContext platformContext) {
        // The structure, contents and group log files all live in this directory.
        return platformContext.getDir("private", 0);
    }

    public File getStructureFileOrNull(TCPlatformContext platformContext) {
        // Never null despite its name; the file may not exist yet.
        return new File(privateDir(platformContext), "structure.dat");
    }

    public File getWritableContentsFileOrNull(TCPlatformContext platformContext) {
        return new File(privateDir(platformContext), "contents.dat");
    }

    protected long getContentsLength(TCPlatformContext platformContext) throws IOException {
        // File.length gives 0 for a missing file, so a store with no contents yet reports length
        // 0.
        return getWritableContentsFileOrNull(platformContext).length();
    }

    protected InputStream openStructureInputStream(TCPlatformContext platformContext) throws IOException {
        return new FileInputStream(getStructureFileOrNull(platformContext));
    }

    protected InputStream openContentsInputStream(TCPlatformContext platformContext) throws IOException {
        return new FileInputStream(getWritableContentsFileOrNull(platformContext));
    }

    protected OutputStream openStructureOutputStream(TCPlatformContext platformContext) throws IOException {
        // A FileOutputStream opened without append replaces the file's previous contents.
        return new FileOutputStream(getStructureFileOrNull(platformContext));
    }

    protected OutputStream openContentsOutputStream(TCPlatformContext platformContext) throws IOException {
        return new FileOutputStream(getWritableContentsFileOrNull(platformContext));
    }

    //
    // Cards
    //

    public TCCard getContentWithID(int wordID) {
        try {
            // Returns null both when there is no such row and when the query fails.
            return database.daoCard.queryForId(wordID);
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< CARD QUERY FAILED >>", e);
            return null;
        }
    }

    public void addContentsForIDs(int[] IDs, int length, List<TCAbstractContent> contents) {
        addContentsForIDs(IDs, length, null, contents);
    }

    /**
     * Adds the cards with the first length IDs, in the order of the IDs; with statuses given, only
     * the cards having one of them.
     */
    public void addContentsForIDs(int[] IDs, int length, int[] statuses, List<TCAbstractContent> contents) {
        // Rows are gathered by wordID first, so the output follows the order of IDs, not the
        // database's order. With IDs {7,3,7} and rows 3 and 7, contents gets 7, 3, 7; IDs with no
        // row are skipped.
        Map<Integer, TCCard> found = new HashMap<>();
        try {
            for (int start = 0; start < length; start += IDS_PER_QUERY) {
                List<SelectArg> args = new ArrayList<>();
                for (int i = start; i < Math.min(length, start + IDS_PER_QUERY); i++) {
                    args.add(new SelectArg(IDs[i]));
                }
                for (TCCard card : database.daoCard.queryBuilder().where().in(TCAbstractContent.FIELD_WORD_ID, args).query()) {
                    found.put(card.wordID, card);
                }
            }
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< CARDS QUERY FAILED >>", e);
            // Cards are added only after every query succeeds, so a failure leaves contents
            // untouched.
            return;
        }
        for (int i = 0; i < length; i++) {
            TCCard card = found.get(IDs[i]);
            if (card != null && (statuses == null || ArrayUtils.contains(statuses, card.status))) {
                contents.add(card);
            }
        }
    }

    /** Every row of the table, cards marked for deletion included; null on a database error. */
    public List<TCCard> getAllCards() {
        try {
            return database.daoCard.queryForAll();
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< CARDS QUERY FAILED >>", e);
            return null;
        }
    }

    public Map<Integer, TCCard> getAllCardsMappedByWordID() {
        List<TCCard> cards = getAllCards();
        if (cards == null) {
            return null;
        }
        Map<Integer, TCCard> map = new HashMap<>();
        for (TCCard card : cards) {
            map.put(card.wordID, card);
        }
        return map;
    }

    /** Ordered by last tested date, oldest first. */
    public synchronized List<TCCard> getAllCardsWithEitherStatus(int status1, int status2) {
        try {
            return database.queryCardTwoStatusesOrderedByDate.withValue(TCCard.FIELD_STATUS, (byte) status1)
                    .withValue(TCCard.FIELD_STATUS, (byte) status2, 2).query();
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< CARDS QUERY FAILED >>", e);
            return new ArrayList<>();
        }
    }

    /** The cards not marked for deletion. */
    public int getCardCount() {
        try {
            // Returns 0 on an error, which looks the same as an empty table.
            return (int) database.daoCard.queryBuilder().where()
                    .ne(TCCard.FIELD_STATUS, new SelectArg(TCCard.STATUS_PHONE_REQUESTS_DELETE)).countOf();
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< CARD COUNT FAILED >>", e);
            return 0;
        }
    }

    public int getCardCountWithEitherStatus(int status1, int status2) {
        try {
            return (int) database.daoCard.queryBuilder().where().eq(TCCard.FIELD_STATUS, new SelectArg((byte) status1))
                    .or().eq(TCCard.FIELD_STATUS, new SelectArg((byte) status2)).countOf();
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< CARD COUNT FAILED >>", e);
            return 0;
        }
    }

    /** Sleeping cards whose sleep is over. */
    public int getCardCountDueToWake() {
        long now = System.currentTimeMillis();
        int count = 0;
        // STATUS_PHONE_REQUESTS_SLEEP cards count as sleeping too; a card whose due date is
        // unknown is never counted, and one due exactly now is.
        for (TCCard card : getAllCardsWithEitherStatus(TCCard.STATUS_SLEEPING, TCCard.STATUS_PHONE_REQUESTS_SLEEP)) {
            Date due = card.getDateDueToWakeOrNullIfNotSleepingOrUnknown();
            if (due != null && due.getTime() <= now) {
                count++;
            }
        }
        return count;
    }

    public int getCardCountWithEitherStatusInList(TCPlatformContext platformContext, byte status1, byte status2, TCContentGroup group) {
        // Duplicate IDs are already removed, so a card in several sub-lists is counted once.
        int[] IDs = getUniqueContentIDsInGroupAndItsDescendants(platformContext, group);
        List<TCAbstractContent> cards = new ArrayList<>();
        addContentsForIDs(IDs, IDs.length, new int[] { status1, status2 }, cards);
        return cards.size();
    }

    /** -1 when there is no card. */
    public int getRandomContentID() {
        try {
            // SQLite's RANDOM() orders rows randomly, and queryForFirst gives null on an empty
            // table.
            TCCard card = database.daoCard.queryBuilder().orderByRaw("RANDOM()").queryForFirst();
            return card == null ? -1 : card.wordID;
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< CARD QUERY FAILED >>", e);
            return -1;
        }
    }

    /** Stores the card as it is (the sync's cards); null on a database error. */
    public TCCard addCard(TCPlatformContext platformContext, TCCard card) {
        try {
            // createOrUpdate replaces any row with the same ID; the broadcast only happens when
            // the write succeeds.
            database.daoCard.createOrUpdate(card);
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< ADDING CARD FAILED >>", e);
            return null;
        }
        broadcastChange(platformContext, false, Collections.singletonList(card));
        return card;
    }

    /**
     * Stores a card made on this device: active, with the given training modes, sleeping the
     * user's first sleeping days after its first round, new on the device and, with newOnDevice,
     * to be uploaded by the next sync.
     */
    public TCCard addCard(TCPlatformContext platformContext, TCCard card, byte trainingModes, int firstSleepingDays, boolean newOnDevice) {
        card.setTrainingModeSet(trainingModes);
        card.setStatus(TCCard.STATUS_NORMAL);
        card.setSleepingDays(firstSleepingDays);
        // The last tested date is set to now, so the first sleep is counted from today.
        card.setLastTestedDate(new Date());
        card.setNewOnDevice(newOnDevice);
        // The upload flag follows newOnDevice, so a card that is not new is stored without being
        // marked for sync.
        card.setModifiedSinceSynch(newOnDevice);
        return addCard(platformContext, card);
    }

    /** Saves the card; modified marks it for the next sync. */
    public boolean updateCard(TCPlatformContext platformContext, TCCard card, boolean modified) {
        // With modified false, a flag that is already set stays set; this method never clears it.
        if (modified) {
            card.setModifiedSinceSynch(true);
        }
        try {
            database.daoCard.update(card);
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< UPDATING CARD FAILED >>", e);
            return false;
        }
        broadcastChange(platformContext, false, Collections.singletonList(card));
        return true;
    }

    /** Reads the card's stored values back into it, dropping unsaved changes. */
    public void refreshCard(TCCard card) {
        try {
            database.daoCard.refresh(card);
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< REFRESHING CARD FAILED >>", e);
        }
    }

    /** Removes the card and its audio (the server's deletions). */
    public void deleteCard(TCPlatformContext platformContext, TCCard card) {
        if (card == null) {
            return;
        }
        try {
            database.daoCard.delete(card);
        } catch (SQLException e) {
            TCPlatformLog.e(LOG_TAG, "<< DELETING CARD FAILED >>", e);
            return;
        }
        // The audio file is removed only after the row is gone, and no group log line is written
        // for the deletion.
        getAudioFileForWordID(platformContext, card.wordID).delete();
        broadcastChange(platformContext, false, Collections.singletonList(card));
    }

    //
    // Sleeping cards
    //

    /**
     * Fills IDs (ascending) and wakeupDays with the sleeping cards and the last day of their sleep,
     * counted from DAY_ZERO (the card is due the day after); returns how many were filled.
     */
    public int getOrderedSleepingCardIDsAndWakeupDaysSinceJan2010(int[] IDs, int[] wakeupDays) {
        List<TCCard> sleeping = getAllCardsWithEitherStatus(TCCard.STATUS_SLEEPING, TCCard.STATUS_PHONE_REQUESTS_SLEEP);
        // The query returns cards in date order; sorting by wordID makes the filled IDs ascending.
        Collections.sort(sleeping, new Comparator<TCCard>() {
            public int compare(TCCard lhs, TCCard rhs) {
                return Integer.compare(lhs.wordID, rhs.wordID);
            }
        });
        int count = 0;
        for (TCCard card : sleeping) {
            // Filling stops when IDs is full; wakeupDays must be at least as long as IDs.
            if (count >= IDs.length) {
                break;
            }
            if (card.getLastTestedDate() == null) {
                continue;
            }
            IDs[count] = card.wordID;
            // Last tested 10 days and a few hours after DAY_ZERO with 3 sleeping days gives 10 + 3
            // - 1 = 12, so the card is due on day 13.
            wakeupDays[count] = (int) ((card.getLastTestedDate().getTime() - DAY_ZERO) / DAY) + card.getSleepingDays() - 1;
            count++;
        }
        return count;
    }

    /** Changes the sleeping days of the cards listed under each change (days to add). */
    public void applySleepingDaysAdjustments(HashMap<Integer, List<Integer>> adjustmentsByChange) {
        // Each key is the number of days to add to every card in its list: {2: [5, 9]} adds 2 days
        // to cards 5 and 9. Missing cards are skipped, and the cards are neither marked for sync
        // nor broadcast.
        for (Map.Entry<Integer, List<Integer>> entry : adjustmentsByChange.entrySet()) {
            for (Integer wordID : entry.getValue()) {
                TCCard card = getContentWithID(wordID);
                if (card == null) {
                    continue;
                }
                card.setSleepingDays(card.getSleepingDays() + entry.getKey());
                try {
                    database.daoCard.update(card);
                } catch (SQLException e) {
                    TCPlatformLog.e(LOG_TAG, "<< UPDATING CARD FAILED >>", e);
                }
            }
        }
    }

    //
    // Bulk changes, run in the background; the listener is called on the main thread with the
    // number of cards changed.
    //

    /** Cards that have passed all their modes under the new condition finish their round. */
    public void applyLearningConditionToCards(TCPlatformContext platformContext, List<TCCard> cards, int learningCondition, OnApplyChangesListener listener) {
        applyChangesToCards(platformContext, cards, false, (byte) 0, learningCondition, listener);
    }

    /** Gives the cards the mode set; those that have passed all of its modes finish their round. */
    public void applyTrainingModeSetWithLearningConditionToCards(TCPlatformContext platformContext, List<TCCard> cards, byte trainingModeSet, int learningCondition, OnApplyChangesListener listener) {
        applyChangesToCards(platformContext, cards, true, trainingModeSet, learningCondition, listener);
    }

    /**
     * Changes the given card objects in place on a background thread and counts those that
     * changed. Changed cards are marked for sync and saved one by one; a failed save is logged and
     * still counted.
     */
    private void applyChangesToCards(final TCPlatformContext platformContext, final List<TCCard> cards, final boolean setModes, final byte trainingModeSet, final int learningCondition, final OnApplyChangesListener listener) {
        new TCPlatformAsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... voids) {
                int changed = 0;
                for (TCCard card : cards) {
                    boolean cardChanged = false;
                    if (setModes && card.getTrainingModeSet() != trainingModeSet) {
                        card.setTrainingModeSet(trainingModeSet);
                        cardChanged = true;
                    }
                    // A card finishes its round only if its set has at least one mode and
                    // nextActiveTrainingMode finds no mode left to train under the condition.
                    if (TCCardTrainingUtils.modesInSet(card.getTrainingModeSet(), false).length > 0
                            && TCCardTrainingUtils.nextActiveTrainingMode(card, -1, learningCondition) == -1) {
                        TCCardTrainingUtils.cardLearned(card, false);
                        cardChanged = true;
                    }
                    if (cardChanged) {
                        changed++;
                        card.setModifiedSinceSynch(true);
                        try {
                            database.daoCard.update(card);
                        } catch (SQLException e) {
                            TCPlatformLog.e(LOG_TAG, "<< UPDATING CARD FAILED >>", e);
                        }
                    }
                }
                return changed;
            }

            protected void onPostExecute(Integer changed) {
                // One general broadcast with no card IDs covers the whole batch, and it comes
                // before the listener is told.
                broadcastChange(platformContext, false);
                if (listener != null) {
                    listener.onFinishedApplyingChanges(changed);
                }
            }
        }.executeInParallel();
    }

    //
    // Groups: local changes are logged, and cards left in no group are marked for deletion.
    //

    public boolean assignGroupToParent(TCPlatformContext platformContext, TCContentGroup group, TCContentGroup targetParent, boolean uniquifyName, boolean first, boolean commit) {
        // targetParent is dereferenced for the log line, so it must not be null when the move
        // succeeds.
        boolean assigned = super.assignGroupToParent(platformContext, group, targetParent, uniquifyName, first, commit);
        if (assigned) {
            logGroup(platformContext, group, targetParent.groupID);
            broadcastChange(platformContext, false);
        }
        return assigned;
    }

    public boolean renameGroup(TCPlatformContext platformContext, TCContentGroup group, String newName) {
        boolean renamed = super.renameGroup(platformContext, group, newName);
        if (renamed) {
            TCContentGroup parent = getParentOfGroup(group);
            // A group without a parent is logged under rootParentGroupID.
            logGroup(platformContext, group, parent == null ? rootParentGroupID : parent.groupID);
            broadcastChange(platformContext, false);
        }
        return renamed;
    }

    public boolean deleteGroup(TCPlatformContext platformContext, TCContentGroup group) {
        // The contents are read before the superclass deletes the group, since they can't be read
        // afterwards; groups with behaviour 0 are not read.
        List<TCAbstractContent> contents = group.behaviour == 0 ? null : getContentsOfGroup(platformContext, group);
        boolean deleted = super.deleteGroup(platformContext, group);
        if (deleted) {
            appendToGroupLog(platformContext, "D\t" + group.groupID);
            if (contents != null) {
                for (TCAbstractContent content : contents) {
                    // A card is marked for deletion only if no group at all still holds it after
                    // the deletion.
                    if (getGroupsContainingContent(platformContext, content, true).isEmpty()) {
                        markForDeletion(platformContext, (TCCard) content);
                    }
                }
            }
            broadcastChange(platformContext, false);
        }
        return deleted;
    }

    /** Cards assigned to a list are active again if they were marked for deletion. */
    public synchronized boolean assignContents(TCPlatformContext platformContext, HashMap<TCContentGroup, List<TCAbstractContent>> assign, HashMap<TCContentGroup, List<TCAbstractContent>> remove) {
        boolean assigned = super.assignContents(platformContext, assign, remove);
        if (assigned) {
            // All + lines are written before the - lines for the same call.
            logContents(platformContext, "+", assign);
            logContents(platformContext, "-", remove);
            if (assign != null) {
                for (List<TCAbstractContent> contents : assign.values()) {
                    for (TCAbstractContent content : contents) {
                        TCCard card = content instanceof TCCard ? (TCCard) content : null;
                        // A card that was marked for deletion comes back as normal and is saved
                        // with the sync flag, so the server's delete request is withdrawn.
                        if (card != null && card.status == TCCard.STATUS_PHONE_REQUESTS_DELETE) {
                            card.setStatus(TCCard.STATUS_NORMAL);
                            updateCard(platformContext, card, true);
                        }
                    }
                }
            }
        }
        return assigned;
    }

    /** With no lists (null or empty) the cards are taken out of every group and marked for deletion. */
    public synchronized boolean assignContentsExclusively(TCPlatformContext platformContext, List<TCAbstractContent> contents, List<TCContentGroup> lists) {
        // This override writes no group log lines for the change.
        boolean assigned = super.assignContentsExclusively(platformContext, contents, lists);
        if (assigned && (lists == null || lists.isEmpty())) {
            for (TCAbstractContent content : contents) {
                if (content instanceof TCCard) {
                    markForDeletion(platformContext, (TCCard) content);
                }
            }
        }
        return assigned;
    }

    private void markForDeletion(TCPlatformContext platformContext, TCCard card) {
        card.setStatus(TCCard.STATUS_PHONE_REQUESTS_DELETE);
        // The row stays in the table; saving it as modified lets the sync see the deletion
        // request, and each card is broadcast on its own.
        updateCard(platformContext, card, true);
    }

    //
    // Group log
    //

    public File getGroupLogFile(TCPlatformContext platformContext) {
        return new File(privateDir(platformContext), "groups.log");
    }

    public boolean isGroupLogMissingOrEmpty(TCPlatformContext platformContext) {
        File log = getGroupLogFile(platformContext);
        // A missing file and an empty file count the same.
        return !log.exists() || log.length() == 0;
    }

    public synchronized void clearGroupLog(TCPlatformContext platformContext) {
        // The next append recreates the file.
        getGroupLogFile(platformContext).delete();
    }

    /** Drops the first processedLines lines, which the server has taken in. */
    public synchronized void clearGroupLog(TCPlatformContext platformContext, int processedLines) {
        // Synchronized on the store like appendToGroupLog, so no line can be appended between the
        // read and the rewrite. A missing file raises an IOException, which is logged, and nothing
        // changes.
        File log = getGroupLogFile(platformContext);
        StringBuilder rest = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), "UTF-8"));
            String line;
            for (int i = 0; (line = reader.readLine()) != null; i++) {
                if (i >= processedLines) {
                    rest.append(line).append('\n');
                }
            }
            reader.close();
            OutputStream out = new FileOutputStream(log);
            out.write(rest.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            TCPlatformLog.e(LOG_TAG, "<< CLEARING GROUP LOG FAILED >>", e);
        }
    }

    public void logGroupRequestsNotes(TCPlatformContext platformContext, int sharedGroupID, TCContentGroup list) {
        appendToGroupLog(platformContext, "N\t" + sharedGroupID + "\t" + list.groupID);
    }

    public void logGroupTrace(TCPlatformContext platformContext, String trace) {
        // Newlines become spaces so the trace stays on one log line.
        appendToGroupLog(platformContext, "#\t" + trace.replace('\n', ' '));
    }

    private void logGroup(TCPlatformContext platformContext, TCContentGroup group, int parentGroupID) {
        // A null name is written as an empty field, and newlines are replaced so the entry stays
        // on one line.
        appendToGroupLog(platformContext, "G\t" + group.groupID + "\t" + parentGroupID + "\t" + group.behaviour + "\t"
                + (group.name == null ? "" : group.name.replace('\n', ' ')));
    }

    private void logContents(TCPlatformContext platformContext, String verb, HashMap<TCContentGroup, List<TCAbstractContent>> assignments) {
        if (assignments == null) {
            return;
        }
        for (Map.Entry<TCContentGroup, List<TCAbstractContent>> entry : assignments.entrySet()) {
            int[] IDs = TCAbstractContent.wordIDsInList(entry.getValue());
            // Groups that are null or have no cards produce no line. Group 12 with cards 5 and 8
            // gives "+\t12\t5,8".
            if (entry.getKey() != null && IDs.length > 0) {
                appendToGroupLog(platformContext, verb + "\t" + entry.getKey().groupID + "\t" + StringUtils.join(ArrayUtils.toObject(IDs), ","));
            }
        }
    }

    private synchronized void appendToGroupLog(TCPlatformContext platformContext, String line) {
        try {
            // The true argument opens the file in append mode and creates it if it is missing;
            // each line is written and the file closed right away.
            OutputStream out = new FileOutputStream(getGroupLogFile(platformContext), true);
            out.write((line + "\n").getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            TCPlatformLog.e(LOG_TAG, "<< WRITING GROUP LOG FAILED >>", e);
        }
    }

    //
    // Audio: the sync's files, app_mp3/<wordID>.mp3
    //

    public File getAudioFileForWordID(TCPlatformContext platformContext, int wordID) {
        return new File(platformContext.getDir("mp3", 0), wordID + ".mp3");
    }

    public File getExistingAudioFileForWordID(TCPlatformContext platformContext, int wordID) {
        File file = getAudioFileForWordID(platformContext, wordID);
        // An empty file counts as no audio.
        return file.exists() && file.length() > 0 ? file : null;
    }

    /** Deletes the audio of words that have no card. */
    public void removeUnusedAudioFiles(TCPlatformContext platformContext) {
        File[] files = platformContext.getDir("mp3", 0).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".mp3")) {
                continue;
            }
            try {
                // "123.mp3" is checked against card 123 and deleted if there is no row. Cards
                // marked for deletion still have rows, so their audio stays.
                if (getContentWithID(Integer.parseInt(name.substring(0, name.length() - 4))) == null) {
                    file.delete();
                }
            } catch (NumberFormatException e) {
                // not a card's audio
            }
        }
    }

    //
    // Change broadcast
    //

    public void setBroadcastsSuppressed(boolean suppressed) {
        // While this is true, every broadcastChange returns at once; changes made in that time are
        // not broadcast later by this class.
        broadcastsSuppressed = suppressed;
    }

    public void broadcastChange(TCPlatformContext platformContext, boolean majorRootChange) {
        broadcastChange(platformContext, majorRootChange, null);
    }

    public void broadcastChange(TCPlatformContext platformContext, boolean majorRootChange, List<? extends TCAbstractContent> changedCards) {
        if (broadcastsSuppressed) {
            return;
        }
        // The list is copied into a List<TCAbstractContent> because wordIDsInList takes that type;
        // null gives no IDs.
        int[] IDs = changedCards == null ? new int[0] : TCAbstractContent.wordIDsInList(new ArrayList<TCAbstractContent>(changedCards));
        // Receivers always get the changed IDs in ascending order.
        Arrays.sort(IDs);
        TCPlatformBroadcastUtils.broadcastCardStoreChange(platformContext, majorRootChange, TCContentGroup.TYPE_PRIVATE, IDs);
    }
}
