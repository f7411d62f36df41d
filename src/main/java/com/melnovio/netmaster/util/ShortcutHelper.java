/*
 * Asks the launcher to add home-screen shortcuts by broadcasting its install-shortcut intent with
 * a title, an icon resource and a launch intent. The boost and app helpers supply a string
 * resource, a drawable and a target activity, then both go through createShortcut.
 */
package com.melnovio.netmaster.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.FastBoostActivity;
import com.melnovio.netmaster.startUp.StartUpActivity;

public class ShortcutHelper {

    public static void createBoostShortcut(Context context) {
        String title = context.getResources().getString(R.string.shortcut_boost);
        createShortcut(context, title, R.drawable.boost_icon, FastBoostActivity.class);
    }

    public static void createShortcut(Context context, String title, int resId,
            Class<?> cls) {
        if (hasShortcut(context, title)) {
            Logger.logLocation();
            return;
        }

        Logger.logLocation();

        // 创建快捷方式的Intent
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 不允许重复创建
        shortcut.putExtra("duplicate", false);
        // 需要现实的名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        // 快捷图片
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
                resId);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // 快捷方式的动作
        Intent shortcutIntent = new Intent(context, cls);
        // The inner intent names the activity class to launch when the shortcut is tapped; the
        // outer one is only the install request.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        // Sent as a broadcast, so no result comes back to the caller.
        context.sendBroadcast(shortcut);
    }

    // 检查快捷方式是否存在（当前还没办法判断，始终返回 false）
    public static boolean hasShortcut(Context context, String title) {
        return false;
    }

    public static void createAppShortcut(Context context) {
        String title = context.getResources().getString(R.string.app_name);
        createShortcut(context, title, R.drawable.ic_launcher, StartUpActivity.class);
    }

}
