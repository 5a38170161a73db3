/*
 * Bridges Play Asset Delivery to a caller that works with plain pack names and small integer
 * status codes. init must run first: it creates the shared AssetPackManager and registers a
 * listener whose pushes land in the per-name CachedState map sStates. The getters read only that
 * map and never ask Play themselves. The map is also written by isPackDownloaded, getPackPath, the
 * getPackStates result in requestPack, and a failed fetch. A caller therefore starts a download
 * with requestPack and then polls getPackStatus and getPackProgress until the listener reports
 * completion.
 */
package com.valvara.pad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Google Play Asset Delivery (Play Asset Delivery, PAD) 运行时桥接模块。
 *
 * ★ 本模块在 Android 侧维护每个 pack 的下载状态缓存，
 *   由 AssetPackStateUpdateListener 推送，以及 requestPack 主动拉取时更新。
 *
 * API:
 *   isPackDownloaded(name)  —— 通过 getPackLocation 判断 pack 是否可用，可用时刷新缓存
 *   requestPack(name)       —— getPackStates 回读最新状态进缓存 + fetch
 *   getPackStatus(name)     —— 返回内部缓存 status（-1=unknown,0=pending,1=retrieving,2=available,5=failed,6=waitingWifi,7=needConfirm）
 *   getPackProgress(name)   —— 返回 0.0-1.0
 *   getPackErrorCode(name)  —— 返回底层错误码（0 = 没有错误）
 *   getPackPath(name)       —— 返回 pack 的 assets 路径
 *   showConfirmation()      —— 通过反射触发确认对话框（若 Play Core 版本支持）
 */
public final class PadAssetDeliveryBridge {
    private static final String TAG = "PadAssetDeliveryBridge";

    /** Unity 侧使用的逻辑状态码 */
    private static final int STATUS_UNKNOWN       = -1;
    /**
     * Several Play statuses collapse onto one code here; for example, Play 1 and 8 both become 0
     * in toUnityStatus.
     */
    private static final int STATUS_PENDING       =  0;
    private static final int STATUS_RETRIEVING    =  1;
    private static final int STATUS_AVAILABLE     =  2;
    private static final int STATUS_FAILED        =  5;
    private static final int STATUS_WAITING_WIFI  =  6;
    private static final int STATUS_NEED_CONFIRM  =  7;

    /**
     * Null until init succeeds. isPackDownloaded, requestPack and showConfirmation bail out while
     * it is null. getPackPath falls back to null because resolveAssetsPath catches the resulting
     * exception.
     */
    private static AssetPackManager sManager;
    /**
     * Only showConfirmation needs this; it is taken from any Activity passed to init, including on
     * repeat calls. Held weakly, so an Activity destroyed later (on rotation, say) is not kept.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    /** 线程安全 per-pack 状态缓存（key = packName） */
    private static final ConcurrentHashMap<String, CachedState> sStates = new ConcurrentHashMap<>();

