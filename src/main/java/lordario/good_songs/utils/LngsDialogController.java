/*
 * Builds a single-choice language dialog from the ContentProvider's language list, with the entry
 * whose locale equals App.getLanguage() preselected. If no entry matches, checkedItem stays -1 and
 * nothing is preselected; if several match, the last one wins. A choice is remembered in an
 * AtomicReference that the click lambdas share, and confirming with OK only acts if the user
 * tapped an entry: it stores the locale, recreates the activity, sets App.needRecreate and holds
 * back the next interstitial ad. The caller has to show the returned dialog.
 */
package lordario.good_songs.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import lordario.good_songs.App;
import lordario.good_songs.ContentProvider;
import lordario.good_songs.R;
import lordario.good_songs.datamodels.LngItem;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LngsDialogController {
    public static AlertDialog get(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.settings_language_btn);
        List<LngItem> list = ContentProvider.getInstance(context).getLngItemList();
        AtomicReference<LngItem> selectedItem = new AtomicReference<>();
        String[] titles = new String[list.size()];
        int checkedItem = -1;
        for (int i = 0; i < list.size(); i++) {
            LngItem item = list.get(i);
            titles[i] = item.getTitle();
            if (App.getLanguage().equals(item.getLocale())) {
                checkedItem = i;
            }
        }
        // Tapping only records the item; nothing is saved until OK is pressed.
        builder.setSingleChoiceItems(titles, checkedItem, (dialog, which) -> selectedItem.set(list.get(which)));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (selectedItem.get() != null) {
                PersistantStorage.addProperty("locale", selectedItem.get().getLocale());
                context.recreate();
                App.needRecreate = true;
                AdHelper.disableNextInterAd = true;
                // The next interstitial stays disabled until AdHelper re-enables ads on the
                // schedule given by 10.
                AdHelper.scheduleEnableAd(10);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
