package com.solnodor.typeface.display;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solnodor.typeface.display.encoder.MediaVideoEncoder;
import com.solnodor.typeface.javabean.FaceBean;
import com.solnodor.typeface.listener.IFaceVideoListener;
import com.solnodor.typeface.tracking.Face;
import com.solnodor.typeface.tracking.FaceTracking;
import com.solnodor.typeface.util.Accelerometer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 相机预览 + 人脸检测.
 * <p>
 * Opens the camera (front first) in onResume and releases it in onPause. The preview goes to a
 * SurfaceTexture that the GLSurfaceView's renderer draws, turned upright, mirrored for the front
 * camera and scaled to fill the view, centred. The NV21 preview frames (callback buffers, so the
 * camera drops frames while all buffers are busy) are handled one by one on a single background
 * thread: the photo and the video encoder get the frame as upright RGBA, and face detection runs on
 * it, turned further by the device's direction ({@link Accelerometer#getDirection()}) so that a
 * face is upright when the device is held sideways. The listeners are called on that thread, with
 * face boxes in the coordinates of the upright frame as the preview shows it.
 * <p>
 * "Upright" is the portrait screen's frame: the sensor frame turned clockwise by the camera's
 * orientation, then, for the front camera, mirrored left to right.
 */
public class CameraDisplayDoubleInputMultithread {
    private static final String TAG = "CameraDisplay";
    /** 预览尺寸上限 */
    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final int MAX_PREVIEW_HEIGHT = 720;
    private static final int CALLBACK_BUFFER_COUNT = 3;