    private PadAssetDeliveryBridge() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers or register two
     * listeners.
     */
    public static synchronized void init(Context context) {
        // A repeat call only refreshes the Activity, so while sManager stays set the listener is
        // registered just once.
        if (sManager != null) {
            if (context instanceof Activity) {
                sActivity = new WeakReference<>((Activity) context);
            }
            Log.i(TAG, "[PAD] init: manager already exists, skip. activity=" + (sActivity.get() != null));
            return;
        }
        // Returns with sManager still null, so every later call no-ops until init is retried with
        // a real context.
        if (context == null) {
            Log.e(TAG, "[PAD] init called with null context.");
            return;
        }

        if (context instanceof Activity) {
            sActivity = new WeakReference<>((Activity) context);
        }

        try {
            // Passes the application context rather than the Activity itself.
            sManager = AssetPackManagerFactory.getInstance(context.getApplicationContext());
            // ★ 注册实时状态更新监听器 —— Play Core 会在 pack 状态变更时推送，
            //   收到后同步到 sStates。
            sManager.registerListener(new AssetPackStateUpdateListener() {
                @Override
                public void onStateUpdate(AssetPackState state) {
                    applyState(state);
                }
            });
            Log.i(TAG, "[PAD] AssetPackManager initialized, activity=" + (sActivity.get() != null));
        } catch (Throwable t) {
            Log.e(TAG, "[PAD] init failed: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Availability is judged only by getPackLocation returning an assets path, not by the cached
     * status. On success the cache is forced to available, progress 1 and error 0.
     */
    public static boolean isPackDownloaded(String packName) {
        if (sManager == null || packName == null) {
            Log.w(TAG, "[PAD] isPackDownloaded(" + packName + ") -> false, manager=" + (sManager != null));
            return false;
        }
        // ★ 只要能通过 getPackLocation 拿到 assets 路径就认为 pack 已下载。
        String path = resolveAssetsPath(packName);
        if (path != null) {
            // 顺手刷新缓存，后续 getPackStatus/getPackPath 直接命中
            CachedState cs = getOrCreate(packName);
            cs.assetsPath = path;
            cs.status     = STATUS_AVAILABLE;
            cs.progress   = 1.0f;
            cs.errorCode  = 0;
            Log.i(TAG, "[PAD] isPackDownloaded(" + packName + ") -> true, path=" + path);
            return true;
        }
        // The cache is left untouched here, so getPackStatus keeps returning the last pushed
        // value.
        Log.i(TAG, "[PAD] isPackDownloaded(" + packName + ") -> false, no assets path yet");
        return false;
    }

    /**
     * Returns at once; both Play calls run asynchronously, and each writes the cache only when its
     * task completes.
     */
    public static void requestPack(String packName) {
        Log.i(TAG, "[PAD] requestPack(" + packName + ") entered, manager=" + (sManager != null));
        if (sManager == null || packName == null) {
            return;
        }
        // Also refreshes the cache when the pack is already present, so no fetch is issued for it.
        if (isPackDownloaded(packName)) {
            Log.i(TAG, "[PAD] requestPack(" + packName + ") already downloaded, skip fetch.");
            return;
        }
        try {
            // Both getPackStates and fetch take a list of names, so the single name is wrapped.
            final List<String> packNames = new ArrayList<>();
            packNames.add(packName);

            // ★ 先调 getPackStates 取一次当前状态，写入缓存作为初值
            sManager.getPackStates(packNames)
                    .addOnSuccessListener(new OnSuccessListener<AssetPackStates>() {
                        @Override
                        public void onSuccess(AssetPackStates states) {
                            Log.i(TAG, "[PAD] getPackStates(" + packName + ") success, applying states.");
                            applyStates(states);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "[PAD] getPackStates(" + packName + ") FAILED: " + e.getMessage());
                        }
                    });

            // Only failure is handled here; progress after a successful fetch arrives through the
            // listener registered in init.
            sManager.fetch(packNames)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "[PAD] fetch(" + packName + ") FAILED: " + e.getMessage());
                            // Only status and error code change; progress and path keep their
                            // cached values until a later listener update overwrites them.
                            CachedState cs = getOrCreate(packName);
                            cs.status    = STATUS_FAILED;
                            cs.errorCode = -1;
                        }
                    });
            Log.i(TAG, "[PAD] fetch requested: " + packName);
        } catch (Throwable t) {
            Log.e(TAG, "[PAD] requestPack failed: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * 返回"逻辑"状态码（已映射）。
     * -1=unknown, 0=pending, 1=retrieving, 2=available, 5=failed, 6=waitingWifi, 7=needConfirm
     */
    public static int getPackStatus(String packName) {
        // Reads the cache only. An unseen name gets a fresh entry with status -1. A null name
        // throws NullPointerException because ConcurrentHashMap rejects null keys.
        return getOrCreate(packName).status;
    }

    /**
     * A 0 to 1 fraction computed in applyState from downloaded bytes over total bytes.
     */
    public static float getPackProgress(String packName) {
        return getOrCreate(packName).progress;
    }

    public static int getPackErrorCode(String packName) {
        return getOrCreate(packName).errorCode;
    }

    /**
     * 返回 pack 的 assets 路径；优先取缓存，未缓存时再查询一次。尚不可用时返回 null。
     */
    public static String getPackPath(String packName) {
        // Checked here so that a null name yields null instead of reaching the ConcurrentHashMap
        // lookup.
        if (packName == null) {
            return null;
        }
        CachedState cs = getOrCreate(packName);
        // A cached path is returned as is, without asking Play again.
        if (cs.assetsPath != null) {
            return cs.assetsPath;
        }
        // 缓存未命中时再查询一次
        String p = resolveAssetsPath(packName);
        // Unlike isPackDownloaded, errorCode is left as it was.
        if (p != null) {
            cs.assetsPath = p;
            cs.status     = STATUS_AVAILABLE;
            cs.progress   = 1.0f;
            Log.i(TAG, "[PAD] getPackPath(" + packName + ") resolved: " + p);
        }
        return p;
    }

    /**
     * Needs both the manager and a live Activity given to init. The dialog method is called by
     * reflection, so either supported method name works.
     */
    public static void showConfirmation() {
        Activity activity = sActivity.get();
        Log.i(TAG, "[PAD] showConfirmation requested, manager=" + (sManager != null) + ", activity=" + (activity != null));
        if (sManager == null || activity == null || activity.isDestroyed()) {
            Log.w(TAG, "[PAD] showConfirmation skipped: manager or activity missing.");
            return;
        }
        invokeFirstAvailable(activity, "showCellularDataConfirmation", "showConfirmationDialog");
    }

    /** 尝试按优先级顺序调用 sManager 上的指定方法，都找不到时记录警告。 */
    private static void invokeFirstAvailable(Activity activity, String... methodNames) {
        for (String m : methodNames) {
            try {
                // getMethod finds only public methods taking exactly one Activity. If the first
                // name exists but its call throws, the second name is still tried.
                java.lang.reflect.Method method = sManager.getClass().getMethod(m, Activity.class);
                method.invoke(sManager, activity);
                Log.i(TAG, "[PAD] confirmation dialog shown via " + m + "().");
                return;
            } catch (NoSuchMethodException ignored) {
                // 尝试下一个候选
            } catch (Throwable t) {
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                Log.w(TAG, "[PAD] " + m + "() failed: " + cause);
            }
        }
        // Reached only when no candidate name was both found and invoked without throwing.
        Log.w(TAG, "[PAD] No confirmation dialog shown: no candidate API was found or every call failed.");
    }

    /** 通过 getPackLocation 解析 pack 的 assets 路径。返回 null 表示尚不可用。 */
    private static String resolveAssetsPath(String packName) {
        try {
            // A null location means the pack is not usable yet. Any exception, including the one
            // raised when sManager is null, also becomes null.
            AssetPackLocation loc = sManager.getPackLocation(packName);
            return loc == null ? null : loc.assetsPath();
        } catch (Throwable t) {
            Log.w(TAG, "[PAD] resolveAssetsPath(" + packName + ") failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Uses get and then putIfAbsent, so two threads racing on a new name end up sharing the one
     * entry that won the insert.
     */
    private static CachedState getOrCreate(String packName) {
        CachedState cs = sStates.get(packName);
        if (cs == null) {
            cs = new CachedState();
            CachedState prev = sStates.putIfAbsent(packName, cs);
            if (prev != null) {
                cs = prev;
            }
        }
        return cs;
    }

    /** 把一次 getPackStates 返回的多个 pack 状态刷进缓存。 */
    private static void applyStates(AssetPackStates states) {
        if (states == null) {
            Log.w(TAG, "[PAD] applyStates: null states.");
            return;
        }
        try {
            Map<String, AssetPackState> map = states.packStates();
            if (map == null) {
                Log.w(TAG, "[PAD] applyStates: packStates() is null.");
                return;
            }
            Log.i(TAG, "[PAD] applyStates: " + map.size() + " pack(s) reported.");
            // The map key is ignored; applyState takes the name from state.name().
            for (Map.Entry<String, AssetPackState> e : map.entrySet()) {
                applyState(e.getValue());
            }
        } catch (Throwable t) {
            Log.w(TAG, "[PAD] applyStates failed: " + t.getMessage());
        }
    }

    /** 把一次 AssetPackState 更新映射到缓存。 */
    private static void applyState(AssetPackState state) {
        // Fed both by listener pushes and by getPackStates results, so the most recent call wins.
        if (state == null) return;
        try {
            String name = state.name();
            CachedState cs = getOrCreate(name);
            int oldStatus   = cs.status;
            float oldProg   = cs.progress;

            cs.status    = toUnityStatus(state.status());
            cs.errorCode = state.errorCode();
            long total   = state.totalBytesToDownload();
            // For example, 25,000,000 of 100,000,000 bytes gives 0.25. When total is 0 and the
            // pack is not available, progress keeps its old value.
            if (total > 0) {
                cs.progress = (float) state.bytesDownloaded() / total;
            } else if (cs.status == STATUS_AVAILABLE) {
                cs.progress = 1.0f;
            }

            // 完成态（4 = COMPLETED）时顺手刷 assetsPath 缓存，省得 Unity 侧再查一次
            if (state.status() == 4) {
                String p = resolveAssetsPath(name);
                if (p != null) {
                    cs.assetsPath = p;
                    cs.status     = STATUS_AVAILABLE;
                    cs.progress   = 1.0f;
                    Log.i(TAG, "[PAD] pack COMPLETED: " + name + ", path=" + p);
                } else {
                    Log.w(TAG, "[PAD] pack COMPLETED but getPackLocation returned null: " + name);
                }
            }

            // Logs only on a status change, a progress move of at least 0.01, or a nonzero error.
            // A move from 0.503 to 0.509 stays silent, while a failing pack logs on every update.
            if (oldStatus != cs.status || Math.abs(oldProg - cs.progress) >= 0.01f || cs.errorCode != 0) {
                Log.i(TAG, "[PAD] state " + name + ": play=" + state.status()
                        + " -> unity=" + cs.status + ", progress=" + (int) (cs.progress * 100) + "%, error=" + cs.errorCode);
            }
        } catch (Throwable t) {
            Log.w(TAG, "[PAD] applyState failed: " + t.getMessage());
        }
    }

    /**
     * 把 Play Core 的 AssetPackStatus 整型映射为 Unity 侧状态码。
     */
    private static int toUnityStatus(int playStatus) {
        // Any value not listed, such as 0, maps to -1.
        switch (playStatus) {
            case 1: // PENDING
            case 8: // NOT_INSTALLED
                return STATUS_PENDING;
            case 2: // DOWNLOADING
            case 3: // TRANSFERRING
                return STATUS_RETRIEVING;
            case 4: // COMPLETED
                return STATUS_AVAILABLE;
            case 5: // FAILED
            case 6: // CANCELED
                return STATUS_FAILED;
            case 7: // WAITING_FOR_WIFI
                return STATUS_WAITING_WIFI;
            case 9: // REQUIRES_USER_CONFIRMATION
                return STATUS_NEED_CONFIRM;
            default:
                return STATUS_UNKNOWN;
        }
    }

    /** Android 侧缓存条目 */
    private static final class CachedState {
        volatile int    status    = STATUS_UNKNOWN;
        volatile float  progress  = 0f;
        volatile int    errorCode = 0;
        volatile String assetsPath = null;
    }
}
