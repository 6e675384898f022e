/*
 * Prints a PDF file that is already saved on disk through the Android print framework. printPdf
 * builds a job name from the file path, creates an adapter holding the path and name, and passes
 * it to the PrintManager with A4 paper. The framework then calls onLayout and onWrite in turn:
 * onLayout describes the document under the job name with an unknown page count, and onWrite
 * copies the file's bytes unchanged into the framework's destination, stopping if the job is
 * cancelled.
 */
package com.belrafen.notes.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintAdapter extends PrintDocumentAdapter {

    // Saved PDF file that has to be printed
    private String filePath;
    /**
     * Shown in the print dialog and used as the document name in onLayout.
     */
    private String jobName;

    private PdfPrintAdapter(String filePath, String name) {
        super();
        this.filePath = filePath;
        this.jobName = name;
    }

    public static void printPdf(Activity activity, String pdfname) {
        PrintManager printManager = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
        try {
            String sJobName = "PDF";
            try {
                // Example: "/files/12_Report.pdf" becomes "12_Report.pdf" here and "Report.pdf" on
                // the next line. With no underscore, indexOf gives -1, so the whole name is kept.
                // Any exception here leaves the default "PDF".
                sJobName = pdfname.substring(pdfname.lastIndexOf("/") + 1);
                sJobName = sJobName.substring(sJobName.indexOf("_") + 1);
            } catch (Exception ignored) {}
            PdfPrintAdapter printAdapter = new PdfPrintAdapter(pdfname, sJobName);
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            printManager.print(sJobName, printAdapter, builder.build());
        } catch (Exception e) {
            Log.e("PrintPDF", e.getMessage());
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes
            newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback
                                 callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) { // If print command was cancelled
            callback.onLayoutCancelled();
        } else { // Otherwise
            PrintDocumentInfo.Builder builder = new
                    PrintDocumentInfo.Builder(jobName);
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
            // The layout counts as changed whenever the print attributes differ, so the framework
            // asks for a new write.
            callback.onLayoutFinished(builder.build(), !newAttributes.equals(oldAttributes));
        }
    }

    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;
        try {
            File file = new File(filePath);
            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[16384];
            int bytesRead;
            // Reading stops at end of file, when read returns -1, or as soon as cancellation is
            // seen.
            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled())
                output.write(buf, 0, bytesRead);
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // The whole file is copied whatever range was asked for, so all pages are reported
                // as written.
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            }
        } catch(Exception e) {
            callback.onWriteFailed(e.getMessage());
            Log.e("PrintPDF", e.getMessage());
        } finally {
            // Both streams are closed in finally, so they are released on success, failure and
            // cancellation alike.
            if (input != null) try { input.close(); } catch (IOException ignored) { Log.e("PrintPDF", ignored.getMessage()); }
            if (output != null) try { output.close(); } catch (IOException ignored) { Log.e("PrintPDF", ignored.getMessage()); }
        }
    }
}
