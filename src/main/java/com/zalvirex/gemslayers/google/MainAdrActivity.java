/*
 * Connects a Unity game on Android to Google services: Firebase sign-in through a Google account,
 * Play Games sign-in and achievements, and Play Billing for one-time in-app products. Unity calls
 * the public methods through the static Instance, and every result goes back through
 * UnitySendMessage to the game object named in gameObjectName, so InitSDK should set that name
 * before other calls. onCreate must run first: it sets Instance, Firebase auth, the Google sign-in
 * client and the billing client, then opens the billing connection. A purchase starts in
 * SearchAndPurchaseById, finishes in the shared purchasesUpdatedListener, and ends in ConsumeGood,
 * which consumes the owned purchase and retries failed consumptions using the consumeCount field.
 */
package com.zalvirex.gemslayers.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.support.Main;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要实现了:  谷歌支付的功能
 */
public class MainAdrActivity extends MyUnityPlayerActivity
{
    /**
     * Assigned in onCreate and used as the Context or Activity for almost every SDK call here, so
     * calls made before onCreate would pass null. Being static, it holds whichever instance ran
     * onCreate last.
     */
    public static MainAdrActivity Instance;  // 所有的调用方式, 都要等到这个实例初始化以后才行.
    /**
     * Only the default target for UnitySendMessage. InitSDK replaces it, and every callback method
     * reads it at send time, so a later change redirects all callbacks that are still pending.
     */
    public String gameObjectName = "steamworksMgr";

    /**
     * Set in onCreate; InitSDK, SignIn and the sign-in completion handler dereference it without a
     * null check.
     */
    private FirebaseAuth mAuth;
    GoogleSignInClient mGoogleSignInClient;
    private final static int MY_REQUEST_CODE = 1000;
    /**
     * Request code passed with the Google sign-in intent and matched in onActivityResult; results
     * under other codes are ignored there.
     */
    private final static int GP_SIGN_IN = 9001; // 谷歌登录的
    // 用于显示用户昵称
    private String displayName = "";
    /**
     * Empty until a Firebase login succeeds, then "0_google_<firebase uid>". SignIn's timer treats
     * a non-empty value as proof of login.
     */
    private String uuid = "";

    /**
     * Built once in onCreate; InitGooglePay reconnects this same instance instead of creating a
     * new client.
     */
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Only one product is tracked at a time. SearchAndPurchaseById and QueryPurchases write it,
     * and PaySuccess and the purchase listener read it later, so a second purchase started before
     * the first finishes changes which product gets reported and consumed.
     */
    String currentProcessProduct; // 当前正在处理的物品id
    /**
     * Created by SignIn for the login countdown and cancelled in onDestroy.
     */
    CountDownTimer timer;


    /**
     * Returns a constant; being static, it works even before Instance is set.
     */
    public static String GetTestStr() {
        return "Get Str From Java2";
    }


    /**
     * Trades a Google ID token for a Firebase credential; null is the access token argument. On
     * success it sends "uuid&displayName" to loginSuccessCallBack. On failure it only logs and
     * sends nothing to Unity, so the failure reaches Unity only through SignIn's timer when it
     * ends.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(MainAdrActivity.Instance, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.i("Unity", "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            // Example: a Firebase uid of "abc" gives "0_google_abc".
                            uuid = String.format("%d_%s_%s",0,"google",user.getUid());
                            displayName = user.getDisplayName();
                            // Example: uuid "0_google_abc" and display name "Player" produce
                            // "0_google_abc&Player", split by Unity on '&'.
                            String info = String.format("%s&%s",uuid,displayName);
                            LoginSuccessCallBack(info);
                            Toast.makeText(MainAdrActivity.Instance, String.format("Login Success: %s", displayName),Toast.LENGTH_LONG).show();
                        } else {
                            Log.i("Unity", "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer's callbacks use Instance to show toasts, so cancelling it here stops them from
        // firing after the activity is gone.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /* ## ============= Achievement ============= ## */
    /**
     * @param achievementId gpgs中配置的成就id
     * */
    public void Unlock(String achievementId)
    {
        // Runs without waiting for a result; neither success nor failure of the unlock is reported
        // to Unity.
        PlayGames.getAchievementsClient(Instance).unlock(achievementId);
    }

