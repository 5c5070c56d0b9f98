/*
 * Builds the top-level account screen: a set of tap targets that each swap a sub-screen into
 * frame_container, plus a profile summary filled from user data. The data comes from
 * CacheStorage.getUserInfo, which reports back through a ResultReceiver created in onCreateView.
 * Result code 1 means fresh data and code 2 means data delivered without internet. Both fill the
 * views, but code 2 also shows the no-internet bar and a toast. The cache and receiver are kept in
 * fields so that onRetry can repeat the same request into the same views.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.util.CacheStorage;

public class AccountFragment extends AlwaysOnFragment {

    /**
     * Built at field initialisation from the application context, so it exists before any view is
     * created and outlives the activity.
     */
    private CacheStorage cache = new CacheStorage(AppController.appContext);
    /**
     * Stays null until onCreateView runs, which is why onRetry checks it. Each new view replaces
     * it with a receiver bound to that view's widgets.
     */
    private ResultReceiver resultReceiver;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(true);
        final View rootView = inflater.inflate(R.layout.fragment_account,
                container,
                false);
        // title
        new ActionBar(getActivity()).setSimpleTitle("Аккаунт");

        final LinearLayout maketopWrap = (LinearLayout) rootView
                .findViewById(R.id.maketop_wrap);
        maketopWrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final MaketopFragment fragment = new MaketopFragment();
                // replace plus addToBackStack(null) lets the back button return to this screen;
                // every tap target below follows the same pattern.
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_maketop")
                        .addToBackStack(null)
                        .commit();
            }
        });

        final View.OnClickListener galleryListener = new View.OnClickListener() {
            public void onClick(View v) {
                final GalleryAddFragment fragment = new GalleryAddFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_gallery_add")
                        .addToBackStack(null)
                        .commit();
            }
        };

        final LinearLayout galleryWrap = (LinearLayout) rootView
                .findViewById(R.id.gallery_wrap);
        galleryWrap.setOnClickListener(galleryListener);

        final LinearLayout accountAddWrap = (LinearLayout) rootView
                .findViewById(R.id.account_add_wrap);
        accountAddWrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AccountAddFragment fragment = new AccountAddFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_account_add")
                        .addToBackStack(null)
                        .commit();
            }
        });

        final ImageView photos = (ImageView) rootView.findViewById(R.id.photos);
        photos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AccountPhotosFragment fragment = new AccountPhotosFragment();
                // Unlike the others, this entry is pushed under the name fragment_account_photos.
                // AccountPhotoAddSingleFragment passes that same name to MainActivity.popBackStack
                // after a successful upload, so the two strings must match.
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_account_photos")
                        .addToBackStack("fragment_account_photos")
                        .commit();
            }
        });

        final ImageView anketa = (ImageView) rootView.findViewById(R.id.anketa);
        anketa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AnketaEditFragment fragment = new AnketaEditFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_anketa_edit")
                        .addToBackStack(null)
                        .commit();
            }
        });

        final LinearLayout vipWrap = (LinearLayout) rootView.findViewById(R.id.vip_wrap);
        vipWrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final VipFragment fragment = new VipFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_vip")
                        .addToBackStack(null)
                        .commit();
            }
        });

        // views
        final ImageView thumbNail = (ImageView) rootView.findViewById(R.id.thumbnail);
        final TextView name = (TextView) rootView.findViewById(R.id.name);
        final TextView balance = (TextView) rootView.findViewById(R.id.balance);
        final TextView rankPosition = (TextView) rootView.findViewById(R.id.rank_position);
        final TextView vip = (TextView) rootView.findViewById(R.id.vip);

        // result code 1: data received, 2: data received without internet
        resultReceiver = new ResultReceiver(new Handler()) {
            // The Handler is created in onCreateView on the main thread, so results are delivered
            // there and may touch views directly.
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // A result can arrive after the fragment has been detached, for example after the
                // user navigated away. Updating views or calling getActivity then would act on a
                // dead screen.
                if (!isAdded()) {
                    return;
                }
                // Only codes 1 and 2 carry a user; any other code is just logged, and the views
                // keep whatever they showed before.
                if (resultCode == 1
                        || resultCode == 2) {
                    // A missing user skips only the view updates; the internet-bar handling below
                    // still runs for codes 1 and 2.
                    final User user = resultData.getParcelable("user");
                    if (user != null) {
                        // populate views
                        name.setText(user.getName() + ", " + user.getAge());

                        balance.setText(user.getBalance());

                        // -1 marks no rank. Integer.parseInt throws NumberFormatException for a
                        // null or non-numeric string, and catching it leaves the value at -1.
                        Integer rankPos = -1;
                        try {
                            rankPos = Integer.parseInt(user.getRankPos());
                        } catch (NumberFormatException e) {
                            // no rank yet
                        }
                        //number format
                        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
                        // A space as grouping separator with groups of 3 digits turns rank 1234567
                        // into "1 234 567".
                        formatSymbols.setGroupingSeparator(' ');
                        DecimalFormat format = new DecimalFormat();
                        format.setDecimalFormatSymbols(formatSymbols);
                        format.setGroupingSize(3);
                        // The -1 sentinel selects the placeholder text instead of a number, so a
                        // real rank of -1 could never be shown.
                        if (rankPos != -1) {
                            rankPosition.setText(format.format(rankPos));
                        } else {
                            rankPosition.setText("пока недоступно");
                        }

                        vip.setText(user.getVip());

                        // The signature is the last-edited value as a string. Glide's cache key
                        // therefore changes whenever the profile is edited, and a stale cached
                        // avatar is not reused. The circle transform crops the thumbnail round.
                        Glide.with(AppController.appContext)
                                .load(user.getThumbnailUrl())
                                .signature(new StringSignature(user.getLastEdited().toString()))
                                .transform(new GlideCircleTransform(AppController.appContext))
                                .into(thumbNail);
                    }
                    // Code 1 explicitly hides the bar, so a successful retry after an offline
                    // result clears the warning that code 2 raised.
                    if (resultCode == 2) {
                        // no internet, notify user
                        showNoInternetBar();
                        Toast.makeText(getActivity(), "Интернет отсутствует", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        hideNoInternetBar();
                    }
                } else {
                    // Failures are only logged; nothing is shown to the user.
                    Log.e("unseen", "failed to getUserInfo()");
                }
            }
        };
        // initial user data
        cache.getUserInfo(resultReceiver);

        return rootView;
    }

    @Override
    public void onRetry() {
        // Before onCreateView the receiver is still null, and then a retry does nothing.
        // Afterwards it re-requests into the current view's receiver, so the on-screen fields are
        // refreshed in place.
        if (cache != null && resultReceiver != null) {
            cache.getUserInfo(resultReceiver);
        }
    }
}
