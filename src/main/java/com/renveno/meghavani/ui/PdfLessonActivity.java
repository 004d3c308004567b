/*
 * Shows a PDF lesson page by page. onCreate starts a background thread that downloads the URL from
 * the intent into a cache file, opens it read-only, builds a PdfRenderer, and passes both to show
 * on the UI thread. Any failure on that thread becomes the status text instead. show attaches
 * PageAdapter, which asks the renderer for one page each time a row binds. The descriptor and
 * renderer are the shared state: close releases them, and onDestroy calls close and then deletes
 * the cache file.
 */
package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reader for PDF lessons. The file is downloaded with the session's bearer
 * token into the cache, and PdfRenderer draws each page as the list reaches it.
 * Like the player, the window is secure.
 */
public class PdfLessonActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    private TextView status;
    private RecyclerView pages;
    private File file;
    private ParcelFileDescriptor fd;
    private PdfRenderer renderer;

    /**
     * Builds the launch intent; onCreate reads the title and download URL back from these two
     * extras.
     */
    public static Intent intent(Context c, String title, String url) {
        return new Intent(c, PdfLessonActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Block screenshots and screen recording of lesson content.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_pdf_lesson);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        status = findViewById(R.id.pdf_status);
        pages = findViewById(R.id.pdf_pages);
        pages.setLayoutManager(new LinearLayoutManager(this));
        status.setText(R.string.loading_document);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String token = Session.token(this);
        // System.nanoTime in the name keeps each opened lesson in its own cache file, so one
        // activity's onDestroy deletes only its own copy.
        file = new File(getCacheDir(), "lesson-" + System.nanoTime() + ".pdf");
        new Thread(() -> {
            try {
                // Download, open and renderer construction all run off the UI thread; only the
                // finished descriptor and renderer cross back through runOnUiThread.
                download(url, token, file);
                ParcelFileDescriptor d = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer r = new PdfRenderer(d);
                runOnUiThread(() -> show(d, r));
            } catch (Exception | LinkageError e) {
                // LinkageError: a host whose renderer lacks its native part.
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                // The message is built on the worker thread, but the status view is set on the UI
                // thread because views may only be touched there.
                runOnUiThread(() -> status.setText(getString(R.string.stream_error, msg)));
            }
        }).start();
    }

    /** GETs the lesson file, with the Authorization header when signed in. */
    private static void download(String url, String token, File into) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting may wait 15 s and each read 30 s; a timeout throws and reaches onCreate's
            // catch, which shows it as the status text.
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            int code = c.getResponseCode();
            // Any 4xx or 5xx status becomes an exception carrying the code, such as "Server error
            // 404", before the body is read.
            if (code >= 400) throw new Exception("Server error " + code);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(into)) {
                // The body is copied in 64 KiB (65,536-byte) chunks into the cache file, and
                // try-with-resources closes both streams even when a read fails.
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } finally { c.disconnect(); }
    }

    private void show(ParcelFileDescriptor d, PdfRenderer r) {
        // The fields are set before the isDestroyed check so close can release them in either
        // branch; if onDestroy already ran, its close saw null fields, so this is the only
        // release.
        fd = d;
        renderer = r;
        // Left before the download finished: close what was opened.
        if (isDestroyed()) { close(); return; }
        status.setVisibility(View.GONE);
        // Until this adapter is attached the list shows nothing; from here getItemCount reads the
        // open renderer's page count.
        pages.setAdapter(new PageAdapter());
    }

    @Override
    protected void onDestroy() {
        close();
        // The renderer and descriptor are closed before the cache file is deleted.
        if (file != null) file.delete();
        super.onDestroy();
    }

    private void close() {
        if (renderer != null) { renderer.close(); renderer = null; }
        if (fd != null) { try { fd.close(); } catch (Exception ignored) {} fd = null; }
    }

    private class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        @Override public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_page, parent, false));
        }

        @Override public void onBindViewHolder(PageHolder h, int pos) {
            // Each page is drawn at the list's width, keeping the page's proportions, on white.
            int w = pages.getWidth() > 0 ? pages.getWidth() : getResources().getDisplayMetrics().widthPixels;
            // PdfRenderer allows only one open page at a time; try-with-resources closes this page
            // before any other row opens one.
            try (PdfRenderer.Page page = renderer.openPage(pos)) {
                // Height keeps the page's proportions with integer division: at w = 1080, a 612 x
                // 792 page gives 1080 * 792 / 612 = 1397 pixels, and max(1, ...) prevents a
                // zero-height bitmap for a very wide page.
                Bitmap bm = Bitmap.createBitmap(w, Math.max(1, w * page.getHeight() / page.getWidth()),
                        Bitmap.Config.ARGB_8888);
                bm.eraseColor(Color.WHITE);
                page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                h.image.setImageBitmap(bm);
            }
            // Page numbers in the description start at 1, so position 0 of a 12-page file reads as
            // page 1 of 12.
            h.image.setContentDescription(getString(R.string.pdf_page, pos + 1, getItemCount()));
        }

        /**
         * Zero while no renderer is open, so the list stays empty before show and after close.
         */
        @Override public int getItemCount() { return renderer == null ? 0 : renderer.getPageCount(); }
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        PageHolder(View v) {
            super(v);
            image = v.findViewById(R.id.page_image);
        }
    }
}
