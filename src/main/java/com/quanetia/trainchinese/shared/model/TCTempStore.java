/*
 * Keeps one flat list of contents under a single root group and answers TCStore queries against
 * that list alone. Every group lookup resolves only to that root, and both assignContents
 * overloads replace the whole list rather than merging into it. Methods that need a group
 * hierarchy return null, 0 or false and change nothing.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A temporary and minimal store of content, holding a single root group.
 */
public class TCTempStore implements TCStore {
    /**
     * getShared creates this on its first call and returns the same instance afterwards, whatever
     * context is passed later.
     */
    private static TCTempStore sharedTempStore;
    /**
     * getGroupWithID matches against this group's groupID, and getContentsOfGroup matches against
     * it with equals.
     */
    private TCContentGroup rootGroup = new TCContentGroup(3, 0, 1, 0, 0, null, false);
    /**
     * getContentsOfGroup returns this list itself, so a caller that changes the returned list
     * changes the store.
     */
    private ArrayList<TCAbstractContent> rootContents = new ArrayList<>();
    
    
    public static TCTempStore getShared(TCPlatformContext ctx) {
        if (sharedTempStore == null) sharedTempStore = new TCTempStore(ctx);
        return sharedTempStore;
    }
    
    private TCTempStore(TCPlatformContext ctx) { }
    
    public boolean assignContents(List<TCAbstractContent> contents) {
        // A null list leaves the current contents as they are, while an empty list clears them.
        if (contents == null) return false;
        
        rootContents.clear();
        rootContents.addAll(contents);
        return true;
    }
    
    @Override
    public TCAbstractContent getContentWithID(int wordID) {
        // This is a linear scan, so if two contents share a wordID the first one added wins.
        for (TCAbstractContent content : rootContents) {
            if (content.wordID == wordID) return content;
        }
        
        return null;
    }
    
    @Override
    public List<TCAbstractContent> getContentsWithIDs(int[] wordIDs) {
        // binarySearch needs a sorted array, and the caller's array is sorted in place here, so
        // the caller sees it reordered; for example {9, 2, 5} becomes {2, 5, 9}.
        Arrays.sort(wordIDs);
        
        ArrayList<TCAbstractContent> contents = new ArrayList<>();
        
        for (TCAbstractContent content : rootContents) {
            // A found ID gives an index of 0 or more and a missing one gives a negative value.
            // Results follow rootContents order, not the order of wordIDs.
            if (Arrays.binarySearch(wordIDs, content.wordID) > -1) contents.add(content);
        }
        
        return contents;
    }
    
    @Override
    public TCContentGroup getRoot() {
        return rootGroup;
    }
    
    @Override
    public TCContentGroup getGroupWithID(int groupID) {
        return groupID == rootGroup.groupID ? rootGroup : null;
    }
    
    @Override
    public List<TCAbstractContent> getContentsOfGroup(TCPlatformContext ctx, TCContentGroup group) {
        return group.equals(rootGroup) ? rootContents : null;
    }
    
    @Override
    public ArrayList<TCContentGroup> getGroupsContainingContent(TCPlatformContext ctx, TCAbstractContent content, boolean includeVirtualLists) {
        ArrayList<TCContentGroup> groups = new ArrayList<>();
        // includeVirtualLists has no effect because there is only one group, so the result is
        // either empty or the root alone.
        if (rootContents.contains(content)) groups.add(rootGroup);
        return groups;
    }
    
    @Override
    public ArrayList<TCContentGroup> getGroupsContainingContents(TCPlatformContext ctx, List<TCAbstractContent> contents, boolean includeVirtualLists) {
        ArrayList<TCContentGroup> groups = new ArrayList<>();
        for (TCAbstractContent content : contents) {
            if (rootContents.contains(content)) {
                groups.add(rootGroup);
                // Stopping at the first match keeps the root from being added once per matching
                // content.
                break;
            }
        }
        
        return groups;
    }
    
    // Replaces the root contents with all contents of the given map.
    @Override
    public boolean assignContents(TCPlatformContext ctx, HashMap<TCContentGroup, List<TCAbstractContent>> contents, HashMap<TCContentGroup, List<TCAbstractContent>> contentGroups) {
        // Group keys and the second map are ignored. With manyToMany, three contents mapped to two
        // groups add all six entries, so each content appears twice.
        rootContents.clear();
        for (Map.Entry<TCContentGroup, List<TCAbstractContent>> entry : contents.entrySet()) {
            rootContents.addAll(entry.getValue());
        }
        return true;
    }
    
    /* Unsupported methods */
    
    @Override public TCContentGroup getParentOfGroup(TCContentGroup group) { return null; }
    @Override public TCContentGroup getDefaultList() { return null; }
    @Override public List<TCContentGroup> getChildrenOfGroup(TCContentGroup group, boolean manualOnly) { return null; }
    @Override public int getMaximumGroupID() { return 0; }
    @Override public List<TCContentGroup> getDescendantsOfGroup(TCContentGroup group, int... typesToIgnore) { return null; }
    @Override public boolean renameGroup(TCPlatformContext ctx, TCContentGroup group, String newName) { return false; }
    @Override public boolean assignGroupToParent(TCPlatformContext ctx, TCContentGroup group, TCContentGroup newParent, boolean updateOldParentLastModified, boolean updateNewParentLastModified) {return false; }
    @Override public boolean deleteGroup(TCPlatformContext ctx, TCContentGroup group) { return false; }
}
