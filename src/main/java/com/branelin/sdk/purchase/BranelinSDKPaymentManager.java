/*
 * Singleton that runs in-app purchases: it caches the server catalog by item ID, sends a
 * startPayment request through PaymentListManager's method chooser to one of five per-channel pay
 * managers, confirms (consumes) orders on the server, and polls the server for purchased
 * consumable and subscription items. SDKPaymentInit must run first, because it stores the Context,
 * creates the LoopHandler and registers a login listener. On login, that listener starts the
 * configured distributor's pay module, loads the catalog if needed, consumes leftover orders and
 * starts any poll that was waiting for login. The poll delay starts at 1 s and grows by 15 s per
 * answered round, up to 3 minutes; it drops back to 1 s when a channel reports a verified payment.
 * The public fetch methods call the server at most once per 30 s and otherwise answer from the
 * cached lists and maps.
 */
package com.branelin.sdk.purchase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.base.IPublic;
import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.base.util.ThreadUtil;
import com.base.util.io.PreferencesUtil;
import com.branelin.core.BranelinSDKCallback;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdConsumePurchased;
import com.branelin.sdk.commond.task.CmdGetPurchasedItems;
import com.branelin.sdk.commond.task.CmdPurchaseGetCatalog;
import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.purchase.ali.AliPayManager;
import com.branelin.sdk.purchase.ali.AliPayResultAdapter;
import com.branelin.sdk.purchase.func.PaymentListManager;
import com.branelin.sdk.purchase.func.BranelinPayInfo;
import com.branelin.sdk.purchase.google.GooglePayManager;
import com.branelin.sdk.purchase.google.GooglePayResultAdapter;
import com.branelin.sdk.purchase.oppo.OppoPayManager;
import com.branelin.sdk.purchase.vivo.VivoPayManager;
import com.branelin.sdk.purchase.vivo.VivoPayResultAdapter;
import com.branelin.sdk.purchase.wechat.WeChatPayManager;
import com.branelin.sdk.purchase.wechat.WeChatPayResultAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 支付、查询、回调、通知等相关管理.
 */
public class BranelinSDKPaymentManager implements IPublic {

  /**
   * 上下文.
   */
  private Context context;

  /**
   * 设置了更新回调后为true，此时重置轮询间隔才会重新调度轮询。
   */
  private boolean isClient;

  /**
   * 默认1s.
   */
  private int loopIntervalTime = 1000;

  /**
   * 检测回调（登陆）.
   */
  private CommonLoginManager.OnLoginFinishedListener loginFinishedListener = new CommonLoginManager.OnLoginFinishedListener() {
    // Removes itself on its first call, so its work runs once for each time it is registered. In
    // order, it starts the pay module matching the configured distributor, refreshes the catalog
    // if it is empty, consumes every unconsumed order, and starts a poll that checkLoopStatus
    // deferred until login.
    @Override
    public void onLoginFinished() {
      // 处理本地尚未消耗的订单
      // Removed on the next main-loop turn: removing it now, inside CommonLoginManager's loop over
      // its listeners, would throw ConcurrentModificationException.
      ThreadUtil.runOnMainThread(() -> CommonLoginManager.getInstance().removeOnLoginFinishedListener(this));
      // A missing config value yields "" and takes the default branch, so no pay module is
      // started.
      String distributor = SDKConfigManager
          .getConfigValueOrDefault(SDKConfigManager.ConfigName.KEY_DISTRIBUTOR, context,
              "");
      LogUtil.d("SDK login finished---distributor：" + distributor);
      switch (distributor) {
        case "GOOGLE_PLAY":
          GooglePayManager
              .getInstance()
              .startNativePayment(context, new GooglePayResultAdapter() {
                @Override
                public void onPayResult(int code) {
                  // Only status 105 restarts the poll here; every other status from the native
                  // payment start is ignored.
                  if (code == 105) {
                    LogUtil.d("谷歌支付模块初始化，SDK成功调用服务器验证票据接口后将重置间隔时间为1s，"
                        + "且重新加长");
                    // Before a listener has set isClient, this only sets the delay back to 1000 ms
                    // and schedules nothing.
                    resetLoopIntervalTime();
                  }
                }
              });
          break;
        case "VIVO":
          VivoPayManager
              .getInstance()
              .startInitPayment(context, new VivoPayResultAdapter() {
                @Override
                public void onValidateFailure() {
                  LogUtil.d("VIVO支付模块初始化，SDK成功调用服务器验证票据接口后将重置间隔时间为1s，"
                      + "且重新加长");
                  resetLoopIntervalTime();
                }
              });
          break;
        // This distributor starts two modules, and a verified payment from either one resets the
        // poll.
        case "CHN_ANDROID":
          AliPayManager
              .getInstance()
              .initPayment(context, new AliPayResultAdapter() {
                @Override
                public void onVerifySuccess() {
                  LogUtil.d("支付宝支付模块初始化，SDK成功调用服务器验证票据接口后将重置间隔"
                      + "时间为1s，且重新加长");
                  resetLoopIntervalTime();
                }
              });
          WeChatPayManager
              .getInstance()
              .initPayment(context, new WeChatPayResultAdapter() {
                @Override
                public void onVerifySuccess() {
                  LogUtil.d("微信支付模块初始化，SDK成功调用服务器验证票据接口后将重置间隔"
                      + "时间为1s，且重新加长");
                  resetLoopIntervalTime();
                }
              });
          break;
        default:
          break;
      }

      // Null callbacks make this a cache refresh only. fetchPaymentItemDetails still applies its
      // own 30 s throttle, which skips the server only when the map is non-null.
      if (listCachedPaymentItem == null || listCachedPaymentItem.size() == 0) {
        fetchPaymentItemDetails(null, null);
      }
      // 拉取未消耗订单并逐一消耗
      fetchUnconsumedPurchasedItems(characterID, new BranelinSDKCallback<List<BranelinSDKPurchasedItem>>() {
        @Override
        public void failure(BranelinSDKError error) {
          // DO NOTHING
        }

        @Override
        public void success(List<BranelinSDKPurchasedItem> items) {
          // consumePurchase first stores the order ID in preferences, so the poll stops offering
          // that order to updatedCallback while the consume request is pending.
          for (BranelinSDKPurchasedItem item : items) {
            consumePurchase(item.getSdkOrderID());
          }
        }
      });
      // SDK 已登录且后续回调通知未开启
      if (waitingLoop) {
        if (StringUtil.isBlank(characterID)) {
          CommonAccount account = CommonLoginManager.getInstance().getCurrentAccount();
          characterID = account.getGameAccountId();
        }
        waitingLoop = false;
        looper.sendEmptyMessageDelayed(0, loopIntervalTime);
      }
    }
  };

