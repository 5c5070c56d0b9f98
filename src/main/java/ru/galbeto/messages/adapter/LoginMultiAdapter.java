/*
 * Lists saved login accounts, each row showing a name and a thumbnail, and forwards taps to a
 * LoginMultiClickListener. A tap on the row reports the row's current adapter position through
 * onRowClicked, and a tap on the action icon reports a position through onActionClicked. The
 * mutating methods change only the backing list and do not notify the RecyclerView, so the caller
 * has to call a notify method afterwards for the change to show.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.interfaces.LoginMultiClickListener;
import ru.galbeto.messages.model.LoginMultiUser;

public class LoginMultiAdapter extends RecyclerView.Adapter<LoginMultiAdapter.ViewHolder> {

    private ArrayList<LoginMultiUser> loginMultiUsers;

    private int resource;

    private Context context;

    private LoginMultiClickListener clickListener;

    public LoginMultiAdapter(int resource, final LoginMultiClickListener clickListener) {
        this.resource = resource;
        this.clickListener = clickListener;

        // loginMultiUsers is an instance field, so it is always null here and every adapter starts
        // with its own empty list.
        if (loginMultiUsers == null) {
            loginMultiUsers = new ArrayList<>();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView thumbnail;
        private TextView name;
        private ImageView action;

        private ViewHolder(View v) {
            super(v);

            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            name = (TextView) v.findViewById(R.id.name);
            action = (ImageView) v.findViewById(R.id.action);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onRowClicked(this.getAdapterPosition());
        }
    }

    public void updatePassword(int i, String password) {

        LoginMultiUser loginMultiUser = loginMultiUsers.get(i);
        loginMultiUser.setPassword(password);
        // The same object goes back in at index i; setPassword has already changed it in place.
        loginMultiUsers.set(i, loginMultiUser);

    }

    public void remove(int i) {
        loginMultiUsers.remove(i);
    }

    public void add(LoginMultiUser loginMulti) {
        loginMultiUsers.add(0, loginMulti);
    }

    /**
     * Keeps the caller's list itself as the backing list, so later changes made by either side are
     * seen by both; null is ignored and the current list stays.
     */
    public void fill(ArrayList<LoginMultiUser> loginMultis) {
        if (loginMultis != null) {
            loginMultiUsers = loginMultis;
        }
    }

    @Override
    public LoginMultiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(resource, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return loginMultiUsers.size();
    }

    @Override
    public void onBindViewHolder(LoginMultiAdapter.ViewHolder holder, final int position) {

        LoginMultiUser loginMultiUser = loginMultiUsers.get(position);

        holder.name.setText(loginMultiUser.getName());

        // An empty thumbnail string shows the bundled male drawable, and a URL that fails to load
        // falls back to the same drawable.
        if (loginMultiUser.getThumbnail().length() > 0) {
            Glide.with(context).load(loginMultiUser.getThumbnail()).error(R.drawable.male).into(holder.thumbnail);
        } else {
            Glide.with(context).load(R.drawable.male).into(holder.thumbnail);
        }

        // This listener reports the position captured when the row was bound, whereas the row
        // listener reads getAdapterPosition at tap time.
        holder.action.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    clickListener.onActionClicked(position);

                }
            }
        );

    }

    public LoginMultiUser getLoginMulti(int i) {
        return loginMultiUsers.get(i);
    }

}
