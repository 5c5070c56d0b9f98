/*
 * Common base for the app's fragments: it records whether the fragment was recreated from saved
 * state, creates a GalleryBar for every new view, and shows or stops that bar on resume and pause
 * once a subclass has enabled it through setHasGalleryBar. It also builds the update prompt that
 * subclasses raise while AppController.showDialogUpdateAvailable is true; closing the dialog in
 * any way clears that flag.
 */
package ru.galbeto.messages.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.UpdateApp;
import ru.galbeto.messages.interfaces.ShowAlertDialog;
import ru.galbeto.messages.ui.bars.GalleryBar;

public class MyFragmentCommon extends Fragment implements ShowAlertDialog{
    private GalleryBar galleryBar;
    private Boolean galleryIsVisible = false;
    /**
     * True when onCreate received a saved state bundle; read through isSavedInstance.
     */
    private Boolean savedInstanceExists = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) savedInstanceExists = true;

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new bar is made for each view, so onPause and onResume always act on the bar of the
        // latest view.
        galleryBar = new GalleryBar(getActivity());

        return super.onCreateView(inflater, container, savedInstanceState);
    }




    @Override
    public void showAlertDialog() {
        final Activity activity = getActivity();
        // Skips the dialog when the fragment is detached, as the builder needs the activity.
        if (activity == null || !isAdded()) return;
        final CoordinatorLayout coordinatorLayout =
                (CoordinatorLayout) activity.findViewById(R.id.coordinatorLayout);
        DialogInterface.OnClickListener updateClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final UpdateApp update = new UpdateApp(getActivity());
                        try {
                            // Opens the app's store page; if updateNow throws
                            // ActivityNotFoundException the user gets a snackbar instead.
                            update.updateNow("market://details?id=ru.galbeto.messages");
                        } catch (ActivityNotFoundException e) {
                            Snackbar.make(coordinatorLayout, "Извините, PlayMarket не найден", Snackbar.LENGTH_LONG).show();
                        }
                    }
                };

        DialogInterface.OnClickListener laterClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The don't-remind button turns off further version checks through
                        // AppController.
                        AppController.setNeedToCheckVersion(false);
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle("Доступно обновление");
        builder.setMessage("Вышла новая версия приложения.\nРекомендуем обновить.");
        builder.setPositiveButton("Обновить", updateClickListener);
        builder.setNeutralButton("Не напоминать", laterClickListener);
        // Cancel has no listener and only closes the dialog.
        builder.setNegativeButton("Отмена", null);
        // Runs after any button or a back press, so the flag is cleared whichever way the dialog
        // closes.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppController.showDialogUpdateAvailable = false;
            }
        });
        builder.show();
    }

    @Override
    public void onPause() {
        // There is no null check here, so this relies on onCreateView having created the bar
        // whenever the gallery is enabled.
        if (galleryIsVisible) galleryBar.stopAndHide();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (galleryIsVisible && galleryBar != null) galleryBar.show();
        super.onResume();
    }


    /**
     * Only sets the flag; the bar reacts at the next onResume or onPause.
     */
    public void setHasGalleryBar(Boolean value) {
        galleryIsVisible = value;
    }

    public Boolean isSavedInstance() {
        return savedInstanceExists;
    }
}
