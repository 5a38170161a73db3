/* Stand-in for Play's asset-pack library, which no registry serves: only what the bridge calls. */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Packs are folders, one a pack, in the store folder that the system property assetpacks.store
 * names. A fetch copies a pack's files into the app's files folder on a background thread. With
 * assetpacks.mobileData=true a fetch waits at WAITING_FOR_WIFI until showCellularDataConfirmation.
 */
public class AssetPackManager {
    static final String STORE_SETTING = "assetpacks.store";
    static final String MOBILE_DATA_SETTING = "assetpacks.mobileData";

    /* Play's status numbers and its internal error code. */
    private static final int PENDING = 1;
    private static final int DOWNLOADING = 2;
    private static final int COMPLETED = 4;
    private static final int FAILED = 5;
    private static final int WAITING_FOR_WIFI = 7;
    private static final int NOT_INSTALLED = 8;
    private static final int INTERNAL_ERROR = -100;

    private final File installDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AssetPackState> states = new ConcurrentHashMap<>();
    private final CountDownLatch cellularConsent = new CountDownLatch(1);

    AssetPackManager(Context context) {
        installDir = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    /** Answers at once; the copy goes on in the background and reports through the listeners. */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        for (String name : packNames) {
            if (storedPack(name) == null) {
                return Tasks.forException(new IllegalArgumentException("pack not in store: " + name));
            }
        }
        Map<String, AssetPackState> pending = new HashMap<>();
        for (String name : packNames) {
            pending.put(name, report(name, PENDING, 0, 0, 0));
        }
        Thread copier = new Thread(() -> {
            for (String name : packNames) {
                install(name);
            }
        }, "asset-pack-fetch");
        copier.setDaemon(true);
        copier.start();
        return Tasks.forResult(new AssetPackStates(pending));
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> found = new HashMap<>();
        for (String name : packNames) {
            if (storedPack(name) == null) {
                return Tasks.forException(new IllegalArgumentException("pack not in store: " + name));
            }
            AssetPackState state = states.get(name);
            found.put(name, state != null ? state : new AssetPackState(name, NOT_INSTALLED, 0, 0, 0));
        }
        return Tasks.forResult(new AssetPackStates(found));
    }

    /** Null unless the pack is installed. */
    public AssetPackLocation getPackLocation(String packName) {
        AssetPackState state = states.get(packName);
        if (state == null || state.status() != COMPLETED) {
            return null;
        }
        return new AssetPackLocation(new File(installDir, packName).getPath());
    }

    /** The user agrees to download over mobile data: waiting fetches go on. */
    public void showCellularDataConfirmation(Activity activity) {
        cellularConsent.countDown();
    }

    private void install(String name) {
        Path from = storedPack(name).toPath();
        Path to = new File(installDir, name).toPath();
        long total = 0;
        long copied = 0;
        try {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(from)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                total += Files.size(file);
            }
            if (Boolean.getBoolean(MOBILE_DATA_SETTING)) {
                report(name, WAITING_FOR_WIFI, 0, 0, total);
                cellularConsent.await();
            }
            report(name, DOWNLOADING, 0, 0, total);
            for (Path file : files) {
                Path target = to.resolve(from.relativize(file));
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                copied += Files.size(file);
                report(name, DOWNLOADING, 0, copied, total);
            }
            report(name, COMPLETED, 0, total, total);
        } catch (IOException | InterruptedException e) {
            report(name, FAILED, INTERNAL_ERROR, copied, total);
        }
    }

    /** Stores the state, then hands it to the listeners on the main thread. */
    private AssetPackState report(String name, int status, int errorCode, long bytes, long total) {
        AssetPackState state = new AssetPackState(name, status, errorCode, bytes, total);
        states.put(name, state);
        mainHandler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
        return state;
    }

    /** The pack's folder in the store, or null when the store lacks it. */
    private static File storedPack(String name) {
        String store = System.getProperty(STORE_SETTING);
        File pack = store == null || name == null ? null : new File(store, name);
        return pack != null && pack.isDirectory() ? pack : null;
    }
}
