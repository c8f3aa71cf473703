/*
 * Keeps a tree of content groups in memory and stores it in two streams that subclasses supply: a
 * structure file with one line per group (ID, parent ID, summary count, behaviour, premium flag,
 * icon index, name) and a contents file with one line per group listing the word IDs it holds.
 * readStructure fills root and the rootDescendants map from parent ID to child list, and the
 * structural lookups read from these. It runs from the reading constructor or when called
 * directly, and the lookups return nothing useful before it has run. Changes to the tree alter
 * those in-memory objects and are saved by writeStructure. Content changes go through
 * assignContents, which rebuilds the contents file through a temporary file and then writes the
 * updated summary counts back to the structure. Content lookups read the contents file, either
 * seeking to one group's line or scanning every line, and pass the word IDs to the subclass's
 * addContentsForIDs to build content objects.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformAsyncTask;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.shared.utils.TCFileUtils;
import com.quanetia.trainchinese.shared.utils.TCInputStream;
import com.quanetia.trainchinese.shared.utils.TCIntSet;
import com.quanetia.trainchinese.shared.utils.TCOutputStream;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Superclass of app classes with very large content sets which are stored in files on the
 * application's "private" directory.
 */
public abstract class TCFileBackedStore implements TCStore {
    private static final String LOG_TAG = "TCFileBackedStore";

    /**
     * Format version read as the first encoded int of the structure file; it is written back at
     * the head of both the structure and the contents files, and stays 1 if no structure has been
     * read.
     */
    private int version = 1;

    /**
     * Single-byte separators for the line formats: SPACE ends every encoded int and numeric header
     * field, and NEW_LINE ends each group line in both files.
     */
    protected static final byte NEW_LINE = 10;
    protected static final byte TAB = 9;
    protected static final byte SPACE = 32;
    protected static final byte COMMA = 33;
    protected static final byte COLON = 58;

    /**
     * Parent ID stored on the root group's line; kept only so writeStructure can write the same
     * value back.
     */
    protected int rootParentGroupID = 0;

    /**
     * The first group line of the structure file. It is a placeholder with ID 0 while reading, and
     * null before any read or when opening the structure stream fails.
     */
    protected TCContentGroup root = null;
    /**
     * Maps a parent group ID to its children in file order; the root line is held in root rather
     * than stored as a child here.
     */
    protected HashMap<Integer, List<TCContentGroup>> rootDescendants;

    /**
     * Group type given to every TCContentGroup built while reading the structure.
     */
    private int defaultGroupType;

    /**
     * Growable int buffers start at 50 slots and double when full: 50, 100, 200 and so on.
     */
    private static final int INITIAL_ARRAY_SIZE = 50;
    private static final int ARRAY_SIZE_MULTIPLIER = 2;

    private static final int[] array() { return new int[INITIAL_ARRAY_SIZE]; }
    /**
     * Returns an array twice the size with the old entries at the front and zeros after them;
     * callers keep their own fill count.
     */
    private static final int[] biggerArray(int[] array) {
        int length = array.length;
        int[] biggerArray = new int[length * ARRAY_SIZE_MULTIPLIER];
        System.arraycopy(array, 0, biggerArray, 0, length);
        return biggerArray;
    }
    /**
     * Trims a buffer to its first length entries so the result holds no unused zero slots.
     */
    private static final int[] arrayCopy(int[] array, int length) {
        int[] copy = new int[length];
        System.arraycopy(array, 0, copy, 0, length);

        return copy;
    }

    //
    // Subclass implementation
    //

    // Does not attempt to read the structure from file.

    public TCFileBackedStore(int groupType) {
        // Leaves root and rootDescendants null, so structural lookups return null or empty lists
        // until readStructure is called.
        defaultGroupType = groupType;
    }

    // Reads the structure from file.
    public TCFileBackedStore(TCPlatformContext context, int groupType) {
        defaultGroupType = groupType;
        // A failed read is only logged, so construction does not fail on IOException; the fields
        // keep whatever readStructure had set before the exception, such as a null root when the
        // stream cannot be opened.
        try {
            this.readStructure(context);
        } catch (IOException e) {
            TCPlatformLog.e(LOG_TAG, "<< ERROR LOADING STORE STRUCTURE: " + e + " >>");
        }
    }

    /**
     * Either file getter may return null; resetStore skips a null file, and assignContents uses
     * the contents file as the target of its rename.
     */
    abstract protected File getStructureFileOrNull(TCPlatformContext context);
    abstract protected File getWritableContentsFileOrNull(TCPlatformContext context);
    abstract protected InputStream openStructureInputStream(TCPlatformContext context) throws IOException;
    abstract protected OutputStream openStructureOutputStream(TCPlatformContext context) throws IOException;
    abstract protected InputStream openContentsInputStream(TCPlatformContext context) throws IOException;
    abstract protected OutputStream openContentsOutputStream(TCPlatformContext context) throws IOException;
    /**
     * Length in bytes of the contents data; callers narrow it to int and pass it to the seek
     * helper as the search bound.
     */
    abstract protected long getContentsLength(TCPlatformContext context) throws IOException;
    /**
     * Must append content objects for the first length entries of IDs only. Callers pass either a
     * full array or a growable buffer whose slots past length are unused.
     */
    abstract protected void addContentsForIDs(int[] IDs, int length, List<TCAbstractContent> contents);

    /**
     * Performs the lookup in doInBackground and delivers the resulting list to the handler in
     * onPostExecute.
     */
    static class LoadContentsAsyncTask extends TCPlatformAsyncTask<Void, Void, List<TCAbstractContent>> {
        final TCFileBackedStore store;
        final ContentsHandler handler;
        final int[] IDs;

        LoadContentsAsyncTask(TCFileBackedStore storeIn, ContentsHandler handlerIn, int[] IDsIn) {
            store = storeIn;
            handler = handlerIn;
            IDs = IDsIn;
        }

        @Override
        protected List<TCAbstractContent> doInBackground(Void... voids) {
            List<TCAbstractContent> contents = new ArrayList<>();

            store.addContentsForIDs(IDs, IDs.length, contents);

            return contents;
        }

        @Override
        protected void onPostExecute(List<TCAbstractContent> contents) {
            handler.onComplete(contents);
        }
    }

    /**
     * Callback that receives the list built by LoadContentsAsyncTask.
     */
    public interface ContentsHandler {
        public void onComplete(List<TCAbstractContent> contents);
    }