  /**
   * 是否允许支付流程.
   */
  private boolean enable = true;

  /**
   * 最后一次拉取商品详情的时间.
   */
  private long lastFetchPaymentItemDetailsTime;

  /**
   * 最后一次拉取消耗型商品的时间.
   */
  private long lastFetchAllPurchasedItemsTime;

  /**
   * 最后一次拉取订阅商品的时间.
   */
  private long lastFetchAllSubscriptionItemsTime;

  /**
   * 最后一次拉取着未消耗消耗型商品的时间.
   */
  private long lastFetchUnconsumedPurchasedItemsTime;

  /**
   * 数据缓存更新间隔.
   */
  private static final int INTERVAL = 30 * 1000;

  /**
   * Last consumable list from the server, replaced as a whole on each fetch. It stays null until
   * the first fetch, so a cached answer given before then is null.
   */
  private List<BranelinSDKPurchasedItem> listCachedPurchasedItems;

  /**
   * Unconsumed orders (consumeState 0) keyed by sdkOrderID. The poll also uses it as its "already
   * seen" set: only an ID missing from it counts as new.
   */
  private Map<String, BranelinSDKPurchasedItem> listCachedUnconsumedPurchasedItems = new HashMap<>();

  /**
   * Last subscription list from the server; null until the first fetch.
   */
  private List<BranelinSDKSubscriptionItem> listCachedSubscriptionItems;

  /**
   * Last seen version of each subscription keyed by sdkOrderID, compared on validTime, invalidTime
   * and state to detect changes.
   */
  private Map<String, BranelinSDKSubscriptionItem> listCachedSubscriptionPurchasedItems = new HashMap<>();

  /**
   * Catalog keyed by item ID. It is null until the first successful load, and each load builds a
   * new map instead of changing the old one.
   */
  private Map<String, BranelinSDKPaymentItemDetails> listCachedPaymentItem;

  /**
   * Makes SDKPaymentInit do its setup only once; later calls only replace the context.
   */
  private boolean hasInit;

  /**
   * True while polling has been requested but no account is logged in; onLoginFinished clears it
   * and starts the loop.
   */
  private boolean waitingLoop;

  /**
   * Set by the first checkLoopStatus call, so registering a second listener does not restart or
   * reset the loop.
   */
  private boolean isCheckLoopStatus;

  /**
   * Receives unconsumed orders found by the poll; called from a main-thread runnable.
   */
  private BranelinSDKUnconsumedItemUpdatedCallback updatedCallback;

  /**
   * Receives new or changed subscriptions found by the poll.
   */
  private BranelinSDKSubscriptionItemUpdatedCallback subscriptionItemUpdatedCallback;

  /**
   * Character used when a fetch passes a blank cID. It is set by listener registration or filled
   * from the current account.
   */
  private String characterID;

  /**
   * Created in SDKPaymentInit; polling, resetLoopIntervalTime and checkLoopStatus need it to
   * exist.
   */
  private LoopHandler looper;

  private BranelinSDKPaymentManager() {
  }

  /**
   * The holder class is loaded on the first getInstance call, so the instance is built lazily and
   * the JVM's class initialization makes that creation thread-safe.
   */
  private static class SingletonHolder {

    /**
     * Suppressed because the singleton keeps the Context given to SDKPaymentInit for its whole
     * lifetime.
     */
    @SuppressLint("StaticFieldLeak")
    static BranelinSDKPaymentManager instance = new BranelinSDKPaymentManager();
  }

  public static BranelinSDKPaymentManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * Loads the full catalog, rebuilds the cache under the class lock, then posts the result to the
   * main thread, filtered to itemIDs. Errors are logged together with the requested IDs and posted
   * as failure.
   */
  private void getPaymentItemFromServer(final String[] itemIDs,
                                        final BranelinSDKCallback<List<BranelinSDKPaymentItemDetails>> callback) {
    LogUtil.d("Pull the price list from the server");
    CmdPurchaseGetCatalog cmd = new CmdPurchaseGetCatalog();
    cmd.getCatalog(new CmdPurchaseGetCatalog.CmdGetCatalogListener() {
      @Override
      public void onCatalogLoaded(List<BranelinSDKPaymentItemDetails> list) {
        LogUtil.d("Get the price list success：" + list);
        BranelinSDKEvents.logSDKInfo("SDK_getCatalogSuc",
            new BranelinSDKModuleInfo("sdk", "purchase"));
        synchronized (BranelinSDKPaymentManager.class) {
          // A new map is assigned instead of clearing the old one, so code already holding the
          // previous map keeps a whole snapshot. If the server repeats an item ID, the later entry
          // wins.
          listCachedPaymentItem = new HashMap<>();
          for (BranelinSDKPaymentItemDetails item : list) {
            listCachedPaymentItem.put(item.getItemID(), item);
          }
          if (callback != null) {
            ThreadUtil.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                // The filter runs when the runnable executes, so it reads whichever map is current
                // at that moment.
                callback.success(paymentItemFilter(itemIDs));
              }
            });
          }
        }
      }

