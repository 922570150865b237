/*
 * Wraps one shared OkHttp client that posts JSON or multipart requests to the app's backend,
 * downloads files, and tracks the login token and login status. send and upload fill standard
 * headers into the request model, serialize it with Gson and pass it to call, which enqueues it,
 * parses the reply into the given response class and delivers the result through RecvListener on
 * ThreadHandler's thread. Requests carry a tag so cancel can stop queued and running calls, and
 * every delivery path rechecks isCanceled under the dispatcher lock. checkToken, login and logout
 * move the LoginStatus state, with the token kept in the "network" shared preferences and user
 * data pushed into TKUser through its private caller.
 */
package com.jaldarix.ttwk.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.jaldarix.ttwk.BuildConfig;
import com.jaldarix.ttwk.TKApplication;
import com.jaldarix.ttwk.base.TKError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class TKNetwork
{
    public static final String URL_PRIVACY_POLICY = "https://www.app.example/s/privacy_policy.html";

    /**
     * Result codes that checkToken hands to TokenListener.onCompletion.
     */
    public static final int CTR_Success = 0;
    public static final int CTR_Cancelled = 1;
    public static final int CTR_Fail = 2;
    public static final int CTR_FailNeedLogin = 3;

    /**
     * Client-side error codes; Error.getCodeMsg supplies a default message for them, while server
     * failures carry the code and message taken from the response's tk_error.
     */
    public static final int EC_CANCELLED = 0;
    public static final int EC_ERROR = 1;
    public static final int EC_DATA_ERROR = 2;
    public static final int EC_PARSER_ERROR = 3;
    public static final int EC_STATUS_NOT_200 = 4;
    public static final int EC_NO_TOKEN = 5;
    public static final int EC_UNZIP = 6;
    public static final int EC_SERVER = 1000;

    /**
     * Server error codes that checkToken treats as a dead token, moving the status to
     * CheckTokenFail and reporting CTR_FailNeedLogin.
     */
    public static final int EC_TOKEN_INVALID = 1004;
    public static final int EC_TOKEN_EXPIRED = 1005;

    /**
     * Paths that call appends to the base URL.
     */
    public static final String URI_USER_LOGIN        = "/user/login";
    public static final String URI_USER_DELETE       = "/user/delete";
    public static final String URI_USER_FOLLOW_ADD   = "/user/follow/add";
    public static final String URI_USER_FOLLOW_DEL   = "/user/follow/del";
    public static final String URI_USER_FOLLOW_LIST  = "/user/follow/list";
    public static final String URI_USER_FOLLOW_CHECK = "/user/follow/check";
    public static final String URI_USER_SMS          = "/user/sms";
    public static final String URI_USER_USER_GET     = "/user/user/get";
    public static final String URI_USER_USER_SET     = "/user/user/set";

    public static final String URI_RES_LIST          = "/resource/list";
    public static final String URI_RES_DEL           = "/resource/del";
    public static final String URI_RES_SET           = "/resource/set";

    public static final String URI_VIDEO_LIST        = "/video/list";
    public static final String URI_VIDEO_DETAIL      = "/video/detail";
    public static final String URI_VIDEO_DETAIL_EX   = "/video/detail_ex";
    public static final String URI_VIDEO_DYNAMIC     = "/video/dynamic";
    public static final String URI_VIDEO_DEL         = "/video/del";
    public static final String URI_VIDEO_MINE        = "/video/mine";
    public static final String URI_VIDEO_FEATURED    = "/video/featured";
    public static final String URI_VIDEO_PUBLISH     = "/video/publish";
    public static final String URI_VIDEO_LIKE_ADD    = "/video/like/add";
    public static final String URI_VIDEO_LIKE_DEL    = "/video/like/del";
    public static final String URI_VIDEO_FAVORITE_ADD  = "/video/favorite/add";
    public static final String URI_VIDEO_FAVORITE_DEL  = "/video/favorite/del";
    public static final String URI_VIDEO_FAVORITE_LIST = "/video/favorite/list";

    public static final String URI_TAG_SEARCH        = "/tag/search";

    public static final String URI_SYSTEM_UPDATE_CHECK = "/system/update/check";

    /**
     * Created during class initialization, so it posts to the Looper of the thread that first
     * touched this class; every listener callback from call and download, except
     * onProgressDoneInWorkThread, runs there.
     */
    private static Handler ThreadHandler = new Handler();
    /**
     * Read from app meta-data on the first header build, then reused for every later request.
     */
    private static String CHANNEL_NAME = null;
    private static TKNetwork g_Obj = null;

    private OkHttpClient _httpClient;
    private String _token;
    /**
     * Callers waiting on the single pending token check; the first one added starts the request
     * and later ones only wait for its result.
     */
    private List<TokenListener> _tokenListeners;
    private LoginStatus _loginStatus;
    private TKUser _user;
    /**
     * Set through receiveUserPrivateCaller; login and checkToken use it to replace the user's data
     * with the server's copy.
     */
    private TKUser.PrivateCaller _userPrivateCaller;

    /**
     * Headers are filled only when the request has none, so a request that already carries headers
     * keeps them unchanged. With AddIfHas and no stored token, setToken receives null.
     */
    private static void configModelHeaders(TKNwModel.Request req, TokenUse tu)
    {
        if( req.getTk_headers() == null )
        {
            TKNwModel.Headers headers = new TKNwModel.Headers();
            headers.setOsType("android");
            headers.setAppId("YOUR_APP_ID");
            headers.setAppVer(BuildConfig.VERSION_NAME);
            headers.setDeviceId(TKApplication.getDeviceID());
            if( tu == TokenUse.Need || tu == TokenUse.AddIfHas )
                headers.setToken(shared().token());
            if( CHANNEL_NAME == null )
                CHANNEL_NAME = TKApplication.getAppMetaData("UMENG_CHANNEL");
            headers.setChannel(CHANNEL_NAME);
            req.setTk_headers(headers);
        }
    }

    /**
     * Builds a POST to the base URL plus uri, with the ttwk.baseUrl system property overriding the
     * build's value, and tags it so cancel can find it. OkHttp runs the callbacks on its worker
     * threads, and each outcome is reposted to ThreadHandler.
     */
    @SuppressWarnings("unchecked")
    private static void call(final Object tag, String uri, RequestBody rb, final Class resClass, final RecvListener rl)
    {
        final Request request = new Request.Builder()
                .url(System.getProperty("ttwk.baseUrl", BuildConfig.NETWORK_BASE_URL) + uri)
                .post(rb)
                .tag(tag)
                .build();
        final Call call = shared().httpClient().newCall(request);
        call.enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e){
                Error tmpError = null;
                // isCanceled is read under the dispatcher lock, the same lock cancel holds while
                // cancelling, so a cancel already under way finishes before this check.
                synchronized (TKNetwork.shared().httpClient().dispatcher()) {
                    if (call.isCanceled()) {
                        tmpError = new Error(EC_CANCELLED);
                    }
                }
                if(tmpError == null) {
                    tmpError = new Error(EC_ERROR);
                }

                // Cancellation is checked again on the handler thread, because cancel can run
                // between this post and its delivery.
                ThreadHandler.post(new MainRunnable(rl, tmpError,null){
                    @Override
                    public void run(){
                        // the call may have been cancelled after the result was posted
                        synchronized (TKNetwork.shared().httpClient().dispatcher()){
                            if( call.isCanceled() )
                                error = new Error(EC_CANCELLED);
                        }

                        respListener.onCompletion(error, resObj);
                    }
                });
            }

            // Outcome order: cancelled gives EC_CANCELLED; a non-2xx status gives
            // EC_STATUS_NOT_200; a null body gives EC_ERROR; a parse failure gives
            // EC_PARSER_ERROR; a parsed reply with tk_error set gives the server's code and
            // message; otherwise the error is null.
            @Override
            public void onResponse(Call call, Response response) throws IOException{
                Error tmpError = null;
                synchronized (TKNetwork.shared().httpClient().dispatcher())
                {
                    if( call.isCanceled() )
                        tmpError = new Error(EC_CANCELLED);
                }

                TKNwModel.Response tmpResObj = null;
                if( tmpError == null )
                {
                    if( response.isSuccessful() == true )
                    {
                        ResponseBody body = response.body();
                        if( body != null )
                        {
                            try
                            {
                                // body.string reads the whole body into memory. Any exception here
                                // or in Gson, including a ClassCastException when resClass is not
                                // a TKNwModel.Response subclass, leaves tmpResObj null and so
                                // yields EC_PARSER_ERROR.
                                String resStr = body.string();
                                Log.d("TKNetwork", "Recv json, length: " + resStr.length());
                                Gson g = new Gson();
                                tmpResObj = (TKNwModel.Response) g.fromJson(resStr, resClass);
                            }
                            catch (Exception e)
                            {
                                tmpResObj = null;
                            }
                            if( tmpResObj != null )
                            {
                                // When the server reports an error the parsed object is still
                                // delivered, so the listener gets both the error and the response.
                                if( tmpResObj.getTk_error() != null )
                                {
                                    tmpError = new Error(tmpResObj.getTk_error().getCode(), tmpResObj.getTk_error().getMsg());
                                }
                            }
                            else
                                tmpError = new Error(EC_PARSER_ERROR);
                        }
                        else
                            tmpError = new Error(EC_ERROR);
                    }
                    else
                        tmpError = new Error(EC_STATUS_NOT_200);
                }
                // Runs on every branch, cancelled and non-2xx included, so the response's
                // connection is released before the result is posted.
                response.close();

                ThreadHandler.post(new MainRunnable(rl, tmpError,tmpResObj){
                    @Override
                    public void run(){
                        synchronized (TKNetwork.shared().httpClient().dispatcher()){
                            if( call.isCanceled() )
                                error = new Error(EC_CANCELLED);
                        }

                        respListener.onCompletion(error, resObj);
                    }
                });
            }
        });
    }

    /**
     * When a token is required but none is stored, fails at once with EC_NO_TOKEN, synchronously
     * on the caller's thread, and sends nothing. Otherwise it writes headers into reqObj itself
     * before serializing it.
     */
    public static void send(Object tag, String uri, TKNwModel.Request reqObj, TokenUse tu, Class resClass,
                            RecvListener rl)
    {
        if( tu == TokenUse.Need && shared().token() == null )
        {
            rl.onCompletion(new Error(EC_NO_TOKEN), null);
            return;
        }
        configModelHeaders(reqObj, tu);

        Gson g = new Gson();
        String json = g.toJson(reqObj);
        call(tag, uri, RequestBody.create(MediaType.parse("application/json"), json), resClass, rl);
    }


    /**
     * One file part for upload: fileName becomes the part's filename and mediaType sets its
     * content type.
     */
    public static class UploadFile
    {
        public String fileName;
        public String mediaType;
        public File file;

        public UploadFile(String fileName, String mediaType, File file)
        {
            this.fileName = fileName;
            this.mediaType = mediaType;
            this.file = file;
        }
    }

    /**
     * Uses the same token check and headers as send but posts a multipart form: the serialized
     * request goes under "data" and each map entry adds one file part named by its key. An empty
     * map sends only the data part.
     */
    public static void upload(Object tag, String uri, TKNwModel.Request reqObj, Map<String, UploadFile> files, TokenUse tu, Class resClass,
                            RecvListener rl)
    {
        if( tu == TokenUse.Need && shared().token() == null )
        {
            rl.onCompletion(new Error(EC_NO_TOKEN), null);
            return;
        }
        configModelHeaders(reqObj, tu);

        Gson g = new Gson();
        String json = g.toJson(reqObj);

        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        mb.addFormDataPart("data", json);
        for( String s : files.keySet() )
        {
            UploadFile uploadFile = files.get(s);
            mb.addFormDataPart(s, uploadFile.fileName, RequestBody.create(MediaType.parse(uploadFile.mediaType),uploadFile.file));
        }
        call(tag, uri, mb.build(), resClass, rl);
    }

    /**
     * A null tag returns at once, so requests sent with a null tag, such as the token check in
     * checkToken, cannot be reached from here.
     */
    public static void cancel(Object tag) {
        if (tag == null)
            return;

        // Queued and running calls are scanned under the dispatcher lock, which pairs with the
        // isCanceled checks in the callbacks.
        synchronized (TKNetwork.shared().httpClient().dispatcher()) {

            for (Call c : TKNetwork.shared().httpClient().dispatcher().queuedCalls()) {
                if (tag.equals(c.request().tag()))
                    c.cancel();
            }

            for (Call c : TKNetwork.shared().httpClient().dispatcher().runningCalls()) {
                if (tag.equals(c.request().tag()))
                    c.cancel();
            }
        }

        // Token listeners are matched by reference, not by equals, and are only flagged. They stay
        // in the list and get CTR_Cancelled when the pending check finishes.
        for( TokenListener tl : shared().tokenListeners() )
        {
            if( tl.getTag() == tag )
            {
                tl.setCancelled(true);
            }
        }
    }

    /**
     * Answers from the current state when it can: no token or CheckTokenFail gives
     * CTR_FailNeedLogin, Logined gives CTR_Success, and any status other than NeedCheckToken gives
     * CTR_Fail, each synchronously. Only NeedCheckToken leads to a server request.
     */
    public static void checkToken(Object tag, TokenListener tl)
    {
        TKNetwork tkNetwork = TKNetwork.shared();
        if( tkNetwork.token() == null || tkNetwork.loginStatus() == LoginStatus.CheckTokenFail)
        {
            tl.onCompletion(CTR_FailNeedLogin, null);
            return;
        }
        else if( tkNetwork.loginStatus() == LoginStatus.Logined )
        {
            tl.onCompletion(CTR_Success, null);
            return;
        }
        else if( tkNetwork.loginStatus() != LoginStatus.NeedCheckToken )
        {
            tl.onCompletion(CTR_Fail, null);
            return;
        }

        // If a check is already pending, the list size is above one and this listener waits for
        // that result. For example, three callers during one request produce one /user/user/get
        // and three callbacks.
        tkNetwork.tokenListeners().add(tl);
        if( tkNetwork.tokenListeners().size() != 1 )
            return;

        MlUserUserGet_C reqObj = new MlUserUserGet_C();
        TKNetwork.send(null, URI_USER_USER_GET, reqObj, TokenUse.Need, MlUserUserGet_S.class, new RecvListener() {
            @Override
            public void onCompletion(TKError error, TKNwModel.Response resObj) {
                int ctr;
                if( error == null )
                {
                    // On success the user data is replaced and the status becomes Logined, so
                    // later checkToken calls return CTR_Success without a request.
                    MlUserUserGet_S rsp = (MlUserUserGet_S)resObj;
                    TKNetwork.shared().userPrivateCaller().changeAllData(rsp.getUser());

                    TKNetwork.shared().setLoginStatus(LoginStatus.Logined);

                    ctr = CTR_Success;
                }
                else
                {
                    // Only the two token codes mark CheckTokenFail. Cancellation and other
                    // failures leave NeedCheckToken, so the next checkToken call tries the server
                    // again.
                    if( error.getCode() == EC_CANCELLED )
                        ctr = CTR_Cancelled;
                    else if( error.getCode() == EC_TOKEN_INVALID || error.getCode() == EC_TOKEN_EXPIRED )
                    {
                        ctr = CTR_FailNeedLogin;
                        TKNetwork.shared().setLoginStatus(LoginStatus.CheckTokenFail);
                    }
                    else
                        ctr = CTR_Fail;
                }

                // The list is copied and cleared before notifying. A listener that calls
                // checkToken from its callback then starts a fresh check, or gets an immediate
                // answer, instead of changing the list during this loop.
                List<TKNetwork.TokenListener> listeners = new ArrayList<>(TKNetwork.shared().tokenListeners().size());
                listeners.addAll(TKNetwork.shared().tokenListeners());
                TKNetwork.shared().tokenListeners().clear();

                for( TKNetwork.TokenListener tl : listeners )
                {
                    // Flagged listeners get CTR_Cancelled with no error; the others get ctr and
                    // the error, which is null on success.
                    if( tl.isCancelled() )
                        tl.onCompletion(CTR_Cancelled, null);
                    else
                        tl.onCompletion(ctr, error);
                }
            }
        });
    }

    /**
     * Sends phone and code without a token. On success it stores and persists the returned token,
     * replaces the user data and sets Logined before telling the listener, so the listener can
     * rely on isLogined and checkToken right away.
     */
    public static void login(Object tag, String phone, String validateCode, final LoginListener listener)
    {
        MlUserLogin_C reqObj = new MlUserLogin_C();
        reqObj.setPhone(phone);
        reqObj.setCode(validateCode);

        TKNetwork.send(tag, URI_USER_LOGIN, reqObj, TKNetwork.TokenUse.NoNeed, MlUserLogin_S.class, new RecvListener(){
            @Override
            public void onCompletion(TKError error, TKNwModel.Response resObj){
                if( error == null )
                {
                    MlUserLogin_S rsp = (MlUserLogin_S) resObj;

                    TKNetwork.shared().setAndSaveToken(rsp.getToken());
                    TKNetwork.shared().userPrivateCaller().changeAllData(rsp.getUser());
                    TKNetwork.shared().setLoginStatus(LoginStatus.Logined);

                    listener.onCompletion(null, rsp.isNew());
                }
                else
                {
                    listener.onCompletion(error, false);
                }
            }
        });
    }

    /**
     * Works only on local state and sends no request: it clears the stored token, resets the
     * status to Init and calls the listener synchronously.
     */
    public static void logout(LogoutListener listener)
    {
        TKNetwork.shared().clearToken();
        TKNetwork.shared().setLoginStatus(LoginStatus.Init);
        listener.onCompletion();
    }

    /**
     * Sends a GET to uri as an absolute URL, not relative to the base URL, and streams the body to
     * filePath. Progress is posted per chunk, onProgressDoneInWorkThread runs on the OkHttp worker
     * thread after a clean write, and the final result arrives through onCompletion on the handler
     * thread.
     */
    public static void download(Object tag, String uri, final String filePath, final DownloadListener downloadListener)
    {
        final Request request = new Request.Builder()
                .url(uri)
                .tag(tag)
                .build();

        final Call call = shared().httpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Error tmpError = null;
                synchronized (TKNetwork.shared().httpClient().dispatcher()) {
                    if (call.isCanceled()) {
                        tmpError = new Error(EC_CANCELLED);
                    }
                }
                if(tmpError == null) {
                    tmpError = new Error(EC_ERROR);
                }

                ThreadHandler.post(new DownloadRunnable(downloadListener, tmpError){
                    @Override
                    public void run() {
                        synchronized (TKNetwork.shared().httpClient().dispatcher()){
                            if( call.isCanceled() )
                                error = new Error(EC_CANCELLED);
                        }
                        downloadListener.onCompletion(error);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                Error tmpError = null;
                synchronized (TKNetwork.shared().httpClient().dispatcher())
                {
                    if( call.isCanceled() )
                        tmpError = new Error(EC_CANCELLED);
                }

                if( tmpError == null ) {
                    if (response.isSuccessful())
                    {
                        InputStream is = null;
                        // Reads 2048-byte chunks and posts progress once per chunk, so a fully
                        // buffered 1,048,576-byte body gives 512 progress posts.
                        byte[] buf = new byte[2048];
                        int len;
                        FileOutputStream fos = null;

                        try {
                            is = response.body().byteStream();
                            // contentLength is -1 when the server gives no length, and that value
                            // is passed to onProgress as allBytes unchanged.
                            long total = response.body().contentLength();

                            File file = new File(filePath);
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                // Checking before the write avoids writing data after a cancel;
                                // the second check after the write prevents a progress post for a
                                // cancelled call.
                                synchronized (TKNetwork.shared().httpClient().dispatcher()){
                                    if( call.isCanceled() ) {
                                        tmpError = new Error(EC_CANCELLED);
                                        break;
                                    }
                                }

                                fos.write(buf, 0, len);
                                sum += len;

                                synchronized (TKNetwork.shared().httpClient().dispatcher()){
                                    if( call.isCanceled() ) {
                                        tmpError = new Error(EC_CANCELLED);
                                        break;
                                    }
                                }
                                if( tmpError == null ) {
                                    ThreadHandler.post(new DownloadRunnable(downloadListener, sum, total) {
                                        @Override
                                        public void run() {
                                            downloadListener.onProgress(curBytes, allBytes);
                                        }
                                    });
                                }
                            }
                            fos.flush();
                        } catch (Exception e) {
                            // Any failure in opening the stream or file, reading, writing or
                            // flushing turns into EC_ERROR.
                            tmpError = new Error(EC_ERROR);
                        } finally {

                            if (is != null) try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (fos != null) try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                        tmpError = new Error(EC_STATUS_NOT_200);
                }
                response.close();

                // The hook runs only after a complete, uncancelled, successful download, and on
                // the worker thread. Setting tmpErrArr[0] turns the success into the error passed
                // to onCompletion.
                if( tmpError == null )
                {
                    final Error[] tmpErrArr = new Error[]{null};
                    downloadListener.onProgressDoneInWorkThread(tmpErrArr);
                    tmpError = tmpErrArr[0];
                }

                // Cancellation is checked once more on the handler thread, so a cancel after the
                // file was written still reports EC_CANCELLED.
                ThreadHandler.post(new DownloadRunnable(downloadListener, tmpError){
                    @Override
                    public void run() {
                        synchronized (TKNetwork.shared().httpClient().dispatcher()){
                            if( call.isCanceled() )
                                error = new Error(EC_CANCELLED);
                        }
                        downloadListener.onCompletion(error);
                    }
                });
            }
        });
    }

    /**
     * onProgress and onCompletion run on ThreadHandler's thread, while onProgressDoneInWorkThread
     * runs on the network worker thread. Its array is a one-slot out parameter for reporting a
     * failure.
     */
    public interface DownloadListener
    {
        void onProgress(long curBytes, long allBytes);
        void onProgressDoneInWorkThread(Error[] error);
        void onCompletion(TKError error);
    }

    /**
     * Maps client codes to default texts; any code without its own case, including EC_ERROR and
     * server codes, gets the generic text.
     */
    public static class Error extends TKError
    {
        public Error(int code) {
            super(code);
        }

        public Error(int code, String msg) {
            super(code, msg);
        }

        protected String getCodeMsg(int code)
        {
            switch (code)
            {
                case EC_CANCELLED: return "取消了";
                case EC_DATA_ERROR: return "数据错误";
                case EC_PARSER_ERROR: return "解析错误";
                case EC_STATUS_NOT_200: return "服务器错误";
                case EC_NO_TOKEN: return "没有令牌";
                case EC_UNZIP: return "解压缩失败";
                default: return "发生错误";
            }
        }
    }

    /**
     * Holds the listener, error and response for the anonymous subclasses posted by call; its own
     * run does nothing. error is not final so run can replace it with a cancellation error.
     */
    private static class MainRunnable implements Runnable
    {
        RecvListener respListener;
        Error error;
        TKNwModel.Response resObj;

        MainRunnable(RecvListener rl, Error error, TKNwModel.Response resObj)
        {
            respListener = rl;
            this.error = error;
            this.resObj = resObj;
        }

        @Override
        public void run() {
        }
    }

    /**
     * The two-argument constructor serves completion posts with an error; the three-argument one
     * serves progress posts with byte counts.
     */
    private static class DownloadRunnable implements Runnable
    {
        DownloadListener downloadListener;
        Error error;
        long curBytes;
        long allBytes;

        DownloadRunnable(DownloadListener downloadListener, Error error)
        {
            this.downloadListener = downloadListener;
            this.error = error;
        }

        DownloadRunnable(DownloadListener downloadListener, long curBytes, long allBytes)
        {
            this.downloadListener = downloadListener;
            this.curBytes = curBytes;
            this.allBytes = allBytes;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Creates the instance on first use; construction reads the stored token and sets the initial
     * login status.
     */
    public static TKNetwork shared()
    {
        if( g_Obj == null )
            g_Obj = new TKNetwork();
        return g_Obj;
    }

    public boolean isLogined()
    {
        return _loginStatus == LoginStatus.Logined;
    }

    /**
     * A stored token starts in NeedCheckToken, so checkToken confirms it with the server before
     * reporting success; without a token the status is Init.
     */
    private TKNetwork()
    {
        _httpClient = new OkHttpClient();
        _token = TKApplication.getContext().getSharedPreferences("network", Context.MODE_PRIVATE).getString("token",null);
        _tokenListeners = new ArrayList<>(2);
        _user = new TKUser();
        _user.givePrivateCallerTo(this);

        if( _token != null )
            _loginStatus = LoginStatus.NeedCheckToken;
        else
            _loginStatus = LoginStatus.Init;
    }

    private OkHttpClient httpClient()
    {
        return _httpClient;
    }

    private String token()
    {
        return _token;
    }

    /**
     * apply writes the preference in the background, while the in-memory token changes at once and
     * is used by the next request.
     */
    private void setAndSaveToken(String token)
    {
        _token = token;
        TKApplication.getContext().getSharedPreferences("network", Context.MODE_PRIVATE).edit().putString("token",_token).apply();
    }

    private void clearToken()
    {
        _token = null;
        TKApplication.getContext().getSharedPreferences("network", Context.MODE_PRIVATE).edit().remove("token").apply();
    }

    private List<TokenListener> tokenListeners()
    {
        return _tokenListeners;
    }

    private LoginStatus loginStatus()
    {
        return _loginStatus;
    }

    private void setLoginStatus(LoginStatus loginStatus)
    {
        _loginStatus = loginStatus;
    }

    /**
     * Moves from Init or CheckTokenFail to Logined on login, from NeedCheckToken to Logined or
     * CheckTokenFail through checkToken, and back to Init on logout.
     */
    private enum LoginStatus
    {
        Init,
        NeedCheckToken,
        CheckTokenFail,
        Logined,
    }

    public TKUser user()
    {
        return _user;
    }

    public void receiveUserPrivateCaller(TKUser.PrivateCaller privateCaller)
    {
        _userPrivateCaller = privateCaller;
    }

    private TKUser.PrivateCaller userPrivateCaller()
    {
        return _userPrivateCaller;
    }

    /**
     * NoNeed leaves the token header unset; Need requires a stored token and fails with
     * EC_NO_TOKEN without one; AddIfHas sends whatever is stored, possibly null.
     */
    public enum TokenUse
    {
        NoNeed,
        Need,
        AddIfHas
    }

    public interface RecvListener
    {
        void onCompletion(TKError error, TKNwModel.Response resObj);
    }

    /**
     * isNew comes from the login reply and is false whenever error is set.
     */
    public interface LoginListener
    {
        // error is null on success
        void onCompletion(TKError error, boolean isNew);
    }

    public interface LogoutListener
    {
        void onCompletion();
    }

    /**
     * cancel matches a listener only when its tag is the same object passed to cancel. A set
     * cancelled flag changes only the result code the listener receives.
     */
    public static abstract class TokenListener
    {
        abstract public void onCompletion(int result, TKError error);

        private Object _tag;
        private boolean _cancelled;

        public Object getTag() {
            return _tag;
        }

        public void setTag(Object _tag) {
            this._tag = _tag;
        }

        public boolean isCancelled() {
            return _cancelled;
        }

        public void setCancelled(boolean _cancelled) {
            this._cancelled = _cancelled;
        }
    }
}
