/*
 * Connects a Unity game to Google Play Billing, to Google sign-in through Firebase, and to Play
 * Games sign-in and achievements, and reports each outcome to Unity through
 * UnityPlayer.UnitySendMessage on the object named in gameObjectName. onCreate builds the
 * Firebase, sign-in and billing clients and starts the billing connection. Unity then calls
 * InitSDK, which sets the target object and restores any earlier login. Purchases start in
 * SearchAndPurchaseById and run through launchBillingFlow to the purchases listener, which reports
 * the result and acknowledges the purchase, while QueryPurchases and ConsumeGood work on earlier
 * purchases. The static Instance and the shared fields currentProcessProduct, uuid and displayName
 * carry the state that the asynchronous callbacks read.
 */
package com.zalvirex.gemslayers.google;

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

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs inside the Unity player activity, so every public method here can be called from Unity, and
 * every result comes back as a UnitySendMessage call rather than as a return value.
 */
public class MainActivity extends UnityPlayerActivity {
    // Main Activity
    public static MainActivity Instance;

    /**
     * Built in onCreate and handed to the billing client builder, so it receives the outcome of
     * every billing flow that launchBillingFlow starts.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Created once in onCreate; every product query, history query, consume and acknowledge call
     * goes through it, so none of them may run before onCreate.
     */
    private BillingClient billingClient;
    /**
     * getCurrentUser() on this instance is the only test used for whether someone is signed in,
     * both at startup and by the login timeout.
     */
    private FirebaseAuth mAuth;
    /**
     * Built in onCreate with the ID-token option, because firebaseAuthWithGoogle needs the
     * account's ID token; SignIn takes its sign-in intent from it and SignOut revokes access
     * through it.
     */
    GoogleSignInClient mGoogleSignInClient;
    // Listening for sign-in complete, GP_SIGN_IN, you can personalize it
    private static final int GP_SIGN_IN = 9001;

    /**
     * Login watchdog that only SignIn starts, and only when no Firebase user exists; it is
     * cancelled once a login is seen, or in onDestroy.
     */
    CountDownTimer timer;
    /**
     * uuid has the form "0_google_<firebase uid>", so a uid of "abc" gives "0_google_abc"; Unity
     * receives it joined to displayName as "0_google_abc&Name".
     */
    private String uuid, displayName;

    private static final int MY_REQUEST_CODE = 1000;

    // Work with Unity mgr name
    // Example
    // UnityPlayer.UnitySendMessage(gameObjectName, "paySuccessCallBack", "");
    private static String gameObjectName = "steamworksMgr";

    /**
     * Cancels the watchdog when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the login timeout timer
        if (timer != null) {
            // Stopping the timer here keeps onFinish from sending loginFailedCallBack or showing a
            // toast after the activity is destroyed.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds all clients in the order they depend on one another, and begins the billing
     * connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instance must be assigned first, because the sign-in client below and the later
        // listeners and toasts use it as their context.
        Instance = this;

        // Firebase
        FirebaseApp.initializeApp(this);
        // FirebaseApp.initializeApp has to run before FirebaseAuth.getInstance, or no default app
        // exists to return an auth instance for.
        mAuth = FirebaseAuth.getInstance();

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail().build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(Instance, gso);

        // Pay

        /**
         * Determine whether a purchase is successful. If OK is obtained and the
         * purchase is in a purchase state, the payment is successful.
         */
        purchasesUpdatedListener = new PurchasesUpdatedListener() {

            // Called by the billing library after each billing flow; the branches depend both on
            // the response code and on whether the purchase list is null.
            @Override
            public void onPurchasesUpdated(@NotNull BillingResult billingResult, List<Purchase> purchases) {
                // The response code.
                final int responseCode = billingResult.getResponseCode();
                // The debug message from Google Play server.
                final String debugMsg = billingResult.getDebugMessage();
                Log.d("GooglePay", String.format("responseCode: %d, debugMsg: %s", responseCode, debugMsg));

                // purchases can be null when an error occurs, so both this logging loop and the
                // branch below check for null first.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        String purchaseStr = purchase.toString();
                        Log.d("Unity", String.format("purchase Json: %s", purchaseStr));
                    }
                }