    public void Increment(String achievementId)
    {
        // Adds exactly one step to an incremental achievement.
        PlayGames.getAchievementsClient(Instance).increment(achievementId,1);
    }

    public void ShowAchievement() {
        PlayGames.getAchievementsClient(Instance).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // Request code 9003 has no case in onActivityResult, so returning from the
                // achievements screen triggers nothing here.
                startActivityForResult(intent,9003);
            }
        });
    }

    /**
     * Linear search that returns the position of pid in productList, or -1 if absent.
     * QueryProductPrice builds productList in the same order as the ProductDetails list, so the
     * index can be used to read that list directly.
     */
    int ExistPid(String pid,List<String> productList) {
        for(int i=0; i<productList.size();++i) {
            if(pid.equals(productList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    void loginPlayGameSuccessCallBack(String id) {
        // Sends the Play Games player id as the message argument.
        UnityPlayer.UnitySendMessage(gameObjectName,"loginPlayGameSuccessCallBack",id);
    }


    void loginCallback() {

    }

    /**
     * Interactive Play Games sign-in. Only when authenticated does it fetch the current player and
     * send that id. A failed or refused sign-in sends loginFailedCallBack. If the player lookup
     * itself fails, nothing is sent.
     */
    public void PlayLogin() {
        PlayGames.getGamesSignInClient(Instance).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override public void onComplete(Task<AuthenticationResult> task) {
                // The && stops getResult from being called on a failed task, where it would throw.
                boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                if (isAuthenticated) {
                    PlayGames.getPlayersClient(Instance).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            loginPlayGameSuccessCallBack(player.getPlayerId());
                        }
                    });
                } else {
                    LoginFailedCallBack();
                }
            }
        });
    }

    public Activity GetCurrentActivity() {
        return Instance;
    }

    /**
     * The SDK has to be initialized before the sign-in client is used. This check is silent: if
     * the player is not authenticated, nothing is sent to Unity, and PlayLogin is the path that
     * prompts the user.
     */
    void InitPlaySdk() {
        PlayGamesSdk.initialize(Instance);

        PlayGames.getGamesSignInClient(Instance).isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                if (isAuthenticated) {
                    PlayGames.getPlayersClient(Instance).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            loginPlayGameSuccessCallBack(player.getPlayerId());
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the callback target before anything else so the login callback below reaches the right
     * object. It reports a cached Firebase user at once without showing UI, then starts the Play
     * Games silent check, so Unity may get both loginSuccessCallBack and
     * loginPlayGameSuccessCallBack.
     */
    public void InitSDK(String gameObjName) {
        gameObjectName= gameObjName;
        Log.i("Unity","!!!!!" + gameObjectName);
        FirebaseUser user = mAuth.getCurrentUser();
        Log.i("Unity","test-test");
        if (user != null) {
            uuid = String.format("%d_%s_%s",0,"google",user.getUid());
            displayName = user.getDisplayName();
            String info = String.format("%s&%s", uuid,displayName);
            Log.i("Unity",info);
            LoginSuccessCallBack(info);
        }
        InitPlaySdk();
    }


    /**
     * QueryPurchases sends a string of the form "purchaseToken:pid" here.
     */
    void QuerySuccess(String pid) {
        UnityPlayer.UnitySendMessage(gameObjectName, "querySuccessCallBack",pid);
    }

    /**
     * Receives the "pid#price&pid#price" string built in QueryProductPrice.
     */
    void QueryProductPriceSuccess(String productIds) {
        UnityPlayer.UnitySendMessage(gameObjectName, "queryProductPriceSuccessCallback", productIds);
    }

    void QueryProductPriceFail(String errCode) {
        UnityPlayer.UnitySendMessage(gameObjectName, "queryProductPriceFailCallback", errCode);
    }

    /**
     * Prefixes the current product id when a token is given. From the purchase listener the token
     * is "purchaseToken:orderId", so product "cny60" with token "t" and order "o" produces
     * "cny60:t:o". An empty token sends just the product id.
     */
    void PaySuccess(String token) {
        String info = currentProcessProduct;
        if(!token.equals("")) {
            info = String.format("%s:%s",currentProcessProduct,token);
        }
        Log.i("Unity",String.format("PaySuccess %s - %s",currentProcessProduct, token));
        UnityPlayer.UnitySendMessage(gameObjectName, "paySuccessCallBack",info);
    }

    void QueryFail() {
        UnityPlayer.UnitySendMessage(gameObjectName, "queryFailCallBack", "");
    }

    /**
     * The billing response code is sent as a decimal string, for example "1" for USER_CANCELED.
     */
    void PayFail(int statusCode) {
        UnityPlayer.UnitySendMessage(gameObjectName, "payFailCallBack", String.format("%d",statusCode));
    }

    /**
     * Used only when the product lookup before the billing flow fails, so Unity can tell it apart
     * from a failure inside the flow itself.
     */
    void PayFailOnQuery(int statusCode) {
        UnityPlayer.UnitySendMessage(gameObjectName, "payFailOnQueryCallBack", String.format("%d",statusCode));
    }


    void ConsumeSuccessCallback(String pid) {
        UnityPlayer.UnitySendMessage(gameObjectName, "consumeSuccessCallback",pid);
    }

    void ConsumeFailCallback() {
        UnityPlayer.UnitySendMessage(gameObjectName, "consumeFailCallback", "");
    }

    void LoginSuccessCallBack(String loginInfo) {
        UnityPlayer.UnitySendMessage(gameObjectName, "loginSuccessCallBack",loginInfo);
    }

    void LoginFailedCallBack() {
        Log.i("PlayGameSdk","Login Denied, Open Login Button");
        UnityPlayer.UnitySendMessage(gameObjectName, "loginFailedCallBack", "");
    }

    void LogoutCallback() {
        UnityPlayer.UnitySendMessage(gameObjectName, "signOutCallback", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Unity", "onActivityResult...");
        switch (requestCode){
            case GP_SIGN_IN:
                // Handle sign in result
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // Continues into Firebase authentication with the account's ID token, which
                    // exists only because the sign-in options request one.
                    firebaseAuthWithGoogle(account.getIdToken());
                }
                catch (ApiException e) {
                    Log.i("Unity","Google sign in failed", e);
                }
                break;
        }
    }

    // 初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance is assigned right after this call, and the sign-in client and billing client
        // below both rely on it, so it has to be set before them.
        Main.StartWithoutPermission(this);
        Instance = this;
        // Firebase has to be initialized before getInstance hands out the auth object.
        FirebaseApp.initializeApp(this);
        mAuth = FirebaseAuth.getInstance();

        // googlePlay 配置
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(Instance, gso);


        // A single listener receives the outcome of every billing flow started on this client,
        // whatever product started it.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                String debugMsg = billingResult.getDebugMessage();
                Log.d("GooglePay", String.format("responseCode: %d, debugMsg: %s",responseCode, debugMsg));
                // This loop only logs; the handling follows in the next block.
                if(purchases!=null) {
                    for(Purchase p : purchases) {
                        Log.d("Unity",String.format("purchase Json: %s",p.toString()));
                    }
                }

                // With a non-null list, only OK and ITEM_ALREADY_OWNED are acted on. Any other
                // code arriving with a list sends nothing to Unity, because the else-if branches
                // are skipped.
                if (purchases != null) {
                    if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        for (Purchase p : purchases) {
                            // Purchases that are not yet PURCHASED, such as pending ones, are
                            // skipped, so Unity is told nothing about them.
                            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                Log.d("Unity", String.format("purchase state: %d", p.getPurchaseState()));
                                continue;
                            }
                            String token = p.getPurchaseToken();
                            String orderId = p.getOrderId();
                            // Each completed purchase reports its own token and order id but takes
                            // its product from currentProcessProduct, not from the purchase.
                            PaySuccess(String.format("%s:%s",token, orderId));
                            Log.d("Unity","通知服务端发货，发货成功后，把订单关闭");
                            handleOtherPurchase(p);

                        }
                        // Runs once after the loop, even when every purchase was skipped. It
                        // consumes by the remembered product id so the product can be bought
                        // again.
                        ConsumeGood(currentProcessProduct);
                    }
                }
                else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                    Log.d("Unity","11111111111111111 用户关闭订单");
                    PayFail(responseCode);
                }
                else {
                    Log.e("Unity",String.format("支付其他错误码: %d",responseCode));
                    PayFail(responseCode);
                    // Negative codes come from the client side, for example SERVICE_DISCONNECTED
                    // is -1, so the connection is restarted after Unity has been told of the
                    // failure.
                    if(responseCode<0) {
                        InitGooglePay();
                    }
                }

                // This is checked apart from the branches above, so an owned-item response also
                // leads to consumption when the purchases list is null.
                if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    ConsumeGood(currentProcessProduct);
                    Log.d("Unity","已经购买过 ResponseCode " + responseCode);
                }
            }
        };
        // enablePendingPurchases is required for pending transactions, and the listener must be
        // attached at build time because every billing flow reports through it.
        billingClient=BillingClient.newBuilder(Instance)
                .setListener(purchasesUpdatedListener).enablePendingPurchases()
                .build();
        InitGooglePay();
    }

    // 初始化 google pay
    public void InitGooglePay() {
            // Connection is asynchronous and its result is only logged. Disconnection is not
            // retried here; reconnection happens only when the purchase listener sees a negative
            // response code.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.i("Unity","Google connect successfully!");
                    }
                    else{
                        Log.e("Unity",String.format("Google connect server fail!  code: %d",billingResult.getResponseCode()));
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Log.i("Unity","Google disconnect!!");
                }
            });
    }

    public boolean IsConnectGoogleServer() {
        // False until onBillingSetupFinished reports success, and false again after a disconnect.
        return billingClient.isReady();
    }

    /***
     * rapid 查询商品的价格
     * @param productIds &号隔开的 商品ID, 例如: cny60&cny300&cny680_bonus&cny1980_bonus
     */
    public void QueryProductPrice(String productIds) {
        // Input such as "a&b" becomes one INAPP product entry per id, in the same order; an empty
        // segment still becomes an entry.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String[] pidArr = productIds.split("&");
        for (int i = 0; i < pidArr.length; i++) {
            String pid = pidArr[i];
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(pid)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(productList);
        billingClient.queryProductDetailsAsync(paramsBuilder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult , List<ProductDetails> list) {
                int responseCode = billingResult.getResponseCode();
                // The list is used without a null check on the OK path.
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    List<String> pidList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        pidList.add(list.get(i).getProductId());
                    }
                    // The result follows the order of the input ids, not the response. If only "a"
                    // is found at "$0.99", input "a&b" gives "a#$0.99&b#0", and an unknown id
                    // always gets the price 0.
                    String prices = "";
                    for (int i = 0; i < pidArr.length; i++) {
                        String pid = pidArr[i];
                        // pidList was built from the response in order, so index also picks the
                        // matching entry in list.
                        int index = ExistPid(pid, pidList);
                        if (index == -1) {
                            if (prices == "") {
                                prices = String.format("%s#%s", pid, 0);
                            } else {
                                prices = String.format("%s&%s#%s", prices, pid, 0);
                            }
                        }
                        else {
                            ProductDetails details = list.get(index);
                            // One-time offer details are read because the query asks only for
                            // INAPP products.
                            ProductDetails.OneTimePurchaseOfferDetails priceInfo = details.getOneTimePurchaseOfferDetails();
                            if (prices == "") {
                                prices = String.format("%s#%s", pid, priceInfo.getFormattedPrice());
                            } else {
                                prices = String.format("%s&%s#%s", prices, pid, priceInfo.getFormattedPrice());
                            }
                        }
                    }
                    QueryProductPriceSuccess(prices);
                }
                else {
                    Log.e("Unity",String.format("查询商品失败, 错误代码：%d", responseCode));
                    QueryProductPriceFail(String.format("%d",responseCode));
                }
            }
        });
    }

    /***
     * 搜索谷歌商店, 判断是否已有商品,
     * 如已有, 弹出支付窗口, 用户点击购买支付按钮以后, 在 onPurchase 把商品发货, 发货成功以后, 再把购物车清空...
     */
    public void SearchAndPurchaseById(final String pid) {
        Log.i("Unity",String.format("准备购买商品: %s 已连接Google服务器? %b",pid, IsConnectGoogleServer()));
        // Stored before the asynchronous lookup because the purchase listener and PaySuccess read
        // it later to name the product.
        currentProcessProduct = pid;
        // 开始根据ID查询
        List<QueryProductDetailsParams.Product> pidList = new ArrayList<>();
        pidList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(pid).setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(pidList);
        billingClient.queryProductDetailsAsync(paramsBuilder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int responseCode = billingResult.getResponseCode();
                // An owned product is consumed rather than reported as a failure; the consume
                // callbacks then tell Unity the result.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e("Unity",String.format("购买商品时,查询失败。错误代码：%d", responseCode));
                    if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        ConsumeGood(currentProcessProduct);
                        Log.d("Unity","已经购买过 ResponseCode " + responseCode);
                    }
                    else {
                        PayFailOnQuery(responseCode);
                    }
                }
                else {
                    if (productDetailsList!=null &&  productDetailsList.size() > 0) {
                        for (ProductDetails details : productDetailsList) {
                            ProductDetails.OneTimePurchaseOfferDetails priceInfo = details.getOneTimePurchaseOfferDetails();
                            Log.i("Unity",String.format("查询出物品列表 物品id: %s, title: %s", details.getProductId(), details.getTitle()));
                            Log.i("Unity",String.format("物品price: %s,Currency Code: %s", priceInfo.getFormattedPrice(), priceInfo.getPriceCurrencyCode()));
                            // The billing flow is launched only for the entry whose id equals the
                            // requested one.
                            if (pid.equals(details.getProductId())) {
                                BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build();
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                productDetailsParamsList.add(params);
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                                // Only the launch code is logged. The actual result arrives later
                                // through purchasesUpdatedListener, which sends pay success or
                                // failure to Unity.
                                int responseCodeResult = billingClient.launchBillingFlow(Instance, billingFlowParams).getResponseCode();
                                Log.i("Unity",String.format("支付[%s] 开始Start launchBillingFlow >> responseCode: %d", pid, responseCodeResult));
                            }
                        }
                    }
                    else {
                        // An empty or null list is only logged, so Unity gets no callback for an
                        // unknown product.
                        Log.e("Unity",String.format("购买商品异常失败, ProductDetailsList: %b", productDetailsList == null || productDetailsList.isEmpty()));
                    }
                }
            }
        });
    }

    // 查询商品
    public void SearchAvailableGood(String pid) {
        // Only logs what the store returns for this id; nothing is sent to Unity and
        // currentProcessProduct is not changed.
        Log.i("Unity","开始查询可以提供的商品!");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(pid).setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder().setProductList(productList);
        billingClient.queryProductDetailsAsync(paramsBuilder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    if(productDetailsList!=null && productDetailsList.size()>0) {
                        for (ProductDetails details : productDetailsList) {
                            Log.i("Unity",String.format("查询出物品列表 物品id: %s, title: %s", details.getProductId(), details.getTitle()));
                        }
                    }
                    else {
                        Log.e("Unity",String.format("购买商品异常失败, ProductDetailsList = %b", productDetailsList == null || productDetailsList.isEmpty()));
                    }
                }
                else {
                    Log.e("Unity",String.format("购买商品时,查询失败。错误代码：%s", responseCode));
                }
            }
        });
    }


    /***
     * 通知错误消息, 查询出已经购买的商品列表，然后消耗它，根据了解。必须消耗后，才能重新支付商品。
     * 此时, 如果消耗成功, 直接通知支付成功
     * @param pid
     */
    public void ConsumeGood(final String pid){
        Log.i("Unity", String.format("消耗购买-物品id: %s", pid));
        // 重试计数在整个消耗流程开始时清零, 重试时不清零
        consumeCount = 0;
        // Every owned INAPP purchase whose product list contains pid is consumed, so several
        // matches start several consumptions that share consumeCount. A non-OK response or a null
        // list sends nothing to Unity.
        PurchasesResponseListener purchaseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if(list!=null) {
                        for (Purchase p : list) {
                            for (String s : p.getProducts()) {
                                Log.i("Unity", String.format("查询消耗-物品id: %s - %s", pid,s));
                                if (pid.equals(s)) {
                                    handleConsumePurchase(p);
                                }
                            }
                        }
                    }
                }
            }
        };
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        // Asks for the purchases the user currently owns, not the history, since only owned items
        // can be consumed.
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchaseListener);
    }


    // 查询购买的记录
    public void QueryPurchases(String infoInp) {
        Log.i("Unity","调用google商品查询api");
        // infoInp must be "pid:token". Without a colon, split returns one element and index 1
        // throws. The product id also becomes currentProcessProduct.
        final String pid = currentProcessProduct = infoInp.split(":")[0];
        String token = infoInp.split(":")[1];
        PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesResult) {
                Log.i("Unity",String.format("billingResult：%s purchasesResult: %b", billingResult.getDebugMessage(), purchasesResult == null || purchasesResult.isEmpty()));
                // Success needs a history record that contains pid and has exactly the given
                // token. The first match sends "token:pid", the reverse order of PaySuccess, and
                // returns; without a match, queryFailCallBack is sent.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult!=null) {
                    for (PurchaseHistoryRecord purchase : purchasesResult) {
                        if (purchase != null) {
                            Log.i("Unity",String.format("所拥有商品的ID：%s %b",pid,  purchase.getProducts().contains(pid)));
                            if (purchase.getProducts().contains(pid)) {
                                if(purchase.getPurchaseToken().equals(token)) {
                                    // Example: input "cny60:t" with a matching record sends
                                    // "t:cny60".
                                    QuerySuccess(String.format("%s:%s",purchase.getPurchaseToken(),pid));
                                    Log.i("Unity",String.format("已经购买过 %s", pid));
                                    Log.i("Unity",String.format("getPurchaseToken: %s", purchase.getPurchaseToken()));
                                    Log.i("Unity",String.format("getOriginalJson %s", purchase.getOriginalJson()));
                                    return;
                                }
                            }
                        }
                    }
                    Log.i("Unity",String.format("没有购买过 %s", pid));
                    QueryFail();
                }
                else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // An owned-item response is turned into a consumption of that product instead
                    // of a query result.
                    ConsumeGood(pid);
                    Log.d("Unity","已经购买过 ResponseCode " + billingResult.getResponseCode());
                }
                else {
                    Log.i("Unity","没有任何购买记录");
                    QueryFail();
                }
            }
        };
        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchaseHistoryAsync(params, purchaseHistoryResponseListener);
    }

    void handleConsumePurchase(Purchase purchase) {
        // Consumes one purchase and retries on failure. ConsumeGood resets consumeCount to 0, and
        // each failure while the count is 0 to 4 adds one and tries again, so there are at most
        // six attempts; a failure with the count at 5 sends consumeFailCallback.
        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i("Unity", "购买消耗成功");
                    // Setting -1 makes the check below skip any failure that follows in the same
                    // ConsumeGood run. Those failures send no callback once one consumption has
                    // succeeded.
                    consumeCount = -1;
                    // The purchase token, not a product id, is what Unity receives here.
                    ConsumeSuccessCallback(purchaseToken);
                }
                else {
                    if(consumeCount>=0) {
                        Log.i("Unity", String.format("购买消耗失败 %d",consumeCount));
                        if(consumeCount<5) {
                            consumeCount++;
                            // The retry reuses the same purchase object and starts at once, with
                            // no delay between attempts.
                            handleConsumePurchase(purchase);
                        }
                        else {
                            ConsumeFailCallback();
                        }
                    }
                }
            }
        };
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Shared retry state: 0 after ConsumeGood starts, 1 to 5 while retrying, -1 after a success.
     * It is not per purchase, so parallel consumptions move the same counter.
     */
    int consumeCount;

    // 处理已经通知发货的订单
    void handleOtherPurchase(Purchase purchase) {
        // Acknowledges a completed purchase that is not yet acknowledged; the result is ignored
        // and never reaches Unity.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }
    /**
     * A cached Firebase user is reported at once with no UI. Otherwise it opens the Google account
     * picker and starts a 30 s countdown that ticks every 5 s; login success is detected by
     * polling, since firebaseAuthWithGoogle does not stop the timer.
     */
    public void SignIn() {
        Log.i("SDK","sdk: SignIn");
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            uuid = String.format("%d_%s_%s",0,"google",user.getUid());
            displayName = user.getDisplayName();
            String info = String.format("%s&%s", uuid,displayName);
            Log.i("Unity",info);
            LoginSuccessCallBack(info);
            Toast.makeText(MainAdrActivity.Instance, String.format("Login Success: %s",displayName), Toast.LENGTH_LONG).show();
            return;
        }
        else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent,GP_SIGN_IN);

            // Ticks show roughly 30, 25, down to 5 seconds as toasts. Assigning the field replaces
            // any earlier timer reference without cancelling it.
            timer = new CountDownTimer(30000, 5000) {
                public void onTick(long millisUntilFinished) {

                    // Login counts as done only when there is a Firebase user and uuid is set.
                    // Because uuid is not cleared on sign-out, an earlier session's value can pass
                    // this check once a user exists.
                    if(mAuth.getCurrentUser()!=null && !uuid.isEmpty()) {
                        timer.cancel();
                        return;
                    }
                    Toast.makeText(MainAdrActivity.Instance, String.format("%ds",millisUntilFinished/1000), Toast.LENGTH_SHORT).show();
                }

                public void onFinish() {
                    if(mAuth.getCurrentUser()!=null && !uuid.isEmpty())
                    {
                        timer.cancel();
                        return;
                    }
                    // Reached only if no login was seen within 30 s, which also covers a cancelled
                    // picker or a failed Firebase exchange.
                    LoginFailedCallBack();
                    Toast.makeText(MainAdrActivity.Instance, "Network Error...FAILED", Toast.LENGTH_LONG).show();

                }
            }.start();
        }
    }

    public void SignOut() {
        try {
            // Clears WebView cookies before revoking Google access. revokeAccess disconnects the
            // app from the account, not just the current session.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(MainAdrActivity.Instance, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Runs whether or not revocation succeeded, so Firebase sign-out and
                    // signOutCallback always follow once the task completes.
                    FirebaseAuth.getInstance().signOut();
                    LogoutCallback();
                    Toast.makeText(MainAdrActivity.Instance, String.format("%s LOGOUT", displayName), Toast.LENGTH_LONG).show();
                }
            });

        }
        catch(Exception ex) {
            // Only exceptions thrown while starting sign-out are caught here; a failure inside the
            // task does not reach this block.
            Log.i("SDK","Signout Error - ", ex);
        }
    }

}
