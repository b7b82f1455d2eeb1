/*
 * Persists a named list of objects in the app's files directory, storing each element as its Gson
 * JSON text inside one JSON array of strings. The list is loaded lazily on first use and kept in
 * memory, and every change rewrites the whole file at once. Matching and removal compare the JSON
 * text, so two objects count as equal here when Gson writes them identically.
 */
package com.evsafen.ui.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 存在裝置上的小型清單（App 的 files 目錄，每個元素存成一段 JSON），以值比對元素；第一次讀取後留在記憶體。
 */
public class JieLocalData {

    private static final Gson gson = new Gson();

    private final String name;
    /**
     * Null until the first read; getJsonList fills it, and save writes whatever it holds.
     */
    private ArrayList<String> jsonList = null;

    public JieLocalData(String name) {
        this.name = name;
    }

    private File getFile() {
        return new File(JieResource.context.getFilesDir(), name);
    }

    private ArrayList<String> getJsonList() {
        // A missing or unreadable file starts an empty list, which the next change writes to disk.
        if (jsonList == null) {
            jsonList = new ArrayList<>();
            try {
                String text = new String(Files.readAllBytes(getFile().toPath()), StandardCharsets.UTF_8);
                ArrayList<String> list = gson.fromJson(text, new TypeToken<ArrayList<String>>() {}.getType());
                // fromJson returns null for an empty file, so the empty list is kept in that case.
                if (list != null) {
                    jsonList = list;
                }
            } catch (Exception e) {
                JiePrint.print(name + " 尚無資料：" + e);
            }
        }
        return jsonList;
    }

    private void save() {
        try {
            // Failures are only logged; the in-memory list keeps the change even when the file is
            // not written.
            Files.write(getFile().toPath(), gson.toJson(jsonList).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            JiePrint.print(name + " 無法儲存：" + e);
        }
    }

    public void insert(Object o) {
        // Inserting at index 0 keeps the newest element first.
        getJsonList().add(0, gson.toJson(o));
        save();
    }

    public void add(Object o) {
        getJsonList().add(gson.toJson(o));
        save();
    }

    public boolean contains(Object o) {
        return getJsonList().contains(gson.toJson(o));
    }

    public void remove(Object o) {
        // Removes only the first element with the same JSON text; duplicates stay.
        getJsonList().remove(gson.toJson(o));
        save();
    }

    public void remove(int index) {
        getJsonList().remove(index);
        save();
    }

    public void swap(int from, int to) {
        Collections.swap(getJsonList(), from, to);
        save();
    }

    public void clear() {
        getJsonList().clear();
        save();
    }

    public int size() {
        return getJsonList().size();
    }

    /** 原始元素（字串仍為 String）。 */
    public ArrayList<Object> getDataList() {
        ArrayList<Object> list = new ArrayList<>();
        for (String json : getJsonList()) {
            // Gson's Object mapping turns JSON objects into maps and numbers into doubles.
            list.add(gson.fromJson(json, Object.class));
        }
        return list;
    }

    /** 元素的複本。 */
    public <T> ArrayList<T> getDataList(Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        for (String json : getJsonList()) {
            // Each call deserializes new instances, so editing them does not change the stored
            // list.
            list.add(gson.fromJson(json, type));
        }
        return list;
    }
}
