/*
 * Plays one video and shows its title, tags, like/favorite/share buttons, the author header with a
 * follow button, and a list of the author's other videos. `init` (or restored saved state)
 * supplies `videoDetail`. `onViewCreated` only builds views. `onViewStateRestored` restores state,
 * creates the player, fills the UI and starts the data loads. `videoDetailEx` and `videoList` act
 * as caches: when one is null, the matching refresh method shows the HUD and fetches it, and the
 * callback stores the result and calls the same method again to render it. `updateUI` re-parents
 * the info view and list between layouts to suit the orientation.
 */
package com.jaldarix.ttwk;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.jaldarix.ttwk.base.TKEngine;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.base.TKReporter;
import com.jaldarix.ttwk.core.TKPlayer;
import com.jaldarix.ttwk.net.MlVideoDetailEx_C;
import com.jaldarix.ttwk.net.MlVideoDetailEx_S;
import com.jaldarix.ttwk.net.MlVideoDetail_S;
import com.jaldarix.ttwk.net.MlVideoFavoriteAorD_C;
import com.jaldarix.ttwk.net.MlVideoFavoriteAorD_S;
import com.jaldarix.ttwk.net.MlVideoLikeAorD_C;
import com.jaldarix.ttwk.net.MlVideoLikeAorD_S;
import com.jaldarix.ttwk.net.MlVideoList_C;
import com.jaldarix.ttwk.net.MlVideoList_S;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.net.TKUser;
import com.jaldarix.ttwk.ui.BaseFragment;
import com.jaldarix.ttwk.ui.MutiLineTagViews;
import com.jaldarix.ttwk.ui.RCKProgressHUD;
import com.jaldarix.ttwk.ui.TagView;
import com.jaldarix.ttwk.ui.VideoRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TKViewerMain extends BaseFragment {
    /**
     * Set by init or restored from saved state; onViewStateRestored and every click handler
     * dereference it, so it must be non-null by then.
     */
    private MlVideoDetail_S videoDetail;
    /**
     * Per-user state (liked, favorited, followed author); null means not fetched yet, and
     * like/fav/follow clicks then only run a login check and fetch instead of toggling.
     */
    private MlVideoDetailEx_S videoDetailEx;
    /**
     * The author's other videos with the currently playing one removed; null means not fetched
     * yet.
     */
    private MlVideoList_S videoList;

    private TKPlayer player;
    private RCKProgressHUD progressHUD;

    private LinearLayout horizontalLayout;
    private LinearLayout verticalLayout;
    private FrameLayout playerContainer;
    private View infoView;
    private InfoHolder infoHolder;
    private HeaderHolder headerHolder;
    private LinearLayout listHeaderLL; // used as listRV's headerView
    private RecyclerView listRV;

    /**
     * Views from tkviewer_main_info, plus blankVW, a white filler created in code that is attached
     * below the info only in landscape.
     */
    private class InfoHolder {
        TextView titleTV;
        MutiLineTagViews tagsMLTV;
        Button likeBTN;
        Button favBTN;
        Button shareBTN;
        View blankVW;
    }

    /**
     * Views found inside listHeaderLL, which the adapter shows as the list header.
     */
    private class HeaderHolder {
        ImageView avatarIV;
        TextView nameTV;
        Button followBTN;
        TextView titleTV;
    }

    /**
     * Must run before onViewStateRestored when there is no saved state, because that method reads
     * videoDetail.getVideo() directly.
     */
    public void init(MlVideoDetail_S videoDetail) {
        this.videoDetail = videoDetail;
    }

    /**
     * A View can have only one parent, so each view is detached from its current parent before
     * being added, and the parent checks make repeated calls with the same orientation no-ops;
     * orientations other than portrait and landscape change nothing.
     */
    public void updateUI(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (infoView.getParent() != listHeaderLL) {
                if (infoView.getParent() != null) {
                    ((ViewGroup) infoView.getParent()).removeView(infoView);
                }
                // Index 0 places the info view above the header's own author row and title inside
                // the list header, so it scrolls with the list.
                listHeaderLL.addView(infoView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (listRV.getParent() != verticalLayout) {
                if (listRV.getParent() != null) {
                    ((ViewGroup) listRV.getParent()).removeView(listRV);
                }
                verticalLayout.addView(listRV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            // The filler is only used in landscape, where it pads verticalLayout under the info
            // view.
            if (infoHolder.blankVW.getParent() != null) {
                ((ViewGroup) infoHolder.blankVW.getParent()).removeView(infoHolder.blankVW);
            }
            // verticalLayout fills the whole area
            verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (infoView.getParent() != verticalLayout) {
                if (infoView.getParent() != null) {
                    ((ViewGroup) infoView.getParent()).removeView(infoView);
                }
                verticalLayout.addView(infoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (listRV.getParent() != horizontalLayout) {
                if (listRV.getParent() != null) {
                    ((ViewGroup) listRV.getParent()).removeView(listRV);
                }
                // Width 0 with weight 1 against verticalLayout's weight 2: if these are the only
                // weighted children of an 900px-wide horizontalLayout, the list gets 300px and
                // verticalLayout 600px.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                horizontalLayout.addView(listRV, params);
            }
            if (infoHolder.blankVW.getParent() == null) {
                verticalLayout.addView(infoHolder.blankVW, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            // verticalLayout shares the width with listRV by weight
            verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
        }
    }

    /**
     * Formats the current like count from videoDetail into the viewer_info_like string; the
     * resource's placeholder must accept getLike()'s type.
     */
    private void updateUILikeNumber() {
        infoHolder.likeBTN.setText(String.format(getResources().getString(R.string.viewer_info_like),
                videoDetail.getVideo().getLike()));
    }

    /**
     * Render-or-fetch: with cached data it only sets the like/fav icons and follow text; otherwise
     * it fetches /video/detail_ex and, on a non-null response, caches it and recurses once to
     * render. A null response leaves the cache null, so the next call fetches again.
     */
    private void refreshExData() {
        if (videoDetailEx != null) {
            if (videoDetailEx.isLiked()) {
                infoHolder.likeBTN.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tkr_viewer_btn_like1, 0, 0);
            } else {
                infoHolder.likeBTN.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tkr_viewer_btn_like0, 0, 0);
            }
            if (videoDetailEx.isFavorited()) {
                infoHolder.favBTN.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tkr_viewer_btn_fav1, 0, 0);
            } else {
                infoHolder.favBTN.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tkr_viewer_btn_fav0, 0, 0);
            }
            if (videoDetailEx.isFollowed()) {
                headerHolder.followBTN.setText(R.string.viewer_header_followed);
            } else {
                headerHolder.followBTN.setText(R.string.viewer_header_follow);
            }
        } else {
            progressHUD.show();

            MlVideoDetailEx_C request = new MlVideoDetailEx_C();
            request.setVideoId(videoDetail.getVideo().getVideoId());
            // The token is required because liked/favorited/followed are per-user.
            netSend("/video/detail_ex", request, TKNetwork.TokenUse.Need, MlVideoDetailEx_S.class,
                    new TKNetwork.RecvListener() {
                        @Override
                        public void onCompletion(TKError e, TKNwModel.Response response) {
                            progressHUD.dismiss();

                            if (e == null) {
                                videoDetailEx = ((MlVideoDetailEx_S) response);
                                if (videoDetailEx != null) {
                                    refreshExData();
                                }
                            } else {
                                TKEngine.toastError(getContext(), e);
                            }
                        }
                    });
        }
    }

    /**
     * Same render-or-fetch pattern as refreshExData: with a cached list it sets the header title
     * (empty list gets the no-data title) and replaces all adapter items; otherwise it fetches the
     * author's list and recurses.
     */
    private void refreshOtherVideos() {
        if (videoList != null) {
            if (videoList.getVideos().size() > 0) {
                headerHolder.titleTV.setText(R.string.viewer_header_title);
            } else {
                headerHolder.titleTV.setText(R.string.viewer_header_title_no_data);
            }

            // The cast relies on onViewStateRestored having set a VideoRecyclerView.Adapter before
            // any call here.
            VideoRecyclerView.Adapter adapter = (VideoRecyclerView.Adapter) listRV.getAdapter();
            ArrayList<VideoRecyclerView.Item> listItems = new ArrayList<>();
            for (int i=0; i< videoList.getVideos().size(); i++) {
                listItems.add(new VideoRecyclerView.Item(videoList.getVideos().get(i)));
            }
            adapter.replaceItems(listItems);
            adapter.notifyDataSetChanged();
        } else {
            progressHUD.show();

            MlVideoList_C request = new MlVideoList_C();
            // Listed by the author's user id and sent without a token.
            request.setUserId(videoDetail.getVideo().getAuthor().getUserId());
            netSend("/video/list", request, TKNetwork.TokenUse.NoNeed, MlVideoList_S.class,
                    new TKNetwork.RecvListener() {
                        @Override
                        public void onCompletion(TKError e, TKNwModel.Response response) {
                            progressHUD.dismiss();
                            if (e == null) {
                                MlVideoList_S listResponse = (MlVideoList_S) response;

                                if (listResponse != null) {
                                    // If the same with just playing video, should remove it
                                    for (int i=listResponse.getVideos().size()-1; i >=0; i--) {
                                        if (listResponse.getVideos().get(i).getVideoId().equals(videoDetail.getVideo().getVideoId())) {
                                            listResponse.getVideos().remove(i);
                                        }
                                    }

                                    videoList = listResponse;
                                    refreshOtherVideos();
                                }
                            } else {
                                TKEngine.toastError(getContext(), e);
                            }
                        }
                    });
        }
    }

    /**
     * Runs the login check; on CR_SUCCESS it loads the per-user data, on CR_FAIL it toasts only if
     * an error came back, and any other result is ignored.
     */
    private void checkAndRefreshExData() {
        TKLoginer.check(getContext(), false, new TKLoginer.CheckListener() {
            @Override
            public void onCompletion(int result, TKError e) {
                if (result == TKLoginer.CR_SUCCESS) {
                    refreshExData();
                }
                else if (result == TKLoginer.CR_FAIL){
                    if (e != null) {
                        TKEngine.toastError(getContext(), e);
                    }
                }
            }
        });
    }

    /**
     * When per-user data is missing the tap only triggers login and fetch, so the user must tap
     * again to like; otherwise the endpoint is chosen from the current state (liked → del, not
     * liked → add).
     */
    private void eventClickLike() {
        if (videoDetailEx == null) {
            checkAndRefreshExData();
        } else {
            progressHUD.show();

            MlVideoLikeAorD_C request = new MlVideoLikeAorD_C();
            request.setVideoId(videoDetail.getVideo().getVideoId());
            netSend(videoDetailEx.isLiked() ? "/video/like/del" : "/video/like/add",
                    request, TKNetwork.TokenUse.Need, MlVideoLikeAorD_S.class, new TKNetwork.RecvListener() {
                @Override
                public void onCompletion(TKError e, TKNwModel.Response response) {
                    progressHUD.dismiss();
                    if (e == null) {
                        MlVideoLikeAorD_S likeResponse = (MlVideoLikeAorD_S) response;
                        // The count is taken from the server's reply rather than adjusted by one
                        // locally.
                        videoDetail.getVideo().setLike(likeResponse.getLikeCount());
                        // The flag is flipped locally instead of refetched, then both the icon and
                        // the count label are redrawn.
                        videoDetailEx.setLiked(!videoDetailEx.isLiked());
                        refreshExData();
                        updateUILikeNumber();
                    }
                    else {
                        TKEngine.toastError(getContext(), e);
                    }
                }
            });
        }
    }

    /**
     * Same flow as eventClickLike, with no count to update.
     */
    private void eventClickFav() {
        if (videoDetailEx == null) {
            checkAndRefreshExData();
        } else {
            progressHUD.show();

            MlVideoFavoriteAorD_C request = new MlVideoFavoriteAorD_C();
            request.setVideoId(videoDetail.getVideo().getVideoId());
            netSend(videoDetailEx.isFavorited() ? "/video/favorite/del" : "/video/favorite/add",
                    request, TKNetwork.TokenUse.Need, MlVideoFavoriteAorD_S.class, new TKNetwork.RecvListener() {
                @Override
                public void onCompletion(TKError e, TKNwModel.Response response) {
                    progressHUD.dismiss();
                    if (e == null) {
                        videoDetailEx.setFavorited(!videoDetailEx.isFavorited());
                        refreshExData();
                    }
                    else {
                        TKEngine.toastError(getContext(), e);
                    }
                }
            });
        }
    }

    /**
     * Reports the share click with empty strings in place of a null id or name, then opens the
     * system chooser with the video's share URL as plain text.
     */
    private void eventClickShare() {
        Map<String, Object> eventDic = new HashMap<>();
        if (videoDetail.getVideo().getVideoId() != null) {
            eventDic.put("v_id", videoDetail.getVideo().getVideoId());
        } else {
            eventDic.put("v_id", "");
        }
        if (videoDetail.getVideo().getName() != null) {
            eventDic.put("v_name", videoDetail.getVideo().getName());
        } else {
            eventDic.put("v_name", "");
        }
        TKReporter.event("tk_event_click_viewer_share", eventDic);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, videoDetail.getVideo().getShareUrl());
        shareIntent.setType("text/plain");
        // The literal is the chooser's title.
        startActivity(Intent.createChooser(shareIntent, "分享"));
    }

    /**
     * Toggles following the video's author through TKUser, passing the opposite of the cached
     * state; with no author it does nothing, and the HUD is not shown in that case.
     */
    private void eventClickFollow() {
        if (videoDetailEx == null) {
            checkAndRefreshExData();
        } else {
            TKNwModel.UserShort user = videoDetail.getVideo().getAuthor();
            if (user == null) {
                return;
            }

            progressHUD.show();
            // The cached flag is flipped only after the call reports success, so a failure leaves
            // the button text unchanged.
            TKUser.shared().followUserAorD(this, user.getUserId(), !videoDetailEx.isFollowed(),
                    new TKUser.ChangeListener() {
                        @Override
                        public void onCompletion(TKError e) {
                            progressHUD.dismiss();
                            if (e==null) {
                                videoDetailEx.setFollowed(!videoDetailEx.isFollowed());
                                refreshExData();
                            }
                            else {
                                TKEngine.toastError(getContext(), e);
                            }
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the fragment framework attaches the returned view to container.
        return inflater.inflate(R.layout.tkviewer_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        horizontalLayout = (LinearLayout) view.findViewById(R.id.horizontalLayout);
        verticalLayout = (LinearLayout) view.findViewById(R.id.verticalLayout);
        playerContainer = (FrameLayout) view.findViewById(R.id.player_container);
        ImageButton backBTN = (ImageButton) view.findViewById(R.id.backBTN);
        backBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Inflated without a parent because updateUI decides where it lives for each orientation.
        infoView = getLayoutInflater().inflate(R.layout.tkviewer_main_info, null);
        infoHolder = new InfoHolder();
        infoHolder.titleTV = (TextView) infoView.findViewById(R.id.titleTV);
        infoHolder.tagsMLTV = (MutiLineTagViews) infoView.findViewById(R.id.tagsMLTV);
        infoHolder.likeBTN = (Button) infoView.findViewById(R.id.likeBTN);
        infoHolder.favBTN = (Button) infoView.findViewById(R.id.favBTN);
        infoHolder.shareBTN = (Button) infoView.findViewById(R.id.shareBTN);
        // Created in code so updateUI can add and remove it freely.
        infoHolder.blankVW = new View(getContext());
        infoHolder.blankVW.setBackgroundColor(Color.WHITE);

        // Built in code rather than found in the layout so updateUI can move it between
        // verticalLayout and horizontalLayout.
        listRV = new RecyclerView(getContext());
        listRV.setLayoutManager(new VideoRecyclerView.MutiColLM(getContext()));
        // listRV is passed only to resolve layout params; the header is attached later by the
        // adapter via setHeaderView.
        listHeaderLL = (LinearLayout) getLayoutInflater().inflate(R.layout.tkviewer_main_header, listRV, false);
        headerHolder = new HeaderHolder();
        headerHolder.avatarIV = (ImageView) listHeaderLL.findViewById(R.id.avatarIV);
        headerHolder.nameTV = (TextView) listHeaderLL.findViewById(R.id.nameTV);
        headerHolder.followBTN = (Button) listHeaderLL.findViewById(R.id.followBTN);
        headerHolder.titleTV = (TextView) listHeaderLL.findViewById(R.id.titleTV);

        progressHUD = RCKProgressHUD.create(getContext(), KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    /**
     * Setup is done here rather than in onViewCreated so saved models are restored first; Gson
     * writes a null model as "null" and reads it back as null, so an unfetched cache stays null
     * and is fetched again.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            videoDetail = new Gson().fromJson(savedInstanceState.getString("videoDetail"), MlVideoDetail_S.class);
            videoDetailEx = new Gson().fromJson(savedInstanceState.getString("videoDetailEx"), MlVideoDetailEx_S.class);
            videoList = new Gson().fromJson(savedInstanceState.getString("videoList"), MlVideoList_S.class);
        }

        // Guards against creating a second player if this runs again while the fragment keeps its
        // instance.
        if (player == null) {
            player = new TKPlayer(getContext(), videoDetail.getVideo());

            // Index 0 keeps the player beneath any other children of playerContainer, such as the
            // back button if it lives there.
            playerContainer.addView(player, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            player.show(true);
        }

        TKNwModel.Video video = videoDetail.getVideo();
        infoHolder.titleTV.setText(video.getName());
        for (TKNwModel.Tag tag : video.getTags()) {
            TagView tv = TagView.create(getContext());
            tv.setTag(tag);
            infoHolder.tagsMLTV.addTagView(tv);
        }
        updateUILikeNumber();

        headerHolder.nameTV.setText(video.getAuthor().getName());
        TKEngine.configAvatarImage(headerHolder.avatarIV, videoDetail.getVideo().getAuthor().getAvatar());
        headerHolder.followBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickFollow();
            }
        });

        // The adapter starts empty; refreshOtherVideos fills it, either immediately from restored
        // data or after the fetch.
        VideoRecyclerView.Adapter videoRVAdapter = new VideoRecyclerView.Adapter(getContext(),
                R.layout.tkmain_video_cell, null);
        videoRVAdapter.setHeaderView(listHeaderLL);
        listRV.setAdapter(videoRVAdapter);

        // Per-user data is loaded up front only when already logged in; otherwise the first
        // like/fav/follow tap goes through the login check.
        if (TKNetwork.shared().isLogined()) {
            refreshExData();
        }
        refreshOtherVideos();

        infoHolder.likeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickLike();
            }
        });
        infoHolder.favBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickFav();
            }
        });
        infoHolder.shareBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventClickShare();
            }
        });

        // Make the view in correct orientaion
        updateUI(getResources().getConfiguration().orientation);
    }

    /**
     * Models are stored as JSON strings under the same keys onViewStateRestored reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("videoDetail", new Gson().toJson(videoDetail));
        outState.putString("videoDetailEx", new Gson().toJson(videoDetailEx));
        outState.putString("videoList", new Gson().toJson(videoList));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Playback pauses whenever the fragment is no longer visible; the player is kept so it can
        // continue when the fragment returns.
        super.onStop();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The player is hidden before super.onDestroy so its teardown runs while the fragment is
        // still valid.
        if (player != null) {
            player.hide();
        }
        super.onDestroy();
    }
}
