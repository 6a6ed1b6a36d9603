/*
 * Builds the exit dialog. When hintPurchase is true, it fills a list with entries, each of which
 * opens a store page for another app. An entry appears only when the API level allows it,
 * PackageChecker finds the package not installed, and its name is absent from purchasedProducts.
 * Cancel and OK are always added, and OK finishes the activity. With no entries, the exit prompt
 * is passed through a different builder call instead of the list. openStorePage builds the store
 * link with a referrer that names the calling app.
 */
package app.promo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 封装弹出广告的对话框
 */
public class PromoDialog {

    private static void openStorePage(Activity activity, String pkg) {
        try {
            String pn = activity.getPackageName();
            // Only for this one target package is the referrer rewritten: a caller whose package
            // name exactly matches one of the listed names gets a short code, and every other
            // caller keeps its own name. At most one rewrite applies, because a replaced value no
            // longer equals any later name.
            if (pkg.equals("com.betteridea.barcode.qrcode")) {

                if (pn.equals("com.lanlera.screenshot")) {
                    pn = "ch1";
                } else if (pn.equals("com.lanlera.easyapplocker")) {
                    pn = "ch2";
                } else if (pn.equals("com.lanlera.backup.smscontacts")) {
                    pn = "ch3";
                }

                if (pn.equals("com.lanlera.videocompress")) {
                    pn = "ch4";
                }

                if (pn.equals("com.lanlera.share")) {
                    pn = "ch5";
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The referrer is percent-encoded inside the query, so it travels as one value; for
            // example, pn "ch4" yields referrer=utm_source%3Dch4%26utm_medium%3DExitDialog.
            intent.setData(Uri.parse("market://details?id=" + pkg + "&referrer=utm_source%3D" + pn + "%26utm_medium%3DExitDialog"));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true on every path. purchasedProducts is read only when hintPurchase is true, so it
     * may be null otherwise. The dialog builder uses the activity, while install checks use the
     * application context.
     */
    public static boolean showPromoDialog(final Activity activity, boolean hintPurchase, List<String> purchasedProducts) {
        final Context context = activity.getApplicationContext();
        final androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(activity);

        boolean dialogHasContent = false;
        if (hintPurchase) {
            // Inflated with a null parent; each entry below is inflated the same way and appended
            // to listLayout in the order of these blocks.
            View content = LayoutInflater.from(activity).inflate(PromoLayouts.promoDialogLayout, null);
            LinearLayout listLayout = (LinearLayout) content.findViewById(PromoViewIds.listLayout);

            // 电话主题
            boolean installedCallThemes = PackageChecker.isInstalled(context, "com.lanlera.callscreen.themes");
            // This entry needs API 23 or higher, in addition to the not-installed and
            // not-purchased checks that every entry uses.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && !purchasedProducts.contains("com.lanlera.callscreen.themes")
                    && !installedCallThemes) {
                int btnLayout = PromoLayouts.promoItemLayout;
                View btn_theme = LayoutInflater.from(activity).inflate(btnLayout, null);
                // The listener captures the Activity because openStorePage starts the store intent
                // from it.
                btn_theme.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStorePage(activity, "com.lanlera.callscreen.themes");
                    }
                });
                ((TextView) btn_theme.findViewById(PromoViewIds.titleView)).setText(PromoStrings.callThemesTitle);
                ((TextView) btn_theme.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.callThemesSummary);
                ((ImageView) btn_theme.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.callThemes);
                listLayout.addView(btn_theme);
                dialogHasContent = true;
            }


            // 应用锁
            if (!PackageChecker.isInstalled(context, "com.lanlera.easyapplocker")
                    && !purchasedProducts.contains("com.lanlera.easyapplocker")) {

                int btnLayout = PromoLayouts.promoItemLayout;
                View btn_applocker = LayoutInflater.from(activity).inflate(btnLayout, null);
                btn_applocker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStorePage(activity, "com.lanlera.easyapplocker");
                    }
                });
                ((TextView) btn_applocker.findViewById(PromoViewIds.titleView)).setText(PromoStrings.appLockerTitle);
                ((TextView) btn_applocker.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.appLockerSummary);
                ((ImageView) btn_applocker.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.appLocker);
                listLayout.addView(btn_applocker);
                dialogHasContent = true;
            }


            // sms backup
            boolean installedBackup = PackageChecker.isInstalled(context, "com.lanlera.backup.smscontacts");
            // Either variant of the backup app counts as installed, but only the base package name
            // is checked against purchasedProducts.
            boolean installedBackupPro = PackageChecker.isInstalled(context, "com.lanlera.backup.smscontactspro");
            boolean installedBackupApp = installedBackup || installedBackupPro;
            if (!installedBackupApp
                    && !purchasedProducts.contains("com.lanlera.backup.smscontacts")) {

                int btnLayout = PromoLayouts.promoItemLayout;
                View btn_allinone = LayoutInflater.from(activity).inflate(btnLayout, null);
                btn_allinone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStorePage(activity, "com.lanlera.backup.smscontacts");
                    }
                });
                ((TextView) btn_allinone.findViewById(PromoViewIds.titleView)).setText(PromoStrings.backupTitle);
                ((TextView) btn_allinone.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.backupSummary);
                ((ImageView) btn_allinone.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.backup);
                listLayout.addView(btn_allinone);
                dialogHasContent = true;
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    && !PackageChecker.isInstalled(context, "com.lanlera.share")
                    && !purchasedProducts.contains("com.lanlera.share")) {

                int btnLayout = PromoLayouts.promoItemLayout;
                View btn_share = LayoutInflater.from(activity).inflate(btnLayout, null);
                btn_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStorePage(activity, "com.lanlera.share");
                    }
                });
                ((TextView) btn_share.findViewById(PromoViewIds.titleView)).setText(PromoStrings.shareTitle);
                ((TextView) btn_share.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.shareSummary);
                ((ImageView) btn_share.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.share);
                listLayout.addView(btn_share);
                dialogHasContent = true;
            }

            // 截图
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    && !PackageChecker.isInstalled(context, "com.lanlera.screenshot")
                    && !purchasedProducts.contains("com.lanlera.screenshot")) {

                int btnLayout = PromoLayouts.promoItemLayout;
                View btn_screenshot = LayoutInflater.from(activity).inflate(btnLayout, null);
                btn_screenshot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStorePage(activity, "com.lanlera.screenshot");
                    }
                });
                ((TextView) btn_screenshot.findViewById(PromoViewIds.titleView)).setText(PromoStrings.screenshotTitle);
                ((TextView) btn_screenshot.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.screenshotSummary);
                ((ImageView) btn_screenshot.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.screenshot);
                listLayout.addView(btn_screenshot);
                dialogHasContent = true;
            }

            // 视频压缩
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    && !PackageChecker.isInstalled(context, "com.lanlera.videocompress")
                    && !purchasedProducts.contains("com.lanlera.videocompress")) {

                int btnLayout = PromoLayouts.promoItemLayout;
                View btn_videocompress = LayoutInflater.from(activity).inflate(btnLayout, null);
                btn_videocompress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStorePage(activity, "com.lanlera.videocompress");
                    }
                });
                ((TextView) btn_videocompress.findViewById(PromoViewIds.titleView)).setText(PromoStrings.videoCompressTitle);
                ((TextView) btn_videocompress.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.videoCompressSummary);
                ((ImageView) btn_videocompress.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.videoCompress);
                listLayout.addView(btn_videocompress);
                dialogHasContent = true;
            }

            // 视频剪切
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

                if (!PackageChecker.isInstalled(context, "com.betteridea.video.split")
                        && !purchasedProducts.contains("com.betteridea.video.split")) {

                    int btnLayout = PromoLayouts.promoItemLayout;
                    View btn_videosplitter = LayoutInflater.from(activity).inflate(btnLayout, null);
                    btn_videosplitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openStorePage(activity, "com.betteridea.video.split");
                        }
                    });
                    ((TextView) btn_videosplitter.findViewById(PromoViewIds.titleView)).setText(PromoStrings.videoSplitTitle);
                    ((TextView) btn_videosplitter.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.videoSplitSummary);
                    ((ImageView) btn_videosplitter.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.videoSplit);
                    listLayout.addView(btn_videosplitter);
                    dialogHasContent = true;

                } else if (!PackageChecker.isInstalled(context, "com.betteridea.video.editor")
                        && !purchasedProducts.contains("com.betteridea.video.editor")) {

                    int btnLayout = PromoLayouts.promoItemLayout;
                    View btn_ptv = LayoutInflater.from(activity).inflate(btnLayout, null);
                    btn_ptv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openStorePage(activity, "com.betteridea.video.editor");
                        }
                    });
                    ((TextView) btn_ptv.findViewById(PromoViewIds.titleView)).setText(PromoStrings.videoEditorTitle);
                    ((TextView) btn_ptv.findViewById(PromoViewIds.subtitleView)).setText(PromoStrings.videoEditorSummary);
                    ((ImageView) btn_ptv.findViewById(PromoViewIds.iconView)).setImageResource(PromoIcons.videoEditor);
                    listLayout.addView(btn_ptv);
                    dialogHasContent = true;
                }
            }

            // With at least one entry, the exit prompt and the inflated list are both handed to
            // the builder; otherwise the list is discarded.
            if (dialogHasContent) {
                builder.o(PromoStrings.exitPrompt);
                builder.r(content);
            }
        }

        // Also reached when hintPurchase is false, in which case no layout was inflated at all.
        if (!dialogHasContent) {
            builder.h(PromoStrings.exitPrompt);
        }
        // The cancel label gets no click handler, while the OK label's handler finishes the
        // activity.
        builder.j(android.R.string.cancel, null);
        builder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        });

        // The dialog is shown before the method returns, so the true result does not mean the user
        // chose to exit.
        builder.a().show();
        return true;
    }

}
