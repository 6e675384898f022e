/*
 * Holds one note as read from a database row: a title, text split into pages, groups of media uris
 * with matching media-type indices and names, and per-page mosaic codes, text styles and
 * separators, all keyed by page index in SparseArrays. The Cursor constructor splits the delimited
 * columns (pages on the page delimiter, items on '|') and derives pageCount, entryCount, paths,
 * indices, flagged and filledSlotCount from them. The serialized and joined getters turn those
 * arrays back into delimited strings, and buildCacheKey and resolveMediaNames use them too. The
 * setters allow building a note by hand, and the array setters also refresh the page-0 shortcut
 * fields. Folders come from FolderCache, with folder 1 used when none is known.
 */
package com.belrafen.notes.model;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.NoteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Note {
    private long rowId= 0;
    private String title= null;
    private String text= null;
    /**
     * Set only by the Cursor constructor: the full text with the page delimiters at the ends
     * removed and the inner ones turned into newlines.
     */
    private String summary= "";
    private String tagsRaw= null;
    /**
     * -1 means no folder id yet; getFolderId and getFolder both fall back to folder 1 in that
     * case.
     */
    private int folderId = -1;
    private Folder folder= null;
    /**
     * Filled lazily by getTags from tagNames, or directly by addTag.
     */
    private List<MediaSpec> tags = new ArrayList<>();
    /**
     * Cached result of splitting tagsRaw; see getTagNames.
     */
    private List<String> tagNames = new ArrayList<>();
    /**
     * The uri list of the first non-empty uri group, or an empty list. getFirstPath, getPathCount,
     * canSplit and buildCacheKey read it.
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Media-type indices of the first non-empty type group; getFirstMediaType reads its first
     * element.
     */
    private List<Integer> indices = new ArrayList<>();
    /**
     * Page index to the uris on that page. Pages without uris have no key, so key sets can have
     * gaps.
     */
    private SparseArray<List<String>> uriLists= new SparseArray<>();
    private SparseArray<List<Integer>> mediaTypes= new SparseArray<>();
    private SparseArray<List<String>> mediaNames= new SparseArray<>();
    private SparseArray<String> mosaicCodes= new SparseArray<>();
    /**
     * Page index to that page's text; text mirrors page 0.
     */
    private SparseArray<String> lines= new SparseArray<>();
    private SparseArray<String> separators= new SparseArray<>();
    private boolean locked = false;
    /**
     * Only grows as texts and uri groups are set or parsed, except through setPageCount. getBody,
     * the mosaic-code and text-style defaults, and the media-name fallback all loop up to it.
     */
    private int pageCount = 0;
    /**
     * In the Cursor constructor this is the total number of uris across all groups. setUriLists
     * instead sets it to the size of a single group.
     */
    private int entryCount = 0;
    /**
     * Number of media-type groups that hold at least one index; canSplit requires exactly 1.
     */
    private int filledSlotCount = 0;
    /**
     * Cached by getGroupKey the first time it computes an alphabetical section.
     */
    private String sectionLabel = null;
    private boolean pinned = false;
    private boolean archived = false;
    private String titleStyle = "";
    private String textStyle = "";
    private SparseArray<String> textStyles= new SparseArray<>();
    private long sortOrder= -1;
    /**
     * Set from the mediaType column scan in the Cursor constructor; a flagged note can never be
     * split by canSplit.
     */
    private boolean flagged= false;
    private boolean showImage= true;
    private boolean showTitle= true;
    private boolean showText= true;
    private boolean showTags= true;
    private boolean wrapContent= true;
    private String tagline = "";
    private String detail = "";
    private boolean selected= false;
    /**
     * Timestamp keys built by NoteUtils.toTimestampKey; getEndKey parses endKey again before
     * returning it.
     */
    private Long startKey;
    private Long endKey;
    /**
     * Null makes getTitleKey compute the key from the title when first asked.
     */
    private String titleKey= null;
    private String rawMediaNames= null;

    /**
     * Both keys are derived from time 0, with the flag chosen as in setDateKeys.
     */
    public Note() {
        startKey= com.belrafen.notes.utils.NoteUtils.toTimestampKey(0L, false);
        endKey= com.belrafen.notes.utils.NoteUtils.toTimestampKey(0L, true);
    }

    /**
     * Names are stored under the index of their block, so empty blocks leave gaps. For example, if
     * the split gives "a|b", "" and "c", the result is key 0 = [a, b] and key 2 = [c].
     */
    private void parseMediaNames(String mediaNamesRaw) {
        if (mediaNamesRaw != null && !mediaNamesRaw.isEmpty()) {
            int i = 0;
            for(String blockNames : com.belrafen.notes.utils.NoteUtils.splitByDelimiter(mediaNamesRaw, "\u21a9")) {
                if(blockNames!=null && !blockNames.isEmpty()) {
                    // String.split drops trailing empty names, so "a||" yields [a] while "a||b"
                    // yields [a, "", b].
                    String[] names= blockNames.split("\\|");
                    List<String> nameList = new ArrayList<>(names.length);
                    nameList.addAll(Arrays.asList(names));
                    this.mediaNames.put(i, nameList);
                }
                // i advances even for empty blocks, so mediaNames keys line up with page numbers.
                i++;
            }
        } else {
            // Without stored media names, each page gets one empty name per uri, which keeps
            // mediaNames the same size as uriLists.
            if (hasEntries()) {
                // Loops to pageCount rather than over uriLists, so pages without uris still get an
                // empty name list.
                for (int i = 0; i < pageCount; i++) {
                    List<String> existingUris = uriLists.get(i);
                    List<String> emptyNames = new ArrayList<>();

                    if(existingUris!=null) {
                        for (int j = 0; j < existingUris.size(); j++) {
                            emptyNames.add("");
                        }
                    }

                    mediaNames.put(i, emptyNames);
                }
            }
        }
    }

    /**
     * Returns null for a page with no stored text.
     */
    public String getLine(int idx) {
        return lines.get(idx);
    }

    /**
     * The given array is kept, not copied. pageCount can only grow here, and text becomes page 0,
     * or "" when page 0 is missing.
     */
    public void setLines(SparseArray<String> lines) {
        this.lines = lines;
        pageCount= Math.max(pageCount, lines.size());

        this.text = lines.get(0);
        if(this.text==null)
            this.text= "";
    }

    /**
     * Returns the stored list itself when present, so callers can change it. The [0] fallback is a
     * new list each call and is never stored.
     */
    public List<Integer> getIndexList(int idx) {
        List<Integer> list= null;
        if(mediaTypes!=null) {
            list= mediaTypes.get(idx);
        }
        if(list==null) {
            list = new ArrayList<>();
            list.add(0);
        }
        return list;
    }

    /**
     * The empty fallback list is new on each call and is not stored, so adding to it does not
     * change the note.
     */
    public List<String> getUriList(int idx) {
        List<String> list= null;
        if(uriLists!=null) {
            list= uriLists.get(idx);
        }
        if(list==null) {
            list = new ArrayList<>();
        }
        return list;
    }


    /**
     * Keeps the caller's array. paths becomes group 0, or otherwise the first non-empty group in
     * key order.
     */
    public void setUriLists(SparseArray<List<String>> uriLists) {
        this.uriLists = uriLists;
        pageCount= Math.max(pageCount, uriLists.size());
        this.paths = uriLists.get(0);
        if(this.paths==null) {
            this.paths= new ArrayList<>();
        } else {
            entryCount = this.paths.size();
        }
        // entryCount is only ever overwritten here, never summed. When group 0 is missing or
        // empty, it takes the size of the first non-empty group in ascending key order.
        if(entryCount==0) {
            for (int i = 0; i < uriLists.size(); i++) {
                int key = uriLists.keyAt(i);
                this.paths = uriLists.get(key);
                if (this.paths != null && !this.paths.isEmpty()) {
                    entryCount = this.paths.size();
                    break;
                }
            }
        }
    }

    /**
     * Only indices is refreshed. flagged and filledSlotCount, which canSplit reads, are left as
     * they were.
     */
    public void setMediaTypes(SparseArray<List<Integer>> mediaTypes) {
        this.mediaTypes = mediaTypes;
        this.indices = mediaTypes.get(0);
        if(this.indices==null) {
            this.indices= new ArrayList<>();
        }
    }

    /**
     * rawMediaNames is not updated, so hasRawMediaNames and buildCacheKey still see the value read
     * from the cursor.
     */
    public void setMediaNames(SparseArray<List<String>> mediaNames) {
        this.mediaNames = mediaNames;
    }

    public void setMosaicCodes(SparseArray<String> mosaicCodes) {
        this.mosaicCodes = mosaicCodes;
    }

    public void setSeparators(SparseArray<String> separators) {
        this.separators = separators;
    }

    /**
     * Overrides the derived count. getBody and the per-page loops use this value as given.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * Line breaks are normalized first, and any remaining newlines become spaces. The title key is
     * always rebuilt from the result, including for a null or empty title.
     */
    public void setTitle(String title) {
        if(title!=null && !title.isEmpty()) {
            title = com.belrafen.notes.utils.StorageHelper.normalizeLineBreaks(title, false)
                    .replace("\n", " ");
        }
        this.title = title;
        this.titleKey= com.belrafen.notes.utils.NoteUtils.makeNoteTitle(title);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public void setTagsRaw(String tagsRaw) {
        this.tagsRaw = tagsRaw;
    }

    public void setTitleStyle(String titleStyle) {
        this.titleStyle = titleStyle;
    }

    /**
     * textStyle mirrors page 0, or "" when page 0 has no style.
     */
    public void setTextStyles(SparseArray<String> textStyles) {
        this.textStyles = textStyles;
        this.textStyle= textStyles.get(0);
        if(this.textStyle==null) {
            this.textStyle= "";
        }
    }

    public void setDisplayFlags(String flags) {
        // An empty string leaves all flags unchanged. A non-empty value must have at least 4
        // characters or charAt throws. The fifth character is optional and defaults to wrapping the
        // content.
        if(!flags.isEmpty()) {
            showImage = flags.charAt(0) == '1';
            showTitle = flags.charAt(1) == '1';
            showText = flags.charAt(2) == '1';
            showTags= flags.charAt(3)=='1';
            // For example, "1011" shows the image, text and tags, hides the title and wraps the
            // content; "10110" is the same except that it does not wrap.
            if(flags.length()>4) {
                wrapContent = flags.charAt(4) == '1';
            } else {
                wrapContent= true;
            }
        }
    }

    /**
     * Keeps folderId in step with the folder's row id. For null, both fields point at folder 1
     * from the cache.
     */
    public void setFolder(Folder folder) {
        this.folder= folder;
        if(folder==null) {
            // fall back to the default folder
            this.folderId= 1;
            this.folder= FolderCache.getFolder(1);
        } else {
            this.folderId= folder.getRowId();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setArchived(boolean value) {
        this.archived = value;
    }

    public void setPinned(boolean value) {
        this.pinned = value;
    }

    public void setSortOrder(long order) {
        this.sortOrder = order;
    }

    /**
     * Both keys come from the same time, and only the boolean passed to toTimestampKey differs.
     */
    public void setDateKeys(long time) {
        this.startKey= com.belrafen.notes.utils.NoteUtils.toTimestampKey(time, false);
        this.endKey= com.belrafen.notes.utils.NoteUtils.toTimestampKey(time, true);
    }

    /**
     * Reads columns by fixed position. The order of the steps below matters, because later
     * fallbacks depend on pageCount, paths and entryCount set by earlier ones.
     */
    public Note(Cursor cursor) {
        super();
        rowId= cursor.getInt(0);

        startKey= cursor.getLong(1);
        endKey= cursor.getLong(2);

        title = cursor.getString(3);

        text = cursor.getString(4);
        if(text==null)
            text= "";

        // For example, a text of delimiter, "A", delimiter, "B", delimiter becomes the summary
        // "A\nB" once both ends are trimmed and the inner delimiter is replaced.
        summary= text;

        if(summary.contains("\u21a9")) {
            List<String> pages= com.belrafen.notes.utils.NoteUtils.splitByDelimiter(text, "\u21a9");
            pageCount = pages.size();

            if(summary.startsWith("\u21a9"))
                summary= summary.substring(1);
            if(summary.endsWith("\u21a9"))
                summary= summary.substring(0, summary.length()-1);

            summary= summary.replace("\u21a9", "\n");

            // After the loop, text holds only the first page, so getText and hasText see page 0
            // while summary and getBody cover every page.
            text= null;
            for(int i = 0; i< pages.size(); i++) {
                this.lines.put(i, pages.get(i));
                if(text==null)
                    text = pages.get(i);
            }
        } else{
            this.lines.put(0, text);
            pageCount = 1;
        }

        folderId = cursor.getInt(6);
        // The folder is resolved from the cache right away. The folder color and subfolder getters
        // read this field directly.
        folder = FolderCache.getFolder(folderId);

        tagsRaw= cursor.getString(7);

        String uris= cursor.getString(8);
        // Uris are parsed before the mediaType column because the fallback index list built below
        // sizes itself from paths and entryCount.
        if(uris!=null && !uris.isEmpty()) {
            parseUriLists(uris);
        }
        String types= cursor.getString(9);
        if(types!=null && !types.isEmpty()) {
            // Substring tests on the whole column: any index containing the digit 2, 4 or 5
            // (for example "12") sets flagged, as does a group value of exactly 1 at the start, at
            // the end or between two pipes.
            this.flagged = types.contains(String.valueOf(2))
                    || types.contains(String.valueOf(4))
                    || types.contains(String.valueOf(5))
                    || types.contains(String.valueOf(11)) ||
                    types.startsWith("1|") ||
                    types.endsWith("|1") ||
                    types.contains("|1|");
            // Every group is stored under its own index, including empty ones, so mediaTypes keys
            // stay contiguous. A non-numeric item makes Integer.parseInt throw
            // NumberFormatException.
            List<String> indexGroups = com.belrafen.notes.utils.NoteUtils.splitByDelimiter(types, "\u21a9");

            this.indices = null;
            int groupIdx = 0;
            for (String group : indexGroups) {
                String[] numbers = group.split("\\|");
                List<Integer> indices = new ArrayList<>(numbers.length);

                for (String num : numbers) {
                    if(num!=null && !num.isEmpty())
                        indices.add(Integer.parseInt(num));
                }

                if(!indices.isEmpty()) {
                    this.filledSlotCount++;
                }
                mediaTypes.put(groupIdx, indices);
                // indices keeps the first non-empty group. An empty group is kept only until a
                // non-empty one appears. For groups "" and "3|1", indices ends as [3, 1] and
                // filledSlotCount as 1.
                if(this.indices==null
                        || (this.indices.isEmpty() && !indices.isEmpty())) {
                    this.indices= indices;
                }
                groupIdx++;
            }

            if(this.indices==null) {
                this.indices= new ArrayList<>();
            }
        } else if(hasEntries()) {
            // Without mediaType values, one zero index is created per path of the first uri group
            // and stored as group 0.
            this.indices= new ArrayList<>(paths.size());
            for(int i= 0; i<paths.size(); i++) {
                this.indices.add(0);
            }
            mediaTypes.put(0, this.indices);
        }

        // Only the exact value 1 counts as true; any other value is false.
        this.locked= cursor.getInt(10)==1;
        this.titleKey= cursor.getString(11);
        // When alpha sort is off, the stored key is discarded. getTitleKey then rebuilds it from
        // the title, but getGroupKey reads the field directly and sees null.
        if(!AppPreferences.hasAlphaSort) {
            this.titleKey= null;
        }

        String codes= cursor.getString(12);
        // A null mosaic column gives every page the default mosaic code. This relies on pageCount
        // having already been set from the text and uris above.
        if(codes==null) {
            for (int i = 0; i < pageCount; i++) {
                mosaicCodes.put(i, AppPreferences.mosaicCodeOn);
            }
        } else if(codes.contains("\u21a9")) {
            List<String> pages= com.belrafen.notes.utils.NoteUtils.splitByDelimiter(codes, "\u21a9");
            for (int i= 0; i<pages.size(); i++) {
                mosaicCodes.put(i, pages.get(i));
            }
        } else {
            mosaicCodes.put(0, codes);
        }

        pinned= cursor.getInt(13)==1;
        this.titleStyle= cursor.getString(14);
        // For example, a stored style "x|y" has two fields and becomes "x|y|5|1|0|0".
        if(this.titleStyle==null || this.titleStyle.isEmpty()) {
            this.titleStyle=AppPreferences.defaultTitleStyle;
        }
        else {
            // older title styles have fewer fields; pad with defaults
            if(this.titleStyle.split("\\|").length<4) {
                this.titleStyle+= "|5|1|0|0";
            }
        }
        String textStyleValues= cursor.getString(15);
        // textStyle mirrors the first page's style; per-page lookups go through getTextStyle.
        if(textStyleValues!=null && !textStyleValues.isEmpty()) {
            List<String> pages= com.belrafen.notes.utils.NoteUtils.splitByDelimiter(textStyleValues, "\u21a9");
            textStyle= null;
            for (int i= 0; i<pages.size(); i++) {
                textStyles.put(i, pages.get(i));
                if(textStyle==null) {
                    textStyle = pages.get(i);
                }
            }
        }
        else {
            // Without stored text styles, every page gets the default text style.
            textStyle= AppPreferences.defaultTextStyle;
            for (int i= 0; i<pageCount; i++) {
                textStyles.put(i, AppPreferences.defaultTextStyle);
            }
        }
        this.archived= cursor.getInt(16)==1;
        // Read as an int and widened to the long field.
        this.sortOrder= cursor.getInt(17);
        this.separators= new SparseArray<>();
        // Separators are only kept for multi-page notes, and only when the column actually contains
        // a page delimiter.
        if(pageCount>1) {
            String separators= cursor.getString(18);
            if(separators!=null && separators.contains("\u21a9")) {
                List<String> pages = com.belrafen.notes.utils.NoteUtils.splitByDelimiter(separators, "\u21a9");
                for (int i = 0; i < pages.size(); i++) {
                    this.separators.put(i, pages.get(i));
                }
            }
        }

        this.rawMediaNames= cursor.getString(19);
        // Kept as "" rather than null: hasRawMediaNames calls isEmpty() without a null check.
        if(this.rawMediaNames==null) {
            this.rawMediaNames= "";
        }
        // Media names go last: the empty-column fallback needs pageCount and uriLists already
        // filled in.
        parseMediaNames(this.rawMediaNames);
    }

    /**
     * Empty groups are skipped but still use up an index, so keys match page positions. entryCount
     * adds up the sizes of all stored groups.
     */
    private void parseUriLists(String uris) {
        if(!uris.isEmpty()) {
            List<String> indexGroups = com.belrafen.notes.utils.NoteUtils.splitByDelimiter(uris, "\u21a9");

            this.paths= null;
            int groupIdx= 0;
            for(String group : indexGroups) {
                if(group!=null && !group.isEmpty()) {
                    String[] items = group.split("\\|");
                    List<String> indices = new ArrayList<>(items.length);
                    indices.addAll(Arrays.asList(items));
                    uriLists.put(groupIdx, indices);
                    entryCount+= items.length;

                    if(this.paths==null) {
                        this.paths= indices;
                    }
                }
                groupIdx++;
            }

            // uriLists.size() counts only non-empty groups, and one page is added for each
            // delimiter at either end. For example, "a|b", delimiter, "c" stores two groups with
            // entryCount 3, and pageCount becomes at least 2.
            int groupCount= uriLists.size();
            if(uris.startsWith("\u21a9")) {
                groupCount++;
            }
            if(uris.endsWith("\u21a9")) {
                groupCount++;
            }
            pageCount = Math.max(pageCount, groupCount);
        }
    }

    public long getRowId() {
        return rowId;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Returns "" for a page with no stored style.
     */
    public String getTextStyle(int idx) {
        String textStyle= "";
        if(textStyles.indexOfKey(idx)>-1) {
            textStyle= textStyles.get(idx);
        }
        return textStyle;
    }

    public String getDetail() {
        return this.detail;
    }

    public String getTagline() {
        return this.tagline;
    }

    public boolean isShowImage() {
        return showImage;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public boolean isShowText() {
        return showText;
    }

    public boolean isShowTags() {
        return showTags;
    }

    public boolean isWrapContent() {
        return wrapContent;
    }

    public String getText() {
        return this.text;
    }

    public String getSummary() {
        return this.summary;
    }

    /**
     * Same as the summary but on one line, with each page break as a space.
     */
    public String getSummaryLine() {
        return this.summary.replace("\n", " ");
    }

    /**
     * Null when the note has no paths.
     */
    public String getFirstPath() {
        return !this.paths.isEmpty()? this.paths.get(0): null;
    }

    public String getFileName() {
        String uri= this.getFirstPath();
        return uri.substring(uri.lastIndexOf("/")+1);
    }

    public String getRawMediaNames() {
        return rawMediaNames;
    }

    /**
     * -1 when there are no media-type indices.
     */
    public int getFirstMediaType() {
        return !this.indices.isEmpty()? this.indices.get(0): -1;
    }

    public String getTagsRaw() {
        return this.tagsRaw;
    }

    /**
     * Builds the key from the title when first asked and caches it; setTitle refreshes it.
     */
    public String getTitleKey() {
        if(this.titleKey==null) {
            this.titleKey= com.belrafen.notes.utils.NoteUtils.makeNoteTitle(this.title);
        }
        return titleKey;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    /**
     * Key used to group notes in the list: the folder id, the start key,
     * or an alphabetical section derived from the title key.
     */
    public long getGroupKey() {
        long groupKey = getStartKey();
        int numericKey;
        // In ascending-filter mode the group is the folder id, whatever the sort order.
        if (AppPreferences.filterOrderAscending) {
            numericKey = getFolderId();
        } else {
            // Only sort mode 4 groups by title section; every other mode groups by the start key.
            if (AppPreferences.filterOrderBy != 4) {
                return groupKey;
            }
            // The section is worked out once from titleKey and cached in sectionLabel. titleKey is
            // checked against a fixed marker string and shorter prefixes of it, from longest to
            // shortest; a null key is treated as the full marker.
            if (this.sectionLabel == null) {
                String sortKey = this.titleKey;
                if (sortKey == null) {
                    sortKey = "\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc";
                }
                if (!sortKey.equals("\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc")) {
                    if (sortKey.startsWith("\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc")) {
                        this.sectionLabel = "(#@&!?)";
                        groupKey = 9998L;
                    } else if (sortKey.startsWith("\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc")) {
                        this.sectionLabel = "0-9";
                        groupKey = 9997L;
                    } else if (sortKey.startsWith("\ufefc\ufefc\ufefc\ufefc\ufefc")) {
                        // After a five-marker prefix, the section letter is the character that
                        // follows it.
                        this.sectionLabel = sortKey.substring(5, 6).toUpperCase();
                    } else {
                        this.sectionLabel = sortKey.substring(0, 1).toUpperCase();
                    }
                } else {
                    this.sectionLabel = "(---)";
                    groupKey = 9999L;
                }
            } else if (!this.sectionLabel.equals("(---)")) {
                if (this.sectionLabel.equals("(#@&!?)")) {
                    groupKey = 9998L;
                } else if (this.sectionLabel.equals("0-9")) {
                    groupKey = 9997L;
                }
            } else {
                groupKey = 9999L;
            }
            // The three fixed sections return 9999, 9998 or 9997. A letter section keeps the start
            // key when that is at most 9999.
            if (groupKey <= 9999L) {
                return groupKey;
            }
            // Otherwise a letter section maps through Character.getNumericValue, so 'A' gives 10
            // and 'Z' gives 35.
            numericKey = Character.getNumericValue(this.sectionLabel.charAt(0));
        }
        groupKey = numericKey;
        return groupKey;
    }

    public long getStartKey() {
        return startKey;
    }

    public Long getStartKeyValue() {
        return startKey;
    }

    /**
     * Unlike getStartKey, this parses the stored key through NoteUtils.parseDateTimeKey instead of
     * returning it unchanged.
     */
    public long getEndKey() {
        return com.belrafen.notes.utils.NoteUtils.parseDateTimeKey(endKey);
    }

    public Long getEndKeyValue() {
        return endKey;
    }

    /**
     * Loads the folder from the cache on first use. If that still yields nothing, both fields are
     * reset to folder 1.
     */
    public Folder getFolder() {
        if(this.folder==null && this.folderId>-1) {
            this.folder= FolderCache.getFolder(this.folderId);
        }
        if(this.folder==null) {
            this.folderId= 1;
            this.folder= FolderCache.getFolder(1);
        }
        return folder;
    }

    /**
     * Reads the folder field directly, without the lazy lookup that getFolder does.
     */
    public int getFolderThemeColor() {
        return folder.getThemeColor();
    }

    public int getFolderStrokeColor() {
        return folder.getStrokeColor();
    }

    public int getFolderColor() {
        return folder.getFolderColor();
    }

    /**
     * Prefers the loaded folder's row id, then the stored id, and reports 1 for a negative id. No
     * state is changed.
     */
    public int getFolderId() {
        int folderIdFinal= this.folderId;
        if(this.folder!=null) {
            folderIdFinal = this.folder.getRowId();
        } else if(folderIdFinal <= -1) {
            folderIdFinal = 1;
        }
        return folderIdFinal;
    }

    public String getFolderName() {
        return getFolder().getName();
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public SparseArray<String> getTextStyles() {
        return textStyles;
    }

    /**
     * Each style is looked up by key i, and missing pages give "". For styles "s0" and "s1", the
     * result is "s0", delimiter, "s1".
     */
    public String getTextStylesJoined() {
        SparseArray<String> values= getTextStyles();
        StringBuilder distinctValues= new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if(i>0) {
                distinctValues.append("\u21a9");
            }
            distinctValues.append(getTextStyle(i));
        }
        return distinctValues.toString();
    }

    public long getSortOrder() {
        return this.sortOrder;
    }

    /**
     * 1 or 0, matching the way the Cursor constructor reads these flags.
     */
    public int getPinnedValue() {
        return this.pinned ? 1 : 0;
    }

    public int getLockedValue() {
        return isLocked() ? 1 : 0;
    }

    public int getArchivedValue() {
        return isArchived() ? 1 : 0;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Reads the folder field directly.
     */
    public boolean isInSubfolder() {
        return folder.isSubfolder();
    }

    public int getFolderLabelColor() {
        return folder.getColorLight();
    }

    /**
     * The title line, when there is one, followed by every page of the body.
     */
    public String getFullText() {
        return (hasTitle()?title+"\n":"")+getBody();
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isBlank() {
        // Blank means no text, no title and no entries. Tags alone do not count.
        return (text==null || text.isEmpty()) && (title==null || title.isEmpty()) && (entryCount<=0);
    }

    public boolean hasTitle() {
        return this.title!=null && !this.title.isEmpty();
    }

    public boolean hasText() {
        return this.text!=null && !this.text.isEmpty();
    }

    /**
     * Expects rawMediaNames to be non-null; only the Cursor constructor sets it.
     */
    public boolean hasRawMediaNames() {
        return !this.rawMediaNames.isEmpty();
    }

    public boolean hasSummary() {
        return this.summary!=null && !this.summary.isEmpty();
    }

    public boolean hasTags() {
        return this.tagsRaw!=null && !this.tagsRaw.isEmpty();
    }

    /**
     * For tagsRaw "|a|b|", the wrapping characters are removed, the rest is split into [a, b], and
     * the result is "a, b".
     */
    public String getTagNamesJoined() {
        List<String> tagNames = this.getTagNames();
        StringBuilder names= new StringBuilder("");
        for (String name: tagNames) {
            if(names.length()>0) {
                names.append(", ");
            }
            names.append(name);
        }
        return names.toString();
    }

    public List<String> getTagNames() {
        // tagsRaw loses one wrapping character at each end before being split on '|', so it
        // must be at least 2 characters long. The result is a fixed-size list and is cached once
        // it is non-empty.
        if(this.tagNames.isEmpty() && this.tagsRaw!=null) {
            this.tagNames= Arrays.asList(this.tagsRaw.substring(1,
                    this.tagsRaw.length()-1).split("\\|"));
        }
        return this.tagNames;
    }

    /**
     * Built once, only while tags is empty. Each tag uses the folder field's row id and -1. A tag
     * added with addTag beforehand stops the names from being turned into tags.
     */
    public List<MediaSpec> getTags() {
        if(this.tags.isEmpty() && !this.getTagNames().isEmpty()) {
            for (String tagName : this.tagNames) {
                this.tags.add(new MediaSpec(tagName, this.folder.getRowId(), -1));
            }
        }
        return this.tags;
    }

    public void addTag(MediaSpec item) {
        this.tags.add(item);
    }

    /**
     * Pages without a separator write an empty segment.
     */
    public String getSeparatorsJoined() {
        StringBuilder concat= new StringBuilder();
        for(int i=0; i<separators.size(); i++) {
            if(i>0)
                concat.append("\u21a9");
            concat.append(getSeparator(i));
        }
        return concat.toString();
    }

    public String getSeparator(int pageIdx) {
        String separator= null;
        if(separators.indexOfKey(pageIdx)>-1)
            separator= separators.get(pageIdx);
        if(separator==null)
            separator= "";
        return separator;
    }

    public SparseArray<String> getLines() {
        return lines;
    }

    /**
     * Pages without a stored code get the default code from AppPreferences.
     */
    public String getMosaicCode(int pageIdx) {
        String code= AppPreferences.mosaicCodeOn;
        if(mosaicCodes.indexOfKey(pageIdx)>-1)
            code= mosaicCodes.get(pageIdx);
        return code;
    }

    public String getMosaicCodesSerialized() {
        StringBuilder concat= new StringBuilder();
        // Mosaic codes are written per uri group, not per page. Missing codes fall back to the
        // default mosaic code.
        for (int i= 0; i<groupSpan(uriLists); i++) {
            if(i>0)
                concat.append("\u21a9");
            concat.append(this.getMosaicCode(i));
        }
        return concat.toString();
    }

    /**
     * Counts up to the highest key plus one: keys {0, 3} give 4, and an empty array gives 0.
     * Relies on SparseArray keeping its keys in ascending order.
     */
    private static int groupSpan(SparseArray<?> groups) {
        return groups.size() > 0 ? groups.keyAt(groups.size() - 1) + 1 : 0;
    }

    public String getUriListsSerialized() {
        StringBuilder concat= new StringBuilder();
        // Groups are fetched by key 0..highest key, so gaps are kept. A missing group
        // writes an empty segment.
        for (int i= 0; i<groupSpan(uriLists); i++) {
            // For groups 0 = [a, b] and 2 = [c], this writes "a|b", delimiter, an empty segment,
            // delimiter, "c".
            if(i>0)
                concat.append("\u21a9");
            List<String> uris= uriLists.get(i);
            if(uris!=null) {
                for (int j = 0; j < uris.size(); j++) {
                    if (j > 0) {
                        concat.append("|");
                    }
                    concat.append(uris.get(j));
                }
            }
        }
        return concat.toString();
    }

    /**
     * Each group is fetched by position index, which matches its key when the keys are contiguous,
     * as in the Cursor constructor. An empty list writes an empty segment: {0 = [1, 3], 1 = []}
     * gives "1|3" followed by a delimiter.
     */
    public String getMediaTypesSerialized() {
        StringBuilder concat= new StringBuilder();
        for (int i= 0; i<mediaTypes.size(); i++) {
            List<Integer> indices= mediaTypes.get(i);
            if(i>0)
                concat.append("\u21a9");
            for (int j=0; j<indices.size(); j++) {
                if(j>0) {
                    concat.append("|");
                }
                concat.append(indices.get(j));
            }
        }
        return concat.toString();
    }

    /**
     * Page 0 is written as is, and each later page is trimmed before being added after a
     * delimiter.
     */
    public String getLinesJoined() {
        StringBuilder distinctValues= new StringBuilder(lines.get(0));
        for (int i = 1; i < lines.size(); i++) {
            distinctValues.append("\u21a9");
            distinctValues.append(lines.get(i).trim());
        }
        return distinctValues.toString();
    }

    public String resolveMediaNames(Context context) {
        return resolveMediaNames(context, null);
    }

    /**
     * Produces a string in the layout of the media-names column: one segment per uri group and one
     * name per uri. Each name is taken from the other note when it has one for the same uri and
     * type index, and is otherwise resolved through MediaUtils.
     */
    public String resolveMediaNames(Context context, Note other) {
        StringBuilder concat = new StringBuilder();
        HashMap<String, String> otherMap = null;

        if (other != null) {
            otherMap = buildMediaNameMap(other);
        }

        for (int i = 0; i < groupSpan(uriLists); i++) {
            List<String> uris = getUriList(i);
            // A missing index list or index defaults to 0.
            List<Integer> indices = getIndexList(i);

            if (i > 0) {
                concat.append("\u21a9");
            }

            for (int j = 0; j < uris.size(); j++) {
                if (j > 0) {
                    concat.append("|");
                }

                String uri = uris.get(j);
                int index = indices.size() > j ? indices.get(j) : 0;
                String name = null;

                // reuse the name already resolved by the other note, if any
                if (otherMap != null) {
                    String key = uri + "_" + index;
                    name = otherMap.get(key);
                }

                // A key found in the map with a null name also falls through to resolving the name
                // again.
                if (name == null) {
                    name = com.belrafen.notes.utils.MediaUtils.resolveNameForType(context, uri, index);
                }
                concat.append(name);
            }
        }
        return concat.toString();
    }

    private HashMap<String, String> buildMediaNameMap(Note other) {
        HashMap<String, String> map = new HashMap<>();
        SparseArray<List<String>> otherUris = other.getUriLists();
        SparseArray<List<String>> otherExtras = other.getExtras();

        for (int i = 0; i < groupSpan(otherUris); i++) {
            List<String> uris = otherUris.get(i);
            List<Integer> indices = other.getIndexList(i);
            List<String> extras = otherExtras.get(i);

            if (uris == null || uris.isEmpty()) continue;

            for (int j = 0; j < uris.size(); j++) {
                String uri = uris.get(j);
                int index = indices.size() > j ? indices.get(j) : 0;
                String extra = extras != null && extras.size() > j ? extras.get(j) : null;
                String key = uri + "_" + index;
                map.put(key, extra);
            }
        }

        return map;
    }

    public List<String> getContentUris() {
        List<String> urisList = new ArrayList<>();
        for (int i = 0; i < uriLists.size(); i++) {
            int key = uriLists.keyAt(i);
            List<String> uris = uriLists.get(key);
            for (String uri : uris) {
                if (uri != null
                        && uri.startsWith("content://")
                        && !uri.startsWith("content://media/external")
                        && !uri.startsWith("content://com.android.providers.downloads")) {
                    urisList.add(uri);
                }
            }
        }
        return urisList;
    }

    /**
     * A note can be split only when the preference is on, it has more than one entry and more than
     * one path, exactly one media-type group is filled, and flagged is false.
     */
    public boolean canSplit() {
        return AppPreferences.sharePhotosInMosaic
                && getEntryCount()>1 && getPathCount()>1 && this.filledSlotCount==1 && !this.flagged;
    }

    /**
     * For example, pages 0 = "A" and 1 = "B" with a separator on page 1 give "A\n-----\nB". A
     * separator on page 0 would make the body start with "\n-----".
     */
    public String getBody() {
        StringBuilder distinctValues= new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            String separator= getSeparator(i);
            if(separator!=null && !separator.isEmpty()) {
                // A page with a separator is preceded by a "-----" line. Empty pages add
                // no text.
                distinctValues.append("\n-----");
            }
            if(lines.get(i)!=null && !lines.get(i).isEmpty()) {
                if(distinctValues.length() > 0) {
                    distinctValues.append("\n");
                }
                distinctValues.append(lines.get(i));
            }
        }
        return distinctValues.toString();
    }

    public boolean hasLine(int idx) {
        String line= this.lines.get(idx);
        return line!=null && !line.isEmpty();
    }

    /**
     * True only when the page has a non-empty uri list.
     */
    public boolean hasUriList(int idx) {
        List<String> uris= this.uriLists!=null ? this.uriLists.get(idx) : null;
        return uris!=null && !uris.isEmpty();
    }

    public int getPathCount() {
        return paths!=null ? paths.size() : 0;
    }

    public boolean hasEntries() {
        return entryCount>0;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * With escape on, the safe-title preference set and a title present, the raw title is used and
     * no start key is added. Otherwise the key is startKey, "_", then the alternative key.
     */
    public String buildCacheKey(Context context, boolean escape) {
        String cacheKey = "";

        if(escape && AppPreferences.saveNoteSafeTitle && hasTitle()) {
            cacheKey= this.title;
        } else {
            String altKey;
            // Fallback order: title, text, first non-empty media name, first path's name, folder
            // name.
            if (hasTitle()) {
                // Each run of non-word characters becomes one underscore: "Hello, world" gives
                // "Hello_world".
                altKey = this.title.replaceAll("\\W+", "_");
            } else if(hasText()) {
                altKey = this.text.replaceAll("\\W+", "_");
            } else if (this.hasRawMediaNames()) {
                // Stays "" when every stored name is empty.
                altKey = "";
                for (String raw : NoteUtils.splitByDelimiter(this.rawMediaNames, "\u21a9")) {
                    if (raw != null && !raw.isEmpty()) {
                        for (String uri : raw.split("\\|")) {
                            if(!uri.isEmpty()) {
                                altKey = uri;
                                break;
                            }
                        }
                    }

                    if (!altKey.isEmpty()) {
                        break;
                    }
                }
            } else if (this.hasEntries()) {
                altKey = MediaUtils.resolveName(context, this.paths.get(0));
            } else {
                altKey = this.getFolderName();
            }
            // Keys of 20 or more characters are cut to 16; a 19-character key is kept whole.
            if (altKey.length() >= 20) {
                altKey = altKey.substring(0, 16);
            }
            cacheKey = this.startKey + "_" + altKey;
        }
        return NoteUtils.sanitizeFileName(cacheKey);
    }

    /**
     * These getters return the stored arrays themselves, so a caller's changes affect this note
     * and its serialized output.
     */
    public SparseArray<List<String>> getUriLists() {
        return uriLists;
    }

    /**
     * Returns the per-page media names, which buildMediaNameMap reads from another note.
     */
    public SparseArray<List<String>> getExtras() {
        return mediaNames;
    }

    public SparseArray<List<Integer>> getMediaTypes() {
        return mediaTypes;
    }

    public SparseArray<String> getMosaicCodes() {
        return mosaicCodes;
    }

    public SparseArray<String> getSeparators() {
        return separators;
    }
}
