/*
 * Remembers game accounts on this device in one private SharedPreferences file: the account names
 * newest first, and each account's password. set stores an account at the front of the list when
 * remember is on and forgets it when off, which is also how the picker removes one.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/** Accounts and passwords saved on this device. */
final class AccountShelf {
    private final SharedPreferences values;

    AccountShelf(Context context) {
        values = context.getSharedPreferences("account-shelf", Context.MODE_PRIVATE);
    }

    /** Newest first; an unreadable list counts as empty. */
    String[] names() {
        try {
            JSONArray list = new JSONArray(values.getString("names", "[]"));
            String[] names = new String[list.length()];
            for (int i = 0; i < names.length; i++) names[i] = list.getString(i);
            return names;
        } catch (JSONException unreadable) {
            return new String[0];
        }
    }

    /** "" when the account has no saved password. */
    String password(String name) {
        return values.getString("password:" + name, "");
    }

    /**
     * Written with commit, so a caller learns of a failed write from the exception it throws.
     */
    void set(String name, String password, boolean remember) {
        JSONArray list = new JSONArray();
        if (remember) list.put(name);
        for (String other : names()) if (!other.equals(name)) list.put(other);
        SharedPreferences.Editor editor = values.edit().putString("names", list.toString());
        if (remember) editor.putString("password:" + name, password);
        else editor.remove("password:" + name);
        if (!editor.commit()) throw new IllegalStateException("account shelf not saved");
    }
}
