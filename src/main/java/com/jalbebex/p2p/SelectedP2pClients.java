/*
 * Keeps a persisted list of selected peer registration ids, stored as one JSON array string under
 * a single key in the app's secure config. Every read re-parses the stored JSON, and adding an id
 * rewrites the whole array. addSelectedP2pClient does its read-modify-write while holding the
 * write lock; reads, clears and bulk updates run without it. The maximum size is only reported
 * through isFull.
 */
package com.jalbebex.p2p;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.HubbleApplication;
import com.jalbebex.SecureConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SelectedP2pClients
{
    /**
     * Only isFull consults this cap; addSelectedP2pClient appends without checking it, so callers
     * check isFull first.
     */
    public static final int MAX_SELECTED_CLIENTS = 4;

    private static final String TAG                               = "HubbleApplication";
    public static final String PREFS_SELECTED_P2P_CLIENTS         = "com_jalbebex_p2p_selected_p2p_clients";

    private static final SecureConfig sConfig = HubbleApplication.AppConfig;
    private static final Gson sGson = new Gson();

    /**
     * Fair mode grants the lock in arrival order.
     */
    private static ReentrantReadWriteLock mRwl = new ReentrantReadWriteLock(true);
    private static ReentrantReadWriteLock.ReadLock mRl = mRwl.readLock();
    private static ReentrantReadWriteLock.WriteLock mWl = mRwl.writeLock();

    public static void addSelectedP2pClient(String registrationId) {
        if (TextUtils.isEmpty(registrationId))
            return;

        mWl.lock();
        try {
            // Holding the write lock across read, append and save keeps two concurrent adds
            // through this method from overwriting each other's id. An id already present is left
            // as is, so the list holds no duplicates.
            List<String> selectedClients = getSelectedClients();
            if (selectedClients != null && !selectedClients.contains(registrationId)) {
                Log.d(TAG, "Add cient " + registrationId + " to list");
                selectedClients.add(registrationId);
                sConfig.putString(PREFS_SELECTED_P2P_CLIENTS, sGson.toJson(selectedClients));
            } else {
                Log.d(TAG, "Registration id is already exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWl.unlock();
        }
    }

    public static void updateSelectedClients(List<String> registrationIds) {
        // Clears first, then adds each id through a separate locked write, so the replacement is
        // not atomic. A null or empty list leaves the selection empty, and empty ids are skipped.
        clearSelectedClients();

        if (registrationIds != null && registrationIds.size() > 0) {
            for (String id : registrationIds) {
                if (!TextUtils.isEmpty(id))
                    addSelectedP2pClient(id);
            }
        }
    }

    public static List<String> getSelectedClients () {
        List<String> selectedClients = null;

        // A missing or empty stored value gives a fresh empty list sized for the cap; otherwise
        // Gson parses the stored array.
        String selectedClientsStr = sConfig.getString(PREFS_SELECTED_P2P_CLIENTS, null);

        if (!TextUtils.isEmpty(selectedClientsStr)) {
            // The anonymous TypeToken subclass captures the generic type, so Gson builds a List of
            // Strings rather than raw objects.
            Type type = new TypeToken<List<String>>() {}.getType();
            selectedClients = sGson.fromJson(selectedClientsStr, type);
        } else {
            selectedClients = new ArrayList<String>(MAX_SELECTED_CLIENTS);
        }

        return selectedClients;
    }

    public static boolean doesClientExist(String registrationId) {
        boolean exist = false;

        // A null or empty id returns false without reading config.
        if (!TextUtils.isEmpty(registrationId)) {
            List<String> selectedClients = getSelectedClients();
            if (selectedClients.contains(registrationId)) {
                exist = true;
            }
        }

        return exist;
    }

    public static void clearSelectedClients() {
        sConfig.remove(PREFS_SELECTED_P2P_CLIENTS);
    }

    public static int getSize() {
        int size = 0;

        List<String> selectedClients = getSelectedClients();
        if (selectedClients != null)
            size = selectedClients.size();

        return size;
    }

    public static boolean isFull() {
        boolean isFull = false;

        // For a stored ["a","b","c","d"], getSize gives 4, which is 4 or more, so this returns
        // true.
        if (getSize() >= MAX_SELECTED_CLIENTS) {
            isFull = true;
        }

        return isFull;
    }
}
