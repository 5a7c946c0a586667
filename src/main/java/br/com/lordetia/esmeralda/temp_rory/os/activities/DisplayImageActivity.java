/*
 * Full-screen viewer for an image or video file whose path arrives in IMAGE_EXTRA, with an
 * optional description field and a delete action. A video shows a thumbnail with a play overlay
 * and opens in an external app through a file provider URI; an image goes into a zoomable view.
 * Deleting returns RESULT_OK with no data. Concluding returns RESULT_OK with the trimmed
 * description added to the incoming intent only when it changed, and RESULT_CANCELED otherwise.
 * FINISHED hides and disables deletion.
 */
package br.com.lordetia.esmeralda.temp_rory.os.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.PhotoUtils;
import br.com.lordetia.esmeralda.utils.FileUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.ZoomableImageView;

import java.io.File;

public class DisplayImageActivity extends AppCompatActivity {

    private static final String TAG = "DisplayImageActivity";

    public static final String IMAGE_EXTRA = TAG + "_IMAGE_EXTRA";
    public static final String DESCRIPTION_EXTRA = TAG + "_DESCRIPTION_EXTRA";
    public static final String HAS_DESCRIPTION = TAG + "_HAS_DESCRIPTION";
    public static final String FINISHED = TAG + "_FINISHED";
    public static final String DELETE_FILE_IF_NECESSARY = TAG + "_DELETE_FILE_IF_NECESSARY";

    private File imageFile;
    private ZoomableImageView imageView;
    private ImageView playOverlay;
    private boolean finished;
    private boolean deleteFileIfNecessary;
    private String description = null;
    private boolean isVideo;

    @Override
    protected void onResume() {
        // Full screen is reapplied on every resume, since the system UI flags do not survive the
        // activity leaving the foreground.
        super.onResume();
        fullScreen();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);

        // Without a path the activity closes at once; the return keeps new File(null) from being
        // reached.
        if (!getIntent().hasExtra(IMAGE_EXTRA)) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        String imagePath = getIntent().getStringExtra(IMAGE_EXTRA);
        imageFile = new File(imagePath);

        imageView = findViewById(R.id.photo);
        playOverlay = findViewById(R.id.play_overlay);

        FileUtils.MimeType mimeType = FileUtils.MimeType.fromFile(imageFile);
        // A file with no recognised MIME type is treated as an image.
        isVideo = mimeType != null && mimeType.isVideo();

        if (isVideo) {
            imageView.setZoomEnabled(false);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            Uri previewUri = Uri.fromFile(imageFile);
            // The thumbnail is sized to the screen width. If it comes back null the view has no
            // drawable, and the URI is loaded directly instead.
            Bitmap previewBitmap = PhotoUtils.createThumbnail(this, previewUri, screenWidth, true);
            imageView.setImageBitmap(previewBitmap);
            if (imageView.getDrawable() == null) {
                imageView.setImageURI(previewUri);
            }
            imageView.resetZoom();
            playOverlay.setVisibility(View.VISIBLE);
            // The same listener is attached to the overlay and the image, so tapping either one
            // starts playback.
            View.OnClickListener playListener = v -> playVideo();
            playOverlay.setOnClickListener(playListener);
            imageView.setOnClickListener(playListener);
        } else {
            imageView.setImageURI(Uri.fromFile(imageFile));
            imageView.resetZoom();
        }

        EditText comment = findViewById(R.id.comment);
        // Three modes: an existing description is shown for editing; HAS_DESCRIPTION alone gives
        // an empty, focused field with the keyboard up; with neither, the field is hidden.
        if (getIntent().hasExtra(DESCRIPTION_EXTRA)) {
            description = getIntent().getStringExtra(DESCRIPTION_EXTRA);
            comment.setText(description);
        } else if (getIntent().hasExtra(HAS_DESCRIPTION)) {
            comment.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            comment.setVisibility(View.GONE);
        }

        finished = getIntent().getBooleanExtra(FINISHED, false);
        // Deletion of the file defaults to on when the caller does not pass the extra.
        deleteFileIfNecessary = getIntent().getBooleanExtra(DELETE_FILE_IF_NECESSARY, true);
        if (finished) {
            findViewById(R.id.excludeImg).setVisibility(View.GONE);
        }
    }

    public void onExcludeClicked(View view) {
        if (finished) {
            return;
        }
        new CustomDialogBuilder(this)
                .setMessage("Tem certeza que deseja excluir?")
                .setPositiveButton("Sim", (dialog, which) -> {
                    // If the immediate delete fails, the file is scheduled for deletion when the
                    // VM exits. RESULT_OK is returned either way, and with deleteFileIfNecessary
                    // false the file is left in place.
                    if (deleteFileIfNecessary && !imageFile.delete()) {
                        imageFile.deleteOnExit();
                    }
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton("Não", (dialog, which) -> fullScreen())
                .show();
    }

    @SuppressWarnings("unused")
    public void onConcludeClicked(View view) {
        sendResult();
    }

    private void sendResult() {
        String comment = ((EditText) findViewById(R.id.comment)).getText().toString().trim();
        // When no DESCRIPTION_EXTRA was given, description is null, so any text counts as a
        // change: an empty field gives "".equals(null) false and RESULT_OK with an empty
        // description.
        if (!comment.equals(description)) {
            // Reusing the incoming intent means the result also carries the original extras,
            // including IMAGE_EXTRA.
            Intent intent = getIntent();
            intent.putExtra(DESCRIPTION_EXTRA, comment);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void fullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void playVideo() {
        Uri videoUri = FileUtils.getInternalFileProviderUri(this, imageFile);
        FileUtils.MimeType mimeType = FileUtils.MimeType.fromFile(imageFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, mimeType != null ? mimeType.getMimeType() : "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking resolveActivity first avoids an ActivityNotFoundException when no app can play
        // the video; a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Não há aplicativo para abrir este vídeo.", Toast.LENGTH_SHORT).show();
        }
    }
}
