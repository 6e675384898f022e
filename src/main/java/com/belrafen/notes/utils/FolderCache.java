/*
 * Keeps an in-memory, process-wide copy of the folder rows loaded from the database: a list in
 * load order, a lookup by row id, a map from parent ids to child ids, and a cache of positions
 * keyed by note id. reload must run before anything else, because folders starts null and add,
 * update and remove all work on it. update, add and remove keep the list, the id lookup and the
 * children map in step. Changes to parent links clear the cached positions. Only reload is
 * synchronized.
 */
package com.belrafen.notes.utils;

import android.util.SparseArray;

import com.belrafen.notes.NotesDatabase;
import com.belrafen.notes.model.Folder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FolderCache {

    static SparseArray<Folder> foldersById = new SparseArray<>();
    static List<Folder> folders = null;
    // Child row ids grouped by the parent id they hang under
    private static Map<Integer, Set<Integer>> childrenByParent = new HashMap<>();
    private static Map<Integer, Integer> positionCache = new HashMap<>();

    /**
     * The new list and lookup are built locally and swapped into the static fields only after the
     * loop, so readers never see a half-filled lookup; childrenByParent, however, is replaced
     * before the loop and filled in place.
     */
    public static synchronized void reload(NotesDatabase db) {
        List<Folder> folders = db.getCategories((List) null, (String) null);
        SparseArray<Folder> foldersById = new SparseArray<>();
        childrenByParent = new HashMap<>();
        for (Folder folder : folders) {
            foldersById.put(folder.getRowId(), folder);
            if (folder.hasParent())
                addChild(folder.getParentId(), folder.getRowId());
        }
        FolderCache.folders = folders;
        FolderCache.foldersById = foldersById;
        positionCache.clear();
    }

    public static String getName(int _id) {
        // The id must be cached, since get returns null for an unknown id and this line then
        // throws.
        return foldersById.get(_id).getName();
    }

    public static void update(Folder folder) {
        // indexOfKey gives a negative index for a missing key, so a folder not yet cached goes to
        // the else branch and is added.
        if (foldersById.indexOfKey(folder.getRowId()) > -1) {
            // The cached instance is changed in place rather than replaced, so references already
            // held to it see the new values.
            Folder oldFolder = foldersById.get(folder.getRowId());
            oldFolder.setName(folder.getName());
            oldFolder.setColorIndex(folder.getColorIndex());
            oldFolder.setIconName(folder.getIconName());
            oldFolder.setImagePath(folder.getImagePath());
            oldFolder.setMediaType(folder.getMediaType());
            oldFolder.setInitials(folder.getInitials());
            oldFolder.setBgColorIndex(folder.getBgColorIndex());
            oldFolder.setPrivate(folder.isPrivate());

            // A changed parent id invalidates the children map and cached positions
            boolean invalidate = folder.getParentId() != oldFolder.getParentId();
            oldFolder.setParentId(folder.getParentId());
            // Store the updated folder in the id cache
            foldersById.put(folder.getRowId(), oldFolder);

            // Replace the folder in the list if its parent id changed
            if (invalidate) {
                int position = 0;
                // This is a linear search by row id; if nothing matches, position ends equal to
                // size and the list is left untouched.
                while (position < folders.size() && folders.get(position).getRowId() != oldFolder.getRowId()) {
                    position++;
                }
                if (position < folders.size()) {
                    folders.remove(position);
                    folders.add(position, oldFolder);
                }
                // Rebuild children map as the folder's parent group changed
                rebuildChildren();
                positionCache.clear();
            }

        } else {
            // add already records the parent link, and the second addChild puts the same id into a
            // set, so nothing is duplicated.
            add(folder);
            if (folder.hasParent())
                addChild(folder.getParentId(), folder.getRowId());
        }
    }

    public static boolean hasCachedPosition(int noteId) {
        return positionCache.containsKey(noteId);
    }

    public static int getCachedPosition(int noteId) {
        // The stored Integer is unboxed here, so callers must check hasCachedPosition first,
        // because a note id with no entry throws.
        return positionCache.get(noteId);
    }

    public static void cachePosition(int noteId, int position) {
        positionCache.put(noteId, position);
    }

    public static Folder getFolder(int _id) {
        if (foldersById.indexOfKey(_id) > -1) {
            return foldersById.get(_id);
        } else {
            // Fall back to the default folder, or a placeholder if missing
            Folder defaultFolder = foldersById.get(1);
            // The placeholder is never stored, so each miss while folder 1 is absent creates a new
            // object.
            if (defaultFolder == null) defaultFolder = new Folder("Error", 0 ,0);
            return defaultFolder;
        }
    }

    public static void add(Folder folder) {
        // reload must have run first, because folders is null until then.
        folders.add(folder);
        foldersById.put(folder.getRowId(), folder);
        if (folder.hasParent())
            addChild(folder.getParentId(), folder.getRowId());
    }

    public static void remove(Folder folder) {
        // Row ids of 1 and below are never removed, which keeps folder 1 available as the fallback
        // in getFolder.
        if (folder.getRowId() > 1) {
            // The cached instance for this id, not the argument, is what gets taken out of the
            // list.
            folders.remove(foldersById.get(folder.getRowId()));
            foldersById.remove(folder.getRowId());
            rebuildChildren();
            positionCache.clear();
        }
    }

    private static void rebuildChildren() {
        // The map is derived wholly from folders, so it must run after the list has been changed.
        childrenByParent = new HashMap<>();
        for (Folder folder : folders) {
            if (folder.hasParent())
                addChild(folder.getParentId(), folder.getRowId());
        }
    }

    private static void addChild(int parentId, int childId) {
        Set<Integer> children = childrenByParent.get(parentId);
        if (children == null) {
            // A parent's set is created when its first child arrives and is stored by the put
            // below.
            children = new HashSet<>();
        }
        children.add(childId);
        childrenByParent.put(parentId, children);
        // Any new parent link drops every cached position.
        positionCache.clear();
    }
}
