/*
 * Screen for raising the user's profile in search results, either paid from the account balance or
 * through a free raise. onCreateView sets the title and wires two buttons that call HTTP.makeTop
 * with "ACCOUNT" or "FREE". It also immediately requests getMakeTopInfo to fill the free-offer
 * text and the rank line, and to enable or disable the free button. The content wrapper becomes
 * visible only once that info reply arrives. Results of both purchases are reported as snackbars
 * on the activity's coordinator layout.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;

public class MaketopFragment extends MyFragment {

	/**
	 * Looked up from the activity rather than this layout, so snackbars attach to the shared
	 * coordinator.
	 */
	private CoordinatorLayout coordinatorLayout;
	
	public MaketopFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        setIsTopLevel(false);

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_maketop, container, false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Поднять анкету в поиске");

        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        Button pay_by_money = (Button) rootView.findViewById(R.id.maketop_pay_account);

        pay_by_money.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A paid raise only reports success; no view on this screen changes afterwards.
                new HTTP().makeTop("ACCOUNT", new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Snackbar.make(coordinatorLayout,"Успешно оплачено со счета. Анкета поднимется через несколько минут",Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The server's error text is shown as received.
                        Snackbar.make(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectionError(String errorMessage) {
                        if(!isAdded()) return;
                        Snackbar.make(coordinatorLayout,getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });

        final Button button_maketop_free = (Button) rootView.findViewById(R.id.maketop_free);
        button_maketop_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful free raise the button is disabled; it can only be enabled
                // again by a later info reply.
                new HTTP().makeTop("FREE", new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Snackbar.make(coordinatorLayout,"Анкета успешно поднята",Snackbar.LENGTH_LONG).show();
                        button_maketop_free.setEnabled(false);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Snackbar.make(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectionError(String errorMessage) {
                        if(!isAdded()) return;
                        Snackbar.make(coordinatorLayout,getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });




        final TextView free_maketop_info = (TextView) rootView.findViewById(R.id.free_maketop_info);
        final TextView rank_position_info = (TextView) rootView.findViewById(R.id.rank_position_info);


        // The info request runs on every onCreateView, so returning to this screen fetches fresh
        // data.
        HTTP client = new HTTP();
        client.getMakeTopInfo(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {


                try {
                    JSONObject object = response.getJSONObject("object");
                    // free_message is required: if it is missing, getString throws, and the catch
                    // clears the text and disables the free button, leaving the rank line unset.
                    String free_msg = object.getString("free_message");
                    free_maketop_info.setText(free_msg);

                    // Without free_available the button keeps its layout default; 1 enables it and
                    // any other value, e.g. 0 or 2, disables it.
                    if(object.has("free_available")){
                        if(object.getInt("free_available") == 1) {
                            button_maketop_free.setEnabled(true);
                        }else{
                            button_maketop_free.setEnabled(false);
                        }
                    }

                    if(object.has("rank_pos")) {
                        // A rank_pos of 5, for example, yields a line saying the profile is in
                        // place 5.
                        long rank = object.getLong("rank_pos");
                        rank_position_info.setText("Ваша анкета на " + rank + " месте");
                    }else{
                        rank_position_info.setText("Нет данных о месте вашей анкеты в поиске");
                    }
                }catch(JSONException e){
                    free_maketop_info.setText("");
                    button_maketop_free.setEnabled(false);
                }

                // The wrapper is shown even after a parse failure, so the buttons become reachable
                // in that case too.
                rootView.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
            }

            // A server error leaves the wrapper hidden, so the user sees an empty screen.
            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onConnectionError(String errorMessage) {
                // Connection failures are handed to noInternet() inherited from MyFragment.
                noInternet();
            }
        });









    return rootView;
    }









}
