/*
 * Shows a list of followed users and lets the user unfollow one after a confirmation dialog. The
 * list is handed in through init before the screen is shown. On recreation, onViewStateRestored
 * replaces it with the copy saved as JSON under "users", or falls back to an empty list, then
 * wraps that same list object in the Adapter. Because the Adapter removes entries from that shared
 * list when an unfollow succeeds, the next onSaveInstanceState writes the reduced list.
 * onViewCreated must set up the RecyclerView before onViewStateRestored attaches the adapter to
 * it.
 */
package com.jaldarix.ttwk.main.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKMainDetail;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.net.TKUser;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class TKMainDSZFollowUser extends TKMainDetail {

    /**
     * Single list owned by the screen and shared by reference with the Adapter; stays null until
     * init or a state restore fills it.
     */
    private ArrayList<TKNwModel.UserShort> _users;

    /**
     * Has to run before the view state is restored, because onViewStateRestored builds the adapter
     * from _users; a saved "users" entry in the bundle overrides what was passed here.
     */
    public void init(ArrayList<TKNwModel.UserShort> users) {
        _users = users;
    }

    private RecyclerView _usersRV;

    /**
     * Rows reuse the settings cell layout and TKMainDSheZhi.CellVH, so that layout must contain
     * titleTV and descTV.
     */
    private class Adapter extends RecyclerView.Adapter<TKMainDSheZhi.CellVH> {

        private Context context;
        private LayoutInflater inflater;

        private ArrayList<TKNwModel.UserShort> datas;

        Adapter(Context c, ArrayList<TKNwModel.UserShort> ds) {
            context = c;
            inflater = LayoutInflater.from(c);

            datas = ds;
        }

        @NonNull
        @Override
        public TKMainDSheZhi.CellVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches each row itself.
            View v = inflater.inflate(R.layout.tkmain_detail_shezhi_cell, parent, false);
            return new TKMainDSheZhi.CellVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final TKMainDSheZhi.CellVH holder, int position) {
            // Captured as final so the asynchronous completion below removes exactly this object,
            // whatever position it holds by then.
            final TKNwModel.UserShort data = datas.get(position);

            holder.titleTV.setText(data.getName());
            // Every row shows the same fixed "followed" status text instead of per-user data.
            holder.descTV.setText(R.string.main_detail_shezhi_followed);

            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder b = new AlertDialog.Builder(TKMainDSZFollowUser.this.getContext());
                    b.setTitle(R.string.main_detail_shezhi_follow_user_hint);
                    b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final KProgressHUD hud = KProgressHUD.create(TKMainDSZFollowUser.this.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();
                            // The request goes out only after the user confirms with OK; the
                            // cancel button's listener does nothing.
                            TKUser.shared().followUserAorD(TKMainDSZFollowUser.this, data.getUserId(), false, new TKUser.ChangeListener() {
                                @Override
                                public void onCompletion(TKError e) {
                                    // The HUD is dismissed on both success and failure; on failure
                                    // the row simply stays and no error is shown.
                                    hud.dismiss();
                                    if (e == null) {
                                        // The user is removed by reference, not by a row index,
                                        // because rows may have been removed or rebound while the
                                        // request ran. `datas` is the same list object as
                                        // `_users`, so the removal also shows up in the saved
                                        // state.
                                        datas.remove(data);
                                        // The whole list is refreshed because the removed row's
                                        // position is not tracked.
                                        Adapter.this.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                    b.create().show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Null guard keeps the count at 0 if the adapter is ever built before a list exists.
            return datas != null ? datas.size() : 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_shezhi_follow_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getTitleBar().setTitle(R.string.main_detail_shezhi_follow_user);
        _usersRV = v.findViewById(R.id.usersRV);
        // No adapter is set here; onViewStateRestored, which runs after this, attaches it.
        _usersRV.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Key must match the one written in onSaveInstanceState.
            String json = savedInstanceState.getString("users", null);
            if (json != null) {
                // A TypeToken is needed because the generic element type is erased at runtime, and
                // Gson would otherwise not build UserShort objects.
                Type type = new TypeToken <ArrayList<TKNwModel.UserShort>>(){}.getType();
                _users = new Gson().fromJson(json, type);
            }
        }

        if (_users == null) {
            // Guarantees a non-null list for the adapter and for saving; 128 is only the initial
            // capacity, not a limit.
            _users = new ArrayList<>(128);
        }

        Adapter adapter = new Adapter(getContext(), _users);
        _usersRV.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If _users were null, Gson writes the string "null", which reads back as null and then
        // falls through to the empty-list default on restore.
        outState.putString("users", new Gson().toJson(_users));
    }
}
