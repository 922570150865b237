/*
 * Lists the user's followed tags and lets the user remove one after a confirm dialog, or add a
 * grade or subject tag through TagSelecter. The adapter reads TKUser.shared().getFollowTags() for
 * every count, view type and bind, so it keeps no copy of its own. Each change builds a new tag
 * list and sends it with TKUser.shared().change while a spinner HUD shows. On success,
 * notifyDataSetChanged redraws the list from the updated user. Rows are the followed tags, then a
 * spacer, then the add-grade and add-subject rows.
 */
package com.jaldarix.ttwk.main.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.engine.DensityUtil;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKMainDetail;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.net.MlUserUserSet_C;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.net.TKUser;
import com.jaldarix.ttwk.ui.TagSelecter;

import java.util.ArrayList;

public final class TKMainDSZFollowTag extends TKMainDetail {
    private RecyclerView _tagsRV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_shezhi_follow_tag, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getTitleBar().setTitle(R.string.main_detail_shezhi_follow_tag);

        _tagsRV = view.findViewById(R.id.tagsRV);
        _tagsRV.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A new adapter is attached on each state restore; it needs no saved state because its
        // rows come from TKUser.
        Adapter adapter = new Adapter(getContext());
        _tagsRV.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private class NullVH extends RecyclerView.ViewHolder {
        NullVH(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * With n followed tags, rows 0..n-1 are tags, row n is a spacer (view type 0), n+1 adds a
     * grade and n+2 adds a subject; for example, n = 2 gives tags at 0 and 1, the spacer at 2,
     * grade at 3 and subject at 4, five rows in all.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private Context context;

        Adapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if(viewType == 0) {
                View v = inflater.inflate(R.layout.tkmain_detail_header_null, viewGroup, false);
                // The spacer's height is forced to 20 dp after inflation, overriding the height
                // from its layout.
                v.getLayoutParams().height = DensityUtil.dip2px(getContext(), 20);
                return new NullVH(v);
            } else {
                View v = inflater.inflate(R.layout.tkmain_detail_shezhi_cell, viewGroup, false);
                // Tag rows and both add rows share the settings cell holder with titleTV, descTV
                // and contentView.
                return new TKMainDSheZhi.CellVH(v);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int i) {
            // Read on each bind; i equal to tagsSize is the spacer, which falls through both
            // branches with nothing to bind.
            final ArrayList<TKNwModel.Tag> tags = TKUser.shared().getFollowTags();
            final int tagsSize = tags.size();
            if(i < tagsSize) {
                final TKNwModel.Tag tag = tags.get(i);
                TKMainDSheZhi.CellVH cellVH = (TKMainDSheZhi.CellVH)holder;
                cellVH.titleTV.setText(tag.getTagId());
                cellVH.descTV.setText(R.string.main_detail_shezhi_followed);
                cellVH.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.main_detail_shezhi_follow_tag_hint)
                                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final KProgressHUD hud = KProgressHUD.create(getContext())
                                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                                .show();
                                        MlUserUserSet_C c = new MlUserUserSet_C();
                                        // Removes from a copy by the holder's current adapter
                                        // position, which equals the tag index because tags fill
                                        // the first rows; the user's list changes only through
                                        // change.
                                        ArrayList<TKNwModel.Tag> newTags = new ArrayList<>(tags);
                                        newTags.remove(holder.getAdapterPosition());
                                        c.setFollowTags(newTags);
                                        TKUser.shared().change(TKMainDSZFollowTag.this, c, new TKUser.ChangeListener() {
                                            @Override
                                            public void onCompletion(@Nullable TKError error) {
                                                hud.dismiss();
                                                if(error == null) {
                                                    // On success the whole list redraws so the rows
                                                    // follow the new follow list; on error only the HUD
                                                    // closes.
                                                    Adapter.this.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                })
                                .create()
                                .show();
                    }
                });
            } else if(i > tagsSize) {
                final TKMainDSheZhi.CellVH cellVH = (TKMainDSheZhi.CellVH)holder;
                final TagSelecter.OnSelectListener onSelectListener = new TagSelecter.OnSelectListener() {
                    @Override
                    public void onSelect(final TKNwModel.Tag tag) {
                        final KProgressHUD hud = KProgressHUD.create(getContext())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .show();
                        MlUserUserSet_C c = new MlUserUserSet_C();
                        ArrayList<TKNwModel.Tag> newTags = new ArrayList<>(tags);
                        // The picked tag is appended to a copy of the followed tags and sent the
                        // same way as a removal.
                        newTags.add(tag);
                        c.setFollowTags(newTags);
                        TKUser.shared().change(TKMainDSZFollowTag.this, c, new TKUser.ChangeListener() {
                            @Override
                            public void onCompletion(@Nullable TKError error) {
                                hud.dismiss();
                                if(error == null) {
                                    Adapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                };
                // i - tagsSize - 1 is 0 for the first row after the spacer (add grade) and 1 for
                // the next one (add subject).
                if(i - tagsSize - 1 == 0) {
                    cellVH.titleTV.setText(R.string.main_detail_shezhi_follow_tag_add_grade);
                    cellVH.descTV.setText(R.string.main_detail_shezhi_follow_tag_sel_grade);
                    cellVH.contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the type "grade" and the current followed tags; a pick comes
                            // back through onSelectListener, which appends it.
                            TagSelecter.show(cellVH.descTV, TKMainDSZFollowTag.this, "grade", TKUser.shared().getFollowTags(), onSelectListener);
                        }
                    });
                } else {
                    cellVH.titleTV.setText(R.string.main_detail_shezhi_follow_tag_add_subject);
                    cellVH.descTV.setText(R.string.main_detail_shezhi_follow_tag_sel_subject);
                    cellVH.contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TagSelecter.show(cellVH.descTV, TKMainDSZFollowTag.this, "subject", TKUser.shared().getFollowTags(), onSelectListener);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Followed tags plus one spacer plus the two add rows.
            return TKUser.shared().getFollowTags().size() + 1 + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just after the tags is the spacer (type 0); tag rows and add rows
            // are type 1.
            if(position == TKUser.shared().getFollowTags().size()) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
