/*
 * Robolectric tests for the note viewer, which opens on an intent whose action is "note_id-"
 * followed by the note's id. They check the text shown, the share and save paths through the share
 * bar, the premium prompts for paid formats, the fullscreen image viewer, and trashing. Storage is
 * reset and an inbox folder is added before each test. The notes are inserted straight into the
 * database before the screen starts. PDF tests swap in PdfDocumentShadow, which writes a small
 * real PDF from bitmaps. The saved file is read back with ISO-8859-1 so that a regex can count its
 * pages.
 */
package com.belrafen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.ImageView;

import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.FullscreenImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShowNoteTest {

    Context context = RuntimeEnvironment.getApplication();
    NotesDatabase db;

    @Before
    public void resetApp() {
        Screens.resetApp();
        Screens.resetStorage();
        // Taken after resetApp, so each test works on the fresh database instance and not on one
        // left by an earlier test.
        db = NotesDatabase.getInstance(context);
        Screens.addInboxFolder(db);
    }

    Screens showNote(long id) {
        Intent intent = new Intent(context, ActivityShowNote.class);
        // The note id travels in the intent action and not in an extra. For example, id 5 gives
        // "note_id-5".
        intent.setAction("note_id-" + id);
        return Screens.start(intent);
    }

    @Test
    public void aNoteOpenedByIdShowsTitleTextAndTags() {
        long id = Screens.addNote(db, "Shopping list", "milk and bread", "|food|weekly|");
        String texts = showNote(id).texts();
        assertTrue(texts, texts.contains("Shopping list"));
        assertTrue(texts, texts.contains("milk and bread"));
        assertTrue(texts, texts.contains("food"));
        assertTrue(texts, texts.contains("weekly"));
    }

    /** Opens the note's share bar on a tab (0 share, 1 save, 2 other) and clicks one of its buttons. */
    static void shareBar(Activity note, int tab, int button) {
        note.findViewById(R.id.button_send).performClick();
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3};
        // The tab has to be selected before the button is clicked. The same three buttons mean
        // different things on each tab: text, image or PDF, either shared or saved.
        note.findViewById(tabs[tab]).performClick();
        int[] buttons = {R.id.share_as_text, R.id.share_as_image, R.id.share_as_pdf};
        note.findViewById(buttons[button]).performClick();
        Screens.settle();
    }

    @Test
    public void theShareIntentCarriesTitleAndText() {
        ComponentName target = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registers a fake mail activity that accepts ACTION_SEND with text/plain. The share has a
        // target to resolve against, and the intent that was sent can be read back.
        Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(target, filter);
        Activity note = showNote(Screens.addNote(db, "Shopping list", "milk and bread")).current();

        shareBar(note, 0, 0);
        Intent sent = Shadows.shadowOf(note).getNextStartedActivity();
        // The share may be wrapped in a chooser. If so, the real ACTION_SEND intent is the
        // chooser's EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String subject = sent.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.endsWith("Shopping list"));
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text joins title and body with a blank line between them.
        assertTrue(text, text.contains("Shopping list\n\nmilk and bread"));
    }

    @Test
    public void unpaidImageAndPdfOfferThePacksInstead() {
        Activity note = showNote(Screens.addNote(db, "Shopping list", "milk and bread")).current();
        shareBar(note, 0, 1);
        // Sharing as an image while unpaid shows a PremiumDialog under the DialogConfirm tag.
        // Saving as PDF shows one under DialogPremium.
        assertTrue(Screens.fragment(note, "DialogConfirm") instanceof PremiumDialog);
        shareBar(note, 1, 2);
        assertTrue(Screens.fragment(note, "DialogPremium") instanceof PremiumDialog);
        // No activity may have been started, so neither format was produced without the pack.
        assertNull(Shadows.shadowOf(note).getNextStartedActivity());
    }

    @Test
    public void savingAsTextWritesTheNoteText() throws Exception {
        Activity note = showNote(Screens.addNote(db, "Shopping list", "milk and bread")).current();
        shareBar(note, 1, 0);
        // On Q and later a save asks for a document first.
        File file = new File(note.getCacheDir(), "note.txt");
        Screens.answerPicker(note, Intent.ACTION_CREATE_DOCUMENT, file);
        // A saved text file has the title and body on adjacent lines, unlike the share intent,
        // which puts a blank line between them.
        assertEquals("Shopping list\nmilk and bread", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Robolectric's native graphics have no PDF backend (PdfDocument reports "document is closed!"):
     * here each page is drawn on a bitmap at a quarter of its size and written as an image page.
     */
    @Implements(PdfDocument.class)
    public static class PdfDocumentShadow {
        /**
         * Factor from page points to bitmap pixels. For example, a 612 by 792 page is drawn on a
         * 153 by 198 bitmap.
         */
        static final float SCALE = 0.25f;
        /**
         * pages and infos grow together, one entry each per finished page, and writeTo reads them
         * by the same index.
         */
        final List<Bitmap> pages = new ArrayList<>();
        final List<PdfDocument.PageInfo> infos = new ArrayList<>();
        Bitmap current;

        @Implementation
        protected long nativeCreateDocument() {
            // A nonzero handle, so PdfDocument does not treat the new document as closed.
            return 1;
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // The canvas is scaled by SCALE as well, so the app's drawing code keeps using full
            // page coordinates while the pixels land on the smaller bitmap.
            current = Bitmap.createBitmap(Math.round(info.getPageWidth() * SCALE),
                    Math.round(info.getPageHeight() * SCALE), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(current);
            canvas.scale(SCALE, SCALE);
            // The Page is built by reflection because its constructor is not public. It carries
            // this canvas, so whatever the app draws ends up on current.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // Keeps the bitmap from the latest startPage, so the two calls must alternate for each
            // page.
            pages.add(current);
            infos.add(page.getInfo());
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            write(pdf, "%PDF-1.4\n");
            StringBuilder kids = new StringBuilder();
            // Objects 1 and 2 are the catalog and the page tree. Page i then takes three objects:
            // the page at 3 + 3i, its content stream at 4 + 3i and its image at 5 + 3i. For two
            // pages, kids is "3 0 R 6 0 R ".
            for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
            // Each object's starting byte offset is recorded just before the object is written, in
            // object number order, because the xref table lists them in that order.
            offsets.add(pdf.size());
            write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
            offsets.add(pdf.size());
            write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
            for (int i = 0; i < pages.size(); i++) {
                Bitmap bitmap = pages.get(i);
                int w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight();
                int page = 3 + 3 * i;
                offsets.add(pdf.size());
                write(pdf, page + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                        + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >> endobj\n");
                // The content stream stretches the one-unit image to the full page. For example, a
                // 612 by 792 page gives "q 612 0 0 792 0 0 cm /Im0 Do Q".
                String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
                offsets.add(pdf.size());
                write(pdf, (page + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n");
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                ByteArrayOutputStream rgb = new ByteArrayOutputStream();
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
                    for (int pixel : pixels) {
                        // Writing an int to the stream keeps only its low 8 bits. Shifting by 16
                        // and by 8 therefore gives red and green, the unshifted pixel gives blue,
                        // and alpha is dropped.
                        deflater.write(pixel >> 16);
                        deflater.write(pixel >> 8);
                        deflater.write(pixel);
                    }
                }
                // The image's Length is the compressed size, which is known only once the deflater
                // has been closed by the try block above.
                offsets.add(pdf.size());
                write(pdf, (page + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height " + bitmap.getHeight()
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >> stream\n");
                rgb.writeTo(pdf);
                write(pdf, "\nendstream endobj\n");
            }
            int xref = pdf.size();
            // Entry 0 is the required free entry. That makes the count one more than the objects
            // written, so a one-page file lists 6 entries.
            write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            // Each xref entry is padded to exactly 20 bytes, which PDF readers rely on when they
            // index into the table.
            for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
            write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            pdf.writeTo(out);
        }

        static void write(ByteArrayOutputStream out, String text) {
            // Each character becomes exactly one byte, so pdf.size() stays a true byte offset for
            // the xref.
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes, 0, bytes.length);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PdfDocumentShadow.class)
    public void savingAsPdfWritesAPdfOfAtLeastOnePage() throws Exception {
        Activity note = showNote(Screens.addNote(db, "Shopping list", "milk and bread", "|food|")).current();
        String pdf = saveAsPdf(note);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pageCount(pdf) >= 1);
    }

    /** Saves the shown note as PDF through its share bar and the document picker; the file's text. */
    String saveAsPdf(Activity note) throws IOException {
        // Owns the PDF pack first. Without it the PDF button would only show the premium prompt.
        Screens.ownSkuAndSyncPurchases(context, "p_print_pdf");
        shareBar(note, 1, 2);
        File file = new File(note.getCacheDir(), "note.pdf");
        Screens.answerPicker(note, Intent.ACTION_CREATE_DOCUMENT, file);
        Screens.settle();
        // ISO-8859-1 maps every byte to one character, so the deflated image data cannot break the
        // decoding and the text markers stay searchable.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    static int pageCount(String pdf) {
        // Finds the page tree's Count, skipping the kids list by matching anything up to its
        // closing bracket. The assertion fails the test if the file has no such tree.
        Matcher count = Pattern.compile("/Type /Pages /Kids \\[[^]]*] /Count (\\d+)").matcher(pdf);
        assertTrue(count.find());
        return Integer.parseInt(count.group(1));
    }

    @Test
    public void anImageSectionOpensInTheFullscreenViewer() throws Exception {
        String picture = Screens.picture(context, "IMG_1.png");
        Note note = Screens.newNote(null, "a photo", null, db.getCategories(null, null).get(0));
        // The note's only section gets this one picture.
        Screens.setMedia(note, 0, List.of(picture));
        Screens screens = showNote(db.insertNote(note));

        screens.current().findViewById(R.id.single_media_container).performClick();
        Activity viewer = screens.follow();
        assertTrue(String.valueOf(viewer), viewer instanceof FullscreenImageActivity);
        // The viewer must receive the same path that was stored in the note, and its image view
        // must end up with a drawable loaded from it.
        assertEquals(picture, viewer.getIntent().getStringExtra("imgPath"));
        assertNotNull(((ImageView) viewer.findViewById(R.id.fullscreen_img)).getDrawable());
    }

    @Test
    public void trashingANoteWithAnEmptyMiddleSectionKeepsTheLastSectionsImage() throws Exception {
        // With the trash folder on, delete archives the note instead of removing it, so the saved
        // row can still be read back below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("useTrashFolder", true).commit();
        String first = Screens.picture(context, "IMG_1.png");
        String last = Screens.picture(context, "IMG_2.png");
        Note note = Screens.newNote("three sections", "one", null, db.getCategories(null, null).get(0));
        SparseArray<String> lines = new SparseArray<>();
        lines.put(0, "one");
        lines.put(1, "two");
        lines.put(2, "three");
        note.setLines(lines);
        // The middle section gets an empty media list. The first and last sections must keep their
        // own pictures after trashing, without shifting the last one down into the empty slot.
        Screens.setMedia(note, 0, List.of(first), List.of(), List.of(last));
        long id = db.insertNote(note);

        showNote(id).current().findViewById(R.id.button_delete).performClick();
        Screens.settle();
        Note saved = db.getNote(id);
        assertTrue(saved.isArchived());
        assertEquals(List.of(first), saved.getUriList(0));
        assertEquals(List.of(last), saved.getUriList(2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PdfDocumentShadow.class)
    public void savingAsPdfANoteWhoseOnlineImageCannotBeFetchedStillWritesAPdf() throws Exception {
        Note note = Screens.newNote("a link", "an online image", null, db.getCategories(null, null).get(0));
        // The note points at an online image that the fetch cannot get. The PDF must still be
        // written with at least one page.
        Screens.setMedia(note, 3, List.of("http://127.0.0.1:9/none.png"));
        Activity shown = showNote(db.insertNote(note)).current();

        assertTrue(pageCount(saveAsPdf(shown)) >= 1);
    }
}
