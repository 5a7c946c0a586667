/*
 * Imports gallery media, captured photos and videos into app files, and opens the camera, gallery
 * and image-viewer screens whose results come back under the REQUEST_* codes. Images are read from
 * a content Uri in two passes: one reads the size and one decodes. They are then scaled to fit a
 * memory budget, rotated upright from their EXIF or MediaStore orientation and saved as a JPEG
 * squeezed toward a target file size. Videos are copied byte for byte. Thumbnails come from the
 * bitmap or from an early video frame. Failures mostly end in a toast, an ACRA report and a false
 * or null result.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.camera.CameraTimestamp;
import br.com.lordetia.esmeralda.temp_rory.os.activities.DisplayImageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;

public class PhotoUtils {
    public static final int REQUEST_FILE_SELECT = 0;
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_EDIT_IMAGE = 2;

    private static final String TAG = "PhotoUtils";

    /**
     * Bitmap memory budget in bytes (7 MiB = 7,340,032). Both the decode sample size and the later
     * rescale are derived from it.
     */
    private static final int MAXIMUM_BITMAP_SIZE = 7 * 1024 * 1024;
    /**
     * Target JPEG size in bytes. Quality is lowered step by step until the output fits this or the
     * quality floor is reached.
     */
    private static final int IDEAL_FILE_SIZE = 300 * 1024;
    private static final int MINIMUM_JPEG_QUALITY = 80;

    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + Long.toString(DateTimeUtils.now(context)) + "_";
        // The directory is app-specific external storage. It may be null when that storage is
        // unavailable, and that case is turned into an IOException.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (storageDir == null || (!storageDir.exists() && !storageDir.mkdirs()))
            throw new IOException("Could not create " + (storageDir != null ? storageDir.getAbsolutePath() : "null"));
        // createTempFile adds a unique random part between the prefix and ".jpg", and it creates
        // the empty file on disk.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Inicializa a Activity da câmera (CameraTimestamp)
     *
     * @param context    contexto para a criação do Intent
     * @param fragment   fragmento que receberá o retorno
     * @param actionData dados da ordem de serviço
     */
    public static void dispatchTakePictureIntent(Context context, Fragment fragment, OSData actionData) {
        Intent takePictureIntent = new Intent(context, CameraTimestamp.class);

        // repassa o modelo do equipamento
        if (actionData != null)
            takePictureIntent.putExtra("modelId", actionData.getMainData().getModelId());

        // Inicia a Activity da câmera
        fragment.getActivity().startActivityFromFragment(fragment, takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    public static void editImage(Fragment fragment, File imageFile, String extra, boolean editable) {
        editImage(fragment, imageFile, extra, editable, false);
    }

    public static void editImage(Fragment fragment, File imageFile, String extra, boolean editable, boolean backAfterCancel) {
        editImage(fragment, imageFile, extra, editable, backAfterCancel, true);
    }

    /**
     * Inicia a Activity da DisplayImageActivity
     *
     * @param fragment       fragmento que receberá o retorno
     * @param imageFile      arquivo de imagem a ser exibido
     * @param extra          descrição a ser exibida ou editada
     * @param editable       se a descrição em questão é editável
     * @param backAfterCancel valor repassado em DisplayImageActivity.FINISHED
     * @param deleteFileIfNecessary valor repassado em DisplayImageActivity.DELETE_FILE_IF_NECESSARY
     */
    public static void editImage(Fragment fragment, File imageFile, String extra, boolean editable, boolean backAfterCancel, boolean deleteFileIfNecessary) {
        Intent intent = new Intent(fragment.getActivity(), DisplayImageActivity.class);
        intent.putExtra(DisplayImageActivity.IMAGE_EXTRA, imageFile.getAbsolutePath());
        // A non-empty description is sent to be shown. Otherwise, only when editable, the
        // HAS_DESCRIPTION key is set so the viewer offers to add one.
        if (extra != null && !extra.isEmpty())
            intent.putExtra(DisplayImageActivity.DESCRIPTION_EXTRA, extra);
        else if (editable)
            intent.putExtra(DisplayImageActivity.HAS_DESCRIPTION, extra);
        intent.putExtra(DisplayImageActivity.FINISHED, backAfterCancel);
        intent.putExtra(DisplayImageActivity.DELETE_FILE_IF_NECESSARY, deleteFileIfNecessary);
        fragment.getActivity().startActivityFromFragment(fragment, intent, REQUEST_EDIT_IMAGE);
    }

    public static void editImage(AppCompatActivity activity, File imageFile, String extra, boolean editable) {
        editImage(activity, imageFile, extra, editable, false);
    }

    /**
     * Unlike the fragment variant, this one never sets DELETE_FILE_IF_NECESSARY. The result goes
     * to the activity's own onActivityResult.
     */
    public static void editImage(AppCompatActivity activity, File imageFile, String extra, boolean editable, boolean backAfterCancel) {
        Intent intent = new Intent(activity, DisplayImageActivity.class);
        intent.putExtra(DisplayImageActivity.IMAGE_EXTRA, imageFile.getAbsolutePath());
        if (extra != null && !extra.isEmpty())
            intent.putExtra(DisplayImageActivity.DESCRIPTION_EXTRA, extra);
        else if(editable)
            intent.putExtra(DisplayImageActivity.HAS_DESCRIPTION, extra);
        intent.putExtra(DisplayImageActivity.FINISHED, backAfterCancel);
        activity.startActivityForResult(intent, REQUEST_EDIT_IMAGE);
    }

    /**
     * Returns true only when the file was written. Any unreadable or undecodable source shows a
     * toast, reports to ACRA and returns false.
     */
    public static boolean saveCompressedImage(Context context, Uri source, File output) {
        try {
            InputStream input = context.getContentResolver().openInputStream(source);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            // The first pass reads only the width and height, without allocating pixels. The
            // stream is consumed, so it is reopened for the real decode.
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            int originalWidth = onlyBoundsOptions.outWidth;
            int originalHeight = onlyBoundsOptions.outHeight;
            // inPreferredConfig is never set here, so it keeps the decoder default and the
            // estimate stays at 4 bytes per pixel unless that default changes.
            int bytesPerPixel = 4;
            if (onlyBoundsOptions.inPreferredConfig == Bitmap.Config.ALPHA_8)
                bytesPerPixel = 1;
            else if (onlyBoundsOptions.inPreferredConfig == Bitmap.Config.RGB_565)
                bytesPerPixel = 2;
            int resultBytes = originalWidth * originalHeight * bytesPerPixel;
            onlyBoundsOptions.inJustDecodeBounds = false;

            if (resultBytes > MAXIMUM_BITMAP_SIZE) {
                // The side divisor is the square root of the memory overshoot. Example: 4000x3000
                // gives 48,000,000 bytes, divided by 7,340,032 gives 6.54, whose root truncates to
                // 2. That decodes at about 2000x1500, which is still over budget and is rescaled
                // by the next method.
                int k = (int) Math.sqrt((double) resultBytes / (double) MAXIMUM_BITMAP_SIZE);
                onlyBoundsOptions.inSampleSize = k;
            }

            input = context.getContentResolver().openInputStream(source);
            Bitmap sourceBitmap = BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();
            // decodeStream returns null rather than throwing for data it cannot decode. Mapping it
            // to IOException sends it to the same failure path.
            if (sourceBitmap == null)
                throw new IOException("Could not decode " + source);
            return saveCompressedImage(context, sourceBitmap, getImageOrientation(context, source), output);
        } catch (IOException e) {
            Toast.makeText(context, "Arquivo inválido!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
            return false;
        }
    }

    /**
     * Consumes sourceBitmap: every path recycles it, so callers must not use it afterwards.
     */
    private static boolean saveCompressedImage(Context context, Bitmap sourceBitmap, int orientation, File output) {
        if (MAXIMUM_BITMAP_SIZE < sourceBitmap.getByteCount()) {
            // The scale keeps the aspect ratio and brings the byte count to about the budget.
            // Example: 2000x1500x4 = 12,000,000 bytes gives a scale of sqrt(0.6117) = 0.782, which
            // gives 1564x1173.
            double scale = Math.sqrt((double) MAXIMUM_BITMAP_SIZE / (double) sourceBitmap.getByteCount());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) ((double) sourceBitmap.getWidth() * scale),
                    (int) ((double) sourceBitmap.getHeight() * scale), false);
            sourceBitmap.recycle();
            sourceBitmap = scaledBitmap;
        }

        // orientation is in degrees (0, 90, 180 or 270 from getImageOrientation). Rotation happens
        // after scaling, so the matrix works on the smaller bitmap.
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), matrix, false);
            sourceBitmap.recycle();
            sourceBitmap = rotatedBitmap;
        }

        int minObtainableSize = MINIMUM_JPEG_QUALITY;
        int quality = 100;

        try {
            // Each check compresses the whole bitmap in memory. The loop stops once the size fits
            // or once quality drops below 80, so the lowest quality written is 79.
            while (getFileSize(sourceBitmap, quality) > IDEAL_FILE_SIZE && quality >= minObtainableSize) {
                quality--;
            }

            saveImage(sourceBitmap, quality, output);
            sourceBitmap.recycle();
            return true;
        } catch (Exception e) {
            Toast.makeText(context, "Não foi possível salvar a imagem!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }

        sourceBitmap.recycle();
        return false;
    }

    /**
     * Measures the JPEG size by compressing into a memory buffer that is then thrown away.
     */
    private static int getFileSize(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);

        int size = bytes.size();
        bytes.close();
        return size;
    }

    private static void saveImage(Bitmap bitmap, int quality, File output) throws IOException {
        FileOutputStream fos = new FileOutputStream(output);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        fos.close();
    }

    /**
     * Returns only the first row as a column-to-value map, or null when the query gives no cursor
     * or no rows.
     */
    private static HashMap<String, Object> getImageInfo(Context context, Uri filePathUri, String[] columns) {
        Cursor cursor = context.getContentResolver().query(filePathUri, columns, null, null, null);
        if (cursor == null)
            return null;

        ArrayList<HashMap<String, Object>> cursorArray = DatabaseUtils.readCursor(cursor);
        return cursorArray.size() == 0 ? null : cursorArray.get(0);
    }

    /**
     * Gives the clockwise rotation in degrees that makes the image upright, falling back to 0 on
     * any IOException or an unrecognised tag.
     */
    private static int getImageOrientation(Context context, Uri filePathUri) {
        try {
            ExifInterface exif;
            // From Android N on, ExifInterface reads from a stream, so any content Uri works.
            // Older versions need a real file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream in = context.getContentResolver().openInputStream(filePathUri)) {
                    exif = new ExifInterface(in);
                }
            } else {
                String filePath = filePathUri.getPath();
                // When the Uri path is not a real file, as for content Uris, MediaStore is asked
                // for the file path and, failing that, for its stored orientation.
                if (!(new File(filePath).exists())) {
                    HashMap<String, Object> fileInfo = getImageInfo(context,
                            filePathUri, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION});
                    if (fileInfo == null)
                        return 0;

                    filePath = (String) fileInfo.get(MediaStore.Images.Media.DATA);
                    if (filePath == null) {
                        Integer orientation = (Integer) fileInfo.get(MediaStore.Images.Media.ORIENTATION);
                        return orientation == null ? 0 : orientation;
                    }
                }

                exif = new ExifInterface(filePath);
            }

            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotations are mapped. Flipped or transposed orientations fall
            // through to 0.
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to get image exif orientation", e);
        }

        return 0;
    }

    @NonNull
    public static String getExtension(@NonNull Context context, @NonNull Uri uri) {
        // Extension sources are tried in order: the resolver MIME type for content Uris, then the
        // URL parser, then the text after the last dot in the path, then "jpg". The result is
        // always lowercase and never null.
        String extension = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver contentResolver = context.getContentResolver();
            String mimeType = contentResolver.getType(uri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        if (extension == null || extension.isEmpty())
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        if ((extension == null || extension.isEmpty()) && uri.getPath() != null && uri.getPath().contains("."))
            extension = uri.getPath().substring(uri.getPath().lastIndexOf('.') + 1);

        if (extension == null || extension.isEmpty())
            extension = "jpg";
        return extension.toLowerCase();
    }

    public static boolean isVideo(@NonNull String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Video means a MIME type starting with "video". An extension the MimeTypeMap does not
        // know counts as not video.
        return mimeType != null && mimeType.startsWith("video");
    }

    public static boolean isVideo(@NonNull Context context, @NonNull Uri uri) {
        String extension = getExtension(context, uri);
        return isVideo(extension);
    }

    /**
     * isVideo is passed in by the caller. The flag alone picks the branch.
     */
    public static boolean saveMediaFile(Context context, Uri source, File output, boolean isVideo) {
        // vídeos são copiados sem alteração; imagens são comprimidas
        if (isVideo)
            return copyFileFromUri(context, source, output);
        else
            return saveCompressedImage(context, source, output);
    }

    private static boolean copyFileFromUri(Context context, Uri source, File output) {
        try (InputStream in = context.getContentResolver().openInputStream(source);
             FileOutputStream out = new FileOutputStream(output)) {
            // Streams in 4 KiB chunks. Both streams are closed by try-with-resources even when a
            // read or write fails.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            Toast.makeText(context, "Arquivo inválido!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
            return false;
        }
    }

    /**
     * Works out whether the Uri is a video from its extension before picking how to get the
     * bitmap.
     */
    public static Bitmap createThumbnail(Context context, Uri uri, int maxSize) {
        return createThumbnail(context, uri, maxSize, isVideo(context, uri));
    }

    public static Bitmap createThumbnail(Context context, Uri uri, int maxSize, boolean isVideo) {
        try {
            // get bitmap of the image or of the first video frame
            Bitmap bitmap = isVideo ? getVideoFrame(context, uri) :
                    MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            // maxSize of 0 or less returns the full-size bitmap. Any exception, including
            // out-of-memory from decoding, gives null.
            if (bitmap == null)
                return null;

            // resize bitmap if needed
            return maxSize > 0 ? resizeBitmap(bitmap, maxSize) : bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap getVideoFrame(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // Asks for the frame near time 0. If that gives nothing, it falls back to the
            // retriever's default frame choice.
            Bitmap bitmap = retriever.getFrameAtTime(0);
            return (bitmap == null) ? retriever.getFrameAtTime() : bitmap;
        } catch (RuntimeException e) {
            // cannot retrieve frame
            e.printStackTrace();
        } finally {
            try {
                // Release always runs. Its own exceptions are swallowed so that they cannot hide
                // the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static Bitmap resizeBitmap(@NonNull Bitmap bitmap, int maxSize) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // the smaller side gets the given size
        int width, height;
        // The shorter side is set to maxSize and the other keeps the ratio. Example: 1920x1080
        // with maxSize 200 gives height 200 and width round(200 x 1.778) = 356. Images smaller
        // than maxSize are scaled up.
        boolean isLandscapeImage = originalWidth > originalHeight;
        if (isLandscapeImage) {
            height = maxSize;
            width = Math.round(height * ((float) originalWidth / originalHeight));
        } else {
            width = maxSize;
            height = Math.round(width * ((float) originalHeight / originalWidth));
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap may return the same instance when the size is unchanged. Recycling it
        // then would ruin the returned bitmap.
        if (resizedBitmap != bitmap)
            bitmap.recycle();
        return resizedBitmap;
    }

    public static void showFileChooser(Fragment fragment, int requestCode) {
        showFileChooser(fragment.getActivity(), fragment, requestCode);
    }

    public static void showFileChooser(Activity activity, Fragment fragment, int requestCode) {
        showChooser(activity, fragment, requestCode, "Selecione a foto:", new String[]{"image/*"});
    }

    public static void showMediaChooser(Fragment fragment, int requestCode) {
        showMediaChooser(fragment.getActivity(), fragment, requestCode);
    }

    public static void showMediaChooser(Activity activity, Fragment fragment, int requestCode) {
        showChooser(activity, fragment, requestCode, "Selecione a mídia:", new String[]{"image/*", "video/*"});
    }

    private static void showChooser(Activity activity, Fragment fragment, int requestCode,
                                    String dialogTitle, String[] mediaTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mediaTypes != null && mediaTypes.length == 1) {
            intent.setType(mediaTypes[0]);
        } else {
            intent.setType("*/*");
            if (mediaTypes != null && mediaTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mediaTypes);
            }
        }
        // Without a matching activity, starting the intent would throw. The user gets a toast
        // instead and no result is delivered.
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            Toast.makeText(activity, "Nenhum gerenciador de arquivos disponível.", Toast.LENGTH_SHORT).show();
            return;
        }
        intent = Intent.createChooser(intent, dialogTitle);
        // With no fragment the result goes to the activity's onActivityResult. Otherwise it goes
        // to the fragment's.
        if (fragment == null) activity.startActivityForResult(intent, requestCode);
        else fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Cria um Dialog com as opções de adicionar foto
     *
     * @return o AlertDialog criado
     */
    public static AlertDialog showActionChooser(Fragment fragment, OSData actionData) {
        return showActionChooser(fragment, actionData, false);
    }

    public static AlertDialog showActionChooser(Fragment fragment, OSData actionData, boolean video) {
        // "Tirar foto" opens the camera (REQUEST_IMAGE_CAPTURE). The other button opens the picker
        // under REQUEST_FILE_SELECT, allowing videos only when video is true. Both results arrive
        // at the fragment.
        return new CustomDialogBuilder(fragment)
                .setMessage("O que deseja fazer?")
                .setPositiveButton("Tirar foto", (dialog, which) ->
                        dispatchTakePictureIntent(fragment.requireContext(), fragment, actionData))

                // cria a interface para selecionar um file
                .setNegativeButton(video ? "Anexar mídia" : "Anexar foto", (dialog, which) -> {
                    if (video) PhotoUtils.showMediaChooser(fragment, PhotoUtils.REQUEST_FILE_SELECT);
                    else PhotoUtils.showFileChooser(fragment, PhotoUtils.REQUEST_FILE_SELECT);
                }).show();
    }
}