                // A non-null list with OK or ITEM_ALREADY_OWNED reports each purchase. A non-null
                // list with any other code sends Unity nothing, and a null list falls through to
                // the cancel branch or the error branch.
                if (purchases != null) {
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            for (Purchase purchase : purchases) {
                                String purchaseToken = purchase.getPurchaseToken();
                                String orderId = purchase.getOrderId();
                                // PaySuccess puts currentProcessProduct in front, so product
                                // "gem1" with token "t" and order "o" reaches Unity as "gem1:t:o".
                                PaySuccess(String.format("%s:%s", purchaseToken, orderId));
                                Log.d("Unity", "通知服务端发货，发货成功后，把订单关闭");
                                // Acknowledgement comes after the report to Unity; Play refunds
                                // purchases that are left unacknowledged.
                                handleOtherPurchase(purchase);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.d("Unity", "11111111111111111 用户关闭订单");
                    PayFail(responseCode);
                } else {
                    // Handle any other error codes.
                    Log.e("Unity", String.format("支付其他错误码: %d", responseCode));
                    PayFail(responseCode);

                    // Negative codes, such as SERVICE_DISCONNECTED (-1), mean the connection to
                    // Play was lost, so the client reconnects before the next purchase attempt.
                    if (responseCode < 0) {
                        InitGooglePay();
                    }
                }

                // This check runs after the switch. With ITEM_ALREADY_OWNED and a non-null list,
                // Unity therefore gets the per-purchase messages and also one more
                // paySuccessCallBack that carries only the product id.
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    PaySuccess("");
                    Log.d("Unity", "已经购买过 ResponseCode " + responseCode);
                }
            }
        };

        // The library requires enablePendingPurchases before build; pending purchases then arrive
        // in the listener with a PENDING state, which handleOtherPurchase skips.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases()
                .build();
        // The connection opens asynchronously, so queries made right after startup may run before
        // setup has finished; IsConnectGoogleServer reports whether the client is ready.
        InitGooglePay();
    }

    /**
     * isReady is true only after setup has succeeded and before the service disconnects.
     */
    public boolean IsConnectGoogleServer() {
        return billingClient.isReady();
    }

    /**
     * Setup and disconnect are only logged. A reconnect happens only when onPurchasesUpdated sees
     * a negative code or when a caller runs this method again.
     */
    public void InitGooglePay() {
        // Check whether connection to Google Server
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i("Unity", "Google connect successfully!");
                } else {
                    Log.e("Unity", String.format("Google connect server fail!  code: %d", billingResult.getResponseCode()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("Unity", "Google disconnect!!");
            }
        });
    }

    // =================== Login and Logout & Init SDK ====================

    // SDK Initialization
    public void InitSDK(String msgName) {
        // Every later UnitySendMessage in this class targets this object name, so Unity must call
        // InitSDK before it relies on any callback.
        gameObjectName = msgName;
        Log.i("Unity", "!!!!!" + msgName);

        // if already google logined
        FirebaseUser user = mAuth.getCurrentUser();
        Log.i("Unity", "test-test");
        // A Firebase session that survived from an earlier run logs the user in without any UI,
        // using the same uuid format as the interactive path.
        if (user != null) {
            // Do logined and set userData
            uuid = String.format("%d_%s_%s", 0, "google", user.getUid());
            displayName = user.getDisplayName();

            String loginInfo = String.format("%s&%s", uuid, displayName);
            Log.i("Unity", loginInfo);
            LoginSuccessCallBack(loginInfo);
        }
        
        // Play Games initialisation runs whether or not a Firebase user exists.
        InitPlaySdk();
    }

    /**
     * Receives the Google sign-in result that SignIn started with startActivityForResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Unity", "onActivityResult...");
        // Other request codes, such as the achievements screen, are passed to the superclass only.
        if (requestCode == GP_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; that case is
                // only logged, and the SignIn watchdog later reports the failure to Unity.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The Google ID token is exchanged for a Firebase session, so that Firebase holds
                // the login state that the rest of the class checks.
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                Log.i("Unity", "Google sign in failed", e);
            }
        }
    }

    /**
     * Builds a Firebase credential from the ID token alone (no access token) and reports the user
     * to Unity when the credential is accepted.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        // The listener is bound to the activity, so Tasks removes it when the activity stops.
        mAuth.signInWithCredential(credential).addOnCompleteListener(Instance,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, report the user data
                            Log.i("Unity", "signInWithCredential:success");

                            FirebaseUser user = mAuth.getCurrentUser();
                            // Setting uuid here is what the SignIn watchdog looks for in order to
                            // stop without reporting a failure.
                            uuid = String.format("%d_%s_%s", 0, "google", user.getUid());
                            displayName = user.getDisplayName();

                            String loginInfo = String.format("%s&%s", uuid, displayName);
                            LoginSuccessCallBack(loginInfo);
                            Toast.makeText(Instance, String.format("Login Success: %s", displayName)
                                    , Toast.LENGTH_LONG).show();
                        } else {
                            // If sign in fails, log the error.
                            Log.i("Unity", "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }

    // =================== Pay function ====================
    /**
     * Query the prices of the given products ("pid&pid...") and send them to Unity
     * as "pid#price&pid#price...", with price 0 for unknown products.
     */
    public void QueryProductPrice(String pids) {
        // Builds one INAPP product entry for each id, so "a&b" queries both products "a" and "b"
        // in a single request.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        String[] pidArr = pids.split("&");
        for (int i = 0; i < pidArr.length; i++) {
            String pid = pidArr[i];
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(pid).setProductType(BillingClient.ProductType.INAPP).build());
        }

        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(productList);
        // Query the details of the commodity to get the price.
        billingClient.queryProductDetailsAsync(paramsBuilder.build(), new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // productDetailsList is read only in the OK branch; any other code goes to Unity
                // as a decimal string through queryProductPriceFailCallback.
                final int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // 查询结果列表
                    List<String> pidList = new ArrayList<>();
                    // pidList keeps the order of productDetailsList, so an index that ExistPid
                    // returns can be used directly to fetch the matching ProductDetails.
                    for (int i = 0; i < productDetailsList.size(); i++) {
                        pidList.add(productDetailsList.get(i).getProductId());
                    }

                    String result = "";

                    // The output follows the order of the requested ids, not the order of the
                    // response. If "a" costs "$1.00" and "b" is unknown, the result is
                    // "a#$1.00&b#0".
                    for (int i = 0; i < pidArr.length; i++) {
                        String pid = pidArr[i];
                        int pIndex = ExistPid(pid, pidList);

                        if (pIndex == -1) {
                            // Only the first entry is written without a leading "&" separator.
                            if (result == "") {
                                result = String.format("%s#%s", pid, 0);
                            } else {
                                result = String.format("%s&%s#%s", result, pid, 0);
                            }
                        } else {
                            ProductDetails productDetails = productDetailsList.get(pIndex);
                            // Only the one-time offer is read, which fits the INAPP type that was
                            // queried.
                            ProductDetails.OneTimePurchaseOfferDetails details = productDetails
                                    .getOneTimePurchaseOfferDetails();

                            if (result == "") {
                                result = String.format("%s#%s", pid, details.getFormattedPrice());
                            } else {
                                result = String.format("%s&%s#%s", result, pid, details.getFormattedPrice());
                            }
                        }
                    }
                    QueryProductPriceSuccess(result);
                } else {
                    Log.e("Unity", String.format("查询商品失败, 错误代码：%d", responseCode));
                    QueryProductPriceFail(String.format("%d", responseCode));
                }
            }
        });
    }

    /**
     * Linear search that returns the index of the first equal id, or -1 when none matches;
     * QueryProductPrice uses -1 as its signal to write a price of 0.
     */
    int ExistPid(String pid, List<String> pids) {
        for (int i = 0; i < pids.size(); i++) {
            if (pid.equals(pids.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the failing billing response code, already formatted as a string.
     */
    void QueryProductPriceFail(String msg) {
        UnityPlayer.UnitySendMessage(gameObjectName, "queryProductPriceFailCallback", msg);
    }

    void QueryProductPriceSuccess(String msg) {
        UnityPlayer.UnitySendMessage(gameObjectName, "queryProductPriceSuccessCallback", msg);
    }

    /*
     * Query the product by id and launch the billing flow for it.
     */
    public void SearchAndPurchaseById(String tPid) {
        // Starts a purchase in two asynchronous steps: first the product details are queried, and
        // then the billing flow is launched from them, so the outcome arrives later in
        // onPurchasesUpdated.
        Log.i("Unity", String.format("准备购买商品: %s 已连接Google服务器? %b", tPid, IsConnectGoogleServer()));
        // Set before the query so that PaySuccess can put this id in front of the order info. A
        // second call made before the first one finishes overwrites it.
        currentProcessProduct = tPid;
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(tPid)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(productList);
        // Query the details of the commodity to get the price.
        billingClient.queryProductDetailsAsync(paramsBuilder.build(),
                new ProductDetailsResponseListener() {

                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        final int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Log.e("Unity", String.format("购买商品时,查询失败。错误代码：%d", responseCode));
                            // ITEM_ALREADY_OWNED on the query is reported as a success that
                            // carries only the product id; every other failure goes to
                            // payFailOnQueryCallBack.
                            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                PaySuccess("");
                                Log.d("Unity", "已经购买过 ResponseCode " + responseCode);
                            } else {
                                PayFailOnQuery(responseCode);
                            }
                        } else if (productDetailsList != null && productDetailsList.size() > 0) {
                            for (ProductDetails productDetails : productDetailsList) {
                                ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                                Log.i("Unity", String.format("查询出物品列表 物品id: %s, title: %s", productDetails.getProductId(), productDetails.getTitle()));
                                Log.i("Unity", String.format("物品price: %s,Currency Code: %s", details.getFormattedPrice(), details.getPriceCurrencyCode()));
                                // Only the product whose id matches exactly starts a billing flow;
                                // any other entries in the response are only logged.
                                if (tPid.equals(productDetails.getProductId())) {
                                    List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
                                    paramsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                                    // This response code only tells whether the purchase screen
                                    // could open; the payment result comes later through
                                    // purchasesUpdatedListener.
                                    BillingResult result = billingClient.launchBillingFlow(MainActivity.this, BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(paramsList)
                                            .build());
                                    Log.i("Unity", String.format("支付[%s] 开始Start launchBillingFlow >> responseCode: %d", tPid, result.getResponseCode()));
                                }
                            }
                        } else {
                            // Reached when the query succeeded but returned a null or empty list;
                            // Unity gets no callback in this case.
                            Log.e("Unity", String.format("购买商品异常失败, ProductDetailsList: %b", productDetailsList.isEmpty()));
                        }
                    }
                });
    }

    // =================== Login and Logout ========================

    /*
     * Sign in with Google, reusing the current Firebase user if there is one
     */
    public void SignIn() {
        // Uses an existing Firebase user when there is one. Otherwise it starts the Google sign-in
        // screen and a 30-second watchdog.
        Log.i("SDK", "sdk: SignIn");

        FirebaseUser user = mAuth.getCurrentUser();
        // With a Firebase user already present, Unity gets loginSuccessCallBack straight away and
        // no UI is shown.
        if (user != null) {
            // User is signed in
            uuid = String.format("%d_%s_%s", 0, "google", user.getUid());
            displayName = user.getDisplayName();

            String loginInfo = String.format("%s&%s", uuid, displayName);
            Log.i("Unity", loginInfo);
            LoginSuccessCallBack(loginInfo);
            Toast.makeText(Instance, String.format("Login Success: %s", displayName)
                    , Toast.LENGTH_LONG).show();
        } else {
            // Nobody is signed in
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result arrives in onActivityResult under GP_SIGN_IN, which then completes the
            // Firebase login.
            startActivityForResult(signInIntent, GP_SIGN_IN);
            // Check whether logined successfully or else login failed automatically.
            timer = new CountDownTimer(30000, 5000) {
                @Override
                public void onTick(long l) {
                    // A login counts as done only when Firebase has a user and uuid has been
                    // filled, which firebaseAuthWithGoogle does on success.
                    if (mAuth.getCurrentUser() != null && !uuid.isEmpty()) {
                        timer.cancel();
                    } else {
                        // Show the remaining seconds
                        Toast.makeText(Instance, String.format("%ds", l / 1000), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFinish() {
                    // If the 30 seconds pass without a login, Unity is told the login failed, even
                    // if the sign-in screen is still open.
                    if (mAuth.getCurrentUser() != null && !uuid.isEmpty()) {
                        timer.cancel();
                    } else {
                        LoginFailedCallBack();
                        Toast.makeText(Instance, "Network Error...FAILED",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }.start();
        }
    }

    /**
     * Clears WebView cookies, revokes Google access and then signs out of Firebase, so the next
     * SignIn cannot reuse the old session.
     */
    public void SignOut() {
        // logout from server
        try {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            // Revoking access removes the app's grant on the account, so the next SignIn asks the
            // user to choose and consent again.
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(Instance, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // onComplete runs whether revokeAccess succeeded or failed, so Firebase
                    // sign-out and signOutCallback always follow the revoke attempt.
                    FirebaseAuth.getInstance().signOut();
                    LogoutCallback();
                    Toast
                            .makeText(Instance, String.format("%s LOGOUT", displayName)
                                    , Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            Log.i("SDK", "Signout Error - ", ex);
        }
    }

    /**
     * Send "signOutCallback" to tell unity
     */
    void LogoutCallback() {
        UnityPlayer.UnitySendMessage(gameObjectName, "signOutCallback", "");
    }

    /**
     * The product currently being bought or queried. SearchAndPurchaseById and QueryPurchases
     * write it, and PaySuccess reads it.
     */
    String currentProcessProduct;

    /**
     * Send "paySuccessCallBack" to tell unity
     */
    void PaySuccess(String orderInfo) {
        // With empty orderInfo, Unity receives only the product id. Otherwise it receives
        // "product:orderInfo", for example "gem1:token:order".
        String info = currentProcessProduct;
        if (!orderInfo.equals("")) {
            info = String.format("%s:%s", currentProcessProduct, orderInfo);
        }
        Log.i("Unity", String.format("PaySuccess %s - %s", currentProcessProduct, orderInfo));
        UnityPlayer.UnitySendMessage(gameObjectName, "paySuccessCallBack", info);
    }

    /**
     * Send "payFailCallBack" to tell unity
     */
    void PayFail(int responseCode) {
        // Failures during the billing flow itself are sent here.
        UnityPlayer.UnitySendMessage(gameObjectName, "payFailCallBack", String.format("%d", responseCode));
    }

    /**
     * Send "payFailOnQueryCallBack" to tell unity
     */
    void PayFailOnQuery(int responseCode) {
        // Kept apart from payFailCallBack so that Unity can tell a failed product lookup from a
        // failed payment.
        UnityPlayer.UnitySendMessage(gameObjectName, "payFailOnQueryCallBack", String.format("%d", responseCode));
    }

    // =================== QUERY ========================================
    /*
     * Search for the purchased commodity information based on the "pid:token" you entered
     */
    public void QueryPurchases(String chooseId) {
        // Expects "pid:token". Input without a ':' throws ArrayIndexOutOfBoundsException at the
        // split below, before any query is made.
        Log.i("Unity", "调用google商品查询api");
        currentProcessProduct = chooseId.split(":")[0];
        String tPid = chooseId.split(":")[0];
        String tToken = chooseId.split(":")[1];
        PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {

            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesResult) {
                Log.i("Unity", String.format("billingResult：%s purchasesResult: %b", billingResult.getDebugMessage(), purchasesResult == null || purchasesResult.isEmpty()));

                // A record matches only when it lists the product and its purchase token equals
                // the given one. The history returns only the latest purchase per product, even a
                // consumed one, so an older token for the same product does not match.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult != null) {
                    for (PurchaseHistoryRecord purchase : purchasesResult) {
                        if (purchase != null) {
                            Log.i("Unity", String.format("所拥有商品的ID：%s %b", tPid,
                                    purchase.getProducts().contains(tPid)));
                            if (purchase.getProducts().contains(tPid)) {
                                if (purchase.getPurchaseToken().equals(tToken)) {
                                    // The reply reverses the input order: it is sent as
                                    // "token:pid".
                                    QuerySuccess(String.format("%s:%s", purchase.getPurchaseToken(), tPid));
                                    Log.i("Unity", String.format("已经购买过 %s", tPid));
                                    Log.i("Unity", String.format("getPurchaseToken: %s", purchase.getPurchaseToken()));
                                    Log.i("Unity", String.format("getOriginalJson %s", purchase.getOriginalJson()));
                                    // Returning here skips the QueryFail below, so Unity gets
                                    // exactly one reply.
                                    return;
                                }
                            }
                        }
                    }
                    Log.i("Unity", String.format("没有购买过 %s", tPid));
                    QueryFail();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    PaySuccess("");
                    Log.d("Unity", "已经购买过 ResponseCode " + billingResult.getResponseCode());
                } else {
                    Log.i("Unity", "没有任何购买记录");
                    QueryFail();
                }
            }
        };

        QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, purchaseHistoryResponseListener);
    }

    /*
     * Check the information return results of all commodities that can be purchased
     */
    public void SearchAvailableGood(String pid) {
        Log.i("Unity", "开始查询可以提供的商品!");
        // 查询商品
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(pid)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder()
                .setProductList(productList);
        // Query the details of the commodity to get the price.
        billingClient.queryProductDetailsAsync(paramsBuilder.build(),
                new ProductDetailsResponseListener() {

                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        final int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Log.e("Unity", String.format("购买商品时,查询失败。错误代码：%s", responseCode));
                        } else if (productDetailsList != null && productDetailsList.size() > 0) {
                            for (ProductDetails productDetails : productDetailsList) {
                                Log.i("Unity", String.format("查询出物品列表 物品id: %s, title: %s",
                                        productDetails.getProductId(), productDetails.getTitle()));
                            }
                        } else {
                            Log.e("Unity", String.format("购买商品异常失败, ProductDetailsList = %b",
                                    productDetailsList.isEmpty()));
                        }
                    }
                });
    }

    /**
     * Send Unity the query result information
     */
    void QuerySuccess(String data) {
        UnityPlayer.UnitySendMessage(gameObjectName, "querySuccessCallBack", data);
    }

    void QueryFail() {
        UnityPlayer.UnitySendMessage(gameObjectName, "queryFailCallBack", "");
    }

    /*
     * Consume the owned purchases of the given product
     */
    public void ConsumeGood(String pid) {
        // queryPurchasesAsync returns only purchases that are currently owned and not yet
        // consumed. Each one that contains pid is consumed. If nothing matches or the query fails,
        // Unity gets no callback.
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        for (String product : purchase.getProducts()) {
                            if (pid.equals(product)) {
                                handleConsumePurchase(purchase);
                            }
                        }
                    }
                }
            }
        };

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
    }

    /**
     * Consume the given purchase.
     */
    void handleConsumePurchase(Purchase purchase) {
        // Consuming a purchase lets the same product be bought again, and it also counts as
        // acknowledging the purchase.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The string passed back is the purchase token of the consumed purchase, and
                    // it is forwarded to Unity unchanged.
                    ConsumeSuccessCallback(s);
                } else {
                    ConsumeFailCallback();
                }
            }
        };

        ConsumeParams consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Send Unity the consume result
     */
    void ConsumeSuccessCallback(String msg) {
        UnityPlayer.UnitySendMessage(gameObjectName, "consumeSuccessCallback", msg);
    }

    void ConsumeFailCallback() {
        UnityPlayer.UnitySendMessage(gameObjectName, "consumeFailCallback", "");
    }

    /**
     * Acknowledge a purchased order that is not acknowledged yet.
     */
    void handleOtherPurchase(Purchase purchase) {
        // Pending purchases and purchases that are already acknowledged are skipped, so calling
        // this again for the same purchase sends no second request.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NotNull BillingResult billingResult) {

                }
            });
        }
    }

    // =================== Login callbacks ========================================

    /**
     * Send Unity the login information
     */
    void LoginSuccessCallBack(String msg) {
        // msg has the form "uuid&displayName".
        UnityPlayer.UnitySendMessage(gameObjectName, "loginSuccessCallBack", msg);
    }

    void loginCallback() {

    }

    void loginPlayGameSuccessCallBack(String playerId) {
        UnityPlayer.UnitySendMessage(gameObjectName, "loginPlayGameSuccessCallBack", playerId);
    }

    void LoginFailedCallBack() {
        Log.i("PlayGameSdk", "Login Denied, Open Login Button");
        UnityPlayer.UnitySendMessage(gameObjectName, "loginFailedCallBack", "");
    }

    /**
     * PlayGamesSdk.initialize must run before any PlayGames client is used. isAuthenticated is a
     * silent check, so when the player is not signed in, Unity hears nothing from this method.
     */
    void InitPlaySdk() {
        PlayGamesSdk.initialize(Instance);

        PlayGames.getGamesSignInClient(Instance)
                .isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(@NotNull Task<AuthenticationResult> task) {
                        // A failed task counts as not authenticated, which also keeps getResult
                        // from being called on a failed task.
                        boolean isAuthenticated = (task.isSuccessful() &&
                                task.getResult().isAuthenticated());

                        if (isAuthenticated) {
                            // The player id reaches Unity only if fetching the current player
                            // succeeds; if it fails, nothing is sent.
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
     * Interactive Play Games sign-in. Unlike InitPlaySdk, it reports failure, sending the same
     * loginFailedCallBack that the SignIn watchdog uses.
     */
    public void PlayLogin() {
        // 手动登陆
        PlayGames.getGamesSignInClient(Instance)
                .signIn()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        boolean isAuthenticated = (task.isSuccessful() &&
                                task.getResult().isAuthenticated());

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

    // =================== Achievement ========================================

    public void Unlock(String achievementId) {
        // Fire-and-forget unlock: the result is not observed and nothing is reported to Unity.
        PlayGames.getAchievementsClient(Instance)
                .unlock(achievementId);
    }

    public void Increment(String achievementId) {
        // Adds one step to an incremental achievement; like Unlock, it sends no result to Unity.
        PlayGames.getAchievementsClient(Instance)
                .increment(achievementId, 1);
    }

    /**
     * Asks Play Games for the achievements screen intent and opens it once that intent is
     * available; if the request fails, nothing happens.
     */
    public void ShowAchievement() {
        PlayGames.getAchievementsClient(Instance) //
                .getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, 9003);
                    }
                });
    }

    public static String GetTestStr() {
        return "Get Str From Java2";
    }

}