    private GLSurfaceView mGlSurfaceView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mFrameExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CameraDisplayFrame");
        thread.setDaemon(true);
        return thread;
    });

    private IDisplayListener mDisplayListener;
    private IFaceVideoListener mFaceListener;
    private volatile MediaVideoEncoder mVideoEncoder;
    private final AtomicBoolean mSaveImage = new AtomicBoolean(false);

    /** guards mCamera between the main thread (open/close) and the frame thread (buffers back) */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    /** the facing asked for; kept over pause so onResume reopens the same side */
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /** facing of the camera that is open */
    private int mOpenedFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private volatile int mFrameWidth;
    private volatile int mFrameHeight;
    private volatile int mOrientation;
    private volatile boolean mMirror;

    private boolean mResumed = false;
    /** the texture the camera draws into, set on the main thread once the GL side made it */
    private SurfaceTexture mSurfaceTexture;

    public CameraDisplayDoubleInputMultithread(Context context, GLSurfaceView glSurfaceView) {
        mGlSurfaceView = glSurfaceView;
        mGlSurfaceView.setEGLContextClientVersion(2);
        mGlSurfaceView.setRenderer(new PreviewRenderer());
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setDisplayListener(IDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void setFaceListener(IFaceVideoListener listener) {
        mFaceListener = listener;
    }

    /**
     * While an encoder is set, every frame also goes to it as upright RGBA
     * ({@link #getPreviewWidth()} x {@link #getPreviewHeight()}); null stops that.
     */
    public void setVideoEncoder(MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
    }

    /**
     * The next frame is passed to IDisplayListener.saveingImage as upright RGBA.
     */
    public void setSaveImage() {
        mSaveImage.set(true);
    }

    /**
     * @return width of the upright frame (0 before a camera was opened)
     */
    public int getPreviewWidth() {
        return mOrientation % 180 == 0 ? mFrameWidth : mFrameHeight;
    }

    /**
     * @return height of the upright frame (0 before a camera was opened)
     */
    public int getPreviewHeight() {
        return mOrientation % 180 == 0 ? mFrameHeight : mFrameWidth;
    }

    public void onResume() {
        mResumed = true;
        mGlSurfaceView.onResume();
        openCamera(mCameraFacing);
    }

    public void onPause() {
        mResumed = false;
        closeCamera();
        mGlSurfaceView.onPause();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * 切换前后摄像头.
     */
    public void switchCamera() {
        mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (mResumed) {
            closeCamera();
            openCamera(mCameraFacing);
        }
    }

    /**
     * 打开闪光灯 (torch), rear camera only.
     */
    public void openFlash() {
        setTorch(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * 关闭闪光灯, rear camera only.
     */
    public void closeFlash() {
        setTorch(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setTorch(String flashMode) {
        if (mCamera == null || mOpenedFacing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // null when the camera has no flash
        if (parameters.getSupportedFlashModes() == null) {
            return;
        }
        parameters.setFlashMode(flashMode);
        mCamera.setParameters(parameters);
    }

    /**
     * Maps the seek bar's 0..100 onto the camera's min..max exposure compensation: with -6..6, 0
     * gives -6, 50 gives 0 and 100 gives 6.
     */
    public void setExposureCompensation(int progress) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        parameters.setExposureCompensation(min + Math.round((max - min) * progress / 100f));
        mCamera.setParameters(parameters);
    }

    private void openCamera(int facing) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return;
        }
        // the camera with that facing, else the first one
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " failed", e);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize());
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);

        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mOrientation = info.orientation;
        mOpenedFacing = info.facing;
        mMirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        if (mSurfaceTexture != null) {
            try {
                camera.setPreviewTexture(mSurfaceTexture);
            } catch (IOException e) {
                Log.e(TAG, "setPreviewTexture failed", e);
            }
        }
        int bufferSize = size.width * size.height * 3 / 2;
        for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        camera.setPreviewCallbackWithBuffer(mPreviewCallback);
        synchronized (mCameraLock) {
            mCamera = camera;
        }
        camera.startPreview();
    }

    private void closeCamera() {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The largest size within 1280x720 (either way round), else the current one.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, Camera.Size current) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int longSide = Math.max(size.width, size.height);
                int shortSide = Math.min(size.width, size.height);
                if (longSide <= MAX_PREVIEW_WIDTH && shortSide <= MAX_PREVIEW_HEIGHT
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best != null ? best : current;
    }

    /**
     * Called on the thread that opened the camera (main); the frame's geometry is taken here, so a
     * camera switch while the frame waits does not mix them up.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            final int width = mFrameWidth;
            final int height = mFrameHeight;
            final int orientation = mOrientation;
            final boolean mirror = mMirror;
            mFrameExecutor.execute(() -> {
                try {
                    handleFrame(data, width, height, orientation, mirror);
                } finally {
                    // give the buffer back unless that camera is gone
                    synchronized (mCameraLock) {
                        if (mCamera == camera) {
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            });
        }
    };

    /**
     * Runs on the frame thread.
     */
    private void handleFrame(byte[] nv21, int width, int height, int orientation, boolean mirror) {
        int uprightWidth = orientation % 180 == 0 ? width : height;
        int uprightHeight = orientation % 180 == 0 ? height : width;

        boolean save = mSaveImage.getAndSet(false);
        MediaVideoEncoder encoder = mVideoEncoder;
        if (save || encoder != null) {
            byte[] rgba = nv21ToRgba(nv21, width, height, orientation, mirror);
            if (save && mDisplayListener != null) {
                mDisplayListener.saveingImage(ByteBuffer.wrap(rgba), uprightWidth, uprightHeight);
            }
            if (encoder != null) {
                encoder.encodeFrame(rgba, uprightWidth, uprightHeight);
            }
        }

        // Detection sees the upright frame turned on by the device's direction, so a face stands
        // upright in it; turning the upright frame clockwise by detectRotation does that.
        // Mirroring reverses the sense of a turn, hence the minus for the front camera.
        int detectRotation = (4 - Accelerometer.getDirection()) % 4 * 90;
        int rotation = mirror ? (orientation - detectRotation + 360) % 360 : (orientation + detectRotation) % 360;
        int detectWidth = rotation % 180 == 0 ? width : height;
        int detectHeight = rotation % 180 == 0 ? height : width;
        byte[] luminance = transformLuminance(nv21, width, height, rotation, mirror);
        Face[] faces = FaceTracking.trackFace(luminance, detectWidth, detectHeight);

        if (faces.length > 0) {
            Face face = faces[0];
            for (Face f : faces) {
                if (f.width * f.height > face.width * face.height) {
                    face = f;
                }
            }
            Rect rect = rotateRect(new Rect(face.left, face.top, face.right, face.bottom),
                    detectWidth, detectHeight, (360 - detectRotation) % 360);
            if (mDisplayListener != null) {
                mDisplayListener.drawFaceRect(rect, uprightWidth, uprightHeight, faces.length == 1, faces.length == 2);
            }
            if (mFaceListener != null) {
                mFaceListener.showFaceLine(new FaceBean(new Rect(rect), uprightWidth, uprightHeight));
            }
        } else if (mFaceListener != null) {
            mFaceListener.noFindFace();
        }
    }

    /**
     * Where output pixel (ox, oy) of a frame turned clockwise by rotation (and then mirrored left
     * to right) comes from in the w x h source: sx = c[0] + ox * c[1] + oy * c[2],
     * sy = c[3] + ox * c[4] + oy * c[5].
     */
    private static int[] sourceMapping(int w, int h, int rotation, boolean mirror) {
        int[] origin = sourcePoint(0, 0, w, h, rotation, mirror);
        int[] stepX = sourcePoint(1, 0, w, h, rotation, mirror);
        int[] stepY = sourcePoint(0, 1, w, h, rotation, mirror);
        return new int[]{origin[0], stepX[0] - origin[0], stepY[0] - origin[0],
                origin[1], stepX[1] - origin[1], stepY[1] - origin[1]};
    }

    private static int[] sourcePoint(int ox, int oy, int w, int h, int rotation, boolean mirror) {
        int outWidth = rotation % 180 == 0 ? w : h;
        int x = mirror ? outWidth - 1 - ox : ox;
        switch (rotation) {
            case 90:
                return new int[]{oy, h - 1 - x};
            case 180:
                return new int[]{w - 1 - x, h - 1 - oy};
            case 270:
                return new int[]{w - 1 - oy, x};
            default:
                return new int[]{x, oy};
        }
    }

    /**
     * The Y plane of an NV21 frame, turned clockwise by rotation and then mirrored if asked.
     */
    private static byte[] transformLuminance(byte[] nv21, int w, int h, int rotation, boolean mirror) {
        int outWidth = rotation % 180 == 0 ? w : h;
        int outHeight = rotation % 180 == 0 ? h : w;
        int[] c = sourceMapping(w, h, rotation, mirror);
        byte[] out = new byte[w * h];
        int index = 0;
        for (int oy = 0; oy < outHeight; oy++) {
            int sx = c[0] + oy * c[2];
            int sy = c[3] + oy * c[5];
            for (int ox = 0; ox < outWidth; ox++) {
                out[index++] = nv21[sy * w + sx];
                sx += c[1];
                sy += c[4];
            }
        }
        return out;
    }

    /**
     * An NV21 frame as RGBA (4 bytes a pixel, the byte order of a Bitmap.Config.ARGB_8888 buffer),
     * turned clockwise by rotation and then mirrored if asked. BT.601 video range.
     */
    private static byte[] nv21ToRgba(byte[] nv21, int w, int h, int rotation, boolean mirror) {
        int outWidth = rotation % 180 == 0 ? w : h;
        int outHeight = rotation % 180 == 0 ? h : w;
        int[] c = sourceMapping(w, h, rotation, mirror);
        int frameSize = w * h;
        byte[] out = new byte[frameSize * 4];
        int index = 0;
        for (int oy = 0; oy < outHeight; oy++) {
            int sx = c[0] + oy * c[2];
            int sy = c[3] + oy * c[5];
            for (int ox = 0; ox < outWidth; ox++) {
                int y = (nv21[sy * w + sx] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                int uvIndex = frameSize + (sy >> 1) * w + (sx & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                int y1192 = 1192 * y;
                out[index++] = (byte) clamp((y1192 + 1634 * v) >> 10);
                out[index++] = (byte) clamp((y1192 - 833 * v - 400 * u) >> 10);
                out[index++] = (byte) clamp((y1192 + 2066 * u) >> 10);
                out[index++] = (byte) 0xff;
                sx += c[1];
                sy += c[4];
            }
        }
        return out;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * A rect (right and bottom exclusive) in a w x h image, moved with the image as it is turned
     * clockwise by rotation.
     */
    private static Rect rotateRect(Rect rect, int w, int h, int rotation) {
        switch (rotation) {
            case 90:
                return new Rect(h - rect.bottom, rect.left, h - rect.top, rect.right);
            case 180:
                return new Rect(w - rect.right, h - rect.bottom, w - rect.left, h - rect.top);
            case 270:
                return new Rect(rect.top, w - rect.right, rect.bottom, w - rect.left);
            default:
                return rect;
        }
    }

    /**
     * Runs on the main thread, posted by onSurfaceCreated once the GL side made the texture:
     * hands it to the camera.
     */
    private void attachSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (!mResumed) {
            surfaceTexture.release();
            return;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = surfaceTexture;
        if (mCamera != null) {
            try {
                // the preview was started without a target; it may be given one once
                mCamera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                Log.e(TAG, "setPreviewTexture failed", e);
            }
        }
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = aPosition;\n" +
                    "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    /**
     * Draws the camera's SurfaceTexture as one quad: upright, mirrored for the front camera,
     * scaled to fill the view and centred (as STUtils.adjustToScreenRectMin2 maps the face box).
     */
    private class PreviewRenderer implements GLSurfaceView.Renderer {
        /** quad corners as (u, v) in the upright frame, v downwards: bottom-left, bottom-right, top-left, top-right */
        private final float[] mCorners = {0, 1, 1, 1, 0, 0, 1, 0};
        private final float[] mTexMatrix = new float[16];
        private final float[] mPosition = new float[8];
        private final float[] mTexCoord = new float[8];
        private final FloatBuffer mPositionBuffer = newFloatBuffer(8);
        private final FloatBuffer mTexCoordBuffer = newFloatBuffer(8);
        private SurfaceTexture mRenderTexture;
        private int mProgram;
        private int mTextureId;
        private int mViewWidth;
        private int mViewHeight;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            mProgram = createProgram();

            final SurfaceTexture surfaceTexture = new SurfaceTexture(mTextureId);
            surfaceTexture.setOnFrameAvailableListener(st -> mGlSurfaceView.requestRender());
            mRenderTexture = surfaceTexture;
            mMainHandler.post(() -> attachSurfaceTexture(surfaceTexture));
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mViewWidth = width;
            mViewHeight = height;
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            int uprightWidth = getPreviewWidth();
            int uprightHeight = getPreviewHeight();
            if (uprightWidth == 0 || mViewWidth == 0) {
                return;
            }
            try {
                mRenderTexture.updateTexImage();
            } catch (RuntimeException e) {
                // released by onPause
                return;
            }
            mRenderTexture.getTransformMatrix(mTexMatrix);

            float scale = Math.max(mViewWidth / (float) uprightWidth, mViewHeight / (float) uprightHeight);
            float scaleX = uprightWidth * scale / mViewWidth;
            float scaleY = uprightHeight * scale / mViewHeight;
            int orientation = mOrientation;
            boolean mirror = mMirror;
            for (int i = 0; i < 4; i++) {
                float u = mCorners[i * 2];
                float v = mCorners[i * 2 + 1];
                mPosition[i * 2] = (2 * u - 1) * scaleX;
                mPosition[i * 2 + 1] = (1 - 2 * v) * scaleY;
                // the point of the sensor frame (a right, b down, 0..1) that shows at (u, v)
                float mu = mirror ? 1 - u : u;
                float a;
                float b;
                switch (orientation) {
                    case 90:
                        a = v;
                        b = 1 - mu;
                        break;
                    case 180:
                        a = 1 - mu;
                        b = 1 - v;
                        break;
                    case 270:
                        a = 1 - v;
                        b = mu;
                        break;
                    default:
                        a = mu;
                        b = v;
                        break;
                }
                // texture t runs upwards
                mTexCoord[i * 2] = a;
                mTexCoord[i * 2 + 1] = 1 - b;
            }
            mPositionBuffer.clear();
            mPositionBuffer.put(mPosition).position(0);
            mTexCoordBuffer.clear();
            mTexCoordBuffer.put(mTexCoord).position(0);

            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
            int positionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            int texCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(texCoordHandle);
        }

        private int createProgram() {
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            return program;
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }
    }

    private static FloatBuffer newFloatBuffer(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
