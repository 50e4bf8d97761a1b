/*
 * Reads EAN-13 barcodes from the camera preview and hands each new code to the scan list adapter.
 * onCreateView wires the overlay, list, preview surface and Done button. onResume opens the camera
 * and starts the preview unless the adapter is already reviewing, and each preview frame then
 * reaches onPreviewFrame, which crops to the overlay's scan area, decodes and drops repeats
 * through mScanned. stopCamera is shared by onPause and Done. The adapter's reviewing flag is the
 * state that stops onResume from opening the camera again.
 */
package com.peldavo.peldavo.fragment;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN13Reader;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.ScanRecyclerViewAdapter;
import com.peldavo.peldavo.view.ScanOverlayView;

import java.io.IOException;
import java.util.HashSet;

/**
 * Scans ISBN barcodes from the camera preview and adds each new one to the catalog. Done ends the
 * scan and leaves the list for review.
 */
public class ScanFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null whenever no preview is running; stopCamera and surfaceCreated both test for it.
     */
    private Camera mCamera = null;
    private ScanOverlayView mOverlay;
    private ScanRecyclerViewAdapter mAdapter;
    /**
     * Codes decoded so far; a barcode stays in view for many frames, so only its first decode may
     * reach the adapter.
     */
    private final HashSet<String> mScanned = new HashSet<String>();
    /**
     * One reader is reused for every frame.
     */
    private final EAN13Reader mReader = new EAN13Reader();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        mOverlay = (ScanOverlayView) view.findViewById(R.id.overlay);
        // The scan area is the middle third of the overlay.
        mOverlay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The rectangle is in overlay pixels and onPreviewFrame rescales it to the
                // preview; for a 1000x600 overlay it is (100, 200, 900, 400).
                int w = right - left;
                int h = bottom - top;
                mOverlay.setScanRect(new Rect(w / 10, h / 3, w * 9 / 10, h * 2 / 3));
            }
        });

        RecyclerView list = (RecyclerView) view.findViewById(R.id.scan_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The hosting activity has to implement the book list listener, or this cast throws.
        mAdapter = new ScanRecyclerViewAdapter(getContext(), (BookListFragment.OnListFragmentInteractionListener) getActivity());
        list.setAdapter(mAdapter);

        ((SurfaceView) view.findViewById(R.id.preview)).getHolder().addCallback(this);
        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is let go before reviewing is set, and once reviewing, onResume keeps
                // it closed.
                stopCamera();
                mAdapter.setReviewing(true);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In review mode, coming back to the fragment leaves the camera closed.
        if (!mAdapter.isReviewing()) {
            mCamera = Camera.open();
            mOverlay.setFocusMode(mCamera.getParameters().getFocusMode());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause and opened again in onResume.
        stopCamera();
        super.onPause();
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The callback is removed first so no frame reaches onPreviewFrame while the camera is
            // being stopped.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Null marks it stopped, so a second call, such as onPause after Done, does nothing.
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The holder is attached only while a camera is open; a failure is just logged and the
            // preview shows nothing.
            if (mCamera != null) mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("LT", "no preview: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Decodes the part of the frame under the overlay's scan area. A new ISBN flashes the overlay
     * and is added.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Until the overlay has a scan area and a size, the whole frame is decoded.
        Rect r = new Rect(0, 0, size.width, size.height);
        Rect scan = mOverlay.getScanRect();
        if (scan != null && mOverlay.getWidth() > 0 && mOverlay.getHeight() > 0) {
            // Multiplying before dividing keeps integer precision. Preview 1280x720 with overlay
            // 1000x600 maps (100, 200, 900, 400) to (128, 240, 1152, 480).
            r = new Rect(scan.left * size.width / mOverlay.getWidth(), scan.top * size.height / mOverlay.getHeight(),
                    scan.right * size.width / mOverlay.getWidth(), scan.bottom * size.height / mOverlay.getHeight());
        }
        try {
            // Only the luminance plane at the start of the NV21 frame is read, cropped to the
            // mapped area; false means not mirrored.
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, r.left, r.top, r.width(), r.height(), false))));
            // HashSet.add is true only the first time, so a code still in view neither flashes nor
            // is added again.
            if (mScanned.add(result.getText())) {
                mOverlay.flash();
                mAdapter.addBook(result.getText());
            }
        } catch (ReaderException e) {
            // nothing readable in this frame
        }
    }
}
