/*
 * Lets the user pick an image or take a photo, then uploads it as the cover of the book whose id
 * the starting intent carries in "bookid". onCreate opens a chooser once. onActivityResult turns
 * its result into a bitmap, shrinks it to the size set in Data and hands it to upload. upload ties
 * an UploadCover call to a progress dialog: cancelling the dialog cancels the call, and either
 * outcome of the call closes the dialog and this activity.
 */
package com.peldavo.peldavo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.UploadCover;
import com.peldavo.peldavo.view.DrawableProgress;
import com.peldavo.peldavo.view.DrawableProgressDialog;

import java.io.IOException;

/**
 * Takes a photo or a picked image as the new cover of the book given as "bookid", scales it to
 * the upload size chosen in Account and uploads it while the dialog shows the progress.
 */
public class CoverEditorActivity extends AppCompatActivity {

    /**
     * Request code of the chooser, the only request this activity starts.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Longest side for the medium and large upload sizes; full size is sent as it is.
     */
    private static final int[] UPLOAD_SIZES = {800, 1600};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity already has the chooser open and still gets its result, so the
        // chooser starts only on a fresh launch.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            Intent chooser = Intent.createChooser(pick, null);
            // Puts the camera next to the apps that can provide an image.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            startActivityForResult(chooser, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK && data != null) {
            try {
                // A picked image comes as a uri, a photo from the camera as a small bitmap.
                if (data.getData() != null) {
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                } else if (data.getExtras() != null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
            } catch (IOException e) {
            }
        }
        // A cancelled choice, an empty result, an IOException or an image that BitmapFactory
        // cannot decode all leave bitmap null and end the activity quietly.
        if (bitmap == null) {
            finish();
            return;
        }
        int size = PeldaVoApp.getInstance().getPeldavoData().getCoverUploadSize();
        // Example: with setting 0, a 3000 by 2000 image has a longer side of 3000, which exceeds
        // 800, so it is scaled. A 640 by 480 image is sent unchanged.
        if (size < UPLOAD_SIZES.length && Math.max(bitmap.getWidth(), bitmap.getHeight()) > UPLOAD_SIZES[size]) {
            bitmap = DrawableProgressDialog.scaleBitmap(bitmap, UPLOAD_SIZES[size], UPLOAD_SIZES[size]);
        }
        upload(bitmap);
    }

    private void upload(Bitmap bitmap) {
        // Without "bookid" the id is -1.
        final UploadCover uploadCover = new UploadCover(getIntent().getIntExtra("bookid", -1), bitmap);
        final Dialog dialog = DrawableProgressDialog.newInstance(this, bitmap, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                uploadCover.cancel();
                finish();
            }
        });
        uploadCover.setProgress((DrawableProgress) dialog.findViewById(R.id.progress));
        uploadCover.addMethodEventListener(new MethodEvent.MethodEventListener() {
            @Override
            public void eventOccured(MethodEvent e) {
                if (e.getType() == MethodEvent.EventType.COMPLETED) {
                    PeldaVoApp.getInstance().getPeldavoData().changeBook(uploadCover.getBook());
                } else {
                    Toast.makeText(CoverEditorActivity.this, String.format(getString(R.string.upload_failed), e.getError().message), Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
                finish();
            }
        });
        // run comes last so the progress view and the listener are in place before any event
        // arrives.
        uploadCover.run();
    }
}
