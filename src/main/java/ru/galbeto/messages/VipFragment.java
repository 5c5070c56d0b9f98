/*
 * Shows the VIP status screen. It requests getVipInfo at once, fills the status and price from the
 * reply's "object", and only then reveals the wrapper view. The pay button sends vip("ACCOUNT").
 * On success a Snackbar confirms payment and the status text is updated from vip_active_till.
 * Server errors from the payment show the server's message, and connection failures show the
 * no-internet text.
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

public class VipFragment extends MyFragment {
	private CoordinatorLayout coordinatorLayout;
	public VipFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setIsTopLevel(false); // show back button instead of hamburger

		final View rootView = inflater.inflate(R.layout.fragment_vip, container, false);
		ActionBar actionBar = new ActionBar(getActivity());
		actionBar.setSimpleTitle("VIP-статус");
		// Taken from the activity so Snackbars anchor to the host layout.
		coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinatorLayout);

		// Final so the asynchronous callbacks can update them.
		final TextView vipPrice = (TextView)rootView.findViewById(R.id.vip_price);
		final TextView vipInfo = (TextView)rootView.findViewById(R.id.vip_info);

		Button vipPayAccount = (Button)rootView.findViewById(R.id.vip_pay_account);
		vipPayAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HTTP client = new HTTP();
				client.vip("ACCOUNT", new LoadCallback() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						// Shown before parsing, so the confirmation appears even if the reply has
						// no "object".
						Snackbar.make(coordinatorLayout, "Успешно оплачено со счета", Snackbar.LENGTH_LONG).show();
						try {
							JSONObject object = jsonObject.getJSONObject("object");
							// Without a new date the previous status text stays.
							if (object.has("vip_active_till")) {
								String txt = "Включен\nБудет до: " + object.getString("vip_active_till");
								vipInfo.setText(txt);
							}
						} catch (JSONException ignore) {
							// ignore it
						}
					}

					@Override
					public void onError(String s) {
						Snackbar.make(coordinatorLayout, s, Snackbar.LENGTH_LONG).show();
					}

					@Override
					public void onConnectionError(String s) {
						Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
					}
				});
			}
		});

		HTTP client = new HTTP();
		client.getVipInfo(new LoadCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject object = jsonObject.getJSONObject("object");
					if (object.has("vip_active")) {
						// Any value other than 1 shows the disabled text; a missing
						// vip_active_till throws, which skips the price too.
						if (object.getInt("vip_active") == 1) {
							String txt = "Включен\nБудет до: " + object.getString("vip_active_till");
							vipInfo.setText(txt);
						} else {
							vipInfo.setText("Отключен");
						}
					}
					if (object.has("vip_price")) {
						String txt = object.getString("vip_price");
						vipPrice.setText(txt);
					}
				} catch (JSONException ignore) {

				}
				// Revealed even when parsing failed; on onError or onConnectionError the wrapper
				// stays hidden.
				rootView.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
			}

			@Override
			public void onError(String s) {

			}

			@Override
			public void onConnectionError(String s) {
				noInternet();
			}
		});

		return rootView;
	}

}
