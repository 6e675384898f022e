package com.belrafen.notes.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.belrafen.notes.R;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder, either read from a database row or built in memory. A value of -1 in rowId, mediaType,
 * bgColorIndex or parentId means the value is unset.
 */
public class Folder {

    private int rowId;
    private int colorIndex;
    private int noteCount;
    private String name;
    private String iconName;
    private String imagePath;
    private String mediaName;
    private int mediaType;
    private int bgColorIndex;
    private String initials;
    private int parentId;
    private List<Integer> subfolderIds;
    private int privateFlag;
    private int cachedIndent;

    /**
     * Reads columns by fixed position from 0 to 13, skipping 7, so the query that feeds this
     * cursor must keep that column order.
     */
    public Folder(Cursor c){
        rowId = -1;
        colorIndex = 0;
        noteCount = 0;
        iconName = "";
        imagePath = "";
        mediaType = -1;
        bgColorIndex = -1;
        initials = "";
        parentId = -1;
        subfolderIds = null;
        privateFlag = 0;
        cachedIndent = -1;

        rowId = c.getInt(0);
        name = c.getString(1);
        colorIndex = c.getInt(2);
        noteCount = c.getInt(3);
        // A negative stored note count is clamped to 0. The other constructors do not clamp.
        if (noteCount < 0) noteCount = 0;
        iconName = c.getString(4);
        imagePath = c.getString(5);
        mediaType = c.getInt(6);
        initials = c.getString(8);
        bgColorIndex = c.getInt(9);
        parentId = c.getInt(10);

        // The stored form is '|'-separated ints, as written by getSubfolderIdsKey. For example,
        // "|3|7|" gives [3, 7]. The empty pieces around the outer separators are skipped. A null
        // or empty column leaves subfolderIds null.
        String subfolderIdString = c.getString(11);
        if (subfolderIdString != null && !subfolderIdString.isEmpty()){
            String[] split = subfolderIdString.split("\\|");
            subfolderIds = new ArrayList<>(split.length);
            for (String s : split){
                if (!s.isEmpty()){
                    // Throws NumberFormatException if a piece is not an integer.
                    subfolderIds.add(Integer.parseInt(s));
                }
            }
        }

        privateFlag = c.getInt(12);
        mediaName = c.getString(13);
    }

    public Folder(String name){
        rowId = -1;
        colorIndex = 0;
        noteCount = 0;
        iconName = "";
        imagePath = "";
        mediaType = -1;
        bgColorIndex = -1;
        initials = "";
        parentId = -1;
        subfolderIds = null;
        privateFlag = 0;
        cachedIndent = -1;
        this.name = name;
        this.noteCount = 0;
    }

    public Folder(String name, int noteCount, int colorIndex){
        rowId = -1;
        this.colorIndex = 0;
        this.noteCount = 0;
        iconName = "";
        imagePath = "";
        mediaType = -1;
        bgColorIndex = -1;
        initials = "";
        parentId = -1;
        subfolderIds = null;
        privateFlag = 0;
        cachedIndent = -1;
        this.name = name;
        this.noteCount = noteCount;
        this.colorIndex = colorIndex;
    }

    public static int getFolderIconRes(){
        return R.drawable.ic_folders;
    }

    /**
     * The stored value is only ever 0 or 1 here, and isPrivate tests for 1.
     */
    public void setPrivate(boolean isPrivate) {
        this.privateFlag = 0;
        if (isPrivate){
            this.privateFlag++;
        }
    }

    public boolean hasSubfolderIds(){
        return subfolderIds != null;
    }

    public void setSubfolderIds(List<Integer> subfolderIds){
        this.subfolderIds = subfolderIds;
    }

    /**
     * Creates the list on first use. Negative ids and ids already present are ignored.
     */
    public void addSubfolderId(int id){
        if (subfolderIds == null){
            subfolderIds = new ArrayList<>(1);
        }
        if (id > -1 && !subfolderIds.contains(id)){
            subfolderIds.add(id);
        }
    }

    /**
     * Always leaves a non-null list, even if none existed before. Afterwards hasSubfolderIds is
     * true, although the list may be empty.
     */
    public void removeSubfolderId(int id){
        List<Integer> ids = new ArrayList<>();
        if (this.subfolderIds != null){
            for (int oldId : subfolderIds){
                if (oldId != id){
                    ids.add(oldId);
                }
            }
        }
        subfolderIds = ids;
    }

