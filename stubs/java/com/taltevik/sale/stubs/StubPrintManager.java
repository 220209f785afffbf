// Stand-in for the print spooler, which Robolectric lacks: PrintManager.print drives the app's
// PrintDocumentAdapter as Android does (onStart, onLayout, onWrite to a file, onFinish) and keeps
// each job's PDF in printDir() (-Dsale.printDir, else <tmp>/sale-print-jobs).
package com.taltevik.sale.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class StubPrintManager {
    // One print job: its name, and its PDF once written (else the failure).
    public static class Job {
        public final String name;
        public final File file;
        public String failure;
        public boolean written;
        public boolean finished;
        private ParcelFileDescriptor destination;

        Job(String name, File file) {
            this.name = name;
            this.file = file;
        }
    }

    private static final List<Job> jobs = new ArrayList<>();
    // the application the jobs were printed in: each test has its own
    private static Object jobsOf;
    private static int jobCount;

    public static File printDir() {
        String dir = System.getProperty("sale.printDir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "sale-print-jobs");
    }

    // The jobs of this test, oldest first.
    public static synchronized List<Job> jobs() {
        return new ArrayList<>(jobsOfThisTest());
    }

    private static List<Job> jobsOfThisTest() {
        if (jobsOf != RuntimeEnvironment.getApplication()) {
            jobsOf = RuntimeEnvironment.getApplication();
            jobs.clear();
        }
        return jobs;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        File dir = printDir();
        dir.mkdirs();
        Job job;
        synchronized (StubPrintManager.class) {
            job = new Job(printJobName, new File(dir, "job-" + (++jobCount) + "-" + printJobName.replaceAll("[^A-Za-z0-9_-]", "") + ".pdf"));
            jobsOfThisTest().add(job);
        }
        // The print dialog opens after print() returns; the adapter is driven on the main thread,
        // each step after the adapter's answer to the last one has returned.
        post(() -> start(job, documentAdapter, withDefaults(attributes)));
        // no caller reads the PrintJob
        return null;
    }

    // The choice of the print dialog: A4, 300 dpi, colour, no margins, where the app set nothing.
    private static PrintAttributes withDefaults(PrintAttributes asked) {
        return new PrintAttributes.Builder()
                .setMediaSize(asked.getMediaSize() != null ? asked.getMediaSize() : PrintAttributes.MediaSize.ISO_A4)
                .setResolution(asked.getResolution() != null ? asked.getResolution() : new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(asked.getMinMargins() != null ? asked.getMinMargins() : PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(asked.getColorMode() != 0 ? asked.getColorMode() : PrintAttributes.COLOR_MODE_COLOR)
                .build();
    }

    private static void start(Job job, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        CancellationSignal signal = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                post(() -> write(job, adapter, signal));
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                post(() -> finish(job, adapter, "layout failed: " + error));
            }

            @Override
            public void onLayoutCancelled() {
                post(() -> finish(job, adapter, "layout cancelled"));
            }
        }, new Bundle());
    }

    private static void write(Job job, PrintDocumentAdapter adapter, CancellationSignal signal) {
        try {
            job.destination = ParcelFileDescriptor.open(job.file,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (IOException e) {
            finish(job, adapter, "cannot open " + job.file + ": " + e);
            return;
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, job.destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                job.written = true;
                post(() -> finish(job, adapter, null));
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                post(() -> finish(job, adapter, "write failed: " + error));
            }

            @Override
            public void onWriteCancelled() {
                post(() -> finish(job, adapter, "write cancelled"));
            }
        });
    }

    private static void finish(Job job, PrintDocumentAdapter adapter, String failure) {
        if (job.destination != null) {
            try {
                job.destination.close();
            } catch (IOException ignored) {
            }
        }
        job.failure = failure;
        adapter.onFinish();
        job.finished = true;
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