      @Override
      public void onError(final BranelinSDKError error) {
        BranelinSDKEvents.logSDKError("SDK_getCatalogFail", new HashMap<String, Object>() {
          {
            put("itemIDs", itemIDs);
          }
        }, error, new BranelinSDKModuleInfo("sdk", "purchase"));
        if (callback != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callback.failure(error);
            }
          });
        }
      }
    });
  }

  /**
   * Null itemIDs returns every cached item in map order. Otherwise it keeps the input order and
   * drops unknown IDs; for example, ["a","x"] with only "a" cached gives [a]. The catalog must
   * already be loaded.
   */
  private List<BranelinSDKPaymentItemDetails> paymentItemFilter(String[] itemIDs) {
    List<BranelinSDKPaymentItemDetails> result = new ArrayList<>();
    if (itemIDs != null) {
      for (String id : itemIDs) {
        BranelinSDKPaymentItemDetails selectedItem = listCachedPaymentItem.get(id);
        if (selectedItem != null) {
          result.add(selectedItem);
        }
      }
    } else {
      result.addAll(listCachedPaymentItem.values());
    }
    return result;
  }

  /**
   * One server request gives two callbacks, one for consumables and one for subscriptions. Each
   * updates its own cache before posting to the caller on the main thread. A blank cID falls back
   * to characterID.
   */
  private void getPurchasedItemsFromServer(final String cID,
                                           final BranelinSDKCallback<List<BranelinSDKPurchasedItem>> callbackConsumed,
                                           final BranelinSDKCallback<List<BranelinSDKSubscriptionItem>> callbackSubscription) {
    LogUtil.d("Pull purchased items from the server");
    CmdGetPurchasedItems getPurchasedItems = new CmdGetPurchasedItems();
    getPurchasedItems.getPurchasedItems(StringUtil.isBlank(cID) ? characterID : cID, new CmdGetPurchasedItems.CmdGetPurchasedItemsListener() {
      @Override
      public void onConsumableItems(final List<BranelinSDKPurchasedItem> list) {
        BranelinSDKEvents.logSDKInfo("SDK_getPurchasedItems_onConsumableSuc",
            new BranelinSDKModuleInfo("sdk", "purchase"));
        // The cache is written on the listener's thread before the main-thread callback runs, so a
        // cache read inside that callback already sees this list.
        listCachedPurchasedItems = list;
        if (callbackConsumed != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callbackConsumed.success(list);
            }
          });
        }
      }

      @Override
      public void onSubscriptionItems(final List<BranelinSDKSubscriptionItem> list) {
        BranelinSDKEvents.logSDKInfo("SDK_getPurchasedItems_onSubscriptionSuc",
            new BranelinSDKModuleInfo("sdk", "purchase"));
        listCachedSubscriptionItems = list;
        if (callbackSubscription != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callbackSubscription.success(list);
            }
          });
        }
      }

      @Override
      public void onError(final BranelinSDKError error) {
        BranelinSDKEvents.logSDKError("SDK_getPurchasedItemsFail", new HashMap<String, Object>() {
          {
            put("characterID", StringUtil.isBlank(cID) ? characterID : cID);
          }
        }, error, new BranelinSDKModuleInfo("sdk", "purchase"));
        // Errors reach only callbackConsumed. A caller that passes only a subscription callback,
        // as fetchAllPurchasedSubscriptionItems does, gets no reply when the request fails.
        if (callbackConsumed != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callbackConsumed.failure(error);
            }
          });
        }
      }
    });
  }

  /**
   * The context is replaced on every call, but the handler, login listener, catalog load and
   * payment-list setup happen only the first time.
   */
  public void SDKPaymentInit(Context context) {
    this.context = context;
    if (hasInit) {
      return;
    }
    hasInit = true;
    // The no-argument Handler constructor binds to the calling thread's Looper, so this must run
    // on a thread that has one, normally the main thread.
    looper = new LoopHandler(this);
    // If an account is already logged in, the catalog is loaded now. Otherwise onLoginFinished
    // loads it after login.
    if (isLoggedIn()) {
      getPaymentItemFromServer(null, null);
    }
    CommonLoginManager.getInstance().addOnLoginFinishedListener(loginFinishedListener);

    // 加载与支付相关的SDK及初始化
    PaymentListManager.getInstance().initPaymentList(context);
    BranelinSDKEvents.logSDKInfo("SDK_paymentInit", new BranelinSDKModuleInfo("sdk", "purchase"));
  }

  /**
   * Stops the login listener and drops any queued poll. hasInit is not reset, so a later
   * SDKPaymentInit call only updates the context.
   */
  public void destroy() {
    CommonLoginManager.getInstance().removeOnLoginFinishedListener(loginFinishedListener);
    if (looper != null) {
      looper.removeCallbacksAndMessages(null);
    }
  }

  /**
   * 启动支付流程.
   *
   * @param info     游戏内购买信息
   * @param callback 支付结果回调
   */
  public void startPayment(final BranelinSDKPaymentInfo info, final BranelinSDKPaymentCallback callback) {
    // Checks run in this order: payments enabled (otherwise error 10050), logged in (otherwise a
    // silent return), item ID present (otherwise an exception). Missing character ID and region
    // are then filled in. No branch in this class reports success to the payment callback; callers
    // get only paymentFailed or paymentProcessing.
    if (!enable) {
      if (callback != null) {
        callback.paymentFailed(info, BranelinSDKError.newBuilder(10050)
            .setName("SDKNotAllowedPayment")
            .setDomain("SDKErrorDomainSDKClient")
            .build()
        );
      }
      return;
    }
    if (!isLoggedIn()) {
      return;
    }
    if (StringUtil.isBlank(info.getItemID())) {
      throw new IllegalArgumentException("BranelinSDKPaymentInfo.itemID must be set");
    }
    // A blank character ID is taken from the current account's game account ID.
    if (StringUtil.isBlank(info.getCharacterID())) {
      CommonAccount account = CommonLoginManager.getInstance().getCurrentAccount();
      info.setCharacterID(account.getGameAccountId());
    }
    // A blank region becomes the country code of the device's first configured locale, such as
    // "US". From API 24 (N) it comes from the locale list, and before that from the single legacy
    // locale field.
    if (StringUtil.isBlank(info.getRegion())) {
      Locale locale;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = context.getResources().getConfiguration().getLocales().get(0);
      } else {
        locale = context.getResources().getConfiguration().locale;
      }
      info.setRegion(locale.getCountry());
    }

    // Needs the catalog to be loaded. An item ID missing from it only logs an error, and the
    // callback is never invoked.
    final BranelinSDKPaymentItemDetails selectedItemDetails = listCachedPaymentItem.get(info.getItemID());
    if (selectedItemDetails != null) {
      // PaymentListManager shows the method chooser. A failed list load goes to paymentFailed, and
      // a chosen method comes back with the server-issued sdkOrderId.
      PaymentListManager.getInstance().showPaymentListUI(context, selectedItemDetails, info, new PaymentListManager.PaymentListAction() {
        @Override
        public void onPaymentListResult(boolean isSuc, BranelinSDKError error) {
          if (isSuc) {
            LogUtil.d("Get payment list success");
          } else {
            if (callback != null) {
              callback.paymentFailed(info, error);
            }
          }
        }

        @Override
        public void onPaymentMethodSelected(String sdkOrderId, BranelinSDKPaymentMethods methods) {
          LogUtil.d("Payment types：" + methods.getType());
          // A store-specific item ID from the chosen method overrides the game's item ID when it
          // is not blank.
          String storeItemId = methods.getStoreItemId();
          BranelinPayInfo payInfo = new BranelinPayInfo(
              StringUtil.isBlank(storeItemId) ? info.getItemID() : storeItemId,
              sdkOrderId,
              methods.getPayload(),
              String.valueOf(methods.getPrice()),
              methods.getCurrency(),
              info.getRegion());

          // Payment types not listed here fall to the default branch, and the callback is never
          // called.
          switch (methods.getType()) {
            case "GOOGLE_PLAY_STORE":
              LogUtil.d("Check google pay");
              launchGooglePay(
                  payInfo,
                  selectedItemDetails.getType().equals("1"),
                  info,
                  callback,
                  sdkOrderId);
              break;
            case "ALI_PAY":
              LogUtil.d("Check ali pay");
              launchAliPay(payInfo, info, callback, sdkOrderId);
              break;
            case "WECHAT_PAY":
              LogUtil.d("Check wechat pay");
              launchWeChatPay(payInfo, info, callback, sdkOrderId);
              break;
            case "OPPO_PAY":
              LogUtil.d("Check oppo pay");
              launchOppoPay(payInfo, info, callback, sdkOrderId);
              break;
            case "VIVO_PAY":
              LogUtil.d("Check vivo pay");
              launchVivoPay(payInfo, info, callback, sdkOrderId);
              break;
            default:
              break;
          }

        }
      });
    } else {
      LogUtil.e("itemId is not exist");
    }
    // This event is logged in both branches, including when the item was not found in the catalog.
    BranelinSDKEvents.logSDKInfo("SDK_startPaymentCalled", new HashMap<String, Object>() {
      {
        put("itemID", info.getItemID());
        put("cpOrderId", info.getCpOrderID());
        put("price", info.getPrice());
        put("currency", info.getCurrency());
        put("characterName", info.getCharacterName());
        put("characterID", info.getCharacterID());
        put("serverName", info.getServerName());
        put("serverID", info.getServerID());
      }
    }, new BranelinSDKModuleInfo("sdk", "purchase"));
  }

  /**
   * onPayResult: 105 restarts the poll at 1 s and 106 reports processing. onPayError: 100, 101,
   * 102 and 107 report failure, with 100 and 102 also logging an error event; 103 and 104 report
   * processing, with 103 also logging an info event. Every callback is posted to the main thread.
   */
  private void launchGooglePay(BranelinPayInfo payInfo,
                               boolean isSubscription,
                               final BranelinSDKPaymentInfo info,
                               final BranelinSDKPaymentCallback callback,
                               final String sdkOrderId) {
    GooglePayManager
        .getInstance()
        .startPayment(context, payInfo, isSubscription, new GooglePayManager.OnGooglePayResultListener() {
          @Override
          public void onPayResult(int status) {
            switch (status) {
              case 105:
                LogUtil.d("CP调用支付接口，并且SDK成功调用服务器验证票据接口后将重置间隔时间为1s，"
                    + "且重新加长");
                resetLoopIntervalTime();
                break;
              case 106:
                if (callback != null) {
                  ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      callback.paymentProcessing(info);
                    }
                  });
                }
                break;
              default:
                break;
            }
          }

          @Override
          public void onPayError(int status, final BranelinSDKError error) {
            switch (status) {
              case 100:
                if (callback != null) {
                  ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      callback.paymentFailed(info, error);
                    }
                  });
                }
                BranelinSDKEvents.logSDKError("GooglePayApiInitFail", new HashMap<String, Object>() {
                  {
                    put("sdkOrderID", sdkOrderId);
                  }
                }, error, new BranelinSDKModuleInfo("sdk", "purchase"));
                break;
              case 102:
                if (callback != null) {
                  ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      callback.paymentFailed(info, error);
                    }
                  });
                }
                BranelinSDKEvents.logSDKError("GoogleQueryProductFail", new HashMap<String, Object>() {
                  {
                    put("sdkOrderID", sdkOrderId);
                  }
                }, error, new BranelinSDKModuleInfo("sdk", "purchase"));
                break;
              case 101:
                if (callback != null) {
                  ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      callback.paymentFailed(info, error);
                    }
                  });
                }
                break;
              case 103:
                if (callback != null) {
                  ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      callback.paymentProcessing(info);
                    }
                  });
                }
                BranelinSDKEvents.logSDKInfo("GooglePayLaunchFailOrOvertime", new HashMap<String, Object>() {
                  {
                    put("sdkOrderID", sdkOrderId);
                  }
                }, new BranelinSDKModuleInfo("sdk", "purchase"));
                break;
              case 104:
                if (callback != null) {
                  ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      callback.paymentProcessing(info);
                    }
                  });
                }
                break;
              case 107:
                if (callback != null) {
                  ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      callback.paymentFailed(info, error);
                    }
                  });
                }
              default:
                break;
            }
          }
        });
  }

  /**
   * A verified payment only restarts the poll and does not notify the caller. A launch failure or
   * timeout is reported as processing, not failure, and that call runs directly on the listener's
   * thread, while the other branches post to the main thread.
   */
  private void launchAliPay(BranelinPayInfo payInfo,
                            final BranelinSDKPaymentInfo info,
                            final BranelinSDKPaymentCallback callback,
                            final String sdkOrderId) {
    AliPayManager.getInstance().startPayment(context, payInfo, new AliPayManager.OnAliPayResultListener() {

      @Override
      public void onVerifySuccess() {
        LogUtil.d("CP调用支付接口，并且SDK成功调用服务器验证票据接口后将重置间隔时间为1s，"
            + "且重新加长");
        resetLoopIntervalTime();
      }

      @Override
      public void onPayFailed(final BranelinSDKError error) {
        if (callback != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callback.paymentFailed(info, error);
            }
          });
        }
      }

      @Override
      public void onLaunchFailOrOvertime() {
        if (callback != null) {
          callback.paymentProcessing(info);
        }
        BranelinSDKEvents.logSDKInfo("AliPayLaunchFailOrOvertime", new HashMap<String, Object>() {
          {
            put("sdkOrderID", sdkOrderId);
          }
        }, new BranelinSDKModuleInfo("sdk", "purchase"));
      }

      @Override
      public void onPayProcessing() {
        if (callback != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callback.paymentProcessing(info);
            }
          });
        }
      }
    });
  }

  /**
   * Follows the same pattern as launchAliPay, plus onApiInitFailed, which reports failure and logs
   * an error event with the order ID.
   */
  private void launchWeChatPay(BranelinPayInfo payInfo,
                               final BranelinSDKPaymentInfo info,
                               final BranelinSDKPaymentCallback callback,
                               final String sdkOrderId) {
    WeChatPayManager.getInstance().startPayment(context, payInfo, new WeChatPayManager.OnWeChatPayResultListener() {
      @Override
      public void onVerifySuccess() {
        LogUtil.d("CP调用支付接口，并且SDK成功调用服务器验证票据接口后将重置间隔时间为1s，"
            + "且重新加长");
        resetLoopIntervalTime();
      }

      @Override
      public void onApiInitFailed(final BranelinSDKError error) {
        if (callback != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callback.paymentFailed(info, error);
            }
          });
        }
        BranelinSDKEvents.logSDKError("WeChatPayApiInitFail", new HashMap<String, Object>() {
          {
            put("sdkOrderID", sdkOrderId);
          }
        }, error, new BranelinSDKModuleInfo("sdk", "purchase"));
      }

      @Override
      public void onLaunchFailOrOvertime() {
        if (callback != null) {
          callback.paymentProcessing(info);
        }
        BranelinSDKEvents.logSDKInfo("WeChatPayLaunchFailOrOvertime", new HashMap<String, Object>() {
          {
            put("sdkOrderID", sdkOrderId);
          }
        }, new BranelinSDKModuleInfo("sdk", "purchase"));
      }

      @Override
      public void onPayFailed(final BranelinSDKError error) {
        if (callback != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callback.paymentFailed(info, error);
            }
          });
        }
      }

      @Override
      public void onPayProcessing() {
        if (callback != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callback.paymentProcessing(info);
            }
          });
        }
      }
    });
  }

  /**
   * Here a successful payment is reported to the caller as processing and also restarts the poll.
   * Both processing calls run directly on the listener's thread, without posting to the main
   * thread.
   */
  private void launchOppoPay(BranelinPayInfo payInfo,
                             final BranelinSDKPaymentInfo info,
                             final BranelinSDKPaymentCallback callback,
                             final String sdkOrderId) {
    OppoPayManager.getInstance().startPayment(context, payInfo, new OppoPayManager.OnOppoPayResultListener() {
      @Override
      public void onPaySuccess() {
        if (callback != null) {
          callback.paymentProcessing(info);
        }
        resetLoopIntervalTime();
      }

      @Override
      public void onPayFailed(final BranelinSDKError error) {
        if (callback != null) {
          ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              callback.paymentFailed(info, error);
            }
          });
        }
      }

      @Override
      public void onLaunchFailOrOvertime() {
        if (callback != null) {
          callback.paymentProcessing(info);
        }
        BranelinSDKEvents.logSDKInfo("OppoPayLaunchFailOrOvertime", new HashMap<String, Object>() {
          {
            put("sdkOrderID", sdkOrderId);
          }
        }, new BranelinSDKModuleInfo("sdk", "purchase"));
      }
    });
  }

  /**
   * onValidateSuccess only restarts the poll, and onValidateFailure reports processing.
   * onParamsFailure reports failure, and onPayFailure reports processing and logs a launch-fail
   * event.
   */
  private void launchVivoPay(BranelinPayInfo payInfo,
                             final BranelinSDKPaymentInfo info,
                             final BranelinSDKPaymentCallback callback,
                             final String sdkOrderId) {
    VivoPayManager
        .getInstance()
        .startPayment(context, payInfo, new VivoPayManager.OnVivoPayResultListener() {

          @Override
          public void onValidateSuccess() {
            LogUtil.d("CP调用支付接口，并且SDK成功调用服务器验证票据接口后将重置间隔时间为1s，"
                + "且重新加长");
            resetLoopIntervalTime();
          }

          @Override
          public void onValidateFailure() {
            if (callback != null) {
              ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                  callback.paymentProcessing(info);
                }
              });
            }
          }

          @Override
          public void onParamsFailure(final BranelinSDKError error) {
            if (callback != null) {
              ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                  callback.paymentFailed(info, error);
                }
              });
            }
          }

          @Override
          public void onPayFailure() {
            if (callback != null) {
              callback.paymentProcessing(info);
            }
            BranelinSDKEvents.logSDKInfo("VivoPayLaunchFailOrOvertime", new HashMap<String, Object>() {
              {
                put("sdkOrderID", sdkOrderId);
              }
            }, new BranelinSDKModuleInfo("sdk", "purchase"));
          }
        });
  }

  /**
   * 消耗型商品的确认.
   *
   * @param sdkOrderID 游戏内订单id
   */
  public void consumePurchase(final String sdkOrderID) {
    if (!isLoggedIn()) {
      return;
    }
    // The order ID is stored as both key and value. While it exists, the poll leaves the order out
    // of updatedCallback lists. On failure the marker stays, so the order remains excluded.
    PreferencesUtil.putString(context, sdkOrderID, sdkOrderID);
    CmdConsumePurchased cmdConsumePurchased = new CmdConsumePurchased();
    cmdConsumePurchased.consume(sdkOrderID, new CmdConsumePurchased.CmdConsumePurchasedListener() {
      @Override
      public void onSuccess() {
        BranelinSDKEvents.logSDKInfo("SDK_consumePurchasedSuc", new HashMap<String, Object>() {
          {
            put("sdkOrderId", sdkOrderID);
          }
        }, new BranelinSDKModuleInfo("sdk", "purchase"));
        LogUtil.d("SDK consumed success");
        PreferencesUtil.removeKey(context, sdkOrderID);
        // Calls the private fetch directly, so it skips the 30 s throttle. The null cID falls back
        // to characterID, and the response also replaces both purchased-item caches.
        getPurchasedItemsFromServer(null, new BranelinSDKCallback<List<BranelinSDKPurchasedItem>>() {
          @Override
          public void failure(BranelinSDKError error) {
          }

          @Override
          public void success(List<BranelinSDKPurchasedItem> items) {
            LogUtil.d("Update unconsumed item cache success");
            unconsumedPurchasedItemsFilter(items);
          }
        }, null);
      }

      @Override
      public void onError(BranelinSDKError error) {
        BranelinSDKEvents.logSDKError("SDK_consumePurchasedFail", new HashMap<String, Object>() {
          {
            put("sdkOrderId", sdkOrderID);
          }
        }, error, new BranelinSDKModuleInfo("sdk", "purchase"));
        LogUtil.e("SDK consumed fail：" + error.toString());
      }
    });
    // Logged right after the request is sent, before the server replies.
    BranelinSDKEvents.logSDKInfo("SDK_willConsumePurchasedItem", new HashMap<String, Object>() {
      {
        put("sdkOrderId", sdkOrderID);
      }
    }, new BranelinSDKModuleInfo("sdk", "purchase"));
  }

  /**
   * A null list leaves the cache unchanged. Otherwise the cache is rebuilt from entries with
   * consumeState 0; for example, states [0,1,0] give two entries, and orders consumed since the
   * last rebuild drop out.
   */
  private void unconsumedPurchasedItemsFilter(List<BranelinSDKPurchasedItem> items) {
    if (items == null) {
      return;
    }
    listCachedUnconsumedPurchasedItems.clear();
    for (BranelinSDKPurchasedItem item : items) {
      if (item.getConsumeState() == 0) {
        listCachedUnconsumedPurchasedItems.put(item.getSdkOrderID(), item);
      }
    }
  }

  /**
   * 注册已购未消耗商品更新回调，并开启轮询.
   *
   * @param characterId     角色id
   * @param updatedCallback 已购商品接口轮询回调
   */
  public void setUnconsumedItemUpdatedListener(final String characterId,
                                               final BranelinSDKUnconsumedItemUpdatedCallback updatedCallback) {
    // A different ID from the one stored earlier is only logged, and the new value still replaces
    // it for both listeners.
    checkCharacterID(characterId);
    this.characterID = characterId;
    // isClient lets resetLoopIntervalTime reschedule the poll from now on.
    this.isClient = true;
    this.updatedCallback = updatedCallback;
    // Clearing makes the next poll treat every unconsumed order as new, so orders without a
    // preference marker are reported again.
    listCachedUnconsumedPurchasedItems.clear();
    checkLoopStatus();
    BranelinSDKEvents.logSDKInfo("SDK_setUnconsumedItemUpdatedListener", new HashMap<String, Object>() {
      {
        put("characterID", characterId);
      }
    }, new BranelinSDKModuleInfo("sdk", "purchase"));
  }

  /**
   * 注册已购订阅商品更新回调，并开启轮询.
   *
   * @param characterId                     角色ID
   * @param subscriptionItemUpdatedCallback 已购订阅更新回调
   */
  public void setSubscriptionItemUpdatedListener(final String characterId,
                                                 final BranelinSDKSubscriptionItemUpdatedCallback subscriptionItemUpdatedCallback) {
    checkCharacterID(characterId);
    this.characterID = characterId;
    this.isClient = true;
    this.subscriptionItemUpdatedCallback = subscriptionItemUpdatedCallback;
    // Clearing makes the next poll report every current subscription as new or changed.
    listCachedSubscriptionPurchasedItems.clear();
    checkLoopStatus();
    BranelinSDKEvents.logSDKInfo("SDK_setSubscriptionItemUpdatedListener", new HashMap<String, Object>() {
      {
        put("characterID", characterId);
      }
    }, new BranelinSDKModuleInfo("sdk", "purchase"));
  }

  /**
   * Starts polling once for the life of the singleton. It cancels any queued poll, sets the delay
   * back to 1 s, and then polls at once if logged in or waits for onLoginFinished.
   */
  private void checkLoopStatus() {
    // 防止检查该方法（轮询开始条件）的操作被多次执行
    if (isCheckLoopStatus) {
      return;
    }
    if (looper != null) {
      looper.removeCallbacksAndMessages(null);
    }
    loopIntervalTime = 1000;
    if (isLoggedIn()) {
      LogUtil.d("The SDK is logged in, query polling is turned on, and it is queried immediately.");
      if (StringUtil.isBlank(characterID)) {
        CommonAccount account = CommonLoginManager.getInstance().getCurrentAccount();
        characterID = account.getGameAccountId();
      }
      // 主动查询
      looper.sendEmptyMessage(0);
    } else {
      LogUtil.d("The SDK is not logged in, waiting for login to open query polling");
      waitingLoop = true;
    }
    // Set in both branches, so a poll deferred until login depends only on the login listener to
    // start.
    isCheckLoopStatus = true;
  }

  /**
   * Compares against the ID stored by an earlier registration. With nothing stored yet, nothing is
   * logged.
   */
  private void checkCharacterID(String characterId) {
    if (characterID != null && !characterID.equals(characterId)) {
      LogUtil.e("characterID in SubscriptionItemUpdatedListener and UnconsumedItemUpdatedListener are not the same");
    }
  }

  /**
   * 拉取游戏内商品的商店信息.
   *
   * @param itemIDs  游戏内商品ID列表
   * @param callback 回调
   */
  public void fetchPaymentItemDetails(final String[] itemIDs,
                                      final BranelinSDKCallback<List<BranelinSDKPaymentItemDetails>> callback) {
    // The timestamp is updated even when the cache answers, so steady calls keep the cache
    // answering. Calls at 0 s, 20 s, 40 s and 75 s go to server, cache, cache, then server (75 −
    // 40 = 35 s ≥ 30 s). The first call always reaches the server because the field starts at 0.
    long now = System.currentTimeMillis();
    long interval = now - lastFetchPaymentItemDetailsTime;
    lastFetchPaymentItemDetailsTime = now;
    // Unlike the other fetch methods, this test uses >=, and a null catalog always forces a server
    // call, so the cached branch always has a non-null map.
    if (interval >= INTERVAL || listCachedPaymentItem == null) {
      getPaymentItemFromServer(itemIDs, callback);
    } else {
      if (callback != null) {
        ThreadUtil.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            callback.success(paymentItemFilter(itemIDs));
          }
        });
      }
      BranelinSDKEvents.logSDKInfo("SDK_paymentItemDetailsFetchFrequently", new BranelinSDKModuleInfo("sdk", "purchase"));
    }
    BranelinSDKEvents.logSDKInfo("SDK_fetchPaymentItemDetailsCalled", new BranelinSDKModuleInfo("sdk", "purchase"));
  }

  /**
   * 拉取全部已经购买的消耗型商品.
   *
   * @param cID      角色id
   * @param callback 拉取当前用户在本游戏内已经购买的消耗型商品的信息列表
   */
  public void fetchAllPurchasedItems(final String cID, final BranelinSDKCallback<List<BranelinSDKPurchasedItem>> callback) {
    // Does nothing and never calls back when no account is logged in. Within 30 s of the last call
    // it returns listCachedPurchasedItems, which is null until the first fetch.
    if (!isLoggedIn()) {
      return;
    }
    final CommonAccount account = CommonLoginManager.getInstance().getCurrentAccount();
    long now = System.currentTimeMillis();
    long interval = now - lastFetchAllPurchasedItemsTime;
    lastFetchAllPurchasedItemsTime = now;
    if (interval > INTERVAL) {
      // Only the consumable callback is passed, but the same response still replaces
      // listCachedSubscriptionItems.
      getPurchasedItemsFromServer(StringUtil.isBlank(cID) ? account.getGameAccountId() : cID, callback, null);
    } else {
      LogUtil.d("Pull purchased items from the cache");
      if (callback != null) {
        ThreadUtil.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            callback.success(listCachedPurchasedItems);
          }
        });
      }
      BranelinSDKEvents.logSDKInfo("SDK_purchasedItemsReturnCache", new HashMap<String, Object>() {
        {
          put("characterID", cID);
        }
      }, new BranelinSDKModuleInfo("sdk", "purchase"));
    }
  }

  /**
   * 拉取订阅状态的商品列表.
   *
   * @param cID      角色ID
   * @param callback 回调订阅信息列表
   */
  public void fetchAllPurchasedSubscriptionItems(final String cID,
                                                 final BranelinSDKCallback<List<BranelinSDKSubscriptionItem>> callback) {
    // Same throttle and fallback as fetchAllPurchasedItems, but with its own timestamp. Server
    // failures never reach this callback, because errors go only to the consumable callback.
    if (!isLoggedIn()) {
      return;
    }
    final CommonAccount account = CommonLoginManager.getInstance().getCurrentAccount();
    long now = System.currentTimeMillis();
    long interval = now - lastFetchAllSubscriptionItemsTime;
    lastFetchAllSubscriptionItemsTime = now;
    if (interval > INTERVAL) {
      getPurchasedItemsFromServer(StringUtil.isBlank(cID) ? account.getGameAccountId() : cID, null, callback);
    } else {
      LogUtil.d("Pull subscription items from the cache");
      if (callback != null) {
        ThreadUtil.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            callback.success(listCachedSubscriptionItems);
          }
        });
      }
      BranelinSDKEvents.logSDKInfo("SDK_subscriptionItemsReturnCache", new HashMap<String, Object>() {
        {
          put("characterID", cID);
        }
      }, new BranelinSDKModuleInfo("sdk", "purchase"));
    }
  }

  /**
   * 拉取全部已经购买但是并未被游戏客户端确认的消耗型商品.
   *
   * @param cID      角色id
   * @param listener 回调
   */
  public void fetchUnconsumedPurchasedItems(final String cID,
                                            final BranelinSDKCallback<List<BranelinSDKPurchasedItem>> listener) {
    // Uses its own 30 s timestamp and then calls fetchAllPurchasedItems, which has a separate
    // timestamp. A refresh from here can therefore still be answered from the cached purchased
    // list.
    if (!isLoggedIn()) {
      return;
    }
    long now = System.currentTimeMillis();
    long interval = now - lastFetchUnconsumedPurchasedItemsTime;
    lastFetchUnconsumedPurchasedItemsTime = now;
    if (interval > INTERVAL) {
      fetchAllPurchasedItems(cID, new BranelinSDKCallback<List<BranelinSDKPurchasedItem>>() {
        @Override
        public void failure(BranelinSDKError error) {
          if (listener != null) {
            listener.failure(error);
          }
        }

        @Override
        public void success(List<BranelinSDKPurchasedItem> items) {
          if (listener != null) {
            // The cache is rebuilt only when a listener is given. A null cached list leaves the
            // map unchanged.
            unconsumedPurchasedItemsFilter(items);
            // Returns a new list holding the map's values, so changes the caller makes do not
            // affect the cache.
            listener.success(new ArrayList<BranelinSDKPurchasedItem>(listCachedUnconsumedPurchasedItems.values()));
          }
        }
      });
    } else {
      if (listener != null) {
        ThreadUtil.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            listener.success(new ArrayList<BranelinSDKPurchasedItem>(listCachedUnconsumedPurchasedItems.values()));
          }
        });
      }
      BranelinSDKEvents.logSDKInfo("SDK_unconsumedItemsReturnCache", new HashMap<String, Object>() {
        {
          put("characterID", cID);
        }
      }, new BranelinSDKModuleInfo("sdk", "purchase"));
    }
  }

  /**
   * 恢复订阅状态信息.
   *
   * @param listener 回调
   */
  public void restoreSubscription(final RestoreSubscriptionListener listener) {
    // With a listener present, an unlogged state ends here with error 10049.
    if (!isLoggedIn()) {
      if (listener != null) {
        listener.restoreFailed(BranelinSDKError.newBuilder(10049)
            .setName("SDKIsNotLoggedIn")
            .setDomain("SDKErrorDomainSDKClient")
            .build());
        return;
      }
    }
    // A successful restore also restarts the poll at 1 s, so the restored subscriptions show up
    // through subscriptionItemUpdatedCallback.
    GooglePayManager.getInstance().restoreSubscriptions(context, new GooglePayManager.OnRestoreSubsResultListener() {
      @Override
      public void onRestoreSuccess() {
        if (listener != null) {
          listener.restoreSuccess();
        }
        LogUtil.d("订阅恢复成功---重置轮询时间");
        resetLoopIntervalTime();
      }

      @Override
      public void onRestoreError(BranelinSDKError error) {
        if (listener != null) {
          listener.restoreFailed(error);
        }
      }
    });
  }

  /**
   * 游戏内是否允许支付流程.
   *
   * @param enable true或者false
   */
  public void enableStartPayment(boolean enable) {
    // startPayment checks this flag first. While it is false, every payment fails with error
    // 10050.
    this.enable = enable;
  }

  /**
   * 获取商品详情，商品名称.
   *
   * @param itemID 商品ID
   * @return 商品名称
   */
  public String getItemDisplayName(String itemID) {
    // Reads the cached catalog, so the catalog must be loaded and must contain itemID.
    BranelinSDKPaymentItemDetails details = listCachedPaymentItem.get(itemID);
    return details.getDisplayName();
  }

  /**
   * 当前SDK是否已登录.
   *
   * @return 登录true，未登录为false
   */
  private boolean isLoggedIn() {
    // "Logged in" means only that the current account is non-null.
    return CommonLoginManager.getInstance().getCurrentAccount() != null;
  }

  /**
   * Adds 15 s and caps the delay at 180 s. Starting from 1 s it goes 16 s, 31 s, … 166 s, and the
   * 12th increase (181 s) is capped to 180 s.
   */
  private void updateLoopIntervalTime() {
    loopIntervalTime += 15 * 1000;
    if (loopIntervalTime > 3 * 60 * 1000) {
      loopIntervalTime = 3 * 60 * 1000;
    }
  }

  /**
   * Always sets the delay back to 1 s. When a listener has been registered, it also cancels any
   * queued poll and schedules the next one 1 s from now; looper must already exist.
   */
  public void resetLoopIntervalTime() {
    loopIntervalTime = 1000;
    if (isClient) {
      looper.removeCallbacksAndMessages(null);
      looper.sendEmptyMessageDelayed(0, loopIntervalTime);
    }
  }

  /**
   * Polling driver. Each message triggers one server request, which answers through two callbacks.
   * Shared flags make sure the delay grows at most once and only one next message is queued per
   * round.
   */
  private static class LoopHandler extends Handler {

    /**
     * Weak, so the handler does not keep the manager reachable.
     */
    private WeakReference<BranelinSDKPaymentManager> managerRef;

    /**
     * Cleared at the start of each round. The first callback to finish queues the next poll, and
     * the other callback then does nothing.
     */
    boolean messageQueued;

    boolean intervalUpdated;

    LoopHandler(BranelinSDKPaymentManager manager) {
      this.managerRef = new WeakReference<>(manager);
    }

    /**
     * Both success callbacks call this, but the delay grows only once per round.
     */
    void updateIntervalOnce() {
      if (!intervalUpdated) {
        intervalUpdated = true;
        managerRef.get().updateLoopIntervalTime();
      }
    }

    /**
     * Uses the delay as it is when the first callback finishes.
     */
    void scheduleNextPoll() {
      if (!messageQueued) {
        messageQueued = true;
        managerRef.get().looper.sendEmptyMessageDelayed(0, managerRef.get().loopIntervalTime);
      }
    }

    /**
     * Clears both flags before the new request, so this round can grow the delay and queue the
     * next poll.
     */
    @Override
    public void handleMessage(Message msg) {
      intervalUpdated = false;
      messageQueued = false;
      super.handleMessage(msg);
      final BranelinSDKPaymentManager manager = managerRef.get();
      if (manager != null) {
        manager.getPurchasedItemsFromServer(null, new BranelinSDKCallback<List<BranelinSDKPurchasedItem>>() {
          @Override
          public void failure(BranelinSDKError error) {
            LogUtil.e("轮询中，已购消耗型商品拉取失败" + error.toString());
            scheduleNextPoll();
          }

          @Override
          public void success(List<BranelinSDKPurchasedItem> items) {
            LogUtil.d("轮询中，已购消耗型商品拉取成功：" + items);
            // The delay grows before the next poll is scheduled, so after the first answered round
            // the next poll waits 16 s.
            updateIntervalOnce();
            boolean flag = false;
            final List<BranelinSDKPurchasedItem> update = new ArrayList<>();
            // There are two separate checks. An ID missing from the cache sets flag, and any
            // unconsumed order without a preference marker joins update. If A is already cached
            // and unmarked and B is new and marked, flag is true and update is [A].
            for (final BranelinSDKPurchasedItem item : items) {
              // 过滤未消耗型商品
              if (item.getConsumeState() == 0) {
                // 已缓存的商品不触发通知
                if (!manager.listCachedUnconsumedPurchasedItems.containsKey(item.getSdkOrderID())) {
                  manager.listCachedUnconsumedPurchasedItems.put(item.getSdkOrderID(), item);
                  flag = true;
                }
                // 本地尚未记录消耗中的订单才加入通知列表
                if (StringUtil.isBlank(PreferencesUtil.getString(manager.context, item.getSdkOrderID()))) {
                  update.add(item);
                }
              }
            }
            LogUtil.d("已购未消耗商品缓存：" + manager.listCachedUnconsumedPurchasedItems);
            // Fires only when at least one new order appeared and at least one unmarked order
            // exists. It then reports all unmarked unconsumed orders, including ones already
            // reported.
            if (manager.updatedCallback != null && flag) {
              if (update.size() > 0) {
                manager.updatedCallback.unconsumedItemUpdated(update);
                BranelinSDKEvents.logSDKInfo("SDK_unconsumedItemUpdatedWillCallback", new HashMap<String, Object>() {
                  {
                    List<String> sdkOrderIDs = new ArrayList<>();
                    for (BranelinSDKPurchasedItem item : update) {
                      sdkOrderIDs.add(item.getSdkOrderID());
                    }
                    put("sdkOrderID", sdkOrderIDs);
                  }
                }, new BranelinSDKModuleInfo("sdk", "purchase"));
              }
            }
            scheduleNextPoll();
          }
        }, new BranelinSDKCallback<List<BranelinSDKSubscriptionItem>>() {
          @Override
          public void failure(BranelinSDKError error) {
            LogUtil.e("轮询中，已购订阅型商品拉取失败" + error.toString());
            scheduleNextPoll();
          }

          @Override
          public void success(List<BranelinSDKSubscriptionItem> items) {
            LogUtil.d("轮询中，已购订阅型商品拉取成功：" + items);
            updateIntervalOnce();
            boolean flag = false;
            final List<BranelinSDKSubscriptionItem> update = new ArrayList<>();
            // An item counts as updated when its ID is new or when its validTime, invalidTime or
            // state differs from the cached copy. For example, a cached state of 1 and a new state
            // of 2 adds the item to update.
            for (BranelinSDKSubscriptionItem item : items) {
              if (!manager.listCachedSubscriptionPurchasedItems.containsKey(item.getSdkOrderID()) ||
                  // 已经存在但订阅状态有变化也需要通知出去
                  !(manager.listCachedSubscriptionPurchasedItems.get(item.getSdkOrderID()).getValidTime() == item.getValidTime() &&
                      manager.listCachedSubscriptionPurchasedItems.get(item.getSdkOrderID())
                          .getInvalidTime() == item.getInvalidTime() &&
                      manager.listCachedSubscriptionPurchasedItems.get(item.getSdkOrderID())
                          .getState() == item.getState())) {
                // The cache takes the new version before the callback runs, so the same change is
                // reported only once.
                manager.listCachedSubscriptionPurchasedItems.put(item.getSdkOrderID(), item);
                update.add(item);
                flag = true;
              }
            }
            LogUtil.d("已购订阅商品缓存：" + manager.listCachedSubscriptionPurchasedItems + "  flag:" +
                flag + " update items:" + update);
            // flag is true only when update is non-empty, so this callback never receives an empty
            // list.
            if (manager.subscriptionItemUpdatedCallback != null && flag) {
              {
                manager.subscriptionItemUpdatedCallback
                    .subscriptionItemUpdated(update);
                BranelinSDKEvents.logSDKInfo("SDK_subscriptionItemUpdatedWillCallback", new HashMap<String, Object>() {
                  {
                    List<String> sdkOrderIDs = new ArrayList<>();
                    for (BranelinSDKSubscriptionItem item : update) {
                      sdkOrderIDs.add(item.getSdkOrderID());
                    }
                    put("sdkOrderID", sdkOrderIDs);
                  }
                }, new BranelinSDKModuleInfo("sdk", "purchase"));
              }
            }
            scheduleNextPoll();
          }
        });
      }
    }
  }
}
