package com.evvalia.LivePushBridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcSnapshotListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Headless QR scanner for a live AlivcLivePusher. Frames come from the SDK's
 * custom-detect hook ({@link AlivcLivePushCustomDetect}) or, as a fallback,
 * from pusher snapshots; decoding is done by an MLKit {@link BarcodeScanner}.
 *
 * <p><b>Frame source.</b>
 * <ul>
 *   <li><b>detector (preferred)</b> — {@link #customDetectProcess} copies a
 *       centre ROI of the Y plane of the frame buffer into a reused NV21
 *       buffer through native code, decimating by 2 when the ROI is larger
 *       than {@link #MAX_ROI_EDGE}. A watchdog expects the first frame within
 *       {@link #WATCHDOG_MS}; if none arrives, the scanner switches to
 *       snapshot-only for this pusher.</li>
 *   <li><b>snapshot fallback</b> — {@code pusher.snapshot(...)} requested at
 *       least {@link #SNAPSHOT_MIN_INTERVAL_MS} apart. Each delivered bitmap
 *       is decoded via {@code InputImage.fromBitmap}.</li>
 * </ul>
 *
 * <p><b>Threading.</b> A single-thread {@code qrscan-decode} executor runs
 * MLKit at priority NORM_PRIORITY-1; an in-flight guard drops frames while
 * MLKit holds one; each {@code Tasks.await} is bounded at 3 s.
 *
 * <p><b>Thermal safety.</b> {@code THERMAL_STATUS_SEVERE} and
 * {@code CRITICAL} raise the effective sample interval and emit a
 * {@code thermal_derated} status event (the session stays armed);
 * {@code CRITICAL} disarms (or refuses to arm) only when the JS opts in via
 * {@code options.disarmOnCritical}.
 */
public class QrFrameScanner implements AlivcLivePushCustomDetect {

    private static final String TAG = "QrFrameScanner";

    /** Whether the native ROI copy library is available. */
    private static final boolean NATIVE_LIB_LOADED;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("qrframetap");
            loaded = true;
        } catch (Throwable t) {
            Log.e(TAG, "qrframetap JNI lib missing — detector source disabled, snapshot fallback only", t);
        }
        NATIVE_LIB_LOADED = loaded;
    }

    /** Longest ROI edge copied at full resolution; larger ROIs are decimated by 2. */
    private static final int MAX_ROI_EDGE = 640;

    /** Emitter abstraction so the scanner is testable without a React context. */
    public interface Emitter {
        void emit(String eventName, WritableMap params);
    }

    // ── Configuration ──────────────────────────────────────────────────────

    private static final long SNAPSHOT_MIN_INTERVAL_MS = 500;
    private static final long SNAPSHOT_REQUEST_TIMEOUT_MS = 3_000;
    private static final long WATCHDOG_MS = 1_500;
    private static final long THERMAL_SEVERE_INTERVAL_MS = 500;
    private static final long THERMAL_CRITICAL_INTERVAL_MS = 1_000;
    private static final long WRONG_QR_THROTTLE_MS = 1_000;

    // ── State ──────────────────────────────────────────────────────────────

    private final AtomicBoolean armed = new AtomicBoolean(false);
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    private final AtomicBoolean snapshotOutstanding = new AtomicBoolean(false);
    private final AtomicBoolean detectorSeen = new AtomicBoolean(false);
    private final AtomicBoolean frameInfoSent = new AtomicBoolean(false);
    /**
     * Zero makes the first detector frame after arm pass the interval check at once, since
     * elapsedRealtime is far above any interval.
     */
    private final AtomicLong lastSampleMs = new AtomicLong(0);
    /**
     * Starts at 250 ms so the detector samples about four frames a second; arm() overwrites it
     * with the clamped option, and the thermal listener only ever raises it.
     */
    private final AtomicLong effIntervalMs = new AtomicLong(250);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile AlivcLivePusher pusher;
    private volatile Emitter emitter;
    private BarcodeScanner barcodeScanner;
    private volatile ExecutorService decodeExecutor;

    private PowerManager powerManager;
    private PowerManager.OnThermalStatusChangedListener thermalListener; // API 29+

    /**
     * Tracked so re-arming does not call setCustomDetect again and so detach clears the callback
     * only if this scanner installed it.
     */
    private boolean detectorAttached;          // setCustomDetect currently non-null on the pusher
    /**
     * Once set, later arms on the same pusher skip the detector and go straight to snapshots; it
     * is cleared only when a different pusher is armed or on detachFromPusher().
     */
    private boolean detectorKnownDead;         // this pusher's detector callback never fired
    /**
     * Volatile because arm(), the watchdog and the snapshot scheduler write it on the main thread,
     * while customDetectProcess reads it on the SDK detector thread to decide whether to sample.
     */
    private volatile int mode;                 // 0 = detector, 1 = snapshot — read by the detector thread
    private boolean disarmOnCritical;

    // Session options
    private double roiFraction = 0.7;
    private int consensusCount = 2;
    private long consensusWindowMs = 1500;
    private long timeoutMs = 60_000;
    private long armMs;

    // Security: payload prefix + ignore list + wrong-QR throttle
    private String payloadPrefix;
    private Set<String> ignorePayloads;
    private long lastWrongQrMs;

    // Luma buffer size and consensus state
    private int bufW, bufH;
    private String lastPayload;
    private int matchCount;
    private long firstMatchMs;

    private Runnable watchdogRunnable;
    private Runnable timeoutRunnable;

    /** Last snapshot bitmap delivered to us — identity-dedup. */
    private volatile Bitmap lastDeliveredBitmap;

    private final Runnable snapshotRunnable = this::requestSnapshot;
    private final Runnable snapshotStuckRunnable = this::snapshotRequestTimedOut;

    private final AlivcSnapshotListener snapshotListener = new AlivcSnapshotListener() {
        @Override
        public void onSnapshot(Bitmap bitmap) {
            // Cleared first so a late delivery and the stuck-request timeout release the gate only
            // once; snapshotRequestTimedOut uses getAndSet for the same reason.
            snapshotOutstanding.set(false);
            if (bitmap == null) {
                // No image delivered — reschedule without decoding.
                mainHandler.post(QrFrameScanner.this::scheduleNextSnapshot);
                return;
            }
            // The snapshot listener can deliver the same Bitmap object twice, so a repeat is
            // skipped by reference rather than decoded again; the next snapshot is still scheduled.
            if (!armed.get() || bitmap == lastDeliveredBitmap) {
                mainHandler.post(QrFrameScanner.this::scheduleNextSnapshot);
                return; // identity dedup
            }
            lastDeliveredBitmap = bitmap;

            if (inFlight.getAndSet(true)) {
                // MLKit still holds the previous frame — drop, next request after it lands.
                mainHandler.post(QrFrameScanner.this::scheduleNextSnapshot);
                return;
            }
            ExecutorService exec = decodeExecutor;
            if (exec == null || exec.isShutdown()) {
                inFlight.set(false);
                return;
            }
            try {
                exec.submit(() -> {
                    try {
                        decodeImage(InputImage.fromBitmap(bitmap, 0));
                    } finally {
                        inFlight.set(false);
                        // Each completed decode schedules the next snapshot, so at most one
                        // snapshot is decoded at a time and requests are spaced by at least
                        // SNAPSHOT_MIN_INTERVAL_MS.
                        mainHandler.post(QrFrameScanner.this::scheduleNextSnapshot);
                    }
                });
            } catch (RejectedExecutionException e) {
                // On rejection the executor is shutting down, so no reschedule is done and the
                // snapshot loop stops here.
                inFlight.set(false);
            }
        }
    };

    // ── Public API ─────────────────────────────────────────────────────────

    public boolean isArmed() {
        return armed.get();
    }

    /**
     * Arm the scanner. Returns an error-code string or {@code null} on
     * success. The detector callback must deliver a frame within
     * {@link #WATCHDOG_MS}, otherwise the watchdog switches to snapshot-only
     * mode and a {@code scanning} status event carries {@code source: "snapshot"}.
     */
    public String arm(Context context, AlivcLivePusher livePusher, ReadableMap options, Emitter em) {
        if (livePusher == null) {
            return "pusher_unavailable";
        }
        powerManager = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);

        disarmOnCritical = options != null && options.hasKey("disarmOnCritical")
                && options.getBoolean("disarmOnCritical");
        // With the opt-in, a device already at CRITICAL refuses to arm before any state is changed
        // or a prior session is disarmed.
        if (disarmOnCritical && thermalStatus() >= PowerManager.THERMAL_STATUS_CRITICAL) {
            return "thermal_critical";
        }

        // Idempotent re-arm: disarm first (cancels timers, does NOT detach the detector).
        disarm();

        long requestedInterval = clampOption(options, "sampleIntervalMs", 250, 100, 5000);
        timeoutMs = clampOption(options, "timeoutMs", 60_000, 5000, 300_000);
        consensusCount = (int) clampOption(options, "consensusCount", 2, 1, 5);
        consensusWindowMs = clampOption(options, "consensusWindowMs", 1500, 500, 10_000);
        roiFraction = (options != null && options.hasKey("roiFraction"))
                ? Math.max(0.3, Math.min(1.0, options.getDouble("roiFraction"))) : 0.7;
        payloadPrefix = (options != null && options.hasKey("payloadPrefix") && !options.isNull("payloadPrefix"))
                ? options.getString("payloadPrefix") : null;
        if (payloadPrefix != null && payloadPrefix.isEmpty()) {
            payloadPrefix = null;
        }
        ignorePayloads = readStringSet(options, "ignorePayloads");
        lastWrongQrMs = 0;

        boolean derated = false;
        int status = thermalStatus();
        if (status >= PowerManager.THERMAL_STATUS_CRITICAL) {
            requestedInterval = Math.max(requestedInterval, THERMAL_CRITICAL_INTERVAL_MS);
            derated = true;
        } else if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
            requestedInterval = Math.max(requestedInterval, THERMAL_SEVERE_INTERVAL_MS);
            derated = true;
        }

        // QR codes only.
        if (barcodeScanner == null) {
            barcodeScanner = BarcodeScanning.getClient(
                    new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        }
        if (decodeExecutor == null || decodeExecutor.isShutdown()) {
            decodeExecutor = newDecodeExecutor();
        }

        // Detector knowledge belongs to one pusher instance; a new pusher gets a fresh attach
        // attempt and watchdog.
        if (pusher != livePusher) {
            // The previous pusher's callback is cleared so its frames stop reaching this scanner.
            if (pusher != null && detectorAttached) {
                try {
                    pusher.setCustomDetect(null);
                } catch (Exception ignored) {
                }
            }
            detectorAttached = false; // fresh pusher instance
            detectorKnownDead = false;
        }
        pusher = livePusher;
        emitter = em;
        armMs = SystemClock.elapsedRealtime();
        lastPayload = null;
        matchCount = 0;
        effIntervalMs.set(requestedInterval);
        lastSampleMs.set(0);
        inFlight.set(false);
        snapshotOutstanding.set(false);
        mainHandler.removeCallbacks(snapshotStuckRunnable);
        detectorSeen.set(false);
        frameInfoSent.set(false);
        // Set last, after all state is reset, because the detector thread and listeners check
        // armed before reading that state.
        armed.set(true);

        // Timeout safety net.
        timeoutRunnable = this::scanTimedOut;
        mainHandler.postDelayed(timeoutRunnable, timeoutMs);

        registerThermalListener();
        emitStatus("armed", null);
        if (derated) {
            emitStatus("thermal_derated", null);
        }

        if (detectorKnownDead) {
            // The detector callback never fired for this pusher — go straight to snapshots.
            mode = 1;
            WritableMap p = Arguments.createMap();
            p.putString("source", "snapshot");
            emitStatus("scanning", p);
            requestSnapshot();
        } else {
            mode = 0;
            if (!detectorAttached) {
                try {
                    livePusher.setCustomDetect(this);
                    detectorAttached = true;
                } catch (Exception e) {
                    Log.e(TAG, "setCustomDetect failed", e);
                }
            }
            watchdogRunnable = this::detectorWatchdogFired;
            mainHandler.postDelayed(watchdogRunnable, WATCHDOG_MS);
        }

        Log.i(TAG, "Armed (interval=" + requestedInterval + "ms timeout=" + timeoutMs
                + "ms roi=" + roiFraction + " derated=" + derated + " attached=" + detectorAttached + ")");
        return null;
    }

    /**
     * Stop sampling, cancel the timeout/watchdog and pending snapshot requests,
     * unregister the thermal listener, emit {@code disarmed}. Does NOT detach
     * the detector — the next arm reuses it; teardown is detachFromPusher().
     */
    public void disarm() {
        boolean wasArmed = armed.getAndSet(false);
        if (watchdogRunnable != null) {
            mainHandler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
        }
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        mainHandler.removeCallbacks(snapshotRunnable); // pending → cancelled
        lastDeliveredBitmap = null;
        unregisterThermalListener();
        if (wasArmed) {
            emitStatus("disarmed", null);
            Log.i(TAG, "Disarmed");
        }
    }

    /**
     * Clean shutdown: disarm, clear the custom-detect callback, close the
     * scanner, shut the decode thread.
     */
    public void detachFromPusher() {
        disarm();
        AlivcLivePusher p = pusher;
        if (p != null && detectorAttached) {
            try {
                p.setCustomDetect(null);
            } catch (Exception e) {
                Log.w(TAG, "setCustomDetect(null) failed during detach", e);
            }
        }
        detectorAttached = false;
        detectorKnownDead = false;
        pusher = null;
        if (barcodeScanner != null) {
            try {
                barcodeScanner.close();
            } catch (Exception e) {
                Log.w(TAG, "barcodeScanner.close() failed", e);
            }
            barcodeScanner = null;
        }
        if (decodeExecutor != null) {
            decodeExecutor.shutdown();
            decodeExecutor = null;
        }
        Log.i(TAG, "Detached from pusher");
    }

    /** Decode on a named, NORM_PRIORITY-1 thread. */
    private static ExecutorService newDecodeExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "qrscan-decode");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    private long clampOption(ReadableMap options, String key, long def, long min, long max) {
        long v = def;
        if (options != null && options.hasKey(key)) {
            // JS numbers arrive as doubles and are truncated, so 250.9 becomes 250. Zero, negative
            // or sub-1 values fall back to the default before clamping.
            long parsed = (long) options.getDouble(key);
            if (parsed > 0) {
                v = parsed;
            }
        }
        // Example: sampleIntervalMs 50 clamps to 100 and 9000 clamps to 5000.
        return Math.max(min, Math.min(max, v));
    }

    // ── Watchdog / timeout / thermal ───────────────────────────────────────

    /** Fires 1500ms after arm. If the detector callback never ran, switch
     * this pusher to snapshot-only. */
    private void detectorWatchdogFired() {
        watchdogRunnable = null;
        if (!armed.get() || detectorSeen.get()) {
            return;
        }
        AlivcLivePusher p = pusher;
        if (p == null) {
            return;
        }
        Log.w(TAG, "No detector frame within " + WATCHDOG_MS
                + "ms — falling back to snapshot source");
        detectorKnownDead = true;
        mode = 1;
        // Detach failures are ignored because mode is already 1, and the detector path returns
        // early in any case.
        try {
            p.setCustomDetect(null);
            detectorAttached = false;
        } catch (Exception ignored) {
        }
        WritableMap params = Arguments.createMap();
        params.putString("source", "snapshot");
        emitStatus("scanning", params);
        requestSnapshot();
    }

    private void scanTimedOut() {
        timeoutRunnable = null;
        if (!armed.get()) {
            return;
        }
        Log.i(TAG, "Scan window timed out");
        emitStatus("timeout", null);
        disarm();
    }

    private int thermalStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && powerManager != null) {
            return powerManager.getCurrentThermalStatus();
        }
        return PowerManager.THERMAL_STATUS_NONE;
    }

    private void registerThermalListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || powerManager == null) {
            return;
        }
        // The callback is posted to the main thread so disarm() and the emits run on the same
        // thread as arm().
        PowerManager.OnThermalStatusChangedListener listener = status -> mainHandler.post(() -> {
            if (!armed.get()) {
                return;
            }
            if (status >= PowerManager.THERMAL_STATUS_CRITICAL) {
                if (disarmOnCritical) {
                    Log.w(TAG, "Thermal critical — disarming (disarmOnCritical set)");
                    WritableMap p = Arguments.createMap();
                    p.putInt("code", 1);
                    p.putString("msg", "thermal_critical");
                    emitStatus("error", p);
                    disarm();
                } else {
                    // Derate, but never disarm without the opt-in.
                    long derated = Math.max(effIntervalMs.get(), THERMAL_CRITICAL_INTERVAL_MS);
                    effIntervalMs.set(derated);
                    Log.w(TAG, "Thermal critical — derating to " + derated + "ms interval");
                    emitStatus("thermal_derated", null);
                }
            } else if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                long derated = Math.max(effIntervalMs.get(), THERMAL_SEVERE_INTERVAL_MS);
                effIntervalMs.set(derated);
                Log.w(TAG, "Thermal severe — derating to " + derated + "ms interval");
                emitStatus("thermal_derated", null);
            }
        });
        thermalListener = listener;
        powerManager.addThermalStatusListener(listener);
    }

    private void unregisterThermalListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || powerManager == null || thermalListener == null) {
            return;
        }
        try {
            powerManager.removeThermalStatusListener(thermalListener);
        } catch (Exception ignored) {
        }
        thermalListener = null;
    }

    // ── AlivcLivePushCustomDetect callbacks (SDK-internal detector thread) ──

    @Override
    public void customDetectCreate() {
        Log.i(TAG, "customDetectCreate");
    }

    @Override
    public void customDetectDestroy() {
        Log.i(TAG, "customDetectDestroy");
    }

    @Override
    public long customDetectProcess(long texture, int width, int height, int rotation, int format,
                                    long yuvFrameBuffer) {
        // The texture is always returned unchanged, so the scanner never alters what the pusher
        // renders or streams.
        if (!armed.get() || !NATIVE_LIB_LOADED || mode != 0) {
            return texture; // detector source not active
        }
        // This is read by the watchdog on the main thread; any armed frame in detector mode
        // counts, even one later dropped for size or interval.
        if (!detectorSeen.get()) {
            detectorSeen.set(true);
        }
        if (!frameInfoSent.getAndSet(true)) {
            Log.i(TAG, "First detector frame: " + width + "x" + height
                    + " rotation=" + rotation + " format=" + format);
            WritableMap info = Arguments.createMap();
            info.putString("source", "detector");
            info.putInt("w", width);
            info.putInt("h", height);
            info.putInt("rotation", rotation);
            info.putInt("format", format);
            mainHandler.post(() -> emitStatus("scanning", info));
        }
        // Checked before the interval so a busy decoder does not advance lastSampleMs, and the
        // next free frame is sampled right away.
        if (inFlight.get()) {
            return texture; // MLKit busy — drop this frame
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastSampleMs.get() < effIntervalMs.get()) {
            return texture;
        }
        if (yuvFrameBuffer == 0 || width <= 8 || height <= 8) {
            return texture;
        }
        lastSampleMs.set(now);

        // Centre ROI, both sides even, decimated by 2 above MAX_ROI_EDGE.
        int roi = Math.min(width, height);
        int cropW = (int) (roi * roiFraction);
        int cropH = cropW;
        // Masking with ~1 keeps the crop dimensions even, which the NV21 layout of the destination
        // buffer requires.
        cropW = Math.min(cropW, width) & ~1;
        cropH = Math.min(cropH, height) & ~1;
        // The offsets are made even as well so the crop starts on a chroma-aligned row and column
        // of the source frame.
        int offX = ((width - cropW) / 2) & ~1;
        int offY = ((height - cropH) / 2) & ~1;
        int step = Math.max(cropW, cropH) > MAX_ROI_EDGE ? 2 : 1;
        int dstW = (cropW / step) & ~1;
        int dstH = (cropH / step) & ~1;
        // ROIs below 32 pixels per side are skipped rather than handed to MLKit.
        if (dstW < 32 || dstH < 32) {
            return texture;
        }

        // The buffer is reused across frames and rebuilt only when the destination size changes,
        // such as a resolution or roiFraction change, so the frame path does not allocate.
        if (lumaBuf == null || bufW != dstW || bufH != dstH) {
            // Neutral chroma after the Y plane so the buffer decodes as a grey NV21 image.
            int nv21Len = dstW * dstH * 3 / 2;
            lumaBuf = ByteBuffer.allocateDirect(nv21Len);
            for (int i = dstW * dstH; i < lumaBuf.capacity(); i++) {
                lumaBuf.put(i, (byte) 0x80);
            }
            bufW = dstW;
            bufH = dstH;
        }

        // Only a full Y plane, width times height bytes, is decoded; a short copy drops the frame
        // without touching inFlight.
        if (nativeCopyLumaRoi(yuvFrameBuffer, width, height, lumaBuf, offX, offY, cropW, cropH, step)
                != dstW * dstH) {
            return texture; // copy failed or incomplete
        }

        ExecutorService exec = decodeExecutor;
        if (exec == null || exec.isShutdown()) {
            return texture;
        }
        // Set before submit so the next detector frame sees MLKit as busy; the finally block and
        // the rejection handler both clear it so the guard cannot stay stuck.
        inFlight.set(true);
        final int finalRotation = normalizeRotation(rotation);
        try {
            exec.submit(() -> {
                try {
                    decodeLuma(dstW, dstH, finalRotation);
                } finally {
                    inFlight.set(false);
                }
            });
        } catch (RejectedExecutionException e) {
            inFlight.set(false);
        }
        return texture;
    }

    // ── Snapshot fallback ──────────────────────────────────────────────────

    private static int normalizeRotation(int rotation) {
        // Folds negative or over-360 values into 0..359; for example -90 becomes 270. Anything
        // other than a right angle becomes 0, which fromByteBuffer accepts.
        int r = ((rotation % 360) + 360) % 360;
        return (r == 90 || r == 180 || r == 270) ? r : 0;
    }

    private void requestSnapshot() {
        if (!armed.get()) {
            return;
        }
        AlivcLivePusher p = pusher;
        if (p == null) {
            return;
        }
        // Only one native snapshot request may be outstanding; a second caller just reschedules
        // instead of stacking requests.
        if (!snapshotOutstanding.compareAndSet(false, true)) {
            scheduleNextSnapshot();
            return;
        }
        try {
            p.snapshot(1, 1, snapshotListener);
        } catch (Exception e) {
            Log.w(TAG, "snapshot() failed", e);
            snapshotOutstanding.set(false);
            scheduleNextSnapshot();
            return;
        }
        // Each accepted request restarts the stuck timer, so the gate reopens after 3 s even if
        // the SDK never calls back.
        mainHandler.removeCallbacks(snapshotStuckRunnable);
        mainHandler.postDelayed(snapshotStuckRunnable, SNAPSHOT_REQUEST_TIMEOUT_MS);
    }

    private void snapshotRequestTimedOut() {
        // Release the request gate without cancelling the native request.
        if (!snapshotOutstanding.getAndSet(false)) {
            return;
        }
        Log.w(TAG, "Snapshot request not delivered within " + SNAPSHOT_REQUEST_TIMEOUT_MS
                + "ms — releasing the request gate");
        scheduleNextSnapshot();
    }

    private void scheduleNextSnapshot() {
        // Checking the mode stops the snapshot loop once the scanner is back on the detector path
        // or disarmed.
        if (!armed.get() || mode != 1) {
            return;
        }
        // Even an unthrottled interval of 100 ms is raised to 500 ms for snapshots.
        long interval = Math.max(effIntervalMs.get(), SNAPSHOT_MIN_INTERVAL_MS);
        // Removing first keeps a single pending request even when several paths schedule the next
        // snapshot.
        mainHandler.removeCallbacks(snapshotRunnable);
        mainHandler.postDelayed(snapshotRunnable, interval);
    }

    // ── Decode (shared by both sources) ────────────────────────────────────

    private void decodeLuma(int w, int h, int rotation) {
        if (!armed.get() || lumaBuf == null) {
            return;
        }
        // The buffer is shared with the detector thread; the inFlight guard keeps the native copy
        // from running while this decode reads it.
        lumaBuf.rewind(); // MLKit reads from position 0
        decodeImage(InputImage.fromByteBuffer(lumaBuf, w, h, rotation,
                InputImage.IMAGE_FORMAT_NV21));
    }

    private void decodeImage(InputImage image) {
        if (!armed.get()) {
            return;
        }
        List<Barcode> barcodes;
        try {
            // The 3 s bound keeps a hung MLKit task from holding the single decode thread; after a
            // timeout the frame is dropped and inFlight is released by the caller.
            barcodes = Tasks.await(barcodeScanner.process(image), 3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Log.w(TAG, "MLKit decode timed out — leaving frame for GC");
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "MLKit decode interrupted — leaving frame for GC");
            return;
        } catch (Exception e) {
            Log.w(TAG, "MLKit decode failed: " + e.getMessage());
            return;
        }

        String best = null;
        int bestArea = 0;
        boolean sawForeign = false;
        for (Barcode barcode : barcodes) {
            String raw = barcode.getRawValue();
            if (raw == null || raw.isEmpty()) {
                continue;
            }
            if (!payloadAllowed(raw)) {
                sawForeign = true;
                continue;
            }
            Rect box = barcode.getBoundingBox();
            // A barcode without a bounding box scores area 1, so any boxed match of larger area
            // wins over it.
            int area = box != null ? box.width() * box.height() : 1;
            if (area > bestArea) {
                bestArea = area;
                best = raw;
            }
        }
        if (best != null) {
            handleDecodedPayload(best);
        } else if (sawForeign) {
            emitWrongQrSeen();
        }
    }

    /** Matches the configured prefix AND is not in ignorePayloads. */
    private boolean payloadAllowed(String raw) {
        if (payloadPrefix != null && !raw.startsWith(payloadPrefix)) {
            return false;
        }
        // Exact, case-sensitive match; a null set means nothing is ignored.
        return ignorePayloads == null || !ignorePayloads.contains(raw);
    }

    /** A QR that was filtered out was seen in-frame — throttled {@code wrong_qr} status. */
    private void emitWrongQrSeen() {
        long now = SystemClock.elapsedRealtime();
        // lastWrongQrMs is reset on each arm, so the first foreign QR of a session always reports.
        if (now - lastWrongQrMs < WRONG_QR_THROTTLE_MS) {
            return;
        }
        lastWrongQrMs = now;
        mainHandler.post(() -> {
            if (!armed.get()) {
                return;
            }
            emitStatus("wrong_qr", null);
        });
    }

    private Set<String> readStringSet(ReadableMap options, String key) {
        if (options == null || !options.hasKey(key) || options.isNull(key)) {
            return null;
        }
        try {
            ReadableArray array = options.getArray(key);
            if (array == null || array.size() == 0) {
                return null;
            }
            Set<String> set = new HashSet<>();
            for (int i = 0; i < array.size(); i++) {
                if (!array.isNull(i)) {
                    String item = array.getString(i);
                    if (item != null) {
                        set.add(item);
                    }
                }
            }
            // An empty list or one of only nulls returns null, the same as no option given.
            return set.isEmpty() ? null : set;
        } catch (Exception e) {
            Log.w(TAG, "readStringSet failed for " + key, e);
            return null;
        }
    }

    /** Confirm payload: N identical decodes within the consensus window. */
    private void handleDecodedPayload(String payload) {
        long now = SystemClock.elapsedRealtime();
        // The window is measured from the first match of the current run, so with count 2 and 1500
        // ms, two equal decodes 1.2 s apart confirm, but 1.6 s apart restart the count at 1.
        if (payload.equals(lastPayload) && (now - firstMatchMs) <= consensusWindowMs) {
            matchCount++;
        } else {
            lastPayload = payload;
            matchCount = 1;
            firstMatchMs = now;
        }
        if (matchCount < consensusCount) {
            return;
        }
        long elapsedMs = now - armMs;
        // Posted to the main thread and rechecked there, so a decode that finishes after a timeout
        // or disarm emits nothing.
        mainHandler.post(() -> {
            if (!armed.get()) {
                return; // raced against timeout/disarm
            }
            Log.i(TAG, "QR detected (" + elapsedMs + "ms)");
            Emitter em = emitter;
            if (em != null) {
                WritableMap params = Arguments.createMap();
                params.putString("payload", payload);
                params.putDouble("ms", elapsedMs);
                em.emit("onQrDetected", params);
            }
            // Several decodes can reach the count before this post runs; the armed check above
            // lets only the first one emit.
            disarm(); // first confirmed value stops; state is then disarmed/idle
        });
    }

    // ── Status events ──────────────────────────────────────────────────────

    private void emitStatus(String status, WritableMap extra) {
        Emitter em = emitter;
        if (em == null) {
            return;
        }
        // The extra map is consumed by emit, so every caller builds a fresh map.
        WritableMap params = extra != null ? extra : Arguments.createMap();
        params.putString("status", status);
        em.emit("onQrScanStatus", params);
    }

    // ── Native preprocessing ───────────────────────────────────────────────

    /**
     * Copy the centre ROI of the Y plane into {@code dstNv21}, decimating by
     * {@code step}. Returns the number of Y bytes copied.
     */
    private static native int nativeCopyLumaRoi(long yuvFrameBuffer, int frameW, int frameH,
                                                ByteBuffer dstNv21, int originX, int originY,
                                                int cropW, int cropH, int step);

    // Reused across frames; reallocated only when the ROI size changes.
    private ByteBuffer lumaBuf;
}
