/*
 * Reports whether a package is installed by asking PackageManager for its info: a successful
 * lookup means true, and a NameNotFoundException, which is printed, means false.
 */
package app.promo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PackageChecker {

    /**
     * 用于判断指定的应用是否已安装
     */
    public static boolean isInstalled(Context context, String pkg) {
        PackageManager manager = context.getPackageManager();
        try {
            // From API 33 the overload that takes PackageInfoFlags is used; older levels pass the
            // int flag 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                manager.getPackageInfo(pkg, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

}
