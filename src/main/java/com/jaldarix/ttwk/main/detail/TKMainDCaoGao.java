/*
 * Lists the stored drafts from TKWeiKeManager as a grid. reloadData rereads every draft path,
 * shows or hides the no-data placeholder, and redraws the list. It runs on each resume, on every
 * NoteDraftsChanged event, and after a delete. The EventBus registration made in onViewCreated is
 * undone in onDestroyView. Each cell shows the draft's thumbnail and last modification time.
 * Tapping the thumbnail opens the editor, the publish button is shown only for publishable drafts
 * and goes through a login check, and the delete button asks for confirmation first.
 */
package com.jaldarix.ttwk.main.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.TKEditor;
import com.jaldarix.ttwk.TKLoginer;
import com.jaldarix.ttwk.TKPublisher;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.core.TKWeiKeManager;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TKMainDCaoGao extends TKMainDBaseList {

    /**
     * Null until the first reloadData; getViewCount treats null as zero cells.
     */
    private List<String> _videoPaths;
    private RecyclerView _videosRV;
    private NoDataHeader _noDataHeader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tkmain_detail_caogao, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getTitleBar().setTitle(R.string.main_detail_title_caogao);
        _videosRV = view.findViewById(R.id.videosRV);

        _videosRV.setLayoutManager(new VideoRecyclerView.MutiColAutoLM(getContext(), 290, 1f));

        MyAdapter adapter = new MyAdapter(getContext(), R.layout.tkmain_detail_caogao_cell);
        // The header is an empty frame that stays in the adapter the whole time. reloadData adds
        // or removes the placeholder inside it, so the header slot itself never comes and goes.
        FrameLayout headerLayout = new FrameLayout(getContext());
        headerLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adapter.setHeaderView(headerLayout);
        _videosRV.setAdapter(adapter);

        // This must stay paired with the unregister in onDestroyView, so that a recreated view
        // does not register the same fragment twice.
        EventBus.getDefault().register(this);
    }

    /**
     * These only pass through. Drafts are not kept in saved state, because reloadData reads them
     * again from the manager on every resume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereading on every resume picks up drafts that were added or changed while this fragment
        // was not resumed.
        reloadData();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // The placeholder belongs to this view's header; a new view gets its own.
        _noDataHeader = null;
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread, so the handler can touch the RecyclerView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void noteDraftsChanged(TKWeiKeManager.NoteDraftsChanged event) {
        reloadData();
    }

    /**
     * Example: with no drafts, the first call adds the placeholder and stores it in the field.
     * Later empty calls skip the add because the field is no longer null. A call that finds three
     * drafts removes the placeholder and clears the field, so it is added again if the list
     * empties later.
     */
    private void reloadData() {
        _videoPaths = TKWeiKeManager.shared().draftAllPaths();
        if (_videoPaths.isEmpty()) {
            if (_noDataHeader == null) {
                _noDataHeader = new NoDataHeader(getContext());
                MyAdapter adapter = (MyAdapter) _videosRV.getAdapter();
                adapter.getHeaderView().addView(_noDataHeader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        } else {
            if (_noDataHeader != null) {
                MyAdapter adapter = (MyAdapter) _videosRV.getAdapter();
                adapter.getHeaderView().removeView(_noDataHeader);
                _noDataHeader = null;
            }
        }

        // The whole path list was replaced, so every cell is redrawn instead of applying
        // item-level changes.
        _videosRV.getAdapter().notifyDataSetChanged();
    }


    private class MyAdapter extends VideoRecyclerView.BaseAdapter {

        protected MyAdapter(Context context, int cellLayoutResID) {
            super(context, cellLayoutResID);
        }

        @Override
        protected VideoRecyclerView.ViewHolder onCreateViewVH(View view) {
            return new MyViewHolder(view);
        }

        @Override
        protected int getViewCount() {
            return _videoPaths!=null?_videoPaths.size() :0;
        }

        @Override
        public void onBindViewHolder(VideoRecyclerView.ViewHolder vh, int p) {
            if (vh instanceof MyViewHolder) {
                // The header takes adapter position 0, so position 1 maps to path index 0.
                if (getHeaderView() != null) --p;
                final String rootPath = _videoPaths.get(p);
                MyViewHolder myVH = (MyViewHolder) vh;
                ImageView screenshotIV = myVH.screenshotIV;
                // The thumbnail is requested at the image view's current width and height. When
                // the manager returns null, the default screenshot drawable is shown instead.
                Bitmap bitmap = TKWeiKeManager.shared().draftThumbnail(rootPath,
                        screenshotIV.getWidth(), screenshotIV.getHeight());
                if (bitmap != null) {
                    screenshotIV.setImageBitmap(bitmap);
                } else {
                    screenshotIV.setImageResource(R.drawable.tkr_video_screenshot_def);
                }
                // Each listener captures the rootPath of this bind and is set again on every bind,
                // so a recycled holder always acts on the draft it currently shows.
                screenshotIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventClickScreenshot(rootPath);
                    }
                });
                myVH.lastTimeTV.setText(TKEngine.timeString(TKWeiKeManager.shared().draftModificationDate(rootPath)));

                Button publishBTN = myVH.publishBTN;
                // INVISIBLE rather than GONE keeps the button's space, so cells keep the same
                // layout whether or not they can be published.
                if (TKWeiKeManager.shared().draftCanPublish(rootPath)) {
                    publishBTN.setVisibility(View.VISIBLE);
                } else {
                    publishBTN.setVisibility(View.INVISIBLE);
                }

                publishBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventClickPublish(rootPath);
                    }
                });

                myVH.delBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventClickDel(rootPath);
                    }
                });
            }
        }

        /**
         * Shows a confirmation dialog. Only the button labelled btn_ok removes the draft; the
         * btn_cancel button has an empty handler and just closes the dialog.
         */
        private void eventClickDel(final String rootPath) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext());
            dlgBuilder.setTitle(R.string.alert_view_title_warning);
            dlgBuilder.setMessage(R.string.main_detail_caogao_del_hint);
            dlgBuilder.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TKWeiKeManager.shared().draftRemove(rootPath);
                    // Reloads right away, so the grid and the placeholder reflect the removal as
                    // soon as the dialog closes.
                    reloadData();
                }
            });
            dlgBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog dlg = dlgBuilder.create();
            dlg.show();
        }

        private void eventClickScreenshot(final String rootPath) {
            // Opens the editor on this draft's root path.
            TKEditor.show(getActivity(), rootPath, false);
        }

        private void eventClickPublish(final String rootPath) {
            // Publishability is checked again at click time instead of relying on the visibility
            // set during bind.
            if (TKWeiKeManager.shared().draftCanPublish(rootPath)) {
                TKLoginer.check(getContext(), true, new TKLoginer.CheckListener() {
                    @Override
                    public void onCompletion(int result, TKError error) {
                        // On success the publisher opens for this draft. On CR_FAIL a toast
                        // appears only when an error object came back. Any other result is
                        // ignored.
                        if (result == TKLoginer.CR_SUCCESS) {
                            TKPublisher.show(getActivity(), rootPath);
                        } else if (result == TKLoginer.CR_FAIL){
                            if (error != null) {
                                TKEngine.toastError(getContext(), error);
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Caches the cell's four child views so binding does not look them up again.
     */
    private class MyViewHolder extends VideoRecyclerView.ViewHolder {

        ImageView screenshotIV;
        TextView lastTimeTV;
        Button publishBTN;
        Button delBTN;

        public MyViewHolder(View view) {
            super(view);

            screenshotIV = view.findViewById(R.id.screenshotIV);
            lastTimeTV = view.findViewById(R.id.lastTimeTV);
            publishBTN = view.findViewById(R.id.publishBTN);
            delBTN = view.findViewById(R.id.delBTN);
        }

    }
}