    /**
     * Deletes both backing files, then reloads the structure. The in-memory tree ends up in
     * whatever state readStructure reaches once those files are gone.
     */
    public void resetStore(TCPlatformContext context) {
        File structureFile = getStructureFileOrNull(context);
        File contentsFile = getWritableContentsFileOrNull(context);

        TCPlatformLog.w(LOG_TAG, "[[ RESETTING STORE: " + this + " ]]");
        TCPlatformLog.w(LOG_TAG, "[[ STRUCTURE " + (structureFile != null && structureFile.exists() ? "EXISTS" : "DOESN'T EXIST") +
                "; CONTENTS " + (contentsFile != null && contentsFile.exists() ? "EXISTS" : "DOESN'T EXIST"));

        // Retries the delete up to 10 times with a 10 ms pause. The loop ends when delete
        // succeeds, when the file no longer exists, or after the tenth failed attempt, and the
        // method carries on in every case.
        for (int i = 0; structureFile != null && i < 10 && !structureFile.delete(); i++) {
            TCPlatformLog.w(LOG_TAG, "[[ REMOVING STRUCTURE ]]");
            if (structureFile.exists()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // do nothing
                }
            } else { // file does not exist, consider it deleted
                break;
            }
        }
        // Same retry rule as for the structure file.
        for (int i = 0; contentsFile != null && i < 10 && !contentsFile.delete(); i++) {
            TCPlatformLog.w(LOG_TAG, "[[ REMOVING CONTENTS ]]");
            if (contentsFile.exists()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // do nothing
                }
            } else { // file does not exist, consider it deleted
                break;
            }
        }

        TCPlatformLog.w(LOG_TAG, "[[ REMOVED. ]]");

        // Reload the structure now that the files are removed
        try {
            // Any read error is swallowed; readStructure clears root and rootDescendants before
            // opening the stream, so a failed open leaves the store empty.
            this.readStructure(context);
        } catch (IOException e) {
            // skip
        }

        TCPlatformLog.w(LOG_TAG, "[[ UNLOADED. ]]");
    }

    /**
     * Synchronous form of the lookup; the list holds whatever addContentsForIDs appended for the
     * IDs, in the order it chose.
     */
    public List<TCAbstractContent> getContentsWithIDs(int[] IDs) {
        List<TCAbstractContent> contents = new ArrayList<>();

        this.addContentsForIDs(IDs, IDs.length, contents);

        return contents;
    }

    /**
     * Returns at once; the handler receives the list when the task completes.
     */
    public void getContentsWithIDsAsync(int[] IDs, ContentsHandler handler) {
        LoadContentsAsyncTask task = new LoadContentsAsyncTask(this, handler, IDs);
        task.executeInParallel();
    }

    /**
     * Replaces each stub in contents, in place, with the full content that has the same word ID,
     * and returns how many were replaced; stubs with no full match are left unchanged.
     */
    public int replaceContentsWhereFound(List<TCAbstractContent> contents) {
        int[] IDs = TCAbstractContent.wordIDsInList(contents);
        // Sorted so the subclass receives ascending IDs.
        Arrays.sort(IDs);
        List<TCAbstractContent> full = getContentsWithIDs(IDs);

        // IDs is rebuilt from the full list so that a binarySearch index is also a position in
        // full. This relies on full being in ascending word-ID order, because binarySearch needs
        // sorted input.
        IDs = TCAbstractContent.wordIDsInList(full);

        int size = contents.size();

        if (IDs.length <= 0) {
            return 0;
        }

        int count = 0;

        for (int i = 0; i < size; i++) {
            TCAbstractContent stub = contents.get(i);
            // Example: stubs with IDs 9, 4 and 7, where full holds only 4 and 9, give IDs [4, 9].
            // Stub 9 takes full.get(1), stub 7 gets a negative index and is skipped, stub 4 takes
            // full.get(0), and the method returns 2.
            int index = Arrays.binarySearch(IDs, stub.getWordID());

            if (index <= -1) {
                continue;
            }

            TCAbstractContent fullContent = full.get(index);
            contents.set(i, fullContent);
            ++count;
        }

        return count;
    }

    // Imports all of the data, creating _root and _rootDescendants objects.
    public boolean readStructure(TCPlatformContext context) throws IOException {
        // Stays false unless the read loop ends with EOFException, the only ending treated as a
        // complete file.
        boolean success = false;

        // Cleared first so that a failure to open the stream leaves no stale tree behind.
        rootParentGroupID = 0;
        root = null;
        rootDescendants = null;

        TCInputStream reader = new TCInputStream(this.openStructureInputStream(context), true);

        // The first token is the format version, ended by SPACE.
        version = reader.readEncodedInt(SPACE);

        // Placeholder root and empty map; they are kept if the first group line cannot be parsed.
        this.root = new TCContentGroup(this.defaultGroupType, 0, 0, 0, 0, null, false);
        this.rootDescendants = new HashMap<Integer, List<TCContentGroup>>();

        // The first group line becomes the root. This call is outside the loop's try, so an
        // EOFException raised here reaches the caller instead of counting as success.
        TCPair<TCContentGroup, Integer> result = TCFileBackedStore.readContentGroupWithParentGroupID(reader, this.defaultGroupType);

        // A malformed first line returns false and leaves the placeholder root in place.
        if (result == null) {
            try {
                reader.close();
            } catch (Exception e) {
                // do nothing
            }

            return false;
        }

        this.root = result.first;
        this.rootParentGroupID = result.second;

        // this "while true" ends with an EOFException, or with an unreadable group
        while (true) {
            try {
                // Each further line is filed under its parent ID; a null result from a malformed
                // field stops reading early with success still false.
                result = TCFileBackedStore.readContentGroupWithParentGroupID(reader, this.defaultGroupType);

                if (result == null) {
                    break;
                }

                TCContentGroup group = result.first;
                Integer parentGroupID = result.second;

                // A list is created the first time a parent ID appears; put runs every time but
                // only stores the same list again after that first time.
                List<TCContentGroup> descendants = this.rootDescendants.get(parentGroupID);

                if (descendants == null) {
                    descendants = new ArrayList<TCContentGroup>();
                }

                descendants.add(group);
                this.rootDescendants.put(parentGroupID, descendants);
            } catch (EOFException e) {
                success = true;
                break;
            }
        }

        if (!success) {
            TCPlatformLog.w(LOG_TAG, "[[ WARNING: Failed to read private root group ]]");
        }

        try {
            reader.close();
        } catch (IOException e) {
            // do nothing
        }

        return success;
    }

    // Exports all of the data from _root and _rootDescendants. Assumes both are pre-populated.
    public boolean writeStructure(TCPlatformContext context) throws IOException {
        // There is no tree to write until readStructure has set a root.
        if (this.root == null) {
            return false;
        }

        TCOutputStream writer = new TCOutputStream(this.openStructureOutputStream(context), true); /* is adding BufferedOutputStream too dangerous? */

        writer.writeEncodedInt(version);
        writer.writeByte(SPACE);

        // The root goes first because readStructure takes the first line as root. The children
        // follow grouped by parent, each list in its stored order, so child order survives a round
        // trip. The order of the parents themselves follows HashMap iteration.
        TCFileBackedStore.writeContentGroupWithParentGroupID(writer, this.root, this.rootParentGroupID);

        for (Map.Entry<Integer, List<TCContentGroup>> entry : this.rootDescendants.entrySet()) {
            Integer parentGroupID = entry.getKey();
            List<TCContentGroup> children = entry.getValue();

            for (TCContentGroup child : children) {
                TCFileBackedStore.writeContentGroupWithParentGroupID(writer, child, parentGroupID);
            }
        }

        writer.flush();
        writer.close();

        return true;
    }

    //
    // Structural methods.
    //

    public TCContentGroup getRoot() { return this.root; }

    /**
     * Checks the root, then scans every child list in turn and returns the first match. If an ID
     * appears twice, the result is whichever list HashMap iteration reaches first.
     */
    public TCContentGroup getGroupWithID(int ID) {
        if (this.root != null && this.root.groupID == ID) {
            return this.root;
        }
        if (this.rootDescendants == null) {
            return null;
        }

        for (List<TCContentGroup> descendants : this.rootDescendants.values() ) {
            for (TCContentGroup descendant : descendants) {
                if (descendant.groupID == ID) {
                    return descendant;
                }
            }
        }

        return null;
    }

    /**
     * Unknown IDs are skipped, so the result can be shorter than IDs; the groups found keep the
     * order of IDs.
     */
    public List<TCContentGroup> getGroupsWithIDs(int[] IDs) {
        List<TCContentGroup> groups = new ArrayList<>();

        if (IDs.length > 0) {
            for (int ID : IDs) {
                TCContentGroup group = getGroupWithID(ID);

                if (group != null) {
                    groups.add(group);
                }
            }
        }

        return groups;
    }

    /**
     * Exact, case-sensitive name match, searched in the same order as getGroupWithID; name must
     * not be null because equals is called on it.
     */
    public TCContentGroup getGroupWithName(String name) {
        if (this.root != null && name.equals(this.root.name)) {
            return this.root;
        }
        if (this.rootDescendants == null) {
            return null;
        }

        for (List<TCContentGroup> descendants : this.rootDescendants.values() ) {
            for (TCContentGroup descendant : descendants) {
                if (name.equals(descendant.name)) {
                    return descendant;
                }
            }
        }

        return null;
    }

    // Finds child groups of "group" whose names contain the given string. "includeAll" determines
    // whether or not we want to recurse through all descendant groups and return _their_ names
    // as well.

    private List<TCContentGroup> internalFindChildrenOfGroup(TCContentGroup group, String name, boolean includeAll) {
        List<TCContentGroup> containing = new ArrayList<TCContentGroup>();

        if (group == null) {
            return containing;
        }

        // Only direct children are checked here; deeper levels come from the recursive call.
        List<TCContentGroup> children = this.getChildrenOfGroup(group, false);

        for (TCContentGroup child : children) {
            // Case-sensitive substring match; an empty name matches every child.
            if (child.name.contains(name)) {
                containing.add(child);
            }
            // Only folders (behaviour 0) are searched deeper. The recursive call goes through
            // findChildrenOfGroup, so each nested level is sorted before it is appended, and the
            // top-level sort then reorders the whole list.
            if (includeAll && child.behaviour == 0) {
                containing.addAll(this.findChildrenOfGroup(child, name, true));
            }
        }

        return containing;
    }

    /**
     * Results are ordered by edit distance from name, closest first. For name "HSK", a group named
     * "HSK 1" (distance 2) comes before "My HSK" (distance 3). Collections.sort is stable, so
     * groups with equal distances keep their traversal order.
     */
    public List<TCContentGroup> findChildrenOfGroup(TCContentGroup group, final String name, boolean includeAll) {
        List<TCContentGroup> containing = this.internalFindChildrenOfGroup(group, name, includeAll);

        Collections.sort(containing, new Comparator<TCContentGroup>() {

            @Override
            public int compare(TCContentGroup lhs, TCContentGroup rhs) {
                int lhsDistance = StringUtils.getLevenshteinDistance(name, lhs.name);
                int rhsDistance = StringUtils.getLevenshteinDistance(name, rhs.name);

                return Integer.valueOf(lhsDistance).compareTo(rhsDistance);
            }
        });

        return containing;
    }

    /**
     * Finds the first child list that contains group and returns a copy of it without group; a
     * group found in no list gets an empty list.
     */
    public List<TCContentGroup> getSiblingsOfGroup(TCContentGroup group) {
        List<TCContentGroup> siblings = new ArrayList<>();

        if (group == null || this.rootDescendants == null) {
            return siblings;
        }

        for (Map.Entry<Integer, List<TCContentGroup>> entry : this.rootDescendants.entrySet()) {
            List<TCContentGroup> descendants = entry.getValue();

            if (descendants.contains(group)) {
                siblings.addAll(descendants);
                // remove drops only the first element equal to group.
                siblings.remove(group);
                break;
            }
        }

        return siblings;
    }

    /**
     * Returns a new list, so callers can change it without touching rootDescendants; a group with
     * no entry in the map gets an empty list.
     */
    public List<TCContentGroup> getChildrenOfGroup(TCContentGroup group, boolean sort) {
        List<TCContentGroup> children = new ArrayList<TCContentGroup>();

        if (group == null) {
            return children;
        }
        if (this.rootDescendants == null) {
            return children;
        }

        List<TCContentGroup> descendants = this.rootDescendants.get(group.groupID);

        if (descendants == null) {
            return children;
        }

        children.addAll(descendants);

        if (sort) {
            // Orders by behaviour ascending, which puts folders (behaviour 0) first, then by name
            // ignoring case within the same behaviour.
            Collections.sort(children, new Comparator<TCContentGroup>() {

                @Override
                public int compare(TCContentGroup lhs, TCContentGroup rhs) {
                    int comparisonBehaviour = lhs.behaviour;
                    int selfBehaviour = rhs.behaviour;

                    if (comparisonBehaviour == selfBehaviour) {
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }

                    return comparisonBehaviour > selfBehaviour ? 1 : (comparisonBehaviour < selfBehaviour ? -1 : 0);
                }

            });
        }

        return children;
    }

    // behaviours is assumed NOT to be sorted
    public List<TCContentGroup> getDescendantsOfGroup(TCContentGroup group, int... behaviours) {
        // Sorts the varargs array in place so the recursive search can use binarySearch; an array
        // the caller passed explicitly is reordered.
        Arrays.sort(behaviours);

        return this.getDescendantsOfGroupWithSortedBehaviours(group, behaviours);
    }

    // behaviours must be sorted

    private List<TCContentGroup> getDescendantsOfGroupWithSortedBehaviours(TCContentGroup group, int... behaviours) {
        // Collects, depth first, every descendant whose behaviour is in behaviours; each child is
        // listed before its own descendants.
        List<TCContentGroup> list = new ArrayList<TCContentGroup>();

        // Only folders (behaviour 0) are searched; any other group yields an empty list, which
        // ends the recursion at that group.
        if (!(group.behaviour == 0 /* support searching lists as well? */)) {
            return list;
        }

        List<TCContentGroup> children = this.getChildrenOfGroup(group, false);

        for (TCContentGroup child : children) {
            // binarySearch returns a non-negative index only on a hit; for behaviours {1, 2}, a
            // child with behaviour 2 matches at index 1.
            if (Arrays.binarySearch(behaviours, child.behaviour) > -1) {
                list.add(child);
            }

            List<TCContentGroup> grandDescendants = this.getDescendantsOfGroupWithSortedBehaviours(child, behaviours);
            list.addAll(grandDescendants);
        }

        return list;
    }

    //
    // Getting content groups for content and vice-versa.
    //


    public int[] getUniqueContentIDsInGroupAndItsDescendants(TCPlatformContext context, TCContentGroup group) {
        // A null group yields an empty array; otherwise this is the one-group case of the varargs
        // method.
        if (group == null) {
            return new int[0];
        }

        return getUniqueContentIDsInGroupsAndTheirDescendants(context, group);
    }

    /**
     * Each folder is replaced by all of its descendants with behaviour 1 or 2, and any non-folder
     * group is queried as given. The combined list is then read from the contents file one group
     * at a time.
     */
    public int[] getUniqueContentIDsInGroupsAndTheirDescendants(TCPlatformContext context, TCContentGroup... groups) {
        if (groups == null) {
            return new int[0];
        }

        List<TCContentGroup> queryGroups = new ArrayList<TCContentGroup>();

        for (TCContentGroup group : groups) {
            if (group.behaviour == 0) {
                queryGroups.addAll(this.getDescendantsOfGroup(group, 1, 2));
            } else {
                queryGroups.add(group);
            }
        }

        return getUniqueContentIDsInLists(context, queryGroups);
    }

    /**
     * Seeks each group's line in a single contents stream, rewinding after every group, and
     * collects word IDs in a TCIntSet, so an ID held by several groups appears once. Folders are
     * skipped because they have no content line.
     */
    public int[] getUniqueContentIDsInLists(TCPlatformContext context, List<TCContentGroup> groups) {
        int groupsLength = groups.size();

        if (groupsLength == 0) {
            return new int[0];
        }

        TCIntSet set = new TCIntSet(INITIAL_ARRAY_SIZE);

        TCInputStream reader = null;

        int contentsLength;

        try {
            reader = new TCInputStream(this.openContentsInputStream(context), true);
            // The byte length is narrowed to int for the seek helper.
            contentsLength = (int)this.getContentsLength(context);

            for (TCContentGroup group : groups) {
                if (group.behaviour == 0) {
                    continue;
                }

                // After a successful seek, the first int read is the group ID itself and is
                // discarded. Word IDs follow until a negative value, which the loop treats as the
                // end of the line, or until end of file.
                if (TCFileUtils.seekEncodedIntInInputStream(group.groupID, reader, SPACE, NEW_LINE, 2, contentsLength)) {
                    try {
                        int groupIDDuplicate = reader.readEncodedInt(SPACE);
                        int ID;
                        while ((ID = reader.readEncodedInt(SPACE)) >= 0) {
                            set.set(ID);
                        }
                    } catch (EOFException e) {
                        // do nothing
                    }
                }

                // jump back for the next search
                reader.reset();
            }
        } catch (IOException e) {
            // Any I/O failure discards the partial set and returns an empty array.
            TCPlatformLog.e(LOG_TAG, "<< EXCEPTION SEARCHING FOR GROUP CONTENTS: " + e + " >>");

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // do nothing
                }
            }

            return new int[0];
        }

        try {
            reader.close();
        } catch (Exception e) {
            // do nothing
        }

        return set.intArray();
    }

    // Should be the only way that contents are obtained for display! If this method fails then
    // just return null.
    public List<TCAbstractContent> getContentsOfGroup(TCPlatformContext context, TCContentGroup group) {
        // A null group gives null, and a folder or a group with no line in the contents file gives
        // an empty list; only an I/O failure gives null.
        if (group == null) {
            return null;
        }

        List<TCAbstractContent> contents = new ArrayList<TCAbstractContent>();

        if (group.behaviour == 0) {
            TCPlatformLog.w(LOG_TAG, "[[ FOLDER NEVER CONTAINS CONTENT ]]");
            return contents;
        }

        TCInputStream reader = null;

        int contentsLength;

        try {
            reader = new TCInputStream(this.openContentsInputStream(context), true);
            contentsLength = (int)this.getContentsLength(context);

            // After a hit, the group ID token is read and discarded, then word IDs are buffered
            // until a negative value is read.
            if (TCFileUtils.seekEncodedIntInInputStream(group.groupID, reader, SPACE, NEW_LINE, 2, contentsLength)) {
                int[] ID_list = array();
                int ID_listLength = ID_list.length;
                int groupIDDuplicate;
                int ID;
                int ID_listIndex = 0;
                try {
                    groupIDDuplicate = reader.readEncodedInt(SPACE);
                    while ((ID = reader.readEncodedInt(SPACE)) >= 0) {
                        // The buffer grows before the write that would overflow it. With 50 slots,
                        // the 51st ID (index 50, newIndex 51) doubles the buffer to 100.
                        int newIndex = ID_listIndex + 1;

                        if (newIndex > ID_listLength) {
                            ID_list = biggerArray(ID_list);
                            ID_listLength = ID_list.length;
                        }

                        ID_list[ID_listIndex] = ID;
                        ID_listIndex = newIndex;
                    }
                } catch (EOFException e) {
                    // End of file also ends the ID list; the IDs already buffered are still used.
                    e.printStackTrace();
                }

                // ID_listIndex is the count of filled slots, so the subclass ignores the unused
                // tail of the buffer.
                this.addContentsForIDs(ID_list, ID_listIndex, contents);
            }
        } catch (IOException e) {
            TCPlatformLog.e(LOG_TAG, "<< EXCEPTION SEARCHING FOR GROUP CONTENTS IN STORE " + this + ": " + e + " >>");

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // do nothing
                }
            }

            return null;
        }

        try {
            reader.close();
        } catch (Exception e) {
            // do nothing
        }

        return contents;
    }

    /**
     * Finds one parent per group and collects them in a HashSet, so a shared parent appears once;
     * a group with no parent adds null.
     */
    public Set<TCContentGroup> getParentsOfGroups(List<? extends TCContentGroup> groups) {
        Set<TCContentGroup> result = new HashSet<TCContentGroup>();

        for (TCContentGroup group : groups) {
            TCContentGroup parent = this.getParentOfGroup(group);

            result.add(parent);
        }

        return result;
    }

    /**
     * Scans every child list for group and turns that list's key back into a group. Returns null
     * when group is in no list or when the key matches no known group. rootDescendants must be
     * non-null.
     */
    public TCContentGroup getParentOfGroup(TCContentGroup group) {
        for (Map.Entry<Integer, List<TCContentGroup>> entry : this.rootDescendants.entrySet() ) {
            List<TCContentGroup> descendants = entry.getValue();

            if (descendants.contains(group)) {
                return this.getGroupWithID(entry.getKey());
            }
        }

        return null;
    }

    public boolean assignGroupToParent(TCPlatformContext context, TCContentGroup group, TCContentGroup targetParent, boolean uniquifyName, boolean commit) {
        // Adds the group at the end of the target's children, since first is false.
        return this.assignGroupToParent(context, group, targetParent, uniquifyName, false, commit);
    }

    /**
     * Moves group under targetParent. It is removed from every other parent's list and added once
     * to the target's list, optionally renamed to avoid a name clash there and optionally placed
     * first. With commit set, the result is that of the structure write.
     */
    public boolean assignGroupToParent(TCPlatformContext context, TCContentGroup group, TCContentGroup targetParent, boolean uniquifyName, boolean first, boolean commit) {
        // A group cannot become its own parent; nothing changes.
        if (group.equals(targetParent)) {
            return false;
        }

        Set<Map.Entry<Integer, List<TCContentGroup>>> entries = this.rootDescendants.entrySet();

        int targetGroupID = targetParent.groupID;

        boolean foundTarget = false;
        boolean assigned = false;

        for (Map.Entry<Integer, List<TCContentGroup>> entry : entries) {
            List<TCContentGroup> descendants = entry.getValue();
            int parentGroupID = entry.getKey();

            if (parentGroupID == targetGroupID) {
                // Adds group only when it is not already a child of the target; an existing child
                // is at most moved to the front.
                if (!assigned && !descendants.contains(group)) {
                    if (uniquifyName) {
                        // Tries the plain name, then the name plus " 2", " 3" and so on up to 999,
                        // comparing case-insensitively with the target's current children. With
                        // siblings "Verbs" and "verbs 2", a group named "Verbs" becomes "Verbs 3".
                        // If all 999 names clash, the name is left unchanged.
                        for (int count = 1; count < 1000 /* sanity check */; ++count) {
                            String potentialName = group.name + (count == 1 ? "" : " " + count);
                            boolean failsInSiblings = false;

                            for (TCContentGroup checkGroup : descendants) {
                                if (potentialName.equalsIgnoreCase(checkGroup.name)) {
                                    failsInSiblings = true;
                                    break;
                                }
                            }

                            if (!failsInSiblings) {
                                group.name = potentialName;
                                break;
                            }
                        }
                    }

                    if (first) {
                        descendants.add(0, group);
                    } else {
                        descendants.add(group);
                    }

                    foundTarget = true;
                    assigned = true;
                } else {
                    // Already a child: with first set it is moved to index 0, otherwise its
                    // position is kept.
                    if (!assigned && first) {
                        descendants.remove(group);
                        descendants.add(0, group); // quick hack: remove and put to front if it exists; should just check index instead
                    }
                    foundTarget = true;
                }
            } else if (descendants.contains(group)) {
                descendants.remove(group);
            }
        }

        // A target with no child list yet gets a new one holding only group; it has no other
        // children, so no renaming is needed.
        if (!foundTarget) {
            List<TCContentGroup> descendants = new ArrayList<TCContentGroup>();
            descendants.add(group);

            this.rootDescendants.put(targetGroupID, descendants);
        }

        // Without commit, the change lives only in memory until a later writeStructure.
        if (commit) {
            try {
                return this.writeStructure(context);
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Turns a group-to-contents map into a map from group ID to an exact-length array of word IDs.
     * A null map gives an empty map, groups with empty content lists are left out, and a null
     * group key is logged and skipped.
     */
    private HashMap<Integer, int[]> IDHashMapFromAssignments(HashMap<TCContentGroup, List<TCAbstractContent>> assignments) {
        HashMap<Integer, int[]> IDhashMap = new HashMap<Integer, int[]>();

        if (assignments != null) {
            Set<Map.Entry<TCContentGroup, List<TCAbstractContent>>> assignmentsEntries = assignments.entrySet();

            // Pile the word IDs of each group's contents into the hash map, keyed by group ID.

            for (Map.Entry<TCContentGroup, List<TCAbstractContent>> entry : assignmentsEntries) {
                // Same grow-by-doubling buffer as in getContentsOfGroup.
                int[] IDs = array();
                int IDs_length = IDs.length;
                int IDs_index = 0;

                List<TCAbstractContent> contents = entry.getValue();

                for (TCAbstractContent content : contents) {
                    int newIndex = IDs_index + 1;

                    if (newIndex > IDs_length) {
                        IDs = biggerArray(IDs);
                        IDs_length = IDs.length;
                    }

                    // the group ID comes from the supplied content group, not from the content
                    IDs[IDs_index] = content.wordID;
                    IDs_index = newIndex;
                }

                if (IDs_index > 0) {
                    TCContentGroup group = entry.getKey();
                    if (group != null) {
                        // arrayCopy trims the buffer, so the array length equals the number of
                        // contents.
                        IDhashMap.put(group.groupID, arrayCopy(IDs, IDs_index));
                    } else {
                        TCPlatformLog.w(LOG_TAG, "[[ WARNING: NULL GROUP ASSIGNMENT! ]]");
                    }
                }
            }
        }

        return IDhashMap;
    }

    /**
     * Writes one contents line: the group ID, then each word ID, each followed by SPACE, then
     * NEW_LINE. For group 7 and IDs {3, 5}, the tokens are 7, 3, 5 in that order.
     */
    private void writeContentGroupWithContents(TCOutputStream writer, int groupID, int[] IDs) throws IOException {
        writer.writeEncodedInt(groupID);
        writer.writeByte(SPACE);

        for (int ID : IDs) {
            writer.writeEncodedInt(ID);
            writer.writeByte(SPACE);
        }

        writer.writeByte(NEW_LINE);
    }

    /**
     * Returns the first direct child of root with behaviour 2, or null when there is no root or no
     * such child.
     */
    public TCContentGroup getDefaultList() {
        TCContentGroup own = this.root;

        if (own == null) {
            return null;
        }

        List<TCContentGroup> children = this.getChildrenOfGroup(own, false);

        for (TCContentGroup child : children) {
            if (child.behaviour == 2) {
                return child;
            }
        }

        return null;
    }

    // Returns a list of all (or only non-default if "includeDefaultList" is false) content groups containing at least
    // one of the content objects in "contents".

    public ArrayList<TCContentGroup> getGroupsContainingContents(TCPlatformContext context, List<TCAbstractContent> contents, boolean includeDefaultList) {
        // -1 stands for no excluded group, so nothing is skipped when includeDefaultList is true
        // or when there is no default list.
        int defaultListID = -1;
        if (!includeDefaultList) {
            TCContentGroup defaultList = this.getDefaultList();
            if (defaultList != null) {
                defaultListID = defaultList.groupID;
            }
        }

        ArrayList<TCContentGroup> result = new ArrayList<TCContentGroup>();

        TCInputStream reader = null;

        try {
            // Sorted for binarySearch; the whole contents file is scanned line by line instead of
            // seeking.
            int[] IDs = TCAbstractContent.wordIDsInList(contents);
            Arrays.sort(IDs);

            reader = new TCInputStream(this.openContentsInputStream(context), true);

            int groupID;

            int wordIDDuplicate = reader.readEncodedInt(SPACE);   // skip the version number
            int wordID;

            // The outer loop reads one group ID per line. It ends on a negative value or on the
            // IOException at end of file, which the catch absorbs, so a read failure returns the
            // groups found so far.
            while ((groupID = reader.readEncodedInt(SPACE)) >= 0) {
                if (!includeDefaultList && groupID == defaultListID) {
                    // The excluded default list's words are read through and ignored.
                    while ((wordID = reader.readEncodedInt(SPACE)) >= 0) { }
                } else {
                    while ((wordID = reader.readEncodedInt(SPACE)) >= 0) {
                        // A group is added once for each matching word on its line, so a group
                        // holding two of the words appears twice in the result.
                        if (Arrays.binarySearch(IDs, wordID) > -1) {
                            TCContentGroup group = this.getGroupWithID(groupID);
                            if (group != null) {
                                result.add(group);
                            } else {
                                TCPlatformLog.w(LOG_TAG, "Non-existent group: " + groupID + " (" + TCStringUtils.encodedStringFromInt(groupID) + ")");
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // do nothing
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                // do nothing
            }
        }

        return result;
    }

    /**
     * Always excludes the default list; the handler receives the groups when the task completes.
     */
    public void getGroupsContainingContentAsync(TCPlatformContext context, TCAbstractContent content, ContentGroupsHandler handler) {
        LoadContentGroupsContainingContentAsyncTask task = new LoadContentGroupsContainingContentAsyncTask(this, context, content, handler);
        task.executeInParallel();
    }

    static class LoadContentGroupsContainingContentAsyncTask extends TCPlatformAsyncTask<Void, Void, List<TCContentGroup>> {
        final TCFileBackedStore store;
        final TCPlatformContext context;
        final ContentGroupsHandler handler;
        final TCAbstractContent content;

        LoadContentGroupsContainingContentAsyncTask(TCFileBackedStore storeIn, TCPlatformContext contextIn, TCAbstractContent contentIn, ContentGroupsHandler handlerIn) {
            store = storeIn;
            context = contextIn;
            content = contentIn;
            handler = handlerIn;
        }

        @Override
        protected List<TCContentGroup> doInBackground(Void... params) {
            // includeDefaultList is fixed to false here.
            return this.store.getGroupsContainingContent(context, content, false);
        }

        @Override
        protected void onPostExecute(List<TCContentGroup> groups) {
            this.handler.onComplete(groups);
        }
    }

    public interface ContentGroupsHandler {
        public void onComplete(List<TCContentGroup> groups);
    }

    /**
     * Same full-file scan as getGroupsContainingContents, but for a single word ID; unknown group
     * IDs are skipped without logging.
     */
    public ArrayList<TCContentGroup> getGroupsContainingContent(TCPlatformContext context, TCAbstractContent content, boolean includeDefaultList) {
        int defaultListID = -1;
        if (!includeDefaultList) {
            TCContentGroup defaultList = this.getDefaultList();
            if (defaultList != null) {
                defaultListID = defaultList.groupID;
            }
        }

        ArrayList<TCContentGroup> result = new ArrayList<TCContentGroup>();

        TCInputStream reader = null;

        try {
            int wordID = content.wordID;

            reader = new TCInputStream(this.openContentsInputStream(context), true);

            int groupID;

            int wordIDDuplicate = reader.readEncodedInt(SPACE);   // skip the version number
            int readWordID;

            while ((groupID = reader.readEncodedInt(SPACE)) >= 0) {
                if (!includeDefaultList && groupID == defaultListID) {
                    while ((readWordID = reader.readEncodedInt(SPACE)) >= 0) { }
                } else {
                    while ((readWordID = reader.readEncodedInt(SPACE)) >= 0) {
                        // A group is added once for each time the word appears on its line.
                        if (readWordID == wordID) {
                            TCContentGroup group = this.getGroupWithID(groupID);
                            if (group != null) {
                                result.add(group);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // do nothing
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                // do nothing
            }
        }

        return result;
    }

    // Puts the contents into exactly the given groups: they are added to the given groups that
    // don't hold them yet and removed from all other groups that hold them.
    public synchronized boolean assignContentsExclusively(TCPlatformContext context, List<TCAbstractContent> contentsIn, List<TCContentGroup> excludeGroups) {
        // assign collects, for each target group, the contents it does not hold yet; remove
        // collects, for each other group holding them, the contents to drop. Both maps are
        // complete before any write, then applied in one assignContents rewrite.
        HashMap<TCContentGroup, List<TCAbstractContent>> assign = new HashMap<TCContentGroup, List<TCAbstractContent>>();
        HashMap<TCContentGroup, List<TCAbstractContent>> remove = new HashMap<TCContentGroup, List<TCAbstractContent>>();

        for (TCAbstractContent content : contentsIn) {
            // includeDefaultList is true so that the default list can also be a group the content
            // is removed from when it is not a target.
            List<TCContentGroup> oldGroups = this.getGroupsContainingContent(context, content, true);

            // With excludeGroups null, nothing is added and every content is removed from every
            // group that holds it.
            if (excludeGroups != null) {
                for (TCContentGroup excludeGroup : excludeGroups) {
                    if (!oldGroups.contains(excludeGroup)) {
                        List<TCAbstractContent> groupContents = assign.get(excludeGroup);
                        if (groupContents == null) {
                            groupContents = new ArrayList<TCAbstractContent>();
                            assign.put(excludeGroup, groupContents);
                        }

                        groupContents.add(content);
                    }
                }
            }

            for (TCContentGroup oldGroup : oldGroups) {
                // Targets that already hold the content are left alone.
                if (excludeGroups != null && excludeGroups.contains(oldGroup)) {
                    continue;
                }

                List<TCAbstractContent> groupContents = remove.get(oldGroup);
                if (groupContents == null) {
                    groupContents = new ArrayList<TCAbstractContent>();
                    remove.put(oldGroup, groupContents);
                }

                groupContents.add(content);
            }
        }

        return this.assignContents(context, assign, remove);
    }

    // This copies everything and creates a brand new file from ground zero. Following this call,
    // contentsFile should contain the updated contents.
    public synchronized boolean assignContents(TCPlatformContext context, HashMap<TCContentGroup, List<TCAbstractContent>> assign, HashMap<TCContentGroup, List<TCAbstractContent>> remove) {
        // Only the case where both maps are null is rejected; empty maps still rewrite the file.
        if (assign == null && remove == null) {
            return false;
        }

        HashMap<Integer, int[]> assignHashMap = this.IDHashMapFromAssignments(assign);
        HashMap<Integer, int[]> removeHashMap = this.IDHashMapFromAssignments(remove);

        // TreeSet iterates group IDs in ascending order, which the merge below uses to place new
        // groups among the existing lines.
        Set<Integer> assignSet = new TreeSet<Integer>(assignHashMap.keySet());
        Set<Integer> removeSet = new TreeSet<Integer>(removeHashMap.keySet());

        //
        // At this point, both maps hold the word IDs per group. A temporary contents file is
        // written: groups passed in for addition and/or removal are rewritten, all others are
        // either copied untouched, or it's their first appearance in the file.

        HashMap<Integer, Integer> groupsToCount = new HashMap<Integer, Integer>();

        // The temporary output sits in the platform's "private" directory and replaces the
        // contents file only once it is complete.
        File tempFile = new File(context.getDir("private", 0), "contents.temp");
        TCInputStream reader = null;
        TCOutputStream writer = null;

        try {
            writer = new TCOutputStream(new FileOutputStream(tempFile), true);

            // A missing or unreadable contents file is not an error here; the merge loop is
            // skipped and every assigned group is written fresh at the end.
            try {
                reader = new TCInputStream(this.openContentsInputStream(context), true);
            } catch (Exception e) {
                reader = null;
            }

            writer.writeEncodedInt(version);
            writer.writeByte(SPACE);

            List<Integer> groupIDListToWrite = new ArrayList<Integer>();

            if (reader != null) {
                try {
                    // jump past the version number
                    int groupIDStub = reader.readEncodedInt(SPACE);
                    int existingWordIDWritten;

                    // ends with an EOFException
                    while (true) {
                        int groupID = reader.readEncodedInt(SPACE);

                        for (Integer newGroupID : assignSet) {
                            if (newGroupID >= groupID) {
                                break;
                            }

                            groupIDListToWrite.add(newGroupID);
                        }

                        for (Integer newGroupID : groupIDListToWrite) {
                            int[] newWordIDsToWrite = assignHashMap.get(newGroupID);
                            this.writeContentGroupWithContents(writer, newGroupID, newWordIDsToWrite);
                            groupsToCount.put(newGroupID, newWordIDsToWrite.length);
                        }

                        // Groups just written are removed from assignSet so they are not written
                        // again at a later line or at the end.
                        assignSet.removeAll(groupIDListToWrite);
                        groupIDListToWrite.clear();

                        int[] assignWordIDs = assignHashMap.get(groupID);
                        int[] removeWordIDs = removeHashMap.get(groupID);

                        writer.writeEncodedInt(groupID);
                        writer.writeByte(SPACE);

                        if (removeWordIDs != null || assignWordIDs != null) {
                            if (removeWordIDs != null) {
                                // Sorted in place so binarySearch can be used on the existing IDs.
                                Arrays.sort(removeWordIDs);
                                removeSet.remove(groupID);
                            }
                            if (assignWordIDs != null) {
                                Arrays.sort(assignWordIDs);
                                assignSet.remove(groupID);
                            }

                            int count = 0;
                            while ((existingWordIDWritten = reader.readEncodedInt(SPACE)) >= 0) {
                                if ((removeWordIDs == null || Arrays.binarySearch(removeWordIDs, existingWordIDWritten) <= -1) && (assignWordIDs == null || Arrays.binarySearch(assignWordIDs, existingWordIDWritten) <= -1)) {
                                    writer.writeEncodedInt(existingWordIDWritten);
                                    writer.writeByte(SPACE);
                                    ++count;
                                }
                            }

                            if (assignWordIDs != null) {
                                for (int newWordID : assignWordIDs) {
                                    writer.writeEncodedInt(newWordID);
                                    writer.writeByte(SPACE);
                                    ++count;
                                }
                            }

                            // The number of word IDs on the rewritten line later becomes the
                            // group's summary count.
                            groupsToCount.put(groupID, count);
                        } else {
                            // Unchanged lines are copied byte for byte up to the line end; the
                            // NEW_LINE written below closes the line, and a negative byte also
                            // stops the copy.
                            while (true) {
                                byte b = reader.readByte();
                                if (b < 0 || b == NEW_LINE) {
                                    break;
                                } else {
                                    writer.writeByte(b);
                                }
                            }
                        }

                        writer.writeByte(NEW_LINE);
                    }
                } catch (EOFException e) {
                    // end of the existing contents
                }
            }

            // This works whether or not we entered the loop above. If not, then all groups
            // to assign are written here.
            for (Integer groupID : assignSet) {
                // Assigned groups with IDs above every existing line, or all of them when there
                // was no contents file, are appended here.
                int[] wordIDs = assignHashMap.get(groupID);
                this.writeContentGroupWithContents(writer, groupID, wordIDs);
                groupsToCount.put(groupID, wordIDs.length);
            }
        } catch (IOException e) {
            // Any read or write failure closes both streams, deletes the temporary file and
            // returns false, leaving the contents file as it was.
            e.printStackTrace();

            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {
                // do nothing
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                // do nothing
            }
            tempFile.delete();
            return false;
        }

        // Reached only when the temp file was written in full; a null reader throws here and is
        // swallowed after the writer is closed.
        try {
            writer.flush();
            writer.close();

            reader.close();
        } catch (Exception e) {
            // do nothing
        }

        // The old contents file is deleted and the temporary file is renamed into its place.
        File contentsFile = this.getWritableContentsFileOrNull(context);

        contentsFile.delete();
        tempFile.renameTo(contentsFile);

        // Summary counts are updated in memory for each written group that still exists in the
        // tree, then the structure is saved. A failed structure write does not change the true
        // result.
        if (groupsToCount.size() > 0) {
            Set<Integer> groupIDs = groupsToCount.keySet();
            for (Integer groupID : groupIDs) {
                TCContentGroup group = this.getGroupWithID(groupID);
                if (group == null) {
                    // not clear why this would fail
                    continue;
                }
                group.summaryCount = groupsToCount.get(groupID);
            }

            try {
                this.writeStructure(context);
            } catch (IOException e) {
                // ignore
            }
        }

        return true;
    }

    /**
     * Largest group ID among root and all children, or 0 before any structure has been read.
     */
    public int getMaximumGroupID() {
        if (this.root == null) {
            return 0;
        }

        int maximum = this.root.groupID;

        Set<Map.Entry<Integer, List<TCContentGroup>> > entries = this.rootDescendants.entrySet();
        for (Map.Entry<Integer, List<TCContentGroup>> entry : entries) {
            List<TCContentGroup> list = entry.getValue();
            for (TCContentGroup group : list) {
                if (group.groupID > maximum) {
                    maximum = group.groupID;
                }
            }
        }

        return maximum;
    }

    /**
     * The name is changed in memory before the write, so it stays changed even if the write fails
     * and false is returned.
     */
    public boolean renameGroup(TCPlatformContext context, TCContentGroup group, String newName) {
        group.name = newName;

        try {
            return this.writeStructure(context);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Refuses a group that still has children; otherwise drops the group's own entry in the map
     * and removes it from every parent list, in memory only.
     */
    private boolean removeGroupFromStructure(TCContentGroup group) {
        // disallow removal if group contains children
        if (this.getChildrenOfGroup(group, false).size() > 0) {
            return false;
        }

        this.rootDescendants.remove(group.groupID);

        Set<Map.Entry<Integer, List<TCContentGroup>> > entries = this.rootDescendants.entrySet();
        for (Map.Entry<Integer, List<TCContentGroup>> entry : entries) {
            List<TCContentGroup> list = entry.getValue();
            list.remove(group);
        }

        return true;
    }

    /**
     * Only a proper descendant of root can be deleted. The group leaves the structure first. Its
     * word IDs are then removed from its contents line through assignContents, which also saves
     * the structure; a group with no contents only has the structure saved.
     */
    public boolean deleteGroup(TCPlatformContext context, TCContentGroup group) {
        if (this.root == null || group.equals(this.root) || !this.isGroupDescendedFrom(group, this.root)) {
            return false;
        }

        if (!this.removeGroupFromStructure(group)) {
            return false;
        }

        // getContentsOfGroup needs only the group's ID and behaviour, so it still works after the
        // group has left the tree; a folder gives an empty list here.
        List<TCAbstractContent> oldContents = this.getContentsOfGroup(context, group);

        if (oldContents == null || oldContents.size() == 0) {
            try {
                return this.writeStructure(context);
            } catch (IOException e) {
                // do nothing
                return false;
            }
        }

        HashMap<TCContentGroup, List<TCAbstractContent>> assignments = AssignmentHelper.manyToOne(oldContents, group);

        // assignContents cannot find this group with getGroupWithID and so skips its summary
        // count, but it still writes the structure, which saves the removal.
        return this.assignContents(context, null, assignments);
    }

    /**
     * Parses one structure line in the order group ID, parent ID, summary count, behaviour,
     * premium, icon index, name. Returns null when any of the first four fields is negative, and
     * lets EOFException and other I/O errors reach the caller.
     */
    public static TCPair<TCContentGroup, Integer> readContentGroupWithParentGroupID(TCInputStream reader, int defaultGroupType) throws IOException {
        int groupID = reader.readEncodedInt(SPACE);

        if (groupID < 0) {
            return null;
        }

        int parentGroupID = reader.readEncodedInt(SPACE);

        if (parentGroupID < 0) {
            return null;
        }

        int summaryCount = reader.readEncodedInt(SPACE);

        if (summaryCount < 0) {
            return null;
        }

        int displayBehaviour = reader.readEncodedInt(SPACE);

        if (displayBehaviour < 0) {
            return null;
        }

        // Only the value 1 means premium; any other value, negative ones included, means not
        // premium.
        boolean premium = (reader.readEncodedInt(SPACE) == 1);

        int iconIndex = reader.readEncodedInt(SPACE);

        // The name runs up to NEW_LINE, with 1000 passed as the length limit; a null read becomes
        // an empty name.
        String groupName = reader.readString(1000, NEW_LINE);

        if (groupName == null) {
            groupName = "";
        }

        TCPair<TCContentGroup, Integer> pair = new TCPair<TCContentGroup, Integer>(new TCContentGroup(defaultGroupType, groupID, displayBehaviour, iconIndex, summaryCount, groupName, premium), parentGroupID);

        return pair;
    }

    /**
     * Writes the fields in the order readContentGroupWithParentGroupID reads them; the name is
     * written as UTF-8 with no SPACE before its NEW_LINE.
     */
    public static void writeContentGroupWithParentGroupID(TCOutputStream writer, TCContentGroup group, int parentGroupID) throws IOException {
        writer.writeEncodedInt(group.getGroupID());
        writer.writeByte(SPACE);

        writer.writeEncodedInt(parentGroupID);
        writer.writeByte(SPACE);

        writer.writeEncodedInt(group.getSummaryCount());
        writer.writeByte(SPACE);

        writer.writeEncodedInt(group.getBehaviour());
        writer.writeByte(SPACE);

        writer.writeEncodedInt(group.isPremium() ? 1 : 0);
        writer.writeByte(SPACE);

        writer.writeEncodedInt(group.getIconIndex());
        writer.writeByte(SPACE);

        writer.writeUTF8(group.getName());

        writer.writeByte(NEW_LINE);
    }

    /**
     * Walks upward through getParentOfGroup starting at group's parent, so group never counts as
     * its own ancestor. For A under B under root, asking about root checks B, then root, and
     * returns true. Each step scans all child lists.
     */
    public boolean isGroupDescendedFrom(TCContentGroup group, TCContentGroup... possibleAncestors) {
        while (true) {
            group = this.getParentOfGroup(group);

            if (group == null) {
                break;
            }

            for (TCContentGroup possibleAncestor : possibleAncestors) {
                if (group.equals(possibleAncestor)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null group is never root.
     */
    public boolean isGroupRoot(TCContentGroup group) { return (group != null && group.equals(this.root)); }

    public boolean isGroupDescendedFromRoot(TCContentGroup group) {
        // Root itself gives false, because the walk starts at its parent.
        return this.isGroupDescendedFrom(group, this.root);
    }
}
