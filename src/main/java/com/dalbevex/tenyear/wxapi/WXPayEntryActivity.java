/*
 * Handles the WeChat payment callback, shows its progress on the pay_result screen, and for a pay
 * response asks the server to confirm the pending trade before reporting an outcome. onCreate and
 * onNewIntent hand each intent to the WeChat API, which calls back onResp. A pay-type response
 * leads to checkOrder, which posts the stored trade number to "wxpay_queryorder" and then, on the
 * main thread, wires the OK button to didPaySuccess or didPayFailed. Both of those set a result
 * code, send a local message and finish the activity.
 */
package com.dalbevex.tenyear.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.util.CommonCallback;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.dalbevex.tenyear.util.StoreHelper;
import com.dalbevex.tenyear.util.StoreWechatHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	private static final String TAG = "WXPayEntryActivity";
	private IWXAPI api;
	/**
	 * Created with the activity on the main thread, so the network callback's view updates can be
	 * posted back onto that thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		api = WXAPIFactory.createWXAPI(this, StoreWechatHelper.WECHAT_APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps later getIntent calls consistent when this activity
		// instance is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}	

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// The branch depends only on the response type. errCode is logged but not checked, so for
		// a pay response the server's trade state decides success or failure.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			((TextView) findViewById(R.id.trade_stat)).setText("支付完成，正在检查订单。。");
			checkOrder();
			
		} else {
			((TextView) findViewById(R.id.trade_stat)).setText("支付失败："+resp.errStr);
			findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ok).setOnClickListener(v->{didPayFailed();});
		}
	}
	
	private void checkOrder() {
		StoreHelper helper = StoreHelper.StoreHelperFactory(this);
		// Only the WeChat store helper holds a pending trade number, so any other helper leaves
		// the user with just a failure button.
		if(!(helper instanceof StoreWechatHelper)) {
			((TextView) findViewById(R.id.trade_stat)).setText("订单检查失败，无法使用微信支付");
			findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ok).setOnClickListener(v->{didPayFailed();});
			return;
		}
		
		String trade_no = ((StoreWechatHelper)helper).getPendingTradeNo();
		if(TextUtils.isEmpty(trade_no)) {
			findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ok).setOnClickListener(v->{didPayFailed();});
			((TextView) findViewById(R.id.trade_stat)).setText("订单检查失败，找不到订单，请联系管理员");
			return;
		}
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("trade_no", trade_no);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Every view change in this callback goes through mHandler.post, so views are touched only
		// on the main thread.
		RijiCloudConnect.getInstance().getClient().post("wxpay_queryorder", jo, new CommonCallback.JSONCallback() {
			@Override
			public void handler(JSONObject data, String error) {
				mHandler.post(()->{
					// The OK button is shown in every outcome. Only a trade_state of exactly
					// "SUCCESS" routes it to didPaySuccess.
					findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
					if(error == null) {
						if(data == null) {
							((TextView) findViewById(R.id.trade_stat)).setText("订单检查失败，无法获取查询结果");
						} else {
							// optString returns an empty string for a missing key. Without a
							// description, the earlier "checking order" text stays on screen.
							if(!TextUtils.isEmpty(data.optString("trade_state_desc"))) {
								((TextView) findViewById(R.id.trade_stat)).setText(data.optString("trade_state_desc"));	
							}		
							
							if("SUCCESS".equals(data.optString("trade_state"))) {
								findViewById(R.id.btn_ok).setOnClickListener(v->{didPaySuccess();});
							} else {
								findViewById(R.id.btn_ok).setOnClickListener(v->{didPayFailed();});
							}
						}
					} else {
						((TextView) findViewById(R.id.trade_stat)).setText("订单检查失败："+error);
						findViewById(R.id.btn_ok).setOnClickListener(v->{didPayFailed();});
					}
				});
			}
		}); 
	}
	
	private void didPaySuccess() {
		// The result codes 15 and 16 let the caller tell success from failure after finish closes
		// this screen.
		setResult(15);
		LocalMessageCenter.sendBuyVipFinishMessage("购买成功");
		finish();
	}
	
	private void didPayFailed() {
		setResult(16);
		LocalMessageCenter.sendBuyVipErrorMessage("购买失败");
		finish();
	}
}
