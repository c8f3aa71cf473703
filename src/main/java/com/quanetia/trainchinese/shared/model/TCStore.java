package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformContext;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Interface for a store of content.
 */
public interface TCStore {
    /**
     * Builds the content-to-group maps passed to {@code assignContents}.
     */
    public static class AssignmentHelper {
        /**
         * Maps a single content to a single group.
         */
        public static HashMap<TCContentGroup, List<TCAbstractContent>> oneToOne(TCAbstractContent content, TCContentGroup group) {
            // The list is freshly allocated, so the caller may add to it without affecting the
            // argument; a null content is still stored as the single element.
            List<TCAbstractContent> contentAsList = new ArrayList<>(1);
            contentAsList.add(content);
            HashMap<TCContentGroup, List<TCAbstractContent>> map = new HashMap<>();
            map.put(group, contentAsList);
            return map;
        }
        
        
        /**
         * Maps several contents to a single group.
         */
        public static HashMap<TCContentGroup, List<TCAbstractContent>> manyToOne(List<TCAbstractContent> contents, TCContentGroup group) {
            // The caller's list is stored as is, not copied, so later changes to it show up in the
            // map and in whatever consumes it.
            HashMap<TCContentGroup, List<TCAbstractContent>> map = new HashMap<>();
            map.put(group, contents);
            return map;
        }
        
        
        /**
         * Maps the same contents to each of several groups.
         */
        public static HashMap<TCContentGroup, List<TCAbstractContent>> manyToMany(List<TCAbstractContent> contentsToAssign, List<TCContentGroup> groupsToAssignTo) {
            // Every group key shares the very same list instance; modifying the list through one
            // group changes it for all of them.
            HashMap<TCContentGroup, List<TCAbstractContent>> map = new HashMap<>();
            
            // An empty group list yields an empty map; a group listed twice collapses into one
            // key, since HashMap keeps a single entry per key.
            for (TCContentGroup group : groupsToAssignTo) {
                map.put(group, contentsToAssign);
            }
            
            return map;
        }
    }
    
    /**
     * Supplies asset files by path, either as a directory, a byte length or a stream.
     */
    public interface AssetProvider {
        /**
         * Returns the directory of the given asset.
         */
        public File getAssetDir(String assetPath);
        
        
        /**
         * Get the length of the asset in bytes.
         */
        public long getAssetLength(String assetPath);
        
        
        /**
         * Opens the given asset and returns an input stream to it.
         * Caller should close the stream when finished.
         */
        public InputStream openAssetInputStream(String assetPath);
    }
    
    /**
     * Returns content with the specific ID, or null if there is no such content.
     */
    public TCAbstractContent getContentWithID(int wordID);
    
    
    /**
     * Returns content with the specified IDs, or an empty list if there are no matches.
     */
    public List<TCAbstractContent> getContentsWithIDs(int[] wordIDs);
    
    
    /**
     * Returns the group with the specified ID, or null if there is none.
     */
    public TCContentGroup getGroupWithID(int groupID);
    
    
    /**
     * Returns a list of contents in the given group.
     * At the moment we can't guarantee immutability of the collection returned, so changing it may result
     * in unpredictable behaviour.
     * @param ctx Application context, which may be needed to read from some implementations.
     */
    public List<TCAbstractContent> getContentsOfGroup(TCPlatformContext ctx, TCContentGroup group);
    
    
    /**
     * Get a list of all groups which the given content is directly the child of.
     * @param ctx Application context, which may be needed to read from some implementations.
     * @param includeVirtualLists Whether to consider virtual lists as immediate parents.
     */
    public ArrayList<TCContentGroup> getGroupsContainingContent(TCPlatformContext ctx, TCAbstractContent content, boolean includeVirtualLists);
    
    
    /**
     * Get a list of all groups which any of the given contents are directly the child of.
     * @param ctx Application context, which may be needed to read from some implementations.
     * @param includeVirtualLists Whether to consider virtual lists as immediate parents.
     */
    public ArrayList<TCContentGroup> getGroupsContainingContents(TCPlatformContext ctx, List<TCAbstractContent> content, boolean includeVirtualLists);
    
    
    /**
     * Get the parent of the requested group.
     */
    public TCContentGroup getParentOfGroup(TCContentGroup group);
    
    
    /**
     * Get the root group of the store.
     */
    public TCContentGroup getRoot();
    
    
    /**
     * Get the group which is the parent of all default lists.
     */
    public TCContentGroup getDefaultList();
    
    
    /**
     * Get a list of all children of the given group.
     * If manualOnly is set to true, this list will not include non-user-created lists.
     */
    public List<TCContentGroup> getChildrenOfGroup(TCContentGroup group, boolean manualOnly);
    
    
    /**
     * Get the maximum group ID currently in use.
     */
    public int getMaximumGroupID();
    
    
    /**
     * Use this to recurse downwards from a particular group.
     * @param group Group to get the descendants of
     * @param typesToIgnore Types of groups not to recurse into or return.
     */
    public List<TCContentGroup> getDescendantsOfGroup(TCContentGroup group, int... typesToIgnore);
    
    
    /**
     * Gives the group a new name.
     */
    public boolean renameGroup(TCPlatformContext ctx, TCContentGroup group, String newName);
    
    
    /**
     * Adds group to new parent.
     * @param ctx Application context, which may be needed to read from some implementations.
     * @param updateOldParentLastModified Whether or not to update the old parent's "last-modified" timestamp.
     * @param updateNewParentLastModified Whether or not to update the new parent's "last-modified" timestamp.
     */
    public boolean assignGroupToParent(TCPlatformContext ctx, TCContentGroup group, TCContentGroup newParent, boolean updateOldParentLastModified, boolean updateNewParentLastModified);
    
    
    /**
     * Assigns contents and children to groups.
     * @param ctx Application context, which may be needed to read from some implementations.
     * @param contentLocationsToAssignTo A HashMap with groups as keys and their future contents as values.
     * @param childLocationsToAssignTo A HashMap with groups as keys and their future children as values.
     */
    public boolean assignContents(TCPlatformContext ctx, HashMap<TCContentGroup, List<TCAbstractContent>> contentLocationsToAssignTo, HashMap<TCContentGroup, List<TCAbstractContent>> childLocationsToAssignTo);
    
    
    /**
     * Returns whether the group was deleted; the temporary store always returns false here.
     */
    public boolean deleteGroup(TCPlatformContext ctx, TCContentGroup group);
}
