/*
 * Holds the signed-in user's profile as one TKNwModel.User record, offers reads of it, and makes
 * edits through TKNetwork. TKNetwork.shared() owns the instance. givePrivateCallerTo hands the
 * network a PrivateCaller through which outside code can replace the whole record. The edit and
 * follow methods send a request tagged with a cookie. On a successful reply they write the
 * returned data into _data before calling the listener, so a listener that reads the getters
 * already sees the new values. The getters dereference _data directly, so a record must be set
 * before they are used.
 */
package com.jaldarix.ttwk.net;

import com.jaldarix.ttwk.base.TKError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class TKUser {
    /**
     * Returns the instance held by the shared network object rather than creating one.
     */
    public static TKUser shared() {
        return TKNetwork.shared().user();
    }

    /**
     * The inner-class caller is bound to this instance, so its changeAllData writes this object's
     * private _data. This gives the network write access without a public setter.
     */
    public void givePrivateCallerTo(TKNetwork network) {
        PrivateCaller caller = new PrivateCaller();
        network.receiveUserPrivateCaller(caller);
    }

    /**
     * Null until PrivateCaller.changeAllData or a successful change/changeAvatar reply sets it.
     * Every getter below and the follow callback dereference it.
     */
    private TKNwModel.User _data;
    public class PrivateCaller {
        public void changeAllData(TKNwModel.User data) {
            _data = data;
        }
    }

    //- Data
    // 获取用户本地数据
    public String getUserId() {
        return _data.getUserId();
    }
    public String getName() {return _data.getName(); }
    public TKNwModel.Image getAvatar() {return _data.getAvatar();}
    public String getSchool() {return _data.getSchool();}
    public ArrayList<TKNwModel.Tag> getFollowTags() {
        // A null tag list from the record comes back as a fresh empty list, so callers can iterate
        // without a null check.
        if (_data.getFollowTags() == null) {
            return new ArrayList<TKNwModel.Tag>();
        }
        return _data.getFollowTags();
    }
    public int getFollowUserNum() {return _data.getFollowUserNum();}

    // 是否关注 tag
    public boolean isTagIdFollowed(String tagId) {
        // Linear scan by id equality. With no followed tags the loop body never runs and the
        // result is false.
        for (TKNwModel.Tag t : getFollowTags()) {
            if (t.getTagId().equals(tagId)) {
                return true;
            }
        }
        return false;
    }

    //- Edit
    public interface ChangeListener {
        void onCompletion(TKError error);
    }

    /**
     * Sends the user-set request with a token required. On success the reply's user, if present,
     * replaces the whole local record; a reply without a user leaves the old record in place. The
     * listener, if any, then runs with the error, which is null on success.
     */
    public void change(Object cookie, MlUserUserSet_C body, final ChangeListener cb) {
        TKNetwork.send(cookie, TKNetwork.URI_USER_USER_SET, body, TKNetwork.TokenUse.Need, MlUserUserSet_S.class,
                new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError error, TKNwModel.Response ret) {
                        if (error == null) {
                            MlUserUserSet_S r = (MlUserUserSet_S)ret;
                            if (r.getUser() != null) {
                                _data = r.getUser();
                            }
                        }
                        if (cb != null) cb.onCompletion(error);
                    }
                });
    }

    /**
     * The file at path goes up as a multipart part under the key "avatar", and the body's avatar
     * field is set to that same key, so the body refers to the part by name. The part's file name
     * is the last path element, e.g. "/sdcard/a/me.jpg" gives "me.jpg". The reply is handled the
     * same way as in change.
     */
    public void changeAvatar(Object cookie, String path, String mime, final ChangeListener cb) {
        final String name = "avatar";
        File f = new File(path);
        TKNetwork.UploadFile uf = new TKNetwork.UploadFile(f.getName(), mime, f);
        Map<String, TKNetwork.UploadFile> ufs = new HashMap<>(1);
        ufs.put(name, uf);

        MlUserUserSet_C body = new MlUserUserSet_C();
        body.setAvatar(name);
        TKNetwork.upload(cookie, TKNetwork.URI_USER_USER_SET, body, ufs, TKNetwork.TokenUse.Need, MlUserUserSet_S.class,
                new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError error, TKNwModel.Response ret) {
                        if (error == null) {
                            MlUserUserSet_S r = (MlUserUserSet_S)ret;
                            if (r.getUser() != null) {
                                _data = r.getUser();
                            }
                        }
                        if (cb != null) cb.onCompletion(error);
                    }
                });
    }

    //- Follow
    public void followUserAorD(Object cookie, String userId, boolean add, final ChangeListener cb) {
        MlUserFollowAorD_C body = new MlUserFollowAorD_C();
        body.setUserId(userId);
        // The add flag picks the follow-add or follow-delete URI. Both expect the same reply type.
        TKNetwork.send(cookie, add ? TKNetwork.URI_USER_FOLLOW_ADD : TKNetwork.URI_USER_FOLLOW_DEL, body,
                TKNetwork.TokenUse.Need, MlUserFollowAorD_S.class, new TKNetwork.RecvListener() {
                    @Override
                    public void onCompletion(TKError error, TKNwModel.Response ret) {
                        if (error == null) {
                            MlUserFollowAorD_S r = (MlUserFollowAorD_S)ret;
                            // Only the follow count from the reply is stored; the rest of the
                            // record is left as it was. This needs _data to be set already.
                            _data.setFollowUserNum(r.getFollowCount());
                        }
                        if (cb != null) cb.onCompletion(error);
                    };
                });
    }

}