    /**
     * Requires the pack flag and a non-negative parentId.
     */
    public boolean isSubfolder(){
        return AppPreferences.hasSubfoldersPack && parentId > -1;
    }

    public int getPrivateValue() {
        return privateFlag;
    }

    public boolean isPrivate(){
        return privateFlag == 1;
    }

    /**
     * Unlike isSubfolder, any value other than -1 counts here.
     */
    public boolean hasParent(){
        return AppPreferences.hasSubfoldersPack && parentId != -1;
    }

    // Walks up the chain of linked folders, at most five levels deep.
    private int countNestedLevels(Folder folder, int level){
        if (level < 5 && folder.hasParent()){
            level++;
            level = countNestedLevels(
                    FolderCache.getFolder(folder.getParentId()), level);
        }
        return level;
    }

    /**
     * Computed once, then held in cachedIndent, where -1 means not computed yet. It is 0 when there
     * is no parent id. Later changes to parentId or the preferences do not recompute it. Depth is
     * also cached per rowId in FolderCache.
     */
    public int getNestingIndent(){
        if (cachedIndent == -1){
            cachedIndent = 0;
            if (hasParent()){
                int depth;
                if (FolderCache.hasCachedPosition(rowId)){
                    depth = FolderCache.getCachedPosition(rowId);
                } else {
                    depth = countNestedLevels(
                            FolderCache.getFolder(parentId), 1);
                    FolderCache.cachePosition(rowId, depth);
                }
                // Depth runs from 1 to 5, and each extra level shrinks the step by one dp. For
                // example, with dp15Px=45 and dp1Px=3, depth 3 gives 3 * (45 - 6) = 117.
                cachedIndent = depth * (
                        AppPreferences.dp15Px
                                - (depth-1) * AppPreferences.dp1Px);
            }
        }
        return cachedIndent;
    }

    /**
     * Builds a SQL condition excluding the subfolder ids. For example, [3, 7] gives "_id <> 3 AND
     * _id <> 7". It returns "" when there are none, so callers must not append it unconditionally.
     */
    public String getExclusionClause() {
        if (subfolderIds == null || subfolderIds.isEmpty()){
            return "";
        }
        StringBuilder output = new StringBuilder();
        for (int id : subfolderIds){
            if (output.length() > 0){
                output.append(" AND ");
            }
            output.append("_id")
                    .append(" <> ")
                    .append(id);
        }
        return output.toString();
    }

    /**
     * Produces the form the cursor constructor parses. For example, [3, 7] gives "|3|7|". It
     * returns "" when there are none.
     */
    public String getSubfolderIdsKey(){
        if (subfolderIds == null || subfolderIds.isEmpty()){
            return "";
        }
        StringBuilder output = new StringBuilder();
        output.append('|');
        for (int id : subfolderIds){
            output.append(id);
            output.append('|');
        }
        return output.toString();
    }

    public List<Integer> getSubfolderIds() {
        return subfolderIds;
    }

    public String getInitials() {
        return initials;
    }

    public boolean hasInitials(){
        return AppPreferences.hasFolderStylingPack
                && initials != null
                && !initials.isEmpty();
    }

    public int getBgColor(){
        // The result is -1 when there is no background color.
        return hasBgColor() ? NoteColors.getBgColor50(bgColorIndex) : -1;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean hasImagePath(){
        return AppPreferences.hasFolderStylingPack
                && imagePath != null
                && !imagePath.isEmpty();
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getFolderIcon(){
        return R.drawable.ic_folders;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean hasBgColor(){
        return bgColorIndex > -1;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getBgColorIndex() {
        return bgColorIndex;
    }

    public void setBgColorIndex(int bgColorIndex) {
        this.bgColorIndex = bgColorIndex;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public int getThemeColor(){
        int noteColor = NoteColors.getLabelColor(colorIndex);
        // Below API 21 or in dark theme, the 100-level background color is used instead of the
        // label color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || AppPreferences.nightMode)
            return NoteColors.getBgColor100(colorIndex);
        else
            return noteColor;
    }

    public int getColorLight(){
        return NoteColors.getLabelColor(colorIndex);
    }

    public int getFolderColor(){
        return NoteColors.getFolderColor(colorIndex);
    }

    public int getStrokeColor(){
        return NoteColors.getStrokeColor(colorIndex);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getMediaName() {
        return mediaName;
    }

    /**
     * Overwrites the value read from the cursor.
     */
    public String resolveMediaName(Context context){
        mediaName = MediaUtils.resolveNameByType(context, imagePath, mediaType);
        return mediaName;
    }
}
